/*
 * Gathers device, app and upload metadata into one report object and serializes it as a JSON
 * string for sending. The constructor fills the values that stay fixed for the process from
 * AppDeviceInfo and KSOStat, MD5-hashing device identifiers first. setUploadInfo must run before
 * each upload to refresh competing products, IP, network type, timestamp and signature. The error,
 * event and history setters attach the payload, and toString writes every field under short keys,
 * returning an empty string if building the JSON fails.
 */
package com.velberia.KSO.stat.Events;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.velberia.KSO.stat.KSOStat;
import com.velberia.KSO.stat.Utils.AppDeviceInfo;
import com.velberia.KSO.stat.Utils.DESUtil;
import com.velberia.KSO.stat.Utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KSOData {
    /**
     * Appended after UUID, client id and upload time when the MD5 sign is computed in
     * setUploadInfo, so changing it changes every sign value.
     */
    private final String mSingPostfixStr = "YOUR_SIGN_SALT";
    private Context mContext = null;
    private final Integer mProtocolVersion = 5;
    private String mClientIP = ""; // 用户终端IP
    private String mSign = "";
    private String mResolution = "";
    /**
     * Milliseconds, from System.currentTimeMillis in setUploadInfo; it stays 0 until that method
     * has run.
     */
    private Long mUploadTime = 0L;   // system.now unix时间戳
    private String mAndroidSystemVersion = "";
    private String mChannel = "";
    private String mNetworkType = "";
    private String mClientModel = ""; // 用户机器型号, Samsung5 iphone6s
    private String mClientAPPVersion = "";
    private String mUUID = "";
    /**
     * Stays -1 only until the constructor copies KSOStat.sCid into it.
     */
    private Integer mClientID = -1; // 客户端id
    private JSONArray mCrashStackInfoList = new JSONArray();
    private List<KSOHistory> mUsageHistory = new ArrayList<>();
    private JSONArray mEvents = new JSONArray();
    private String mDeviceId = "";
    private String mIMEI = "";
    private String mMacAddress = "";
    private String mGuid = "";
    private String mPackageName = "";
    private JSONArray mCompetingProducts = new JSONArray();
    private String mSubCid = "";
    private String mTimeZone = "";
    /**
     * Written as an int flag under key "b" rather than as a boolean.
     */
    private int mIsBackgroundEventsOnly = 0;
    private JSONObject mCustomFields = new JSONObject();

    /*********************************** JSON Keys ***********************************/
    private final String mProtocolVersionKey = "protocol";
    private final String mClientIPKey = "userip";
    private final String mSignKey = "sign"; // 校验签名
    /**
     * These values are the JSON field names used by toString, so renaming one changes the payload
     * layout.
     */
    private final String mResolutionKey = "g";
    private final String mUploadTimeKey = "time";
    private final String mAndroidSystemVersionKey = "s";
    private final String mChannelKey = "p";
    private final String mNetworkTypeKey = "n";
    private final String mClientModelKey = "m";
    private final String mClientAPPVersionKey = "ver";
    private final String mUUIDKey = "uuid";
    private final String mGUIDKey = "guid";
    private final String mClientIDKey = "cid";
    private final String mErrorStackInfoListKey = "error";
    private final String mEventsKey = "events";
    private final String mUsageHistoryKey = "history";
    private final String mTimeZoneKey = "tz";
    private final String mSubCidKey = "sub_cid";
    private final String mIsBackgroundEventsOnlyKey = "b";
    private final String mDeviceIdKey = "device";
    private final String mIMEIKey = "imei";
    private final String mMacAddressKey = "mac";
    private final String mVideoKey = "video";
    private final String mCPUKey = "cpu";
    private final String mBoardKey = "board";
    private final String mMemoryKey = "memory";
    private final String mDiskKey = "disk";
    private final String mHardwareVersionKey = "ver";
    private final String mHardwareSnKey = "sn";
    private final String mPackageNameKey = "package_name";
    private final String mCompetingProductsKey = "c";
    private final String mRemainTimeKey = "d";
    private final String mCustomFieldsKey = "custom_fields";

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public KSOData(Context context) {
        if (context == null) {
            throw new RuntimeException("Init KSO data failed, the input context is null");
        }

        // The application context is kept so this object does not hold on to a shorter-lived
        // context passed by the caller.
        mContext = context.getApplicationContext();

        AppDeviceInfo appDeviceInfo = AppDeviceInfo.getInstance(mContext);
        if (appDeviceInfo != null) {
            setChannel(appDeviceInfo.getAppChannelName());
            setClientAPPVersion(appDeviceInfo.getAppVersionName());
            setClientModel(appDeviceInfo.getDeviceModel());
            setAndroidSystemVersion(Integer.toString(appDeviceInfo.getAndroidSdkVersion()));
            // A UUID already set on KSOStat wins; only when it is null or empty is one taken from
            // the device, chosen by KSOStat.sUUIDType.
            String tempUUID = KSOStat.sUUID;
            if (TextUtils.isEmpty(tempUUID)) {
                LogUtil.i(KSOStat.TAG, "Input an empty string as UUID.");
                tempUUID = appDeviceInfo.getUUIDByType(KSOStat.sUUIDType);
            } else {
                LogUtil.i(KSOStat.TAG, "Use input string as UUID for data uploading.");
            }
            setUUID(tempUUID);
            String deviceIdStr = appDeviceInfo.getDeviceID();
            // Each raw identifier is MD5-hashed, but a null or empty one becomes an empty string
            // instead of a hash.
            deviceIdStr = TextUtils.isEmpty(deviceIdStr) ? "" : DESUtil.getStringMD5String(deviceIdStr);
            String deviceIMEIStr = appDeviceInfo.getDeviceIMEI();
            deviceIMEIStr = TextUtils.isEmpty(deviceIMEIStr) ? "" : DESUtil.getStringMD5String(deviceIMEIStr);
            String macAddress = appDeviceInfo.getMacAddress();
            macAddress = TextUtils.isEmpty(macAddress) ? "" : DESUtil.getStringMD5String(macAddress);
            // The GUID is built from the already hashed MAC, device id and IMEI (or empty
            // strings), not from the raw values.
            String guidStr = appDeviceInfo.getGUID(macAddress, deviceIdStr, deviceIMEIStr);
            setDeviceId(deviceIdStr);
            setIMEI(deviceIMEIStr);
            setMacAddress(macAddress);
            setGUID(guidStr);
            setResolution(appDeviceInfo.getDevicePixel());
            setPackageName(appDeviceInfo.getAppPackageName());
            setSubCid(appDeviceInfo.getAppProductName());
            setCustomFields(appDeviceInfo.getCustomFields());
        } else {
            // When device info is unavailable, every device field keeps its empty-string default.
            LogUtil.e(LogUtil.getLogTag(), "Get device info instance failed");
        }

        // Client id and time zone are set whether or not device info was available.
        setClientID(KSOStat.sCid);
        // Stores a zone ID such as "Asia/Shanghai", not an offset.
        setTimeZone(TimeZone.getDefault().getID());
    }

    /**
     * 重置上传数据时手机信息设置
     *
     * @param context 上下文
     * @param isBackgroundEventsOnly 是否仅上传后台日志
     */
    public void setUploadInfo(Context context, int isBackgroundEventsOnly) {
        // Refreshes the installed competing products on every upload, since packages can change
        // between uploads.
        setCompetingProducts(context);
        setIsBackgroundEventsOnly(isBackgroundEventsOnly);

        AppDeviceInfo appDeviceInfo = AppDeviceInfo.getInstance(context);
        if (appDeviceInfo != null) {
            setClientIP(appDeviceInfo.getDeviceIpAddress());
            setNetworkType(appDeviceInfo.getNetType());
        } else {
            LogUtil.e(LogUtil.getLogTag(), "Get device info instance failed");
        }
        // The upload time must be set before the sign, because the sign reads it back through
        // getUploadTime.
        setUploadTime(System.currentTimeMillis());
        // Parts are concatenated as text before hashing, for example UUID "u1", client id 7 and
        // time 1000 give "u171000" followed by the postfix.
        setSign(DESUtil.getStringMD5String(this.getUUID() + this.getClientID()
                + this.getUploadTime() + mSingPostfixStr));
    }

    @Override
    public String toString() {
        JSONObject clientData = new JSONObject();
        // Starts empty so that a JSONException makes toString return "" instead of partial JSON.
        String clientDataString = "";
        JSONArray clientHistoryArray = new JSONArray();
        try {
            clientData.put(mProtocolVersionKey, mProtocolVersion);
            clientData.put(mClientIPKey, mClientIP);
            clientData.put(mSignKey, mSign);
            clientData.put(mResolutionKey, mResolution);
            clientData.put(mUploadTimeKey, mUploadTime);
            clientData.put(mAndroidSystemVersionKey, mAndroidSystemVersion);
            clientData.put(mChannelKey, mChannel);
            clientData.put(mNetworkTypeKey, mNetworkType);
            clientData.put(mClientModelKey, mClientModel);
            clientData.put(mClientAPPVersionKey, mClientAPPVersion);
            clientData.put(mUUIDKey, mUUID);
            clientData.put(mGUIDKey, mGuid);
            clientData.put(mClientIDKey, getClientID());
            clientData.put(mErrorStackInfoListKey, mCrashStackInfoList);
            clientData.put(mTimeZoneKey, mTimeZone);
            clientData.put(mSubCidKey, mSubCid);
            clientData.put(mIsBackgroundEventsOnlyKey, getIsBackgroundEventsOnly());

            // One shared empty object goes under the video, CPU, board, memory and disk keys, so
            // those sections always serialize as {}.
            JSONObject tempObject = new JSONObject();
            clientData.put(mDeviceIdKey, mDeviceId);
            clientData.put(mIMEIKey, mIMEI);
            clientData.put(mMacAddressKey, mMacAddress);
            clientData.put(mVideoKey, tempObject);
            clientData.put(mCPUKey, tempObject);
            clientData.put(mBoardKey, tempObject);
            clientData.put(mMemoryKey, tempObject);
            clientData.put(mDiskKey, tempObject);
            clientData.put(mCompetingProductsKey, getCompetingProducts());
            // The remaining-time field is always sent as 0.
            clientData.put(mRemainTimeKey, 0);
            clientData.put(mCustomFieldsKey, mCustomFields);
            clientData.put(mPackageNameKey, mPackageName);

            // A null events array leaves the events key out entirely.
            if (null != mEvents) {
                clientData.put(mEventsKey, mEvents);
            }

            // A null history list omits the key; entries whose getJsonObject returns null are
            // skipped, so the array can be shorter than the list.
            if (mUsageHistory != null) {
                for (KSOHistory item : mUsageHistory) {
                    JSONObject tempJsonObject = item.getJsonObject();
                    if (tempJsonObject != null) {
                        clientHistoryArray.put(tempJsonObject);
                    }
                }
                clientData.put(mUsageHistoryKey, clientHistoryArray);
            }
            clientDataString = clientData.toString();

        } catch (JSONException e) {
            // After the stack trace the method still returns the empty string set above.
            e.printStackTrace();
        }
        return clientDataString;
    }

    public int getIsBackgroundEventsOnly() {
        return mIsBackgroundEventsOnly;
    }

    public void setIsBackgroundEventsOnly(int value) {
        mIsBackgroundEventsOnly = value;
    }

    public void setTimeZone(String timeZone) {
        this.mTimeZone = timeZone;
    }

    public void setSubCid(String mSubCid) {
        this.mSubCid = mSubCid;
    }

    /**
     * 设置已安装的同类产品的包名
     *
     * @param ctx 上下文
     */
    public void setCompetingProducts(Context ctx) {
        // A null name list leaves the previous competing-product array untouched.
        List<String> competingProductNameList = KSOStat.getCompetingProductNameList();
        if (competingProductNameList != null) {
            try {
                // A fresh array each call keeps repeated uploads from piling up duplicates; if
                // scanning throws, the names found so far are kept.
                mCompetingProducts = new JSONArray();

                // Flag 0 asks only for basic package info while walking every installed package.
                List<PackageInfo> packageInfoList = ctx.getPackageManager().getInstalledPackages(0);
                for (PackageInfo info : packageInfoList) {
                    // A linear search of the name list for each installed package.
                    if (competingProductNameList.contains(info.packageName)) {
                        mCompetingProducts.put(info.packageName);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public JSONArray getCompetingProducts() {
        return mCompetingProducts;
    }

    public void setPackageName(String mPackageName) {
        this.mPackageName = mPackageName;
    }

    public void setMacAddress(String mMacAddress) {
        this.mMacAddress = mMacAddress;
    }

    public void setIMEI(String mIMEI) {
        this.mIMEI = mIMEI;
    }

    public void setDeviceId(String mDevice) {
        this.mDeviceId = mDevice;
    }

    public void setClientIP(String mClientIP) {
        // A null or empty address is replaced with the loopback address, so the "userip" field is
        // never blank.
        this.mClientIP = (TextUtils.isEmpty(mClientIP)) ? "127.0.0.1" : mClientIP;
    }

    public void setSign(String mSign) {
        this.mSign = mSign;
    }

    public void setResolution(String mResolution) {
        this.mResolution = mResolution;
    }

    /**
     * Read by setUploadInfo when it builds the sign string.
     */
    public Long getUploadTime() {
        return this.mUploadTime;
    }

    public void setUploadTime(Long mUploadTime) {
        this.mUploadTime = mUploadTime;
    }

    public void setAndroidSystemVersion(String mAndroidSystemVersion) {
        this.mAndroidSystemVersion = mAndroidSystemVersion;
    }

    public void setChannel(String mChannel) {
        this.mChannel = mChannel;
    }

    public void setNetworkType(String mNetworkType) {
        this.mNetworkType = mNetworkType;
    }

    public void setClientModel(String value) {
        this.mClientModel = value;
    }

    public void setClientAPPVersion(String version) {
        this.mClientAPPVersion = version;
    }

    public String getUUID() {
        return mUUID;
    }

    public void setUUID(String mUUID) {
        this.mUUID = mUUID;
    }

    public void setClientID(int mClientID) {
        this.mClientID = mClientID;
    }

    public Integer getClientID() {
        return mClientID;
    }

    /**
     * Stores the given array itself, so later changes by the caller show up in the next toString.
     */
    public void setErrorStackInfoList(JSONArray mCrashStackInfoList) {
        this.mCrashStackInfoList = mCrashStackInfoList;
    }

    /**
     * A null list is allowed and makes toString omit the history key.
     */
    public void setUsageHistory(List<KSOHistory> mUsageHistory) {
        this.mUsageHistory = mUsageHistory;
    }

    /**
     * A null array is allowed and makes toString omit the events key.
     */
    public void setEvents(JSONArray mEvents) {
        this.mEvents = mEvents;
    }

    public void setGUID(String mGuid) {
        this.mGuid = mGuid;
    }

    public void setCustomFields(JSONObject customFields) {
        this.mCustomFields = customFields;
    }
}
