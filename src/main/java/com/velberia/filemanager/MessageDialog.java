/*
 * Reuses InputDialog to show only a title or a message. Both methods hide the edit field, which
 * also detaches its length watcher, so they need onCreate to have run.
 */
package com.velberia.filemanager;

import android.content.Context;

public class MessageDialog extends InputDialog {
  private Context context; 
  private int count = 3;
  
  public MessageDialog(Context context) {
    super(context);
    this.context = context;
  }
  
  public void showTitle(int id) {
    setTitleResId(id);
    setEditVisible(false);
  }
  
  public void showMessage(String msg) {
    setMentionMessage(msg);
    setEditVisible(false);
  }
}
