/*
 * Lets the user choose how an event repeats (once, daily, weekly on chosen days, monthly, yearly,
 * yearly by lunar date, or a custom rule) and returns the choice to the calling screen. onCreate
 * reads the start time, time zone, all-day flag and any existing rrule/rdate from the starting
 * intent and parses them into the shared RecurrenceRule field. refreshRecurrenceType then maps
 * that rule onto one checked row. Row taps, weekday check boxes, the until-date picker and the
 * custom recurrence dialog all change the same rule, then re-sync the rows, weekday boxes and
 * until row. The OK button stays disabled until a change calls enableSaveButton. Saving returns
 * either the rule string or, for lunar events, an rdate string built from the lunar start date.
 */
package com.android.calendar;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.calendar.dialogs.DateTimePickerDialogFragment;
import com.android.calendar.recurrencepicker.RecurrencePickerDialog;
import com.velberia.analytics.Analytics;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.calendar.R;
import com.velberia.calendar.widget.SimpleCheckableEventDetailItem;
import com.velberia.calendar.widget.swipe.app.SwipeBaseActivity;
import com.velberia.calendarcommon.recurrence.RecurrenceRule;
import com.velberia.lunar.LunarDate;
import com.velberia.util.AppUtils;
import com.velberia.util.CalendarDateUtil;
import com.velberia.util.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class EventDetailRecurrenceActivity extends SwipeBaseActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        DateTimePickerDialogFragment.DateTimeListener, RecurrencePickerDialog.RecurrencePickerListener {

    private TextView saveButton;
    private TextView customRecurrenceBtn;
    private SimpleEventDetailItem untilItem;
    private View untilBottomLine;
    /**
     * Each box's tag is set in onCreate to its index here, so index 0 is Monday and 6 is Sunday,
     * the same numbering selectedWeekDays uses.
     */
    private CheckBox[] weekDayBoxes; // 周一至周日
    private SimpleCheckableEventDetailItem onceItem;
    private SimpleCheckableEventDetailItem dailyItem;
    private SimpleCheckableEventDetailItem weeklyItem;
    private SimpleCheckableEventDetailItem monthlyItem;
    private SimpleCheckableEventDetailItem yearlyItem;
    private SimpleCheckableEventDetailItem customItem;
    private SimpleCheckableEventDetailItem lunarItem;
    private View customTopLine;
    private String[] recurTypeFormats;
    /**
     * Read from the intent and passed to RecurrenceRule.buildLunarDates when a lunar repeat is
     * saved.
     */
    private boolean allDay;
    /**
     * Defaults to -1 when the extra is missing; logSaveEvent treats any value above 0 as editing
     * an existing event and anything else as a new one.
     */
    private long eventId;

    /**
     * Kept in UTC regardless of the event time zone; it only mirrors the last until time shown or
     * picked.
     */
    private Calendar untilCalendar;
    private Calendar startCalendar;
    /**
     * Built from the start time; it supplies the month and day names for the lunar row and is the
     * source of the rdate list saved for lunar events.
     */
    private LunarDate lunarDate;
    private String timeZone;
    /**
     * Passed with lunarDate to buildLunarDates on save.
     */
    private long startJulianDay;

    // 按重复类型索引排列的选项
    private ArrayList<SimpleCheckableEventDetailItem> recurTypeItems;

    /**
     * Converted from the app's weekStart setting by RecurrenceRule.toWeekStart and copied into
     * wkst of every rule this screen creates.
     */
    private int weekStart; // 一周以周几开始
    /**
     * The RECUR_TYPE values double as indexes into recurTypeItems and recurTypeFormats, so they
     * must match the order in which onCreate adds the rows.
     */
    private static final int RECUR_TYPE_ONCE = 0;
    private static final int RECUR_TYPE_DAILY = 1;
    private static final int RECUR_TYPE_WEEKLY = 2;
    private static final int RECUR_TYPE_MONTHLY = 3;
    private static final int RECUR_TYPE_YEARLY = 4;
    private static final int RECUR_TYPE_YEARLY_BY_LUNAR = 5;
    private static final int RECUR_TYPE_CUSTOM = 6;

    /**
     * Monday-based indexes (0 to 6) of the weekdays in effect, recomputed from the rule by
     * updateSelectedWeekDays and edited by onCheckedChanged.
     */
    ArrayList<Integer> selectedWeekDays = new ArrayList<Integer>();

    /**
     * The single rule every handler edits; saving a lunar repeat sets it to null just before the
     * activity finishes.
     */
    private RecurrenceRule recurrence = new RecurrenceRule();
    /**
     * Index of the checked row, one of the RECUR_TYPE values.
     */
    private int recurType;

    /**
     * Rule string from the intent, later replaced by the custom dialog's result; it seeds the
     * custom dialog.
     */
    private String rrule;
    private String rdate;

    // Calendar 的星期值转为以周一为 0 的索引
    private static int toMondayBasedIndex(int index){
        // Maps Calendar day constants to 0 for Monday through 5 for Saturday; Calendar.SUNDAY and
        // any other value fall to 6. Example: Calendar.WEDNESDAY gives 2.
        switch (index){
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
            default:
                return 6;
        }
    }
    private static int toCalendarDay(int index){
        // Inverse of toMondayBasedIndex: 0 gives Calendar.MONDAY, and any index outside 0 to 5
        // gives Calendar.SUNDAY.
        switch (index){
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
            default:
                return Calendar.SUNDAY;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail_recurrence);
        // The until calendar uses UTC, unlike startCalendar, which uses the event's zone.
        untilCalendar = Calendar.getInstance(TimeZone.getTimeZone ( Time.TIMEZONE_UTC));
        Intent startingIntent = getIntent();
        eventId = startingIntent.getLongExtra("event_local_id", -1);

        String timeZone = startingIntent.getStringExtra("time_zone");
        allDay = startingIntent.getBooleanExtra("all_day", false);
        // A missing time_zone extra falls back to the device's default zone.
        this.timeZone = timeZone == null ? TimeZone.getDefault().getID() : timeZone;

        startCalendar = Calendar.getInstance(TimeZone.getTimeZone(this.timeZone));

        // Defaults to 0; in that case startCalendar keeps the current time and the rule gets no
        // start date.
        long dateTime = startingIntent.getLongExtra("start_time", 0);

        // Must run before updateLunarItems, the customItem visibility calls and the recurTypeItems
        // list below, all of which read the fields it assigns.
        initViews();

        // initialization
        lunarDate = new LunarDate(dateTime);
        // Computed even when dateTime is 0; it is only used when a lunar repeat is saved.
        startJulianDay = RecurrenceRule.toJulianDay(dateTime);

        if (dateTime > 0) {
            startCalendar.setTimeInMillis(dateTime);
            if (recurrence != null) {
                // The rule's start date is set in the event's own time zone, not UTC.
                Time date = new Time(this.timeZone);
                date.set(dateTime);
                recurrence.setStartDate(date);
            }
        }

        rrule = startingIntent.getStringExtra("rrule_str");
        rdate = startingIntent.getStringExtra("rdate_str");

        boolean lunarEvent = startingIntent.getBooleanExtra("lunar_event", false);
        // For lunar events this hides the solar rows and the custom controls, because a lunar
        // repeat cannot be combined with them.
        updateLunarItems(lunarEvent);

        if (!TextUtils.isEmpty(rrule)) {
            recurrence.parse(rrule);

            // A parsed interval above 1 makes the custom row visible; otherwise it stays hidden.
            if (recurrence.interval > 1) {
                customItem.setVisibility(View.VISIBLE);
                customTopLine.setVisibility(View.VISIBLE);
            } else {
                customItem.setVisibility(View.GONE);
                customTopLine.setVisibility(View.GONE);
            }
        }

        if (!TextUtils.isEmpty(rdate)) {
            // A non-empty rdate overrides whatever the rrule parsed to, and refreshRecurrenceType
            // maps freq -1 to the lunar row.
            recurrence.freq = -1; // 农历重复
        }

        int calendarWeekStart = (Integer) CalendarApplication.getInstance().getSetting("weekStart");
        weekStart = RecurrenceRule.toWeekStart(calendarWeekStart);
        recurrence.wkst = weekStart;

        recurTypeFormats = this.getResources().getStringArray(R.array.recur_type_format);

        // The add order has to match the RECUR_TYPE constants, because
        // recurTypeItems.get(recurType) and recurTypeItems.indexOf(view) turn rows and types into
        // each other.
        recurTypeItems = new ArrayList<SimpleCheckableEventDetailItem>();
        recurTypeItems.add(onceItem);
        recurTypeItems.add(dailyItem);
        recurTypeItems.add(weeklyItem);
        recurTypeItems.add(monthlyItem);
        recurTypeItems.add(yearlyItem);
        recurTypeItems.add(lunarItem);
        recurTypeItems.add(customItem);

        // The weekday check boxes are children of the weekly row, so they are looked up inside it.
        View weekView = recurTypeItems.get(RECUR_TYPE_WEEKLY);

        weekDayBoxes = new CheckBox[] {
                (CheckBox) weekView.findViewById(R.id.recur_week_day_mon),
                (CheckBox) weekView.findViewById(R.id.recur_week_day_tu),
                (CheckBox) weekView.findViewById(R.id.recur_week_day_wed),
                (CheckBox) weekView.findViewById(R.id.recur_week_day_thu),
                (CheckBox) weekView.findViewById(R.id.recur_week_day_fri),
                (CheckBox) weekView.findViewById(R.id.recur_week_day_sat),
                (CheckBox) weekView.findViewById(R.id.recur_week_day_sun)};

        // The tag stores each box's Monday-based index, and onCheckedChanged reads it back as an
        // Integer.
        for (int i = 0; i < weekDayBoxes.length; i++) {
            CheckBox box = weekDayBoxes[i];
            box.setTag(i);
            box.setOnCheckedChangeListener(this);
        }

        updateSelectedWeekDays();
        refreshRecurrenceType();
    }

    private void initViews() {
        ImageView leftButton = (ImageView) findViewById(R.id.left_button);
        ImageView backImage = (ImageView) findViewById(R.id.navigator_back_image);
        saveButton = (TextView) findViewById(R.id.right_button);

        setupTitleBar(leftButton, backImage);

        lunarItem = (SimpleCheckableEventDetailItem) findViewById(R.id.recur_every_year_lunar);

        customItem = (SimpleCheckableEventDetailItem) findViewById(R.id.recur_custom);
        customTopLine = findViewById(R.id.recur_custom_top_line);
        customRecurrenceBtn = (TextView) findViewById(R.id.custom_recurrence_btn);
        customRecurrenceBtn.setOnClickListener(this);

        untilItem = (SimpleEventDetailItem) findViewById(R.id.until);
        untilBottomLine = findViewById(R.id.until_bottom_line);

        onceItem = (SimpleCheckableEventDetailItem) findViewById(R.id.recur_once);
        dailyItem = (SimpleCheckableEventDetailItem) findViewById(R.id.recur_daily);
        weeklyItem = (SimpleCheckableEventDetailItem) findViewById(R.id.recur_every_week);
        monthlyItem = (SimpleCheckableEventDetailItem) findViewById(R.id.recur_every_month);
        yearlyItem = (SimpleCheckableEventDetailItem) findViewById(R.id.recur_every_year);
    }

    private void setupTitleBar(ImageView leftButton, ImageView backButton) {
        setNavigatorTitle(getString(R.string.event_detail_recurrence));
        ViewUtils.setVisibility(leftButton, View.GONE);
        ViewUtils.setVisibility(backButton, View.VISIBLE);

        ViewUtils.applyButtonStyle(saveButton);
        // The OK button starts disabled and greyed out; only enableSaveButton turns it on.
        saveButton.setEnabled(false);
        saveButton.setTextColor(getResources().getColor(R.color.save_btn_disable));
        saveButton.setText(R.string.dialog_ok);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(this);
    }

    private void updateLunarItems(boolean enable) {
        // Non-lunar events hide only the lunar row. Lunar events hide every solar repeat row and
        // the custom entry instead.
        if (!enable){
            //阳历
            ViewUtils.setVisibility(lunarItem, View.GONE);
        }else {
            //农历:农历与其他重复语句互斥
            ViewUtils.setVisibility(dailyItem, View.GONE);
            ViewUtils.setVisibility(weeklyItem, View.GONE);
            ViewUtils.setVisibility(monthlyItem, View.GONE);
            ViewUtils.setVisibility(yearlyItem, View.GONE);
            ViewUtils.setVisibility(customRecurrenceBtn, View.GONE);
            ViewUtils.setVisibility(customTopLine, View.GONE);
        }
    }

    private void setNavigatorTitle(String title) {
        TextView navigator = (TextView) findViewById(R.id.navigator_title);
        navigator.setText(title);
    }

    /**
     * Called after any user change. Nothing disables the button again while the screen is open.
     */
    private void enableSaveButton(){
        saveButton.setEnabled(true);
        saveButton.setTextColor(getResources().getColor(R.color.btn_blue));
    }

    private void refreshRecurrenceType() {
        if (recurrence == null) {
            return;
        }

        // Derives recurType from freq, interval and count, then refreshes every row's label, the
        // checked row, the weekday boxes and the until row. A freq outside the cases below leaves
        // recurType at its previous value.
        int interval = recurrence.interval;
        int count = recurrence.count;
        switch (recurrence.freq) {
            // Besides RecurrenceRule's frequencies, this class uses -1 for lunar and 0 for a
            // one-time event. A rule with an interval above 1 or a nonzero count counts as custom,
            // so the simple rows only cover plain, open-ended rules.
            case -1: //LUNAR
                recurType = RECUR_TYPE_YEARLY_BY_LUNAR;
                break;
            case 0: //NODEFINE
                recurType = RECUR_TYPE_ONCE;
                break;
            case RecurrenceRule.DAILY:
                recurType = (interval > 1 || count != 0) ? RECUR_TYPE_CUSTOM : RECUR_TYPE_DAILY;
                break;
            case RecurrenceRule.WEEKLY:
                recurType = (interval > 1 || count != 0) ? RECUR_TYPE_CUSTOM : RECUR_TYPE_WEEKLY;
                break;
            case RecurrenceRule.MONTHLY:
                recurType = (interval > 1 || count != 0) ? RECUR_TYPE_CUSTOM : RECUR_TYPE_MONTHLY;
                break;
            case RecurrenceRule.YEARLY:
                recurType = (interval > 1 || count != 0) ? RECUR_TYPE_CUSTOM : RECUR_TYPE_YEARLY;
                break;
        }

        if (recurType == RECUR_TYPE_CUSTOM) {
            // A custom rule is described in words by RecurrenceFormatter and shown as the custom
            // row's tag text.
            String custom = RecurrenceFormatter.describeRecurrence(this, getResources(), recurrence, true, false);
            customItem.setTagText(custom);
            recurTypeItems.add(customItem);
            customTopLine.setVisibility(View.VISIBLE);
            customItem.setVisibility(View.VISIBLE);
        }

        // The monthly label gets the day of month, and the yearly label gets month and day.
        // Calendar.MONTH is zero-based, hence +1, so a 15 March start passes 15 here and 3, 15 on
        // the next line.
        recurTypeItems.get(RECUR_TYPE_MONTHLY).setTagText(String.format(recurTypeFormats[RECUR_TYPE_MONTHLY], startCalendar.get(Calendar.DATE)));
        recurTypeItems.get(RECUR_TYPE_YEARLY).setTagText(String.format(recurTypeFormats[RECUR_TYPE_YEARLY], startCalendar.get(Calendar.MONTH) + 1, startCalendar.get(Calendar.DATE)));

        if (lunarDate != null ) {

            if(lunarDate.isLeapMonth()) {
                String monthName = lunarDate.getMonthName();
                if (!TextUtils.isEmpty(monthName) && monthName.contains("\u95f0")) {
                    monthName.replace("\u95f0", "");
                }
            }

            // The lunar label is filled from the lunar month and day names of the start date.
            lunarItem.setTagText(String.format(recurTypeFormats[RECUR_TYPE_YEARLY_BY_LUNAR], lunarDate.getMonthName() , lunarDate.getDayName()));
        }

        // The weekday list is rebuilt before the boxes, because updateWeekDayBoxes reads it.
        updateSelectedWeekDays();
        updateWeekDayBoxes();

        // All rows are cleared first so that exactly the row for recurType ends up checked.
        for (SimpleCheckableEventDetailItem item : recurTypeItems) {
            item.setChecked(false);
        }
        recurTypeItems.get(recurType).setChecked(true);

        updateUntilItem();
    }


    private void updateWeekDayBoxes() {
        // The weekday group is shown only for a plain weekly rule, the same test that maps WEEKLY
        // to RECUR_TYPE_WEEKLY rather than custom.
        if (recurrence.freq == RecurrenceRule.WEEKLY && recurrence.interval <= 1 && recurrence.count == 0) {
            findViewById(R.id.recur_week_day_group).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.recur_week_day_group).setVisibility(View.GONE);
        }

        if (weekDayBoxes != null && weekDayBoxes.length > 0) {
            // For any other type the boxes keep their checked state but cannot be changed.
            boolean enable = recurType == RECUR_TYPE_WEEKLY;
            for (int i = 0; i < weekDayBoxes.length; i++) {
                // setChecked fires onCheckedChanged, but selectedWeekDays already matches each box
                // here, so that listener finds nothing modified and does not loop back.
                weekDayBoxes[i].setChecked(selectedWeekDays.contains(i));
                weekDayBoxes[i].setEnabled(enable);
                weekDayBoxes[i].setClickable(enable);
            }
        }
    }

    private void updateUntilItem() {
        // Once and lunar repeats have no end date, so the until row is hidden for them.
        if (recurType == RECUR_TYPE_ONCE || recurType == RECUR_TYPE_YEARLY_BY_LUNAR){
            ViewUtils.setVisibility(untilItem, View.GONE);
            ViewUtils.setVisibility(untilBottomLine, View.GONE);
        }else {
            // A rule with a count above 1 ends after that many occurrences, so the until row is
            // hidden.
            if (recurrence != null && recurrence.count > 1) {
                ViewUtils.setVisibility(untilItem, View.GONE);
                ViewUtils.setVisibility(untilBottomLine, View.GONE);
            } else {
                ViewUtils.setVisibility(untilItem, View.VISIBLE);
                ViewUtils.setVisibility(untilBottomLine, View.VISIBLE);
            }

            // until holds an RFC 2445 date-time string (written by format2445 in onTimeConfirmed).
            // It is parsed back and shown in the device's default zone; a parse failure shows an
            // empty text.
            if (recurrence.until != null ) {
                Time time = new Time();
                try {
                    time.parse(recurrence.until);
                    String detailText = CalendarDateUtil.formatSmartDate(this.context, time.toMillis(false), TimeZone.getDefault().getID());
                    untilItem.setDetailText(detailText);
                } catch (Exception e) {
                    untilItem.setDetailText("");
                }
            } else {
                untilItem.setDetailText("");
            }
        }
    }

    private void updateSelectedWeekDays() {
        selectedWeekDays.clear();
        // A weekly rule with BYDAY entries gives its days, for example MO and WE become 0 and 2.
        // Any other rule falls back to the start day, for example a Sunday start gives 6.
        if (recurrence.freq == RecurrenceRule.WEEKLY && recurrence.bydayCount > 0 ) {
            for (int i = 0; i < recurrence.byday.length; ++i) {
                selectedWeekDays.add(toMondayBasedIndex(RecurrenceRule.day2CalendarDay(recurrence.byday[i])));  // 转换为数组索引
            }
        } else {
            int dayOfWeek = startCalendar.get(Calendar.DAY_OF_WEEK);
            selectedWeekDays.add(toMondayBasedIndex(dayOfWeek)); // 也是0为周一,1周二
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // modified is true only when the list really changes, so re-checking a box to the state it
        // already has does nothing.
        boolean modified = false;
        int index = (Integer) buttonView.getTag();
        if (isChecked && !selectedWeekDays.contains(index)) {
            selectedWeekDays.add(index);
            modified = true;
        } else if (!isChecked && selectedWeekDays.contains(index)) {
            // The Integer is removed by position via indexOf, because remove(index) with an int
            // would treat the day number as a list position.
            selectedWeekDays.remove(selectedWeekDays.indexOf(index));
            modified = true;
        }

        if (modified) {
            // 选择了某一周的几天时（周一，周三），需要将之前的重复设置取消，如：每年重复
            selectRecurType(RECUR_TYPE_WEEKLY);
            enableSaveButton();
            // Re-syncs the boxes with the rule, which may have dropped BYDAY if only the start day
            // is left.
            updateWeekDayBoxes();
        }
    }

    @Override
    public void onClick(View v) {
         switch (v.getId()) {
            //后退
            case R.id.navigator_back_image:
            case R.id.left_button:
                Analytics.sendEvent(this, "EVENT-VIEW_EDIT_EVENT-15");
                onBackPressed();
                break;
            //农历
            case R.id.recur_every_year_lunar:
                // Setting freq to -1 makes refreshRecurrenceType pick the lunar row and hide the
                // until row.
                recurrence.freq = -1;
                recurType = RECUR_TYPE_YEARLY_BY_LUNAR;
                enableSaveButton();
                refreshRecurrenceType();
                break;
            //自定义
            case R.id.custom_recurrence_btn:
                showCustomRecurrenceDialog();
                break;
            //结束时间
            case R.id.until:
                Analytics.sendEvent(this, "EVENT-VIEW_EDIT_EVENT-18");
                // The picker opens at the current until time, or at a time RecurrenceFormatter
                // derives from the rule and start when no until is set.
                showUntilPicker(getUntilTimeMillis());
                break;
            //保存
            case R.id.right_button:
                // Analytics is logged first, while recurType and the until text still describe the
                // choice being saved.
                logSaveEvent();
                Intent intent = new Intent();
                boolean lunarEvent = lunarItem.isChecked();
                String rdateStr;
                if (lunarEvent) {
                    // A lunar save sends the rdate list built from the lunar start date and an
                    // empty rrule, and drops the rule.
                    rdateStr = RecurrenceRule.formatRdate(RecurrenceRule.buildLunarDates(lunarDate, allDay, startJulianDay));
                    rdate = rdateStr;
                    recurrence = null;
                    intent.putExtra("rrule_str", "");
                } else {
                    // A solar save serialises the rule and sends a null rdate.
                    intent.putExtra("rrule_str", recurrence.toString());
                    rdateStr = null;
                }

                intent.putExtra("lunar_event", lunarEvent);
                intent.putExtra("rdate_str", rdateStr);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            default:
                //日周月年的选择
                if (v instanceof SimpleCheckableEventDetailItem) {
                    // Any repeat row tap makes the until row editable again before the type
                    // changes.
                    untilItem.setEditable(true);
                    enableSaveButton();
                    // The tapped row's position in recurTypeItems is its RECUR_TYPE, because of
                    // the add order in onCreate.
                    selectRecurType(recurTypeItems.indexOf(v));
                    Analytics.sendEventWithParam(this, "EVENT-VIEW_EDIT_EVENT-17", "recurrence_type", ((SimpleCheckableEventDetailItem) v).getTagText());
                }
                break;
        }
    }

    private void showCustomRecurrenceDialog(){
        // The dialog gets the start time, the time zone and the rrule string last taken from the
        // intent or from onRecurrenceSet.
        Bundle b = new Bundle();
        b.putLong("bundle_event_start_time", startCalendar.getTimeInMillis());
        b.putString("bundle_event_time_zone", timeZone);
        b.putString("bundle_event_rrule", rrule);
        FragmentManager fm = getFragmentManager();
        RecurrencePickerDialog rpd = (RecurrencePickerDialog) fm.findFragmentByTag("RecurrencePickerDialog");
        // An existing dialog is dismissed first so that only one picker is on screen.
        if (rpd != null) {
            rpd.dismiss();
        }
        rpd = new RecurrencePickerDialog();
        rpd.setArguments(b);
        rpd.setListener(this);
        rpd.show(fm, "RecurrencePickerDialog");
    }

    private void logSaveEvent() {
        // Edits of an existing event and new events log to separate event groups. Each save logs
        // one event, one more if an until date is shown, and one for the selected type.
        if(eventId > 0){
            AnalyticsSender.sendEvent(this, "EVENT-VIEW_EDIT_EVENT-16");
            if (!TextUtils.isEmpty(untilItem.getDetailText())){
                AnalyticsSender.sendEvent(this, "EVENT-VIEW_EDIT_EVENT-18");
            }
            if (recurType == RECUR_TYPE_ONCE) {
                AnalyticsSender.sendEvent(this, "EVENT-VIEW_EDIT_EVENT-32");
            } else if (recurType == RECUR_TYPE_DAILY){
                AnalyticsSender.sendEvent(this, "EVENT-VIEW_EDIT_EVENT-33");
            } else if (recurType == RECUR_TYPE_WEEKLY){
                AnalyticsSender.sendEvent(this, "EVENT-VIEW_EDIT_EVENT-34");
            } else if (recurType == RECUR_TYPE_MONTHLY){
                AnalyticsSender.sendEvent(this, "EVENT-VIEW_EDIT_EVENT-35");
            } else if (recurType == RECUR_TYPE_YEARLY){
                AnalyticsSender.sendEvent(this, "EVENT-VIEW_EDIT_EVENT-36");
            } else if (recurType == RECUR_TYPE_YEARLY_BY_LUNAR){
                AnalyticsSender.sendEvent(this, "EVENT-VIEW_EDIT_EVENT-37");
            } else if (recurType == RECUR_TYPE_CUSTOM){
                AnalyticsSender.sendEvent(this, "EVENT-VIEW_EDIT_EVENT-38");
            }
        }else {
            AnalyticsSender.sendEvent(this, "EVENT-NEW_EVENT-16");
            if (!TextUtils.isEmpty(untilItem.getDetailText())){
                AnalyticsSender.sendEvent(this, "EVENT-NEW_EVENT-18");
            }
            if (recurType == RECUR_TYPE_ONCE) {
                AnalyticsSender.sendEvent(this, "EVENT-NEW_EVENT-32");
            } else if (recurType == RECUR_TYPE_DAILY){
                AnalyticsSender.sendEvent(this, "EVENT-NEW_EVENT-33");
            } else if (recurType == RECUR_TYPE_WEEKLY){
                AnalyticsSender.sendEvent(this, "EVENT-NEW_EVENT-34");
            } else if (recurType == RECUR_TYPE_MONTHLY){
                AnalyticsSender.sendEvent(this, "EVENT-NEW_EVENT-35");
            } else if (recurType == RECUR_TYPE_YEARLY){
                AnalyticsSender.sendEvent(this, "EVENT-NEW_EVENT-36");
            } else if (recurType == RECUR_TYPE_YEARLY_BY_LUNAR){
                AnalyticsSender.sendEvent(this, "EVENT-NEW_EVENT-37");
            } else if (recurType == RECUR_TYPE_CUSTOM){
                AnalyticsSender.sendEvent(this, "EVENT-NEW_EVENT-38");
            }
        }
    }

    @Override
    public void onTimeConfirmed(long timeInMillis) {
        // An until time before the event start is rejected with a toast, and the rule is left
        // unchanged.
        if (timeInMillis < startCalendar.getTimeInMillis()) {
            AppUtils.showToast(context, this.getString(R.string.detail_set_until_time_warning));
        } else {
            untilCalendar.setTimeInMillis(timeInMillis);
            Time time = new Time(Time.TIMEZONE_UTC);
            time.set(timeInMillis);
            // The until value is stored as a UTC RFC 2445 string, the format updateUntilItem
            // parses back.
            recurrence.until = time.format2445();
            enableSaveButton();
            updateUntilItem();
        }
    }

    @Override
    public void onOtherOptionsSelected(long timeInMillis) {
        // The picker's extra option clears the end date, so the rule repeats without limit.
        recurrence.until = null;
        enableSaveButton();
        updateUntilItem();
    }

    private long getUntilTimeMillis() {
        // untilCalendar is updated as a side effect so that it matches the value handed to the
        // picker.
        long timeInMillis = RecurrenceFormatter.getUntilMillis(recurrence, startCalendar);
        untilCalendar.setTimeInMillis(timeInMillis);
        return timeInMillis;
    }

    private int[] buildByDayArray() {
        // Collects the checked boxes as Calendar day constants. Example: Monday and Wednesday
        // checked gives {Calendar.MONDAY, Calendar.WEDNESDAY}.
        ArrayList<Integer> days = new ArrayList<Integer>();
        for (int i = 0; i < weekDayBoxes.length; ++i) {
            if (weekDayBoxes[i].isChecked()) {
                days.add(toCalendarDay(i));  // 这里转为日历对象的值
            }
        }

        // no day selected, or only the start day: downgrade to generic WEEKLY
        if (days.size() == 0 || ((days.size() == 1) && (days.get(0) == startCalendar.get(Calendar.DAY_OF_WEEK)))) {
            // Null here tells setWeekly to use a plain weekly rule. Example: a Tuesday start with
            // only Tuesday checked returns null.
            return null;
        }

        int[] byDayArray = new int[days.size()];
        for (int i = 0; i < days.size(); ++i) {
            byDayArray[i] = days.get(i);
        }
        return byDayArray;
    }


    private void selectRecurType(int selectedType) {
        // The rule is rebuilt only when the type changes, except weekly, which is rebuilt each
        // time so that box edits reach BYDAY. Custom keeps the rule as it is.
        if (selectedType != recurType || selectedType == RECUR_TYPE_WEEKLY) { // 类型变化或选择了周时，才更新重复规则
            recurTypeItems.get(recurType).setChecked(false);// 这里设置重复类型的选中情况
            switch (selectedType) {
                case RECUR_TYPE_ONCE:
                    // Once starts a fresh rule with no frequency, which refreshRecurrenceType maps
                    // to the once row.
                    recurrence = createNewRecurrence();
                    recurrence.wkst = weekStart;
                    break;
                case RECUR_TYPE_DAILY:
                    RecurrenceRule.setDaily(recurrence);
                    break;
                case RECUR_TYPE_WEEKLY:
                    RecurrenceRule.setWeekly(recurrence, buildByDayArray());
                    break;
                case RECUR_TYPE_MONTHLY:
                    RecurrenceRule.setMonthly(recurrence, 0);
                    break;
                case RECUR_TYPE_YEARLY:
                    RecurrenceRule.setYearly(recurrence, 0, 0);
                    break;
                case RECUR_TYPE_YEARLY_BY_LUNAR:
                    recurrence.freq = 0;
                    break;
                case RECUR_TYPE_CUSTOM:
                    break;
            }
        }

        // The save button is enabled only when the selected type actually changes.
        if (recurType != selectedType){
            recurType = selectedType;
            enableSaveButton();
        }

        recurTypeItems.get(recurType).setChecked(true);
        // Any solar choice unchecks the lunar row, so the save handler, which reads
        // lunarItem.isChecked(), treats it as a solar repeat.
        lunarItem.setChecked(false);

        updateSelectedWeekDays();
        updateWeekDayBoxes();
        updateUntilItem();
    }

    private RecurrenceRule createNewRecurrence() {
        // Replaces the shared rule field itself as well as returning it.
        recurrence = new RecurrenceRule();
        recurrence.wkst = weekStart;
        return recurrence;
    }

    // Show date picker dialog
    private void showUntilPicker(long untilTimeMillis) {
        // The picker opens only for a positive time.
        if (untilTimeMillis > 0) {
            FragmentManager fragmentManager = getFragmentManager();

            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment prev = fragmentManager.findFragmentByTag("DateTimePickerDialogFragment");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            DateTimePickerDialogFragment dateTimePickerDialogFragment = new DateTimePickerDialogFragment();
            dateTimePickerDialogFragment.setListener(this);
            dateTimePickerDialogFragment.setTimeZone(timeZone);
            dateTimePickerDialogFragment.setTime(untilTimeMillis);
            dateTimePickerDialogFragment.setDisplayMode(52, timeZone);
            dateTimePickerDialogFragment.setTitle(getString(R.string.recur_until));
            // Choosing this option calls onOtherOptionsSelected, which clears the end date.
            dateTimePickerDialogFragment.setOtherOptionsText(getString(R.string.recur_no_setting));
            dateTimePickerDialogFragment.show(fragmentManager, "DateTimePickerDialogFragment");
        }
    }

    @Override
    public void onRecurrenceSet(String rrule, String rDate, boolean isLunar) {
        // Only the rrule string is applied. An empty rrule leaves the rule and the rows untouched;
        // otherwise it is parsed into the existing rule and the screen is refreshed.
        this.rrule = rrule;
        if (!TextUtils.isEmpty(this.rrule)) {
            recurrence.parse(this.rrule);
            enableSaveButton();
            refreshRecurrenceType();
        }
    }
}
