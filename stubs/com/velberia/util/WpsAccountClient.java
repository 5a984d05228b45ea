/*
 * Stands in for the account service's signed login call (a third-party sign-in such as WeChat,
 * turned into an account session). It posts the parameters to the account service's part of the
 * stand-in server, under the app's server_url setting.
 */
package com.velberia.util;

import android.content.Context;

import com.google.common.io.ByteStreams;
import com.velberia.crypto.AppConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class WpsAccountClient {

    public interface ResponseCallback {
        void onSuccess(String responseJson);

        void onError(String error);
    }

    /**
     * Posts the login parameters (type, access_token, unionid) as a form on a background thread
     * and hands the service's JSON answer to the callback; any other outcome fails.
     */
    public static void postSignedRequest(Context context, final Map<String, Object> params, final ResponseCallback callback) {
        final String url = AppConfig.getServerUrl(context) + "/account/oauth/login";
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, Object> param : params.entrySet()) {
                        form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                                .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                    }
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(form.toString().getBytes("UTF-8"));
                    out.close();
                    if (connection.getResponseCode() != 200) {
                        callback.onError("http " + connection.getResponseCode());
                        return;
                    }
                    InputStream in = connection.getInputStream();
                    String text = new String(ByteStreams.toByteArray(in), "UTF-8");
                    in.close();
                    callback.onSuccess(text);
                } catch (Exception e) {
                    callback.onError(String.valueOf(e.getMessage()));
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }, "WpsAccountClient").start();
    }
}
