/*
 * Declares Retrofit GET endpoints for current weather, daily weather, current air and daily air,
 * with each @QueryMap entry sent as a query parameter. Methods returning WeatherResult block until
 * the parsed response arrives, while the getNow overload taking a Callback returns at once and
 * hands the result to that callback.
 */
package com.velberia.calendar.service;

import com.velberia.calendar.model.AirDaily;
import com.velberia.calendar.model.AirNowCity;
import com.velberia.calendar.model.WeatherDaily;
import com.velberia.calendar.model.WeatherNow;
import com.velberia.calendar.model.WeatherResult;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.QueryMap;

public interface WeatherService {
    @GET("/v3/weather/now.json")
    WeatherResult<WeatherNow> getNow(@QueryMap Map<String, Object> params);
    @GET("/v3/weather/now.json")
    void getNow(@QueryMap Map<String, Object> params, Callback<WeatherResult<WeatherNow>> cb);

    @GET("/v3/weather/daily.json")
    WeatherResult<WeatherDaily> getDaily(@QueryMap Map<String, Object> params);

    @GET("/v3/air/now.json")
    WeatherResult<AirNowCity> getAirNow(@QueryMap Map<String, Object> params);

    @GET("/v3/air/daily.json")
    WeatherResult<AirDaily> getAirDaily(@QueryMap Map<String, Object> params);

}
