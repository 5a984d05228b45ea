/*
 * Callback that receives either an AnalysisResult or an error message from text analysis.
 */
package com.velberia.calendar.speechlib.inf;

import com.velberia.calendar.speechlib.bean.AnalysisResult;

public interface TxtAnalysisListener {
    public void onResult(AnalysisResult result);
    public void onError(String error);
}
