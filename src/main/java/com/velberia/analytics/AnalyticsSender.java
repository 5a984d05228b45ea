/*
 * Sends analytics events to MobclickAgent with the given context as is, skipping them when that
 * context is null or AppConfig reports a debug channel.
 */
package com.velberia.analytics;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.velberia.crypto.AppConfig;

import java.util.HashMap;

public class AnalyticsSender {

  /**
   * 日历统计事件
   */
  public static void sendEvent(final Context context, final String event) {
    if (context != null && !AppConfig.isDebugChannel(context)) {
      MobclickAgent.onEvent(context, event);
    }
  }

  public static void sendEventWithParam(final Context context, final String event,
      final String key, final String paramValue) {

    if (context != null && !AppConfig.isDebugChannel(context)) {
      // A fresh single-entry map per call; HashMap accepts a null key or value as given.
      HashMap<String, String> param = new HashMap<>();
      param.put(key, paramValue);
      MobclickAgent.onEvent(context, event, param);
    }
  }
}
