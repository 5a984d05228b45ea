/*
 * Wraps MobclickAgent event reporting so callers can pass any Context. Reporting uses the
 * application context and is skipped when Utility.isDebug returns true.
 */
package com.velberia.calendar.utils;

import android.content.Context;
import android.text.TextUtils;

import com.velberia.calendar.common.CalendarPreference;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class AnalyzeUtil {

    public static void onEventByViewMode(Context mContext, int viewMode, String dayModeID, String monthModeID) {
        onEventByViewMode(mContext.getApplicationContext(), viewMode, dayModeID, monthModeID, null, null);
    }

    /**
     * Returns at once in debug builds. A negative viewMode is replaced by the calendar mode stored
     * in CalendarPreference. A null or empty key or value skips building the property map.
     */
    public static void onEventByViewMode(Context mContext, int viewMode, String dayModeID, String monthModeID, String key, String value) {
        mContext = mContext.getApplicationContext();

        if (Utility.isDebug(mContext)) {
            return;
        }
        if (viewMode < 0) {
            viewMode = CalendarPreference.get(mContext).getCalendarMode();
        }

        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put(key, value);
        }
    }

    public static void onEvent(Context context, String event_id) {
        context = context.getApplicationContext();
        onEvent(context, event_id, null);
    }

    /**
     * A null map sends the bare event id; otherwise the map is sent as event attributes.
     */
    public static void onEvent(Context context, String event_id, Map<String, String> map) {
        context = context.getApplicationContext();
        if (Utility.isDebug(context)) {
            return;
        }
        if (map == null) {
            MobclickAgent.onEvent(context, event_id);
        } else {
            MobclickAgent.onEvent(context, event_id, map);
        }
    }

    /**
     * Wraps one key/value pair in a map, so the attribute form of MobclickAgent.onEvent is always
     * the one used.
     */
    public static void onEvent(Context context, String event_id, String key, String value) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        onEvent(context, event_id, map);
    }
}
