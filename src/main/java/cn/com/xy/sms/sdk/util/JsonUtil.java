package cn.com.xy.sms.sdk.util;

import org.json.JSONObject;

/**
 * JSON helpers of the SDK.
 */
public class JsonUtil {

    /** Returns null when the text is empty or no JSON object. */
    public static JSONObject parseStrToJsonObject(String text) {
        if (StringUtils.isNull(text)) {
            return null;
        }
        try {
            // A JSON array or malformed text gives null, as does the text "null" through isNull.
            return new JSONObject(text);
        } catch (Throwable e) {
            return null;
        }
    }
}
