/*
 * Shows a dialog for choosing how an event repeats: once, weekly on chosen week days, monthly on
 * the start day, or yearly on the start date. The state is a RecurrenceRule plus a Monday-first
 * list of checked week-day indexes. The public setters replace the rule, rebuild that list with
 * updateCheckIndexes and redraw with updateUI, which does nothing until onCreateView has built the
 * views, so onCreateView rebuilds both itself. Row clicks and check-box changes go through
 * changeSelectedType, which rewrites the rule and marks it edited. On dismissal the listener gets
 * the rule only when it was edited.
 */
package com.velberia.calendar.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.android.calendar.CalendarApplication;
import com.velberia.calendarcommon.recurrence.RecurrenceRule;
import com.velberia.util.CommonUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class EventRecurrenceSelectorDialogFragment extends DialogFragment implements CompoundButton.OnCheckedChangeListener,View.OnClickListener{

    /**
     * Positions in mRecurTypeTVs, mRecurTypeContainers and mRecurFormatStrs, so the arrays built
     * in onCreateView must keep this order.
     */
    private static final int RECUR_TYPE_ONCE=0,RECUR_TYPE_EVERY_WEEK=1,RECUR_TYPE_EVERY_MONTH=2,RECUR_TYPE_EVERY_YEAR=3;
    private TextView[] mRecurTypeTVs;

    /**
     * Indexes of the checked week-day boxes, Monday first.
     */
    ArrayList<Integer> mCheckedIndexes=new ArrayList<>();
    /**
     * Called from onDismiss with the current rule, but only when mEdited is set.
     */
    private EventRecurrenceSelectorListener mSelectorListener;
    private String[] mRecurFormatStrs;
    private ArrayList<View> mRecurTypeContainers;
    /**
     * Index of the highlighted row. updateUI derives it from the rule's freq, and
     * changeSelectedType sets it from user clicks.
     */
    private int mSelectedTypeIndex = 0;
    private CheckBox[] mRecurWeekDayCBs;
    private Calendar mStartTime = Calendar.getInstance();
    private RecurrenceRule mRecurrence = new RecurrenceRule();
    /**
     * Week-start day in RecurrenceRule's own day encoding, read in onCreateView and copied into
     * every rule this class creates.
     */
    private int wkst;
    private View mRootView;
    /**
     * Gates the save callback. User changes set it, and resetEdited clears it.
     */
    private boolean mEdited=false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        Window window = getDialog().getWindow();
        // Screen-wide and full-height, so the tappable root view covers the whole window.
        window.setLayout(CommonUtil.getScreenWidth(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 设置window背景

        mRecurFormatStrs = getResources().getStringArray(R.array.recur_type_format);

        View view=inflater.inflate(R.layout.dialog_recurrence_selector,container);
        mRootView = view.findViewById(R.id.root);
        // The dialog ignores outside touches, so a tap on the root area is what closes it, which
        // also runs onDismiss and its save.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mRecurTypeTVs=new TextView[]{
                (TextView) view.findViewById(R.id.recur_once),
                (TextView) view.findViewById(R.id.recur_every_week),
                (TextView) view.findViewById(R.id.recur_every_month),
                (TextView) view.findViewById(R.id.recur_every_year),
        };

        mRecurTypeContainers=new ArrayList<>();
        mRecurTypeContainers.add(view.findViewById(R.id.recur_once_c));
        mRecurTypeContainers.add(view.findViewById(R.id.recur_every_week_c));
        mRecurTypeContainers.add(view.findViewById(R.id.recur_every_month_c));
        mRecurTypeContainers.add(view.findViewById(R.id.recur_every_year_c));

        // onClick finds the tapped row's position in this list and uses it as the type index.
        for(View c:mRecurTypeContainers){
            c.setOnClickListener(this);
        }

        mRecurWeekDayCBs= new CheckBox[]{
                (CheckBox) view.findViewById(R.id.recur_week_day_mon),
                (CheckBox) view.findViewById(R.id.recur_week_day_tu),
                (CheckBox) view.findViewById(R.id.recur_week_day_wed),
                (CheckBox) view.findViewById(R.id.recur_week_day_thu),
                (CheckBox) view.findViewById(R.id.recur_week_day_fri),
                (CheckBox) view.findViewById(R.id.recur_week_day_sat),
                (CheckBox) view.findViewById(R.id.recur_week_day_sun)
        };

        for(int i=0;i<mRecurWeekDayCBs.length;i++){
            CheckBox cb=mRecurWeekDayCBs[i];
            // The tag holds the Monday-first index that onCheckedChanged reads back.
            cb.setTag(i);
            cb.setOnCheckedChangeListener(this);
        }
        // The "weekStart" setting is passed through RecurrenceRule.calendarDay2Day before it is
        // stored.
        wkst = RecurrenceRule.calendarDay2Day((Integer) CalendarApplication.getInstance().getSetting("weekStart"));
        mRecurrence.wkst = wkst;

        // Setters called before the views existed skipped updateUI, so the indexes and UI are
        // rebuilt here from the current rule and start time.
        updateCheckIndexes();

        updateUI();

        return view;
    }

    /**
     * The start time drives the monthly and yearly labels and the default checked day. This method
     * neither recomputes indexes nor redraws, so call it before setRecurString or
     * setRecurrenceModel.
     */
    public void setStartTime(long timeInMills) {
        mStartTime.setTimeInMillis(timeInMills);
        if(mRecurrence != null) {
            mRecurrence.setStartDate(mStartTime);
        }
    }

    /**
     * Starts from a fresh rule each time. A null or empty string skips parsing and keeps the new
     * rule's defaults.
     */
    public void setRecurString(String recurString) {
        mRecurrence = new RecurrenceRule();
        mRecurrence.wkst = wkst;
        if(!TextUtils.isEmpty(recurString)) {
            mRecurrence.parse(recurString);
        }
        
        if(mStartTime != null){
            mRecurrence.setStartDate(mStartTime);
        }
        updateCheckIndexes();
        updateUI();
    }
    
    /**
     * The passed object is stored, not copied, so later weekly, monthly or yearly edits change the
     * caller's instance. Null keeps the current rule but still redraws.
     */
    public void setRecurrenceModel(RecurrenceRule recurrenceModel){
        if(recurrenceModel != null){
            mRecurrence = recurrenceModel;
            updateCheckIndexes();
        }
        updateUI();
    }


    /**
     * Also empties the checked list, so no box is checked until the indexes are rebuilt.
     */
    public void resetEdited() {
        mEdited = false;
        mCheckedIndexes.clear();
    }

    public void setEdited() {
        mEdited = true;
    }

    public void setSelectorListener(EventRecurrenceSelectorListener selectorListener){
        this.mSelectorListener = selectorListener;
    }

    /**
     * Runs on every dismissal, whether from the root tap or from the host.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if(mSelectorListener != null && mEdited){
            mSelectorListener.onSaveRecurrence(mRecurrence);
        }
    }

    /**
     * Maps a java.util.Calendar day to a Monday-first box index, for example WEDNESDAY → 2. Any
     * unmatched value falls through to Sunday, 6.
     */
    private static int calendarDayToCheckBoxIndex(int calendarDay){
        switch (calendarDay){
            case Calendar.MONDAY:
                return 0;
            case Calendar.TUESDAY:
                return 1;
            case Calendar.WEDNESDAY:
                return 2;
            case Calendar.THURSDAY:
                return 3;
            case Calendar.FRIDAY:
                return 4;
            case Calendar.SATURDAY:
                return 5;
            case Calendar.SUNDAY:
            default:
                return 6;
        }
    }

    /**
     * Inverse of calendarDayToCheckBoxIndex, for example 2 → WEDNESDAY. Indexes outside 0–6 give
     * SUNDAY.
     */
    private static int checkBoxIndexToCalendarDay(int checkboxIndex){
        switch (checkboxIndex){
            case 0:
                return Calendar.MONDAY;
            case 1:
                return Calendar.TUESDAY;
            case 2:
                return Calendar.WEDNESDAY;
            case 3:
                return Calendar.THURSDAY;
            case 4:
                return Calendar.FRIDAY;
            case 5:
                return Calendar.SATURDAY;
            case 6:
            default:
                return  Calendar.SUNDAY;
        }
    }

    /**
     * Nothing to draw before onCreateView sets mRootView.
     */
    private void updateUI() {
        if(mRootView == null)
            return;
        // Any frequency other than weekly, monthly or yearly shows "once".
        switch (mRecurrence.freq){
            case RecurrenceRule.WEEKLY:
                mSelectedTypeIndex=RECUR_TYPE_EVERY_WEEK;
                break;
            case RecurrenceRule.MONTHLY:
                mSelectedTypeIndex=RECUR_TYPE_EVERY_MONTH;
                break;
            case RecurrenceRule.YEARLY:
                mSelectedTypeIndex=RECUR_TYPE_EVERY_YEAR;
                break;
            default:
                mSelectedTypeIndex=RECUR_TYPE_ONCE;
                break;
        }

        // Calendar.MONTH is zero-based, hence +1 for the yearly label. A start of March 15 gives
        // 15 for monthly, and 3 and 15 for yearly.
        mRecurTypeTVs[RECUR_TYPE_EVERY_MONTH].setText(String.format(mRecurFormatStrs[RECUR_TYPE_EVERY_MONTH],mStartTime.get(Calendar.DAY_OF_MONTH)));
        mRecurTypeTVs[RECUR_TYPE_EVERY_YEAR].setText(String.format(mRecurFormatStrs[RECUR_TYPE_EVERY_YEAR],mStartTime.get(Calendar.MONTH)+1,mStartTime.get(Calendar.DAY_OF_MONTH)));

        updateCheckBoxes();

        for(View c:mRecurTypeContainers){
            c.setBackgroundColor(Color.WHITE);
        }
        // All rows are reset to white first, so only the selected row keeps the highlight colour.
        mRecurTypeContainers.get(mSelectedTypeIndex).setBackgroundColor(0xffffff00);
    }

    private void updateCheckBoxes() {
        if(mRecurWeekDayCBs != null && mRecurWeekDayCBs.length > 0) {
            for(int i = 0; i < mRecurWeekDayCBs.length ; i++) {
                mRecurWeekDayCBs[i].setChecked(mCheckedIndexes.contains(i));
            }

        }

    }

    /**
     * A weekly rule with byday entries checks those days, each mapped through day2CalendarDay and
     * then to a box index. Any other rule checks only the start day, for example a Friday start
     * gives [4].
     */
    private void updateCheckIndexes() {
        mCheckedIndexes.clear();
        if(mRecurrence.freq == RecurrenceRule.WEEKLY && mRecurrence.bydayCount > 0) {
            for(int day : mRecurrence.byday){
                mCheckedIndexes.add(calendarDayToCheckBoxIndex(RecurrenceRule.day2CalendarDay(day)));
            }
        } else{
            mCheckedIndexes.add(calendarDayToCheckBoxIndex(mStartTime.get(Calendar.DAY_OF_WEEK)));
        }
    }


    /**
     * Replaces the field as well as returning it, so callers and the field share one rule.
     */
    private RecurrenceRule newEventRecurrence() {
        mRecurrence = new RecurrenceRule();
        mRecurrence.wkst = wkst;
        return mRecurrence;
    }

    /**
     * updateCheckBoxes also fires this through setChecked, but it sets each box to match the list,
     * so changed stays false and nothing loops.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final int index=(Integer) buttonView.getTag();
        boolean changed=false;
        if(isChecked&&!mCheckedIndexes.contains(index)){
            mCheckedIndexes.add(index);
            changed = true;
        }else if(!isChecked&&mCheckedIndexes.contains(index)){
            // Removing by position, because remove(int) with the raw index would treat it as a
            // position rather than a value.
            mCheckedIndexes.remove(mCheckedIndexes.indexOf(index));
            changed = true;
        }
        if(changed){
            // Any real toggle switches to weekly and rebuilds byday from the boxes. setEdited is
            // needed here because the type index may not change.
            changeSelectedType(RECUR_TYPE_EVERY_WEEK);
            setEdited();
            updateCheckBoxes();
        }
    }

    @Override
    public void onClick(View v) {
        changeSelectedType(mRecurTypeContainers.indexOf(v));
    }

    /**
     * Reads the boxes themselves, not mCheckedIndexes. With a Tuesday start, only Tuesday checked
     * gives null, while Tuesday and Thursday checked give [TUESDAY, THURSDAY]. No boxes checked
     * also gives null.
     */
    private int[] getWeeklyList() {
        ArrayList<Integer> wl = new ArrayList<>();
        for(int i = 0 ; i < mRecurWeekDayCBs.length ; i++ ) {
            if(mRecurWeekDayCBs[i].isChecked()) {
                wl.add(checkBoxIndexToCalendarDay(i));
            }
        }
        
        int[] calendarDayList = null;
        // Only the start day checked means no explicit week-day list
        if(wl.size() == 0 || (wl.size() == 1 && wl.get(0) == mStartTime.get(Calendar.DAY_OF_WEEK))){
            calendarDayList = null;
        } else{
            calendarDayList = new int[wl.size()];
            for(int i = 0; i < wl.size(); i++){
                calendarDayList[i] = wl.get(i);
            }
        }
        return calendarDayList;
    }
    
    private void changeSelectedType(int typeIndex) {
        // Weekly is reapplied even when already selected, so check-box changes reach the rule's
        // day list.
        if(typeIndex != mSelectedTypeIndex || typeIndex == RECUR_TYPE_EVERY_WEEK){
            mRecurTypeContainers.get(mSelectedTypeIndex).setSelected(false);
            mRecurTypeContainers.get(mSelectedTypeIndex).setBackgroundColor(Color.WHITE);
            switch (typeIndex){
                case RECUR_TYPE_ONCE:
                    mRecurrence = newEventRecurrence();
                    mRecurrence.wkst = wkst;
                    break;
                case RECUR_TYPE_EVERY_WEEK:
                    RecurrenceRule.setWeekly(mRecurrence, getWeeklyList());
                    break;
                case RECUR_TYPE_EVERY_MONTH:
                    RecurrenceRule.setMonthly(mRecurrence, 0);
                    break;
                case RECUR_TYPE_EVERY_YEAR:
                    RecurrenceRule.setYearly(mRecurrence, 0, 0);
                    break;
                default:
                    break;
            }
        }

        // Only a change of type marks the rule edited here.
        if (mSelectedTypeIndex != typeIndex){
            mSelectedTypeIndex = typeIndex;
            setEdited();
        }
        // Recomputed from the rewritten rule, so switching to once, monthly or yearly leaves just
        // the start day checked.
        updateCheckIndexes();
        
        updateCheckBoxes();

        // The row highlight is redrawn, and the format text shows the rule's string form.
        mRecurTypeContainers.get(mSelectedTypeIndex).setBackgroundColor(0xffffff00);

        ((TextView)mRootView.findViewById(R.id.format)).setText(mRecurrence.toString());
    }

    /**
     * Receives the edited rule when the dialog closes.
     */
    public static interface EventRecurrenceSelectorListener{
        public void onSaveRecurrence(RecurrenceRule recurrence);
    }

}
