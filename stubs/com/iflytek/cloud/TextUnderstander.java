// Stand-in for the iFlytek MSC speech SDK: the text-understanding engine (only the old voice
// screens ask it whether it is busy; nothing starts it).
package com.iflytek.cloud;

import android.content.Context;

public class TextUnderstander {

    private static TextUnderstander understander;

    private TextUnderstander() {
    }

    public static synchronized TextUnderstander createTextUnderstander(Context context, InitListener initListener) {
        if (understander == null) {
            understander = new TextUnderstander();
        }
        if (initListener != null) {
            initListener.onInit(0);
        }
        return understander;
    }

    /**
     * Always false, unlike the real engine during a session.
     */
    public boolean isUnderstanding() {
        return false;
    }
}
