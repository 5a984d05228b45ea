/*
 * Forwards named analytics events, with optional string parameters, to MobclickAgent unless
 * AppConfig reports a debug channel for the application context; both narrower senders funnel into
 * sendEventWithMap.
 */
package com.velberia.analytics;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.velberia.crypto.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

  /**
   * 日历统计事件
   */
  public static void sendEvent(final Context context, final String event) {
    sendEventWithMap(context.getApplicationContext(), event, null);
  }

  public static void sendEventWithParam(final Context context, final String event,
      final String key, final String paramValue) {
    Map<String, String> map = new HashMap<>();
    map.put(key, paramValue);
    sendEventWithMap(context, event, map);
  }

  /**
   * Needs a non-null context; a null map selects the onEvent overload without parameters.
   */
  public static void sendEventWithMap(final Context context, final String event,
      final Map<String, String> map) {
    Context appCorntext = context.getApplicationContext();
    if (!AppConfig.isDebugChannel(appCorntext)) {
      if (map != null) {
        MobclickAgent.onEvent(appCorntext, event, map);
      } else {
        MobclickAgent.onEvent(appCorntext, event);
      }
    }
  }
}
