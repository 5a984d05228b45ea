/*
 * Turns a bank card result map into one calendar event tied to a repayment due time. The
 * constructor keeps the map, load copies its entries into fields, and buildEvents then asks
 * buildTitle, getStartMillis and getReminderTimes for the event's parts, so load must run before
 * buildEvents. The title is built from localized labels and needs the context set on the parser;
 * without a context the title is empty, but the event is still built.
 */
package com.android.calendar.sms;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.velberia.calendar.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BankMessageParser extends SmsParser {

    String bankName;
    String accountNumber;
    String totalBill;
    String billAmount;
    String lowBalance;
    String billType;
    String billUnit;
    String rpAmount;
    String lowBalanceUnit;
    String lowBalanceType;
    String dueRpAmount;
    /**
     * Due time in epoch milliseconds; it is the event start and the base for both reminders.
     */
    long dueTimeRp;

    public BankMessageParser(Map<String, Object> result) {
        values = result;
    }

    @Override
    public void load() {
        // With no map every field keeps its default, so dueTimeRp stays 0 and the event still gets
        // built with a start of 0.
        if (null != values) {
            title = getStringValue("title_num");
            bankName = getStringValue("na_bank");
            accountNumber = getStringValue("num_card");
            totalBill = getStringValue("my_tot");
            billAmount = getStringValue("my_bill");
            lowBalance = getStringValue("my_low");
            billType = getStringValue("my_type");
            billUnit = getStringValue("my_unit");
            rpAmount = getStringValue("my_rp");
            lowBalanceType = getStringValue("my_low_type");
            lowBalanceUnit = getStringValue("my_low_unit");
            dueRpAmount = getStringValue("d_rp");
            dueTimeRp = getLongValue("d_t_rp");
        }
    }

    @Override
    public List<EventInfo> buildEvents() {
        // Always returns exactly one event, whatever fields were found.
        List<EventInfo> eventInfoList = new ArrayList<EventInfo>();
        String title = buildTitle();
        long startTime = getStartMillis();
        List<Long> reminders = getReminderTimes();
        EventInfo eventInfo = new EventInfo(title, startTime,reminders);
        Log.d("BankMessageResult", eventInfo.toString());
        eventInfoList.add(eventInfo);
        return eventInfoList;
    }

    @Override
    protected String buildTitle() {
        String title = "";
        if (null == context) {
            return title;
        }
        StringBuilder builder = new StringBuilder();
        // Parts follow each other in a fixed order: bank name, account label with its trailing
        // digits, each amount behind a space with its label and unit, then the repayment due text.
        if (!TextUtils.isEmpty(bankName)) {
            builder.append(bankName);
        }
        
        // only the last four digits of the account number are shown
        if (null != accountNumber) {
            if (accountNumber.length() > 0) {
                builder.append(context.getString(R.string.bank_account));
                // For "6222001234", which has length 10, substring(6) gives "1234"; an account of
                // four or fewer characters is appended whole.
                if (accountNumber.length() > 4) {
                    builder.append(accountNumber.substring(accountNumber.length() - 4));
                } else {
                    builder.append(accountNumber);
                }
            }
        }
        
        // The total, repayment and bill amounts all use the same bill label and share billUnit,
        // falling back to the default unit string when billUnit is empty.
        if (!TextUtils.isEmpty(totalBill)) {
            builder.append(" ");
            builder.append(context.getString(R.string.bill)).append(totalBill).append(TextUtils.isEmpty(billUnit) ? context.getString(R.string.unit) : billUnit);
        }
        if (!TextUtils.isEmpty(rpAmount)) {
            builder.append(" ");
            builder.append(context.getString(R.string.bill)).append(rpAmount).append(TextUtils.isEmpty(billUnit) ? context.getString(R.string.unit) : billUnit);
        }
        if (!TextUtils.isEmpty(billAmount)) {
            builder.append(" ");
            builder.append(context.getString(R.string.bill)).append(billAmount).append(TextUtils.isEmpty(billUnit) ? context.getString(R.string.unit) : billUnit);
        }
        // The low balance has its own unit field, with the same fallback to the default unit.
        if (!TextUtils.isEmpty(lowBalance)) {
            builder.append(" ");
            builder.append(context.getString(R.string.low_bound)).append(lowBalance).append(TextUtils.isEmpty(lowBalanceUnit) ? context.getString(R.string.unit) : lowBalanceUnit);
        }
        // dueRpAmount is appended right after its label, with no unit.
        if (!TextUtils.isEmpty(dueRpAmount)) {
            builder.append(" ");
            builder.append(context.getString(R.string.last_day_for_rp));
            builder.append(dueRpAmount);
        }
        title = builder.toString();
        return title;
    }

    //获取开始时间
    @Override
    protected long getStartMillis() {
        return dueTimeRp;
    }

    @Override
    protected List<Long> getReminderTimes() {
        List<Long> times = new ArrayList<Long>();
        // Reminders fall 7 hours before the due time and 9 hours after it (one day minus 15
        // hours); for a due time at 00:00 they fire at 17:00 the evening before and 09:00 that
        // morning.
        long millis = dueTimeRp - 7 * DateUtils.HOUR_IN_MILLIS;
        times.add(millis);
        millis = dueTimeRp + DateUtils.DAY_IN_MILLIS - 15 * DateUtils.HOUR_IN_MILLIS;
        times.add(millis);
        return times;
    }

}
