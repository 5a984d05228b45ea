/*
 * Makes part of a TextView's text colored and clickable, and copies text to the clipboard with a
 * toast. setClickableText and setColoredClickableText both reduce to applyClickableSpan with a
 * blue ForegroundColorSpan. applyClickableSpan finds the clickable text inside the full text,
 * applies the spans, and enables LinkMovementMethod so taps reach the ClickableSpan.
 */
package com.velberia.util2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.velberia.crypto.StringUtils2;
import com.velberia.log.LogUtils;
import com.velberia.util.AppUtils;

public class TextViewUtils {
    public static void setColoredClickableText(SpannableStringBuilder style,
            String totalText, String clickText, ClickableSpan clickableSpan,
            TextView textView) {
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLUE);
        applyClickableSpan(style, totalText, clickText, colorSpan, clickableSpan, textView);
    }

    public static void applyClickableSpan(SpannableStringBuilder style,
            String totalText, String clickText, Object colorSpan, ClickableSpan clickableSpan,
            TextView textView) {
        // The non-short-circuit | evaluates all three checks; blank text of either kind, as
        // StringUtils2 judges it, or a null view returns without changes.
        if (StringUtils2.isBlank(totalText) | StringUtils2.isBlank(clickText) | textView == null) {
            LogUtils.warn("TextFontUtils", "totalText is Empty or clickText isEmpty or textView is null");
            return ;
        }
        // Only the first occurrence is styled; offsets come from totalText, so a style passed in
        // must hold that text at the same positions.
        int clickIndex = totalText.indexOf(clickText);
        int clickEndLen = clickIndex + clickText.length();
        if (null == style) {
            style = new SpannableStringBuilder(totalText);
        }
        // EXCLUSIVE_INCLUSIVE lets text inserted at the span's end take the color, while the click
        // span is EXCLUSIVE_EXCLUSIVE and does not grow.
        style.setSpan(colorSpan, clickIndex, clickEndLen,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        if (clickableSpan != null) {
            style.setSpan(clickableSpan, clickIndex, clickEndLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(style);
    }

    public static void setClickableText(String totalText, String clickText,
            ClickableSpan clickableSpan, TextView textView) {
        setColoredClickableText(null, totalText, clickText, clickableSpan, textView);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label "text" is the clip's description; the toast follows right after
        // setPrimaryClip.
        ClipData clipData = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clipData);
        AppUtils.showToast(context, "复制成功");
    }
}
