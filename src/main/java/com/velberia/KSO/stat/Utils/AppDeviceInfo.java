/*
 * Gathers app and device details for a statistics module and obtains an identifier string, the
 * guid, from a server. A singleton holds the application context. It caches the version name,
 * channel, screen size, network type and IMEI in fields after the first successful lookup. The
 * device id, MAC address, guid and the time of the last guid request are stored in the
 * SharedPreferences file named by SP_STATISTICS, so later calls and later processes reuse them.
 * getGUID reuses the stored guid for up to a week; after that, postGuid sends the three
 * caller-supplied strings as JSON, and the answer is stored with the current time.
 */
package com.velberia.KSO.stat.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.velberia.KSO.stat.KSOStat;
import com.velberia.crypto.AppConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDeviceInfo {
    private static final String SDK_VERSION = "sdk_version";
    private static final String CHANNEL_NAME = "channel";
    private static final String DEVICE_GUID = "guid";
    private static final String DEVICE_ID_NAME = "deviceid";
    private final static String MAC_ADDRESS_NAME = "macAddress";
    private static final String DEVICE_ID_MD5 = "d";
    private static final String DEVICE_IMEI_MD5 = "i";
    private static final String DEVICE_MAC_MD5 = "m";
    private static final String DATA_SOURCE_TYPE = "mobile";
    private static final String POST_GUID_TIME = "postGuidTime";
    private static final String SP_STATISTICS = "xieyi";
    /**
     * 7 * 24 * 3600 * 1000 = 604,800,000 ms. getGUID requests a new guid once the stored one is at
     * least this old.
     */
    private static final long TIMESTAMP_OF_A_WEEK = 7 * 24 * 3600 * 1000L;
    private static final String NETWORKTYPE_INVALID = "unknown";
    private static final String NETWORKTYPE_WIFI = "WIFI";
    private static final String NETWORKTYPE_WAP = "wap";
    private static final String NETWORKTYPE_2G = "2G";
    private static final String NETWORKTYPE_3G = "3G";
    private static final String NETWORKTYPE_4G = "4G";

    /**
     * Written by getCustomFields under the SDK_VERSION key.
     */
    private static final String sdkVersion = "1.3.8";

    private String mAppVersionName;
    private String mAppChannelName;
    private int androidSdkVersion;
    private String DevicePixel;
    private String netType;
    private String DeviceIMEI;
    /**
     * The one shared instance, created by the first getInstance call.
     */
    private static AppDeviceInfo mInstance = null;

    private Context mContext = null;

    private AppDeviceInfo(Context con) {
        // The application context is kept rather than the one passed in, so the long-lived
        // singleton does not hold on to an Activity.
        this.mContext = con.getApplicationContext();
    }

    /**
     * The unlocked check skips the lock once the instance exists. The check inside the lock stops
     * two threads that both passed the first check from each building an instance. On later calls
     * the con argument is ignored.
     */
    public static AppDeviceInfo getInstance(Context con) {
        if (mInstance == null) {
            synchronized (AppDeviceInfo.class) {
                if(mInstance == null){
                    mInstance = new AppDeviceInfo(con);
                }
            }
        }
        return mInstance;
    }

    public String getAppVersionName() {
        // The cache is refilled whenever it is empty, so a lookup that failed or returned null is
        // tried again on the next call.
        if (TextUtils.isEmpty(mAppVersionName)) {
            PackageInfo pi;
            try {
                pi = mContext.getPackageManager().getPackageInfo(
                        mContext.getPackageName(), 0);
                mAppVersionName = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return mAppVersionName;
    }

    public String getAppChannelName() {
        if (TextUtils.isEmpty(mAppChannelName)) {
            try {
                ApplicationInfo appInfo = mContext
                        .getPackageManager().getApplicationInfo(
                                mContext.getPackageName(),
                                PackageManager.GET_META_DATA);
                // If the manifest has no meta-data, metaData is null and the exception sets the
                // channel to "". An empty or missing value keeps the isEmpty check true, so the
                // lookup repeats on each call.
                mAppChannelName = appInfo.metaData.getString(CHANNEL_NAME);
            } catch (Exception e) {
                mAppChannelName = "";
            }
        }
        return mAppChannelName;
    }

    public void setAppChannelName(String ChannelName) {
        // Overrides the manifest value. Setting null or "" makes the next getAppChannelName read
        // the manifest again.
        mAppChannelName = ChannelName;
    }

    public String getAppProductName() {
        return KSOStat.sSubCID;
    }

    public String getAppPackageName() {
        return mContext.getPackageName();
    }

    public int getAndroidSdkVersion() {
        // Zero means not read yet; SDK_INT is at least 1, so the value is read only once.
        if (androidSdkVersion == 0) {
            androidSdkVersion = android.os.Build.VERSION.SDK_INT;
        }
        return androidSdkVersion;
    }

    public String getDeviceIpAddress() {
        return "";
    }

    public String getDevicePixel() {
        if (DevicePixel == null) {
            WindowManager wm = (WindowManager) mContext
                    .getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            // The larger side comes first, so the text does not depend on orientation: a 1080x1920
            // display gives "1920*1080" in both portrait and landscape.
            int pixelMax = Math.max(displayMetrics.widthPixels,
                    displayMetrics.heightPixels);
            int pixelMin = Math.min(displayMetrics.widthPixels,
                    displayMetrics.heightPixels);
            DevicePixel = pixelMax + "*" + pixelMin;
        }
        return DevicePixel;
    }

    public String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public String getNetType() {
        if (netType == null) {
            // Computed once per instance, so later connectivity changes do not show in the
            // returned value.
            netType = getNetWorkType();
        }
        return netType;
    }

    public String getDeviceIMEI() {
        if (TextUtils.isEmpty(DeviceIMEI)) {
            try {
                TelephonyManager tm = (TelephonyManager) mContext
                        .getSystemService(Context.TELEPHONY_SERVICE);
                String imei = tm.getDeviceId();
                // A null id is cached as "", which keeps the cache empty so later calls query
                // again. If getDeviceId throws (for example SecurityException without phone-state
                // permission), DeviceIMEI keeps its old value, null at first, and that is
                // returned.
                DeviceIMEI = (imei == null ? "" : tm.getDeviceId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return DeviceIMEI;
    }

    /**
     * 生成随机串：由 "ran"、当前时间戳的十六进制和2个随机字符拼接而成
     */
    protected static String generateRandomNum() {
        long time = System.currentTimeMillis();

        // Example: a clock value of 255 ms gives "ranff" followed by two random characters from
        // getRandomString.
        return "ran" + Long.toHexString(time) + getRandomString(2);
    }

    /**
     * 随机生成字符串
     *
     * @param length
     *            生成字符串的长度
     * @return 随机字符串
     */
    public static String getRandomString(int length) {
        String base = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // nextInt(36) yields 0..35, so each character is one of the 26 lowercase letters or 10
            // digits. A length of 0 or less gives "".
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    /**
     * A null or empty id, or one equal to this fixed value, counts as unusable, and getDeviceID
     * replaces it with a random id.
     */
    private static boolean isIssueID(String android_id) {
        return TextUtils.isEmpty(android_id)
                || android_id.equals("9774d56d682e549c");
    }

    private String getNetWorkType() {
        ConnectivityManager connMgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        String result = NETWORKTYPE_INVALID;
        // With no active network, or one not connected, the result is "unknown". A connected type
        // that is neither WIFI nor MOBILE also ends up at the final return of "unknown".
        if (info != null && info.isConnected()) {
            String typeName = info.getTypeName();
            // wifi网络直接返回WIFI
            if (NETWORKTYPE_WIFI.equalsIgnoreCase(typeName)) {
                return NETWORKTYPE_WIFI;
            }
            // 非wifi网络处理方法
            if ("MOBILE".equalsIgnoreCase(typeName)) {
                String proxyHost = android.net.Proxy.getDefaultHost();
                // Any non-empty default proxy host makes the result "wap", whatever the radio
                // type.
                if (!TextUtils.isEmpty(proxyHost)) {
                    // 有代理，视为wap网络
                    return NETWORKTYPE_WAP;
                } else {
                    // 判断 2g 3g 4g网络
                    TelephonyManager mTelephonyManager = (TelephonyManager) mContext
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    int networkType = mTelephonyManager.getNetworkType();
                    // LTE is tested first so it maps to 4G; isFastMobileNetwork would also return
                    // true for it and give 3G.
                    if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                        return NETWORKTYPE_4G;
                    } else if (isFastMobileNetwork(networkType)) {
                        return NETWORKTYPE_3G;
                    } else {
                        return NETWORKTYPE_2G;
                    }
                }
            }
        }
        return result;
    }

    private static boolean isFastMobileNetwork(int networkType) {
        // Returns true for the listed 3G-class types. It returns false for the listed slower types
        // and for any code not listed, so types missing from this switch are reported as 2G by
        // getNetWorkType.
        switch (networkType) {
        case TelephonyManager.NETWORK_TYPE_1xRTT:
            return false; // ~ 50-100 kbps
        case TelephonyManager.NETWORK_TYPE_CDMA:
            return false; // ~ 14-64 kbps
        case TelephonyManager.NETWORK_TYPE_EDGE:
            return false; // ~ 50-100 kbps
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
            return true; // ~ 400-1000 kbps
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
            return true; // ~ 600-1400 kbps
        case TelephonyManager.NETWORK_TYPE_GPRS:
            return false; // ~ 100 kbps
        case TelephonyManager.NETWORK_TYPE_HSDPA:
            return true; // ~ 2-14 Mbps
        case TelephonyManager.NETWORK_TYPE_HSPA:
            return true; // ~ 700-1700 kbps
        case TelephonyManager.NETWORK_TYPE_HSUPA:
            return true; // ~ 1-23 Mbps
        case TelephonyManager.NETWORK_TYPE_LTE:
            return true; // ~ 10+ Mbps
        case TelephonyManager.NETWORK_TYPE_UMTS:
            return true; // ~ 400-7000 kbps
        case TelephonyManager.NETWORK_TYPE_EHRPD:
            return true; // ~ 1-2 Mbps
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
            return true; // ~ 5 Mbps
        case TelephonyManager.NETWORK_TYPE_HSPAP:
            return true; // ~ 10-20 Mbps
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return false; // ~25 kbps
        default:
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public String getUUIDByType(KSOStat.UUID_TYPE uuidType) {
        String uuidString = "";

        // A null or unrecognised type is only logged, and "" is returned.
        if (uuidType != null) {
            if (uuidType == KSOStat.UUID_TYPE.ANDROID_ID) {
                LogUtil.i(KSOStat.TAG,
                        "Use android id as UUID for data uploading.");
                uuidString = getDeviceID();
            } else if (uuidType == KSOStat.UUID_TYPE.MAC_ADDRESS) {
                LogUtil.i(KSOStat.TAG,
                        "Use mac address as UUID for data uploading.");
                // This can return null: when the background Wi-Fi attempt has not yet stored an
                // address, the preference read inside returns null.
                uuidString = getMacAddressWithPermission();
            } else {
                LogUtil.e(KSOStat.TAG,
                        "Unknown UUID type,not supported!");
            }
        } else {
            LogUtil.e(KSOStat.TAG, "UUIDType is empty!");
        }

        return uuidString;
    }

    /*
     * get Mac address
     */
    public String getMacAddress() {
        String macAddress = "";
        SharedPreferences settings = mContext.getSharedPreferences(
                SP_STATISTICS, 0);
        // A stored address takes precedence, and Wi-Fi is queried only when none is stored. A
        // found address is saved by getMacAddressFromWiFiManager, so the query happens at most
        // until one succeeds.
        macAddress = settings.getString(MAC_ADDRESS_NAME, null);

        if (TextUtils.isEmpty(macAddress)) {
            WifiManager wifiMan = (WifiManager) mContext
                    .getSystemService(Context.WIFI_SERVICE);
            macAddress = getMacAddressFromWiFiManager(settings, wifiMan);
        }
        return macAddress;
    }

    private String getMacAddressWithPermission() {
        String macAddress = "";
        SharedPreferences settings = mContext.getSharedPreferences(
                SP_STATISTICS, 0);
        macAddress = settings.getString(MAC_ADDRESS_NAME, null);

        if (TextUtils.isEmpty(macAddress)) {
            LogUtil.i(KSOStat.TAG,
                    "There is no macAddress in SharedPreferences, get it from WiFiManager");

            WifiManager wifiMan = (WifiManager) mContext
                    .getSystemService(Context.WIFI_SERVICE);
            macAddress = getMacAddressFromWiFiManager(settings, wifiMan);

            if (TextUtils.isEmpty(macAddress)) {
                LogUtil.i(KSOStat.TAG, "Wifi is not open ,try open it");
                // Starts a thread and does not wait for it, so the read on the next line usually
                // finds nothing yet. A later call picks up the address the thread stored.
                getMacAddressWithTryToOpen(settings, wifiMan);

                macAddress = settings.getString(MAC_ADDRESS_NAME, null);
            }
        }

        return macAddress;
    }

    /**
     * 从wifiManager中获取macAddress,只支持wifi打开的情况下获取值
     *
     * @return macAddress
     */
    private String getMacAddressFromWiFiManager(SharedPreferences shared,
            WifiManager wm) {
        // Returns "" when the manager is null, the connection info is null, the address is empty,
        // or an exception occurs. Only a non-empty address is written, and commit writes it
        // synchronously.
        if (wm != null) {
            try {
                WifiInfo info = wm.getConnectionInfo();
                if (info != null) {
                    String macValue = info.getMacAddress();
                    if (!TextUtils.isEmpty(macValue)) {
                        LogUtil.i(KSOStat.TAG,
                                "Get macAddress from WiFiManager is success,save it in SharedPreferences");
                        SharedPreferences.Editor editor = shared.edit();
                        editor.putString(MAC_ADDRESS_NAME,
                                macValue);
                        editor.commit();
                        return macValue;
                    } else {
                        LogUtil.i(KSOStat.TAG, "Get macAddress from WiFiManager is failed");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * 尝试打开设备wifi,重新获取macAddress这里起线程是因为wifi打开不能马上获取到Mac 这里等待5s去尝试获取
     *
     * @param settings
     *            sharedPreferences引用,
     * @param wifiManager
     *            wifiManager引用,
     */
    private void getMacAddressWithTryToOpen(final SharedPreferences settings,
            final WifiManager wifiManager) {
        new Thread() {
            @Override
            public void run() {
                // Records whether this thread switched Wi-Fi on, so it switches off only a Wi-Fi
                // it enabled itself.
                boolean isOkWifi = tryToOpenMAC(wifiManager);
                // Up to 10 attempts, 500 ms apart, about 5 s in all. Success breaks out before the
                // sleep.
                for (int i = 0; i < 10; i++) {
                    String macAddress = getMacAddressFromWiFiManager(settings, wifiManager);
                    if (!TextUtils.isEmpty(macAddress)) {
                        LogUtil.i(KSOStat.TAG, "Open wifi is success");
                        break;
                    } else {
                        LogUtil.i(KSOStat.TAG, "Open wifi is failed");
                    }
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Wi-Fi is switched back off even if no address was ever read, as long as this
                // thread switched it on.
                if (isOkWifi) {
                    // 关闭打开的wifi
                    tryToCloseMAC(wifiManager);
                }
            }
        }.start();
    }

    /**
     * 尝试打开MAC
     *
     * @param wifiManager
     *            wifiManager引用
     * @return 发起打开时返回 true, 已经处于打开或正在打开状态返回 false
     */
    private static boolean tryToOpenMAC(WifiManager wifiManager) {
        int wifiState = wifiManager.getWifiState();
        // Acts only when Wi-Fi is disabled, disabling or in an unknown state. True means the
        // enable request was issued; the result of setWifiEnabled is not checked.
        if (wifiState != WifiManager.WIFI_STATE_ENABLED
                && wifiState != WifiManager.WIFI_STATE_ENABLING) {
            wifiManager.setWifiEnabled(true);
            return true;
        }
        return false;
    }

    /**
     * 关闭wifi打开
     *
     * @param wifiManager
     *            wifiManager引用
     */
    private static void tryToCloseMAC(WifiManager wifiManager) {
        wifiManager.setWifiEnabled(false);
    }

    public String getDeviceID() {
        String deviceID = "";
        SharedPreferences settings = mContext.getSharedPreferences(
                SP_STATISTICS, 0);
        // Once an id is stored it is reused, so a random id stays the same on every later call
        // while the preference file exists.
        deviceID = settings.getString(DEVICE_ID_NAME, null);
        if (TextUtils.isEmpty(deviceID)) {
            deviceID = android.provider.Settings.Secure.getString(
                    mContext.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            // Example: if ANDROID_ID is null, an id of the form "ran" + hex time + 2 characters is
            // generated and stored below.
            if (isIssueID(deviceID)) {
                // 返回随机的deviceId
                deviceID = generateRandomNum();
            }
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(DEVICE_ID_NAME, deviceID);
            editor.commit();
        }
        return deviceID;
    }

    public String getGUID(String MD5mac, String MD5deviceID, String MD5imei) {
        String guid = "";
        String mD5Mac = Utility.nullToEmpty(MD5mac);
        String mD5Imei = Utility.nullToEmpty(MD5imei);
        String mD5DeviceID = Utility.nullToEmpty(MD5deviceID);
        boolean macAvailable = !mD5Mac.isEmpty();
        boolean imeiAvailable = !mD5Imei.isEmpty();
        boolean deviceIDAvailable = !mD5DeviceID.isEmpty();
        // At least one non-empty input is needed. Otherwise "" is returned without touching
        // preferences or the network.
        boolean isAvailable = macAvailable || imeiAvailable
                || deviceIDAvailable;
        if (isAvailable) {
            long currentTime = System.currentTimeMillis();

            SharedPreferences sharedPreferences = mContext
                    .getSharedPreferences(SP_STATISTICS,
                            Context.MODE_PRIVATE);

            guid = sharedPreferences.getString(DEVICE_GUID, null);
            // The default of 0 when no request was ever saved makes the duration very large, so
            // the first call always posts.
            long postGuidTime = sharedPreferences.getLong(POST_GUID_TIME, 0);
            long duration = currentTime - postGuidTime;
            // 1. guid为空;2. guid不为空，获取guid的时间需大于1个星期才需要更新guid
            if (TextUtils.isEmpty(guid) || duration >= TIMESTAMP_OF_A_WEEK) {
                guid = postGuid(mD5Mac, mD5DeviceID, mD5Imei);
                // On a failed post the stored guid and time stay unchanged, so the next call
                // retries. This call still returns "", even when an older guid is stored.
                if (!guid.isEmpty()) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(DEVICE_GUID, guid);

                    // save the time of this request
                    editor.putLong(POST_GUID_TIME, currentTime);
                    editor.commit();
                }
            }
        }
        return guid;
    }

    private String postGuid(String MD5mac, String MD5deviceID, String MD5imei) {
        JSONObject mobileDataObj = new JSONObject();
        JSONObject parameter = new JSONObject();
        try {
            // The body has the shape {"mobile":{"m":mac,"d":deviceID,"i":imei}}.
            parameter.put(DEVICE_MAC_MD5, MD5mac);
            parameter.put(DEVICE_ID_MD5, MD5deviceID);
            parameter.put(DEVICE_IMEI_MD5, MD5imei);
            mobileDataObj.put(DATA_SOURCE_TYPE, parameter);
        } catch (JSONException e1) {
            e1.printStackTrace();
            return "";
        }

        String res = "";
        StringBuilder allString = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            // A new client is made for each request, separate from the shared client in
            // KingsoftHttpUtils, so that class's timeouts do not apply here.
            HttpClient client = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(
                    AppConfig.getServerUrl(mContext) + "/kso/guid/mobile/");
            httpPost.setEntity(new StringEntity(mobileDataObj.toString()));
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            // The status code is not checked: whatever body comes back is read and parsed. A
            // transport error returns "".
            HttpResponse response = client.execute(httpPost);

            bufferedReader = new BufferedReader(new InputStreamReader(response
                    .getEntity().getContent()));
            String tmp = "";
            while ((tmp = bufferedReader.readLine()) != null) {
                allString.append(tmp);
            }

            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        try {
            JSONObject obj = new JSONObject(allString.toString());
            // A body that is not JSON, or has no "guid" key, leaves the result "".
            res = obj.getString("guid");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public JSONObject getCustomFields() {
        JSONObject customObj = new JSONObject();
        try {
            // The result is {"sdk_version":"1.3.8"}.
            customObj.put(SDK_VERSION, sdkVersion);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return customObj;
    }
}
