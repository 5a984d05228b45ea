// Stand-in for the QQ open SDK's entry class (com.tencent.tauth.Tencent), which no registry
// serves: the app only creates it, so it does nothing.
package com.tencent.tauth;

import android.content.Context;

public class Tencent {

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }
}
