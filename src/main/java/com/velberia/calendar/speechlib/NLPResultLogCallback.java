/*
 * Retrofit callback that only logs a natural-language result, or a request failure, through the
 * facade and SpeechLog.
 */
package com.velberia.calendar.speechlib;

import com.velberia.calendar.nlp.NLPResult;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class NLPResultLogCallback
        implements Callback {
    SpeechFacade facade;

    public void success(Object result, Response response) {
        // Any result that is not an NLPResult throws ClassCastException at this cast.
        NLPResult nlpResult = (NLPResult) result;
        handleResult(nlpResult, response);
    }

    public void handleResult(NLPResult nlpResult, Response response) {
        if (nlpResult == null) {
            // facade must be assigned before a null result or a failure arrives.
            facade.logError("result 为null");
        } else {
            SpeechLog.debug(SpeechLogBase.TAG, nlpResult.toString());
        }
    }

    public void failure(RetrofitError error) {
        facade.logError(error.toString());
    }
}
