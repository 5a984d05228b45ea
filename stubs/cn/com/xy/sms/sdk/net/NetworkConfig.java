// Stand-in for the SMS SDK's network configuration (the SDK's own server; none is configured in the app).
package cn.com.xy.sms.sdk.net;

/**
 * Where the SMS SDK's server is; null while none is configured, and then the SDK works offline.
 */
public class NetworkConfig {
    public static String serverUrl = null;
}
