// Stand-in for the SMS SDK's access to its downloaded parse jars.
package cn.com.xy.sms.sdk.dex;

/**
 * The update cycles (types 43-47) are part of the downloaded parse jars; without them the
 * caller's default applies.
 */
public class DexUtil {

    public static long getUpdateCycleByType(int type, long defaultCycle) {
        return defaultCycle;
    }
}
