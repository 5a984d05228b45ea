// Stand-in for the SMS SDK's view helpers of its message cards (the SDK's own part, not in the app).
package cn.com.xy.sms.sdk.ui.popu.util;

/**
 * View helpers of the SDK's cards.
 */
public class ViewUtil {

    /** Drops the pressed link and its highlight of the shared link movement method. */
    public static void clearSpan() {
        ((LinkTouchMovementMethod) LinkTouchMovementMethod.getLinkTouchInstance()).clear();
    }
}
