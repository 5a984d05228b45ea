package cn.com.xy.sms.util;

/**
 * Result callback of the SDK's queries: execute receives (Integer code, String body), where 3
 * means the server answered.
 */
public interface SdkCallBack {
    /**
     * Receives the query's result values exactly as the service passed them.
     */
    void execute(Object... args);
}
