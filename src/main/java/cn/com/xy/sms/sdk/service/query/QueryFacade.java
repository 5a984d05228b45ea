/*
 * Entry points for two queries: email menu lookup and travel city lookup. The public methods wrap
 * the caller's callback in a MenuCallback or CityCallback and check the input. A bad input is
 * reported with -10 on the calling thread, through the wrapper; otherwise the request runs on the
 * query executor. The private variants do the same without wrapping, so their callback gets the
 * raw network result. The static codes are shared with the callbacks in this package.
 */
package cn.com.xy.sms.sdk.service.query;

import cn.com.xy.sms.sdk.task.UpdateJobTask;
import cn.com.xy.sms.sdk.util.StringUtils;
import cn.com.xy.sms.sdk.util.XyUtil;
import cn.com.xy.sms.util.SdkCallBack;

import java.util.Map;

public final class QueryFacade
{
    /**
     * Code the callbacks report for any failure.
     */
    static int errorCode = -1;
    /**
     * Server "code" value that CityCallback accepts as success.
     */
    static String okCode = "90001";
    /**
     * Reply "status" value that MenuCallback accepts as success.
     */
    static int okStatus = 2;
    /**
     * Service type whose header config EmailMenuRequest adds.
     */
    static String serviceType = "3";
    /**
     * Defaults to 0; the code callbacks report on success.
     */
    static int successCode;

    public static void queryEmailMenu(String emailAddress, Map<String, String> headers, SdkCallBack callBack) {
        callBack = new MenuCallback(callBack);
        if (StringUtils.isNull(emailAddress)) {
            XyUtil.doXycallBackResult(callBack, Integer.valueOf(-10), "emailAddress is empty");
        } else {
            UpdateJobTask.queryExecutor.execute(new EmailMenuRequest(headers, emailAddress, callBack));
        }
    }

    public static void queryTravel(String destination, int type, Map<String, String> headers, SdkCallBack callBack) {
        callBack = new CityCallback(callBack);
        if (StringUtils.isNull(destination)) {
            XyUtil.doXycallBackResult(callBack, Integer.valueOf(-10), "destination is empty");
        } else if (type == 0 || type == 1) {
            UpdateJobTask.queryExecutor.execute(new TravelRequest(destination, type, headers, callBack));
        } else {
            XyUtil.doXycallBackResult(callBack, Integer.valueOf(-10), "unknown type");
        }
    }

    private static void queryEmailMenuInternal(String emailAddress, Map<String, String> headers, SdkCallBack callBack) {
        if (StringUtils.isNull(emailAddress)) {
            XyUtil.doXycallBackResult(callBack, Integer.valueOf(-10), "emailAddress is empty");
        } else {
            UpdateJobTask.queryExecutor.execute(new EmailMenuRequest(headers, emailAddress, callBack));
        }
    }

    private static void queryTravelInternal(String destination, int type, Map<String, String> headers, SdkCallBack callBack) {
        if (StringUtils.isNull(destination)) {
            XyUtil.doXycallBackResult(callBack, Integer.valueOf(-10), "destination is empty");
        } else if (type == 0 || type == 1) {
            UpdateJobTask.queryExecutor.execute(new TravelRequest(destination, type, headers, callBack));
        } else {
            XyUtil.doXycallBackResult(callBack, Integer.valueOf(-10), "unknown type");
        }
    }
}
