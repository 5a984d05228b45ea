/*
 * Sends analytics events for picker actions. It uses the edit-event names when state.eventId is
 * positive and the new-event names otherwise. Values are read from the state at call time; save
 * also sends the selected time zone as a parameter.
 */
package com.android.datepicker;

import android.content.Context;

import com.velberia.analytics.Analytics;
import com.velberia.analytics.AnalyticsSender;

public class PickerAnalytics {
    private final Context context;
    PickerState state;

    public PickerAnalytics(Context context, PickerState state) {
        this.context = context;
        this.state = state;
    }

    void reportSave() {
        // An eventId of 0 or less counts as a new event.
        if (state.eventId > 0) {
            AnalyticsSender.sendEvent(context, "EVENT-VIEW_EDIT_EVENT-29");
            Analytics.sendEventWithParam(context, "EVENT-VIEW_EDIT_EVENT-28", "selected_timezone", state.timezone);
        } else {
            AnalyticsSender.sendEvent(context, "EVENT-NEW_EVENT-29");
            Analytics.sendEventWithParam(context, "EVENT-NEW_EVENT-28", "selected_timezone", state.timezone);
        }
    }

    void reportCancel() {
        if (state.eventId > 0) {
            AnalyticsSender.sendEvent(context, "EVENT-VIEW_EDIT_EVENT-30");
        } else {
            AnalyticsSender.sendEvent(context, "EVENT-NEW_EVENT-30");
        }
    }

    void reportTimezoneClick() {
        if (state.eventId > 0) {
            AnalyticsSender.sendEvent(context, "EVENT-VIEW_EDIT_EVENT-27");
        } else {
            AnalyticsSender.sendEvent(context, "EVENT-NEW_EVENT-27");
        }
    }

    void reportAllDay() {
        // Switching all-day off sends nothing.
        if (state.allDay) {
            if (state.eventId > 0) {
                AnalyticsSender.sendEvent(context, "EVENT-VIEW_EDIT_EVENT-26");
            } else {
                AnalyticsSender.sendEvent(context, "EVENT-NEW_EVENT-26");
            }
        }
    }
}
