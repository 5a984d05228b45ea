/*
 * Dialog fragment with two number wheels, a count from 1 to 99 and one of four units, that edits a
 * repeat rule. onCreateView parses the rule from the arguments into the rule field, preselects the
 * wheels from its frequency and interval, and wires the two buttons. The confirm button builds a
 * fresh rule from the wheels plus the parsed rule's week start, until and count, and passes its
 * string form to the listener. The static isSupported check lets a caller decide beforehand
 * whether a rule fits this editor, since any by-day, by-month-day or set-position parts are not
 * carried into the result.
 */
package com.android.calendar.recurrencepicker;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.android.simonvt.NumberPicker;
import com.velberia.calendar.R;
import com.velberia.calendarcommon.recurrence.RecurrenceRule;

import java.util.Locale;

/**
 * The custom repeat picker: "every N days / weeks / months / years". It starts from the event's
 * rule (bundle_event_rrule) and hands the new rule, with the old rule's end kept, to the listener.
 */
public class RecurrencePickerDialog extends DialogFragment {

    public interface RecurrencePickerListener {
        void onRecurrenceSet(String rrule, String rDate, boolean isLunar);
    }

    private RecurrencePickerListener listener;
    private RecurrenceRule rule = new RecurrenceRule();
    private NumberPicker valuePicker;
    private NumberPicker typePicker;

    public void setListener(RecurrencePickerListener listener) {
        this.listener = listener;
    }

    /**
     * Whether the picker can show the rule: a plain daily, weekly, monthly or yearly repeat that
     * ends by count or by date (not both), on at most one nth weekday of a month.
     */
    public static boolean isSupported(RecurrenceRule rule) {
        // A null rule is rejected, and so is any frequency outside DAILY..YEARLY, the range the
        // unit wheel covers as an offset from DAILY.
        if (rule == null || rule.freq < RecurrenceRule.DAILY || rule.freq > RecurrenceRule.YEARLY) {
            return false;
        }
        // A rule with both an occurrence count and an until date is rejected.
        if (rule.count > 0 && !TextUtils.isEmpty(rule.until)) {
            return false;
        }
        // Counts the by-day entries that carry a nonzero ordinal; entries with ordinal 0 are not
        // counted.
        int nthDays = 0;
        for (int i = 0; i < rule.bydayCount; i++) {
            // bydayNum is checked for null at each step; when it is null, no entry counts,
            // whatever bydayCount says.
            if (rule.bydayNum != null && rule.bydayNum[i] != 0) {
                nthDays++;
            }
        }
        // More than one ordinal weekday is rejected, and so is any ordinal weekday outside a
        // monthly rule; e.g. a monthly rule with one passes, a weekly rule with one does not.
        if (nthDays > 1 || (nthDays > 0 && rule.freq != RecurrenceRule.MONTHLY)) {
            return false;
        }
        // At most one month day is allowed, and no set positions at all.
        return rule.bymonthdayCount <= 1 && rule.bysetposCount == 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        View view = inflater.inflate(R.layout.dialog_custom_recurrence, container);
        valuePicker = (NumberPicker) view.findViewById(R.id.recurrence_value);
        typePicker = (NumberPicker) view.findViewById(R.id.recurrence_type);
        // The wheels mirror the rule: the count wheel is the interval, and the unit index 0..3 is
        // the frequency's offset from DAILY.
        valuePicker.setMinValue(1);
        valuePicker.setMaxValue(99);
        typePicker.setMinValue(0);
        typePicker.setMaxValue(3);
        final String[] units = getResources().getStringArray(R.array.custom_recurrence_unit);
        typePicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Each unit string is a format pattern that receives the unit index as its
                // argument; the array needs at least four entries, or formatting index 3 fails.
                return String.format(Locale.getDefault(), units[value], value);
            }
        });

        // Without arguments, or with an empty rule string, the field keeps its blank default rule.
        String rrule = getArguments() != null ? getArguments().getString("bundle_event_rrule") : null;
        if (!TextUtils.isEmpty(rrule)) {
            try {
                rule.parse(rrule);
            } catch (IllegalArgumentException e) {
                // An unparsable rule string falls back to a fresh blank rule, so the wheels keep
                // their minimum values and confirm carries no end over.
                rule = new RecurrenceRule();
            }
        }
        if (rule.freq >= RecurrenceRule.DAILY && rule.freq <= RecurrenceRule.YEARLY) {
            // E.g. a rule at DAILY+1 with interval 2 shows 2 on the count wheel and unit 1; a
            // frequency outside the range leaves both wheels at 1 and unit 0.
            typePicker.setValue(rule.freq - RecurrenceRule.DAILY);
            // An interval below 1 is shown as 1.
            valuePicker.setValue(Math.max(1, rule.interval));
        }

        view.findViewById(R.id.confirm_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.confirm_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecurrenceRule result = new RecurrenceRule();
                result.freq = RecurrenceRule.DAILY + typePicker.getValue();
                result.interval = valuePicker.getValue();
                result.wkst = rule.wkst;
                // until and count are copied from the parsed rule, which keeps the old end
                // alongside the new frequency and interval.
                result.until = rule.until;
                result.count = rule.count;
                if (listener != null) {
                    // rDate is null and isLunar is false, so this dialog never produces a lunar
                    // repeat; it closes whether or not a listener is set.
                    listener.onRecurrenceSet(result.toString(), null, false);
                }
                dismiss();
            }
        });
        return view;
    }
}
