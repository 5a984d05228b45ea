package com.android.calendar.event.nlpwizard.speechversion;

import com.android.calendar.listener.ActionListener;
import com.android.calendar.listener.Dismissable;

/**
 * Contract between the speech view and its presenter.
 */
public interface SpeechContract {

  interface SpeechView extends Dismissable<SpeechPresenter> {
    void showHint();

    // Show or hide cancel hint depending on param
    void setCancelMode(boolean show);

    void resetView();
  }

  /**
   * Presenter side; it is also an action listener for its view.
   */
  interface SpeechPresenter extends ActionListener<SpeechView> {
    void startRecognition();

    // Upload the recorded file regardless of the result
    void uploadAudio(String sessionId);

    void cancelListening();

    void saveAndNotify();

    void saveSilently();

    boolean isActive();
  }
}
