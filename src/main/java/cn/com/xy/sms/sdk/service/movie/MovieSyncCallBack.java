/*
 * Handles the reply to a refresh that requestMovie sent for name. When the code is 3, it takes the
 * first object of the data array and writes it to the local table through saveMovie, under the
 * name the entry reports. The entry is saved only if it has status or its name equals the
 * requested one, ignoring case. Nothing reaches the memory cache or any SdkCallBack.
 */
package cn.com.xy.sms.sdk.service.movie;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/** Saves the movie entry returned for a refresh request. */
final class MovieSyncCallBack implements XyCallBack {
    private final String name;

    MovieSyncCallBack(String name) {
        this.name = name;
    }

    @Override public final void execute(Object... args) {
        if (args == null || args.length <= 0) {
            return;
        }
        int code = (Integer) args[0];
        if (code != 3) {
            return;
        }
        String responseJson = args[1].toString();
        if (StringUtils.isNull(responseJson)) {
            return;
        }
        try {
            JSONObject root = new JSONObject(responseJson);
            JSONArray dataArray = root.optJSONArray("data");
            JSONObject entry = null;
            if (dataArray != null) {
                entry = dataArray.optJSONObject(0);
            }
            if (entry == null) {
                return;
            }
            // For example, a request for "Up" accepts {"name":"UP"} and drops {"name":"Down"}; an
            // entry with neither field is dropped.
            String status = entry.has("status") ? "1" : "0";
            String movieName = "";
            if (entry.has("name")) {
                status = "1";
                movieName = entry.optString("name");
            }
            if ("0".equals(status)) {
                return;
            }
            if (entry.has("status") || name.equalsIgnoreCase(movieName)) {
                MovieService.saveMovie(movieName, entry);
            }
        } catch (Throwable ignored) {
        }
    }
}
