// Stand-in for the SMS SDK's reader of its server's answers (the SDK's own part, not in the app).
package cn.com.xy.sms.sdk.service.number;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Turns an answer of the SDK server into a JSONArray.
 */
class ResponseParser {

    /** An array is kept; any other answer is read as JSON array text. */
    static JSONArray toJsonArray(Object response) throws JSONException {
        if (response instanceof JSONArray) {
            return (JSONArray) response;
        }
        return new JSONArray(String.valueOf(response));
    }
}
