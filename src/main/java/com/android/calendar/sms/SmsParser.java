/*
 * Base for the message parsers: subclasses keep the field map in values, read it through the typed
 * getters below, and implement load() followed by buildEvents(); context is set only through
 * setContext.
 */
package com.android.calendar.sms;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public abstract class SmsParser {

    protected Map<String, Object> values;
    protected Context context;
    protected String title;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns null for a null map, an absent key, a null value or any non-String value; nothing is
     * converted.
     */
    protected String getStringValue(String key) {
        return null == values ? null : (values.containsKey(key) ?
                                        (null == values.get(key) ? null : (values.get(key) instanceof String ? (String)values.get(key) : null)) :
                                        null);
    }

    /**
     * A Long is returned as is and a String is parsed in base 10, so "1500" gives 1500; any other
     * type, such as Integer, and unparsable text give -1.
     */
    protected long getLongValue(String key) {
        if (null == values || !values.containsKey(key)) {
            return -1;
        }
        Object value = values.get(key);
        if (value instanceof Long) {
            return (long) value;
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }

    protected JSONArray getJsonArrayValue(String key) {
        return (null == values ? null : (values.containsKey(key) ? (null == values.get(key) ? null :
                                                             (values.get(key) instanceof JSONArray ? (JSONArray)values.get(key) : null)) : null));
    }

    public abstract void load();
    public abstract List<EventInfo> buildEvents();
    protected abstract String buildTitle();
    protected abstract long getStartMillis();
    protected abstract List<Long> getReminderTimes();
}
