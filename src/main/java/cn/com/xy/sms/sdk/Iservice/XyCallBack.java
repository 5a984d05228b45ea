package cn.com.xy.sms.sdk.Iservice;

/**
 * Callback of the SDK's internal requests: execute receives (Integer code, String body), where 3
 * means the server answered.
 */
public interface XyCallBack {
    /**
     * args may be empty or shorter than two, so check its length before reading the code and the
     * body.
     */
    void execute(Object... args);
}
