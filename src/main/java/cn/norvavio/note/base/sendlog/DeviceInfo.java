/*
 * Reads device and app identification strings from Build and AppContext, and classifies the active
 * network into a small integer code, which the crash uploader compares against 1 to detect Wi-Fi.
 */
package cn.norvavio.note.base.sendlog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Xml;

import cn.norvavio.note.base.AppContext;

import org.xmlpull.v1.XmlSerializer;

public class DeviceInfo {
    private static final String TAG = "WPSNOTE" + DeviceInfo.class.getSimpleName();
    XmlSerializer serializer;

    public DeviceInfo() {
        this.serializer = Xml.newSerializer();
    }

    /**
     * Joins version name, version code and channel as name.code-channel; for example 1.2, 34 and
     * channel c give 1.2.34-c.
     */
    public String getAppInfo(Context context) {

        return AppContext.getInstance().getVersionName() + "." +
                AppContext.getInstance().getVersionCode() + "-" +
                AppContext.getInstance().getChannel();
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getPhoneModel() {
        return Build.MODEL;
    }

    public String getBuildFingerprint() {
        return Build.FINGERPRINT;
    }

    public String getBuildHost() {
        return Build.HOST;
    }

    /**
     * Returns 0 when there is no active network or its type is neither mobile nor Wi-Fi, and 1 for
     * Wi-Fi. For mobile it returns 3 when the APN is cmnet in any letter case, 2 for any other
     * non-empty APN, and 0 when the APN is empty or null.
     */
    public int getNetworkType(Context context) {
        int networkType = 0;
        NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if(info != null) {
            int type = info.getType();
            if(type == ConnectivityManager.TYPE_MOBILE) {
                String apn = info.getExtraInfo();
                if(!TextUtils.isEmpty(apn)) {
                    networkType = apn.toLowerCase().equals("cmnet") ? 3 : 2;
                }
            } else if(type == ConnectivityManager.TYPE_WIFI) {
                networkType = 1;
            }
        }

        return networkType;
    }
}
