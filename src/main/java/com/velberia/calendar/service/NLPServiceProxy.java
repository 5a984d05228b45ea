/*
 * Keeps a lazily created singleton Retrofit client for NLPService, built the same way as
 * HttpServiceProxy: 60-second connect and read timeouts, FULL logging when Utility.isDebug returns
 * true, and the server URL from AppConfig. analysis builds its parameters from null, adds the
 * query text and hands the request to Retrofit, which reports the outcome through the callback.
 */
package com.velberia.calendar.service;

import android.content.Context;

import com.velberia.calendar.resultBean.NLPResult;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.crypto.AppConfig;
import com.velberia.calendar.utils.Utility;
import com.squareup.okhttp.OkHttpClient;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class NLPServiceProxy {
    private static final String TAG = "NLPServiceProxy";
    private static NLPServiceProxy sInstance = null;

    private final NLPService mInner;
    private Context mContext;

    private NLPServiceProxy(Context context, String host) {
        mContext = context;
        // mContext must be set before this line, because providesRestAdapter reads it.
        RestAdapter restAdapter = providesRestAdapter(host);
        mInner = restAdapter.create(NLPService.class);
    }

    /**
     * Only the first call decides the context and server URL; later arguments are ignored.
     */
    public static NLPServiceProxy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NLPServiceProxy(context.getApplicationContext(),
                    AppConfig.getServerUrl(context));
        }
        return sInstance;
    }

    public RestAdapter providesRestAdapter(String host) {
        final OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(60, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(60, TimeUnit.SECONDS);
        final RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(host)
                .setClient(new OkClient(okHttpClient));
        if (Utility.isDebug(mContext)) {
            builder.setLogLevel(RestAdapter.LogLevel.FULL);
        }
        return builder.build();
    }

    /**
     * Exceptions thrown while starting the call are printed and swallowed, leaving the callback
     * uncalled; network failures go to its failure method instead.
     */
    public void analysis(String query, Callback<NLPResult> calendarListCallback){
        Map<String, Object> parameters = CommonUtil.buildHttpCommonParameters(mContext, null);
        try {
            mInner.analysis(parameters, query, calendarListCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
