/*
 * A BasePanel that takes a layout id and a SpeechListener for its callbacks.
 */
package com.android.calendar.event.nlpwizard.speechversion;

import com.android.calendar.event.nlpwizard.base.BasePanel;

public interface SpeechPanel extends BasePanel {
  void setLayoutId(int layoutId);

  void setListener(SpeechListener listener);
}
