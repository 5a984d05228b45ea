// Stand-in for the SMS SDK's highlight of a pressed link (the SDK's own part, not in the app).
package cn.com.xy.sms.sdk.ui.popu.util;

import android.text.style.BackgroundColorSpan;

/**
 * The translucent background drawn behind a pressed link.
 */
public class HighlightSpan extends BackgroundColorSpan {

    public HighlightSpan() {
        super(0x33000000);
    }
}
