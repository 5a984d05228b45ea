/*
 * Listens for incoming SMS broadcasts and turns recognized messages into events on the user's
 * primary calendar. onReceive hands the PDUs to a thread pool, where the parts are joined into one
 * text and the card parsing library classifies it. SmsDomainMap then picks a parser, and each
 * EventInfo that parser builds is posted to a Handler. The handler starts an asynchronous query
 * for the primary calendar; when the query completes, the first calendar row and the EventInfo are
 * merged into a CalendarConstants, which EventCursorMapper writes. The context field is set on
 * each broadcast and read by every later step, including the handler and query callbacks.
 */
package com.android.calendar.sms;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import cn.com.xy.sms.util.ParseCardManager;

import com.android.calendar.CalendarApplication;
import com.android.calendar.utils.CalendarColorUtils;
import com.android.calendar.CalendarConstants;
import com.android.calendar.AsyncQueryService;
import com.android.calendar.event.EventCursorMapper;
import com.velberia.crypto.ThreadPools;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.log.LogUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class SMSBroadcastReceiver extends BroadcastReceiver implements SettingsProvider {

    private SmsEntity eventParser = new SmsEntity();
    /**
     * Created together with the receiver, so its Handler is bound to the looper of the thread that
     * constructs the receiver, and MSG_EVENT work runs there, not on the pool thread.
     */
    private EventHandler queryHandler = new EventHandler();
    private String yearText;
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.warn("SMSBroadcastReceiver", "receive a short message");
        if (null == intent) {
            return;
        }
        this.context = context;
        yearText = getYearText();
        String action = intent.getAction();
        LogUtils.warn("SMSBroadcastReceiver", "action: " + action);
        // The general received action and the default-app deliver action are handled the same way.
        if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action) ||
                Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)) {
            Bundle bundle = intent.getExtras();
            if (null == bundle) {
                return;
            }            
            // "pdus" holds one byte array per part of the message.
            final Object[] pdus = (Object[]) bundle.get("pdus");
            if (null == pdus || pdus.length <= 0) {
                return;
            }
            // Decoding, parsing and classification run off the broadcast thread, on the shared
            // pool.
            ThreadPools.execute(new Runnable() {
                @Override
                public void run() {                    
                    parsePdus(pdus);
                }
            });
        }
    }

    /**
     * The PDUs of one broadcast are the parts of one message, in order; their texts are joined
     * before the whole message is sent on to the parser.
     */
    private void parsePdus(Object[] pdus) {
        LogUtils.debug("SMSBroadcastReceiver", "parsePDU");
        if (null != pdus && pdus.length > 0) {
            String number = null;
            StringBuilder body = new StringBuilder();
            for (Object object : pdus) {
                byte[] pdu = (byte[]) object;
                SmsMessage smsMessage = SmsMessage.createFromPdu(pdu);
                // The sender is read from each part in turn, so the address of the last part is
                // the one passed on.
                number = smsMessage.getOriginatingAddress();
                body.append(smsMessage.getMessageBody());
            }
            parseMessage(number, body.toString());
        }

    }

    private void parseMessage(String phoneNumber, String smsContent) {
        LogUtils.debug("SMSBroadcastReceiver", "parseSMessage");
        // A message with no text or no sender is dropped before the library is called.
        if (TextUtils.isEmpty(smsContent) || TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        // The returned map carries both the "Result" flag and every field value the parsers read;
        // it is passed unchanged to the chosen parser.
        Map<String, Object> result = ParseCardManager.parseMsgForCard(context, phoneNumber, "", smsContent, null);
        if (result == null) {
            Log.e("SMSBroadcastReceiver", "parse result is null");
            return;
        }
        Object objResult = result.get("Result");
        if (objResult == null) {
            Log.e("SMSBroadcastReceiver", "Result is null");
            return;
        }
        // Only a Boolean true lets the message through; a null value, another type and false each
        // stop here with their own log line.
        if (!(objResult instanceof Boolean)) {
            Log.e("SMSBroadcastReceiver", "Result is not a Boolean");
            return;
        }
        if (!(Boolean) objResult) {//xy的result
            LogUtils.warn("SMSBroadcastReceiver", "Result is false");
            return;
        }
        // title_num holds the domain code string that SmsDomainMap turns into a domain id.
        Object domainObject = result.get("title_num");
        if (null == domainObject) {
            return;
        }
        if (!(domainObject instanceof String)) {
            return;
        }
        int domain = SmsDomainMap.getDomain((String) domainObject);
        LogUtils.debug("SMSBroadcastReceiver", "domain: " + domain);
        SmsParser smsParser = null;
        // Domains without a parser here, and unknown codes (-1), leave smsParser null, so nothing
        // is saved. DOMAIN_TRAIN_CHANGELINE goes to TrainSmsParser, while DOMAIN_TRAIN_SECTION
        // goes to TrainMessageParser.
        switch (domain) {
            case SmsDomainMap.DOMAIN_BANK_RECEIVE_PAY:
                smsParser = new BankMessageParser(result);
                break;
            case SmsDomainMap.DOMAIN_FLIGHT_CONFIRM:
                smsParser = new FlightMessageParser(result);
                break;
            case SmsDomainMap.DOMAIN_TRAIN_CHANGELINE:
                smsParser = new TrainSmsParser(result);
                break;
            case SmsDomainMap.DOMAIN_HOTEL_ORDER:
                smsParser = new HotelSmsParser(result);
                break;
            case SmsDomainMap.DOMAIN_BANK_BILL:
                break;
            case SmsDomainMap.DOMAIN_MOVIE_CINEMA_VERSION:
                smsParser = new MovieSmsParser(result);
                break;
            case SmsDomainMap.DOMAIN_TAXI_MAN_GONE:
                break;
            case SmsDomainMap.DOMAIN_HUAFEI:
                break;
            case SmsDomainMap.DOMAIN_REPARE:
                break;
            case SmsDomainMap.DOMAIN_TAXI_CALL:
                break;
            case SmsDomainMap.DOMAIN_PROPERTY_NOTIFICATION:
                break;
            case SmsDomainMap.DOMAIN_TRAIN_SECTION:
                smsParser = new TrainMessageParser(result);
                break;
            default:
                Log.e("SMSBroadcastReceiver", "unknown domain: " + domain);
                break;
        }
        if (null != smsParser) {
            // The context must be set before load and buildEvents, because the parsers read their
            // localized title labels through it.
            smsParser.setContext(context);
            smsParser.load();
            List<EventInfo> eventInfoList = smsParser.buildEvents();
            saveEvents(eventInfoList);
        }
    }

    private void saveEvents(List<EventInfo> eventInfoList) {
        LogUtils.debug("SMSBroadcastReceiver", "saveToEvents");
        if (null == eventInfoList || eventInfoList.isEmpty()) {
            return;
        }
        // Posts one message per event, each carrying its EventInfo as obj, so several events from
        // one SMS are queried and saved one at a time.
        Message msg = null;
        for (EventInfo event : eventInfoList) {
            msg = new Message();
            msg.obj = event;
            LogUtils.debug("SMSBroadcastReceiver", "eventInfo: " + event);
            msg.what = EventHandler.MSG_EVENT;
            queryHandler.sendMessage(msg);
        }
    }

    private String getYearText() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Gives the current calendar year followed by the year character.
        return calendar.get(Calendar.YEAR) + "年";
    }

    /**
     * Column indexes follow PROJECTION: 0 id, 1 display name, 2 account name, 3 owner, 4 sync id,
     * 5 color, 6 access level, 7 max reminders, 8 allowed reminders.
     */
    private static void fillEventFromCursor(CalendarConstants event, Cursor cursor) {
        if (null == event || null == cursor || cursor.isClosed()) {
            return;
        }
        event.calendarId = cursor.getLong(0);
        event.syncId = cursor.getString(4);

        event.calendarDisplayName = cursor.getString(1);
        event.accountName = cursor.getString(2);
        event.ownerAccount = cursor.getString(3);
        event.maxReminders = cursor.getInt(7);
        event.visible = 1;
        event.accessLevel = cursor.getInt(6);
        event.setColor(CalendarColorUtils.toDisplayColor(cursor.getInt(5)));
        event.maxReminders = cursor.getInt(7);
        event.allowedReminders = cursor.getString(8);

        // allDay comes from an application setting and is cast straight to Boolean.
        event.allDay = (Boolean) CalendarApplication.getInstance().getSetting("allDay");

        event.originalSyncId = event.syncId;
        event.hasAlarm = true;

        event.hasExtendedProperties = true;
        event.selfAttendeeStatus = 0;
        event.attendeeStatus = 0;
        event.hasAttendees = true;
        event.syncState = 1;
    }
    
    /**
     * The end time falls back to the start when the EventInfo has no positive end, so the event
     * has zero length unless an end was given.
     */
    private static void fillEventFromInfo(CalendarConstants event, EventInfo eventInfo) {
        if (event == null || eventInfo == null) {
            return;
        }
        event.title = eventInfo.getTitle();
        event.startMillis = eventInfo.getStartTime();
        if (eventInfo.getEndTime() > 0) {
            event.endMillis = eventInfo.getEndTime();
        } else {
            event.endMillis = event.startMillis;
        }
        List<Long> reminders = eventInfo.getReminders();
        if (null != reminders && !reminders.isEmpty()) {
            for (Long l : reminders) {
                // minutes between the reminder time and the event start
                int minutes = (int) ((event.startMillis - l) / 60000L);
                event.reminders.add(CalendarConstants.EventReminder.create(minutes, 1));
            }
        }
        
    }

    private class EventHandler extends Handler {
        private static final int MSG_EVENT = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_EVENT:
                    LogUtils.debug("SMSBroadcastReceiver", "MSG_EVENT");
                    if (null != context) {
                        EventQueryHandler eventQueryHandler = new EventQueryHandler(context.getContentResolver());
                        Uri uri = CalendarContract2.CalendarColumns.contentUri;
                        // Token 1, with the EventInfo as cookie, ties the query result back to
                        // this event in onQueryComplete.
                        eventQueryHandler.startQuery(1, msg.obj, uri, PROJECTION, DEFAULT_VISIBLE_CALENDAR, null,
                                null);
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    private static final String[] PROJECTION = new String[] { "_id", // 0
            "calendar_displayName", // 1
            "account_name", // 2
            "ownerAccount", // 3
            "_sync_id", // 4
            "calendar_color", // 5
            "calendar_access_level", // 6
            "maxReminders", // 7
            "allowedReminders", // 8
    };
    /**
     * Only calendars marked primary are queried.
     */
    private static final String DEFAULT_VISIBLE_CALENDAR = "isPrimary =1";

    private class EventQueryHandler extends AsyncQueryHandler {

        public EventQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (cursor == null || cursor.isClosed()) {
                return;
            }
            switch (token) {
                case 1:
                    try {
                        // Only the first row is used; if no primary calendar exists, no event is
                        // saved.
                        if (cursor.moveToFirst()) {
                            CalendarConstants event = new CalendarConstants();
                            fillEventFromCursor(event, cursor);
                            fillEventFromInfo(event, (EventInfo) cookie);
                            addEvent(event);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The cursor is closed whether or not filling or saving threw.
                        cursor.close();
                    }
                    break;

                default:
                    break;
            }
        }

    }

    private void addEvent(CalendarConstants event) {
        // The mapper gets this receiver as its SettingsProvider, and getSettings returns a new
        // AsyncQueryService for the current context on every call.
        EventCursorMapper cursorWrapper = new EventCursorMapper(this.context, this);
        cursorWrapper.mapEvent(event, null, 0);
    }

    @Override
    public AsyncQueryService getSettings() {
        return new AsyncQueryService(context);
    }
    
}
