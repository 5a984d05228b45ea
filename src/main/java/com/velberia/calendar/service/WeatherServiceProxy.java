/*
 * Wraps the Retrofit-made WeatherService. The constructor builds a RestAdapter for the given host
 * on an OkHttp client with 60-second connect and read timeouts and creates the service from it.
 * Each get method then passes its query map unchanged to the matching service call. getInstance
 * keeps one shared proxy aimed at the server URL that AppConfig returns.
 */
package com.velberia.calendar.service;

import android.content.Context;

import com.velberia.calendar.model.AirDaily;
import com.velberia.calendar.model.AirNowCity;
import com.velberia.calendar.model.WeatherDaily;
import com.velberia.calendar.model.WeatherNow;
import com.velberia.calendar.model.WeatherResult;
import com.velberia.crypto.AppConfig;
import com.squareup.okhttp.OkHttpClient;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class WeatherServiceProxy {
    private static WeatherServiceProxy sInstance = null;
    private final WeatherService mInner;
    private Context mContext = null;

    public WeatherServiceProxy(Context context, String host) {
        // The adapter must exist first because the service is created from it; each relative @GET
        // path is appended to the host given here.
        RestAdapter adapter = providesRestAdapter(host);
        mInner = adapter.create(WeatherService.class);
        mContext = context;
    }

    public RestAdapter providesRestAdapter(String host) {
        OkHttpClient client = new OkHttpClient();
        client.setReadTimeout(60, TimeUnit.SECONDS);
        client.setConnectTimeout(60, TimeUnit.SECONDS);

        return new RestAdapter.Builder().setEndpoint(host)
                .setClient(new OkClient(client))
                .build();
    }

    public static WeatherServiceProxy getInstance(Context context) {
        // Only the first call builds the proxy, so the context and server URL from that call stay
        // in use; later calls return the cached instance without reading their context.
        if (sInstance == null) {
            //create
            sInstance = new WeatherServiceProxy(context, AppConfig.getServerUrl(context));
        }
        return sInstance;
    }

    public void getNow(Map<String, Object> queries, Callback<WeatherResult<WeatherNow>> cb) {
        mInner.getNow(queries, cb);
    }

    public WeatherResult<WeatherNow> getNow (Map<String, Object> queries) {
        return mInner.getNow(queries);
    }

    public WeatherResult<WeatherDaily> getDaily(Map<String, Object> queries) {
        return mInner.getDaily(queries);
    }

    public WeatherResult<AirNowCity> getAirNow(Map<String, Object> queries) {
        return mInner.getAirNow(queries);
    }

    public WeatherResult<AirDaily> getAirDaily(Map<String, Object> queries) {
        return mInner.getAirDaily(queries);
    }

}
