/*
 * Retrofit 1 declaration of one asynchronous GET to /calendar-v2/nlp/boson, which sends a query
 * map plus a query text value and delivers the result to the callback.
 */
package com.velberia.calendar.service;

import com.velberia.calendar.resultBean.NLPResult;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;
import retrofit.http.QueryMap;

public interface NLPService {
    @GET("/calendar-v2/nlp/boson")
    void analysis(@QueryMap Map<String, Object> parameters,
                                @Query("query") String query,
                                  Callback<NLPResult> callback);
}
