// Stand-in for the SMS SDK's key manager (channel and app key of the SDK's server).
package cn.com.xy.sms.sdk.util;

import cn.com.xy.sms.sdk.constant.Constant;
import cn.com.xy.sms.sdk.db.entity.SysParamEntityManager;

/**
 * The channel the SDK works for, set by ParseManager.initSdk or read back from the stored
 * parameters.
 */
public class KeyManager {

    public static String channel = null;

    public static void initAppKey() {
        if (StringUtils.isNull(channel)) {
            channel = SysParamEntityManager.getStringParam(Constant.getContext(), "CHANNEL");
        }
    }
}
