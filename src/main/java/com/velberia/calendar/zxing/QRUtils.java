/*
 * Pulls identifiers out of scanned QR text with full-string regular expressions and checks whether
 * a URL's host ends in one of two fixed domains. It also opens this app's scan and encode screens
 * through action intents. Both extractors delegate to extractInfoFromUriString with capture group
 * 4, which holds the value after the optional run of name=value& pairs. The encode screen is
 * either started as an activity after a login check or handed to a QrCodeDialog without one.
 */
package com.velberia.calendar.zxing;

import android.content.Context;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.result.ParsedResultType;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.calendar.zxing.encode.QrCodeDialog;
import com.velberia.calendar.zxing.type.EncodeType;
import com.velberia.mail.utils.LogUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QRUtils {

    /**
     * The whole input must match, so the numeric event_set_id must be followed immediately by the
     * fixed source parameter with nothing after it; e.g. a page URL ending in
     * ?a=1&event_set_id=42&source= plus that value yields 42.
     */
    public static final String QR_CODE_CONTENT = "^.*(lighting|wedo).*\\.(kingsoft\\.com|wps\\.cn)\\/.*\\.html\\?(\\w+=\\w*&)*event_set_id=(\\d+)&source=WpsCalendar";
    /**
     * Same shape as the id pattern, but the captured value is lowercase hex digits and may be
     * empty.
     */
    public static final String RAND_CODE_CONTENT = "^.*(lighting|wedo).*\\.(kingsoft\\.com|wps\\.cn)\\/.*\\.html\\?(\\w+=\\w*&)*rand_code=([0-9a-f]*)&source=WpsCalendar";
    /**
     * Allows an optional scheme, then a host with no slash, query, fragment or backslash that ends
     * in one of the two domains, followed by a path or the end of input.
     */
    public static final String URL_HOST_REG = "^([a-zA-Z][a-zA-Z0-9+.\\-]*:\\/\\/)?[^\\/?#\\\\]*\\.(kingsoft\\.com|wps\\.cn)(\\/.*|$)";
    private static final String TAG = "QRUtils";

    public static String extractRandCodeFromQRContent(String qrContent) {
        return extractInfoFromUriString(RAND_CODE_CONTENT, qrContent, 4);//RAND_CODE为正则表达式中第四对括号对应值
    }

    public static String extractIdFromQRContent(String qrContent) {
        return extractInfoFromUriString(QR_CODE_CONTENT, qrContent, 4);//id为正则表达式中第四对括号对应值
    }

    public static boolean isWpsHost(String url) {
        Pattern p = Pattern.compile(URL_HOST_REG);
        return p.matcher(url).matches();
    }

    /**
     * Compiles the pattern on every call and uses matches(), so partial matches return null. Any
     * exception, such as a null input or a group index beyond the pattern, is printed and also
     * yields null.
     */
    public static String extractInfoFromUriString(String reg, String qrContent, int groupIdxOfResult) {
        try {
            Pattern regex = Pattern.compile(reg);
            Matcher matcher = regex.matcher(qrContent);
            if (matcher.matches()) {
                return new StringBuilder(matcher.group(groupIdxOfResult)).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void openQRCodeScanner(Context ctx) {
        // A null context is logged and ignored instead of starting the scanner.
        if (ctx == null) {
            LogUtils.w(TAG, "Invalid context!");
            return;
        }
        Intent intent = new Intent("com.velberia.calendar.zxing.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        intent.putExtra("SCAN_RESULT", ParsedResultType.URI);
        // Restricting the package makes the action resolve only to this app's own activity.
        intent.setPackage(ctx.getPackageName());
        ctx.startActivity(intent);
    }

    /**
     * 展示二维码
     *
     * @param content    需要生成二维码的字符串
     * @param descripton 添加自定义logo二维码中间，此参数为自定义logo图片的网络链接
     */
    public static void openQRCodeDisplayer(Context ctx, String content, String descripton) {
        // When the login check fails, nothing is shown.
        if (!CommonUtil.loginCheck(ctx)) {
            return;
        }
        Intent intent = new Intent("com.velberia.calendar.zxing.ENCODE");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra("ENCODE_TYPE", EncodeType.TEXT_TYPE.toString());
        intent.putExtra("ENCODE_DATA", content);
        intent.putExtra("ENCODE_FORMAT", BarcodeFormat.QR_CODE.toString());
        intent.putExtra("ENCODE_LOGO_URL", descripton);
        ctx.startActivity(intent);
    }

    /**
     * 以对话框形式展示二维码
     *
     * @param content    需要生成二维码的字符串
     * @param descripton 添加自定义logo二维码中间，此参数为自定义logo图片的网络链接
     */
    public static void openQRCodeDialog(Context ctx, String content, String descripton) {
        Intent intent = new Intent("com.velberia.calendar.zxing.ENCODE");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra("ENCODE_TYPE", EncodeType.TEXT_TYPE.toString());
        intent.putExtra("ENCODE_DATA", content);
        intent.putExtra("ENCODE_FORMAT", BarcodeFormat.QR_CODE.toString());
        intent.putExtra("ENCODE_LOGO_URL", descripton);
        // Unlike openQRCodeDisplayer, no login check runs and the intent is not started here; it
        // only carries the encode parameters to the dialog.
        new QrCodeDialog(ctx, intent).show();
    }
}
