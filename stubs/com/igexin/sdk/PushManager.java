// Stand-in for the Getui push SDK's manager: keeps the alias and tags the app binds in memory;
// nothing leaves the process.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private String alias;
    private Tag[] tags;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /**
     * Stored only; the real SDK registers it with the push service.
     */
    public boolean bindAlias(Context context, String alias) {
        this.alias = alias;
        return true;
    }

    public boolean unBindAlias(Context context, String alias, boolean isSelf) {
        if (alias == null ? this.alias == null : alias.equals(this.alias)) {
            this.alias = null;
        }
        return true;
    }

    public int setTag(Context context, Tag[] tags, String sn) {
        this.tags = tags;
        return 0;
    }
}
