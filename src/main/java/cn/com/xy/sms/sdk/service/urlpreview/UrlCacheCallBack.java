/*
 * Handles the reply to a background cache refresh. Only status 3 with non-empty response text is
 * used: the first object of the JSON "data" array is stored through
 * UrlPreviewService.saveUrlPreview. Other statuses, empty text and unparsable JSON are dropped
 * silently.
 */
package cn.com.xy.sms.sdk.service.urlpreview;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

final class UrlCacheCallBack implements XyCallBack {
    @Override
    public final void execute(Object... args) {
        if (args != null && args.length > 0) {
            int status = ((Integer) args[0]).intValue();
            if (status == 3) {
                String responseStr = ((args[1].toString()));
                if (!StringUtils.isNull(responseStr)) {
                    try {
                        JSONObject json = new JSONObject(responseStr);
                        JSONArray urlArray = json.optJSONArray("data");
                        JSONObject urlObj = null;
                        if (urlArray != null) {
                            urlObj = urlArray.optJSONObject(0);
                        }
                        // The row is keyed by the "url" value inside the reply, not by the url
                        // that was requested, so a reply without that field is not stored.
                        if (urlObj != null && urlObj.has("url")) {
                            UrlPreviewService.saveUrlPreview(urlObj.optString("url"), urlObj);
                        }
                    } catch (Throwable ignored) {}
                }
            }
        }
    }
}
