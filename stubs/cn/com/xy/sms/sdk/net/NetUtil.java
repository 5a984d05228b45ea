// Stand-in for the SMS SDK's network layer: posts a service request to NetworkConfig.serverUrl.
package cn.com.xy.sms.sdk.net;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.constant.Constant;
import cn.com.xy.sms.sdk.util.StringUtils;
import cn.com.xy.sms.sdk.util.XyUtil;
import cn.com.xy.sms.util.SdkCallBack;
import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts the body of a service request to serverUrl + "/" + service and answers the callback with
 * (3, body) when the server replied 200, or (-1 or the HTTP status, message) otherwise; without a
 * server or a usable network it answers (-1, "offline").
 */
public class NetUtil {

    public static final String REQ_EMAIL_MENU = "emailMenu";
    public static final String REQ_TRAVEL = "travel";
    private static final int OK = 3;

    /** Whether a network of the asked kind (1 Wi-Fi only, 2 any) is there and a server set. */
    public static boolean checkAccessNetWork(int type) {
        return !StringUtils.isNull(NetworkConfig.serverUrl) && XyUtil.checkNetWork(Constant.getContext(), type) > 0;
    }

    /** The enhanced public-info query needs the SDK server. */
    public static boolean isEnhance() {
        return checkAccessNetWork(2);
    }

    /** The SDK keeps no token in this stand-in; requests go without one. */
    public static void requestNewTokenIfNeed(XyCallBack callBack) {
        XyUtil.doXycallBackResult(callBack, OK, "");
    }

    public static Map<String, String> getServiceHeaderConfig(String serviceType) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("serviceType", serviceType);
        return headers;
    }

    public static void executeServiceHttpRequest(String service, String body, Map<String, String> headers,
                                                 XyCallBack callBack) {
        Object[] result = post(service, body, headers);
        XyUtil.doXycallBackResult(callBack, result);
    }

    public static void executeServiceHttpRequest(String service, String body, Map<String, String> headers,
                                                 boolean gzip, boolean encrypt, boolean async,
                                                 SdkCallBack callBack) {
        Object[] result = post(service, body, headers);
        XyUtil.doXycallBackResult(callBack, result);
    }

    private static Object[] post(String service, String body, Map<String, String> headers) {
        if (!checkAccessNetWork(2)) {
            return new Object[]{-1, "offline"};
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(NetworkConfig.serverUrl + "/" + service).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = connection.getOutputStream();
            out.write((body == null ? "" : body).getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            if (status != 200) {
                return new Object[]{status, "http " + status};
            }
            InputStream in = connection.getInputStream();
            String text = new String(ByteStreams.toByteArray(in), "UTF-8");
            in.close();
            return new Object[]{OK, text};
        } catch (Exception e) {
            return new Object[]{-1, String.valueOf(e.getMessage())};
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
