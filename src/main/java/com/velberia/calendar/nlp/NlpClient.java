/*
 * Lazily creates one process-wide Retrofit client for the time-analysis service and sends text to
 * either of its two endpoints. getInstance builds it on the first call from the configured server
 * URL and keeps the application context, so the singleton never holds an activity. Each request
 * signs its query parameters with that context and passes the reply to the caller's Callback
 * asynchronously.
 */
package com.velberia.calendar.nlp;

import android.content.Context;

import com.velberia.crypto.AppConfig;
import com.velberia.util2.RequestSigner;
import com.squareup.okhttp.OkHttpClient;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class NlpClient {
    private static NlpClient instance;

    private final TimeNlpApi api;
    private Context context;

    private NlpClient(Context context, String endPoint) {
        this.context = context;
        RestAdapter restAdapter = buildRestAdapter(endPoint);
        api = restAdapter.create(TimeNlpApi.class);
    }

    public static NlpClient getInstance(Context context) {
        if (instance == null) {
            // Only the first caller decides the endpoint. Later calls return the same instance
            // even if the configured URL changes.
            String endPoint = AppConfig.getServerUrl(context);
            instance = new NlpClient(context.getApplicationContext(), endPoint);
        }
        return instance;
    }


    public RestAdapter buildRestAdapter(String endPoint) {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        RestAdapter.Builder builder = new RestAdapter.Builder().setEndpoint(endPoint).setClient(new OkClient(okHttpClient));
        if (AppConfig.isDebugChannel(context)) {
            builder.setLogLevel(RestAdapter.LogLevel.FULL);
        }

        return builder.build();
    }

    public void requestTimeAnalysis(String content, Callback<NLPResultV2> callback, String version){
        Map<String, Object> params =  RequestSigner.signParams(context, null, version);
        try {
            // An exception while queuing the call is printed and swallowed, so the callback is not
            // invoked in that case. Network errors reach the caller through the Callback's failure
            // method instead.
            api.getTimeAnalysis(params, content, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestBosonTimeAnalysis(String content, Callback<NLPHasTimeResult> callback, String version){
        Map<String, Object> params =  RequestSigner.signParams(context, null, version);
        try {
            api.getBosonTimeAnalysis(params, content, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
