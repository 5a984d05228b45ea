/*
 * Retrofit GET endpoints. Each merges the signed parameters into the query string, sends the text
 * as "text" or "query", and returns the parsed body through the callback.
 */
package com.velberia.calendar.nlp;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;
import retrofit.http.QueryMap;

public interface TimeNlpApi {
    @GET("/timenlp/analysis/time")
    void getTimeAnalysis(@QueryMap Map<String, Object> params, @Query("text") String text, Callback<NLPResultV2> callback);
    
    @GET("/calendar-v2/nlp/boson/time/analysis")
    void getBosonTimeAnalysis(@QueryMap Map<String,Object> params, @Query("query") String text, Callback<NLPHasTimeResult> callback);
}
