/*
 * Gives subclasses instance shortcuts that log through SpeechLog under the shared TAG.
 */
package com.velberia.calendar.speechlib;

abstract class SpeechLogBase {

    static String TAG = "SpeechLib";

    void logDebug(String msg) {
        SpeechLog.debug(TAG, msg);
    }

    void logError(String msg) {
        SpeechLog.error(TAG, msg);
    }

    void logWarn(String msg) {
        SpeechLog.warn(TAG, msg);
    }
}
