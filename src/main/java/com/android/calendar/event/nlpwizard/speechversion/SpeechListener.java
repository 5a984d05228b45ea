/*
 * Callbacks the press-and-hold touch handling sends: cancel mode, discard, stop, retry.
 */
package com.android.calendar.event.nlpwizard.speechversion;

public interface SpeechListener {
  void setCancelMode(boolean cancelMode);

  void onDiscard();

  void onStop();

  void onRetry();
}
