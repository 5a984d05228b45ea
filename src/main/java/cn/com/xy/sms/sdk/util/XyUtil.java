package cn.com.xy.sms.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.util.SdkCallBack;

/**
 * Callback and network helpers of the SDK.
 */
public class XyUtil {

    /** Hands the result to the callback, if any; a failing callback does not reach the caller. */
    public static void doXycallBackResult(SdkCallBack callBack, Object... result) {
        if (callBack != null) {
            try {
                // Exceptions of the callback are dropped here, so the caller's work after the call
                // goes on.
                callBack.execute(result);
            } catch (Throwable e) {
            }
        }
    }

    public static void doXycallBackResult(XyCallBack callBack, Object... result) {
        if (callBack != null) {
            try {
                callBack.execute(result);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Which network the device is on: 1 Wi-Fi (or other unmetered), 2 mobile data, 0 none. The
     * type asks for a network the SDK may use: 1 = Wi-Fi only, 2 = any; returns 0 when that is
     * not available, else the network found.
     */
    public static int checkNetWork(Context context, int type) {
        if (context == null) {
            return 0;
        }
        // Reading the active network needs the ACCESS_NETWORK_STATE permission.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Any connected type but mobile counts as 1, Ethernet included.
        int network = info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 1;
        // Type 1 on mobile data gives 0. Any other type returns the network found, e.g. 2 on
        // mobile.
        return type == 1 && network != 1 ? 0 : network;
    }
}
