/*
 * Contract pairing an event hook with a per-Context permission check.
 */
package com.velberia.analytics;

import android.content.Context;

public interface EventCallback {

  void onEvent(String event);

  boolean isAllowed(Context context);
}
