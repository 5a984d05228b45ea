/*
 * Static helpers for the NLP code. They join word segments from a JSON reply into one string, read
 * time strings as epoch milliseconds in the default zone, and provide a null-or-empty check used
 * before parsing.
 */
package com.velberia.calendar.nlp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NlpJsonUtils {
    /**
     * 合并分割后的文字
     */
    public static String joinWords(String jsonStr){
        // Takes only the first candidate of each segment:
        // {"ws":[{"cw":[{"w":"a"}]},{"cw":[{"w":"b"}]}]} gives "ab". On malformed JSON it returns
        // whatever was appended before the error.
        StringBuffer buffer = new StringBuffer();
        try {
            JSONTokener jsonTokener=new JSONTokener(jsonStr);
            JSONObject jsonObject=new JSONObject(jsonTokener);
            JSONArray ws=jsonObject.getJSONArray("ws");
            for (int i = 0; i < ws.length(); i++) {
                JSONObject wObj = ws.getJSONObject(i);
                JSONArray cw = wObj.getJSONArray("cw");
                JSONObject jsonObject1 = cw.getJSONObject(0);
                buffer.append(jsonObject1.getString("w"));
            }
        } catch (Exception e ){
            e.printStackTrace();
        }
        return buffer.toString();
    }


    /**
     * Returns -1 when the text doesn't match the pattern. Precondition: time must not be null,
     * which is why callers check isEmpty first.
     */
    public static long parseMillis(String time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        long result = -1;
        try {
            result = sdf.parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean isEmpty(String s) {
        return null == s || "".equals(s);
    }
}
