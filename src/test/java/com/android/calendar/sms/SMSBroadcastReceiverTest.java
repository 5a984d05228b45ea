/*
 * Sends SMS_RECEIVED broadcasts built from hand-made GSM PDUs and checks the events the app's SMS
 * handling writes into the calendar provider. setUp inserts a primary synced calendar and grants
 * the broadcast permission. deliver splits the text into PDUs and broadcasts them, and
 * waitForEvents polls the provider until enough events exist, then reads it once more after a
 * pause. Each event is reduced to its start time mapped to its title and reminder minutes, so one
 * assert per event checks both.
 */
package com.android.calendar.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;

import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.provider.CalendarContract2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class SMSBroadcastReceiverTest {

    private Application app;

    @Before
    public void primaryCalendarFromSync() {
        app = RuntimeEnvironment.getApplication();
        // The app itself sends the broadcasts below, so it is given BROADCAST_SMS.
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS);
        ContentValues calendar = new ContentValues();
        calendar.put("name", "我的日历");
        calendar.put("calendar_displayName", "我的日历");
        calendar.put("account_name", "user@example.com");
        calendar.put("account_type", BasicContent.ACCOUNT_TYPE);
        calendar.put("ownerAccount", "user@example.com");
        calendar.put("calendar_color", 0xFF3A8EE6);
        calendar.put("calendar_access_level", 700);
        calendar.put("visible", 1);
        calendar.put("sync_events", 1);
        // The only calendar here, marked primary and syncing events.
        calendar.put("isPrimary", 1);
        calendar.put("maxReminders", 5);
        calendar.put("allowedReminders", "0,1,2,4");
        app.getContentResolver().insert(CalendarContract2.CalendarColumns.contentUri, calendar);
    }

    @Test
    public void eachDomainMakesItsEventsWithTheParsersReminders() throws Exception {
        // One message with two flight legs; each leg becomes its own event.
        deliver("95530", "【东方航空】您已成功预订2030年3月28日MU5101航班，上海虹桥机场T2航站楼08:00起飞，11:10抵达北京首都机场T3航站楼，"
                + "转MU2101航班2030年3月29日北京首都T3 14:30-西安咸阳 16:45，请提前90分钟到达机场。");
        // Two train trips in one message, again two events.
        deliver("12306", "订单EA12345678,张先生您已购2030年3月5日D3125次5车8A号上海虹桥14:30开;2030年3月8日G7012次3车12F号杭州东站09:15开。【铁路客服】");
        deliver("10106666", "【去哪儿网】您已成功购买2030年4月5日K1234次北京西-西安列车车票，14:30开，05车12号下铺。");
        deliver("10106666", "【携程旅行】您已成功预订上海外滩茂悦大酒店，豪华大床房1间，入住日期：2030年3月10日，离店日期：2030年3月12日，预订人：张三。");
        deliver("10105335", "【猫眼电影】您已成功购买《流浪地球2》电影票2张，2030年3月8日 19:30，万达影城(CBD店)5号厅，8排9座、8排10座。");
        deliver("95555", "【招商银行】您尾号1234的信用卡本期账单金额为人民币3,256.50元，最低还款额325.65元，到期还款日为2030年3月25日。");

        // 2 flights + 2 trains + 1 train ticket + 1 hotel + 1 film + 1 bill = 8 events.
        Map<Long, String> events = waitForEvents(8);
        // Flights carry reminders of 120 and 30 minutes, the two railway trips 60 and 15, and most
        // others a single 30.
        assertEquals("MU5101 上海 虹桥机场 T2 2030年3月28日 08:00 北京 首都机场 T3 东方航空 [120, 30]",
                events.get(millis(2030, 3, 28, 8, 0)));
        assertEquals("MU2101 北京 首都机场 T3 2030年3月29日 14:30 西安 咸阳机场 东方航空 [120, 30]",
                events.get(millis(2030, 3, 29, 14, 30)));
        assertEquals("D3125 5车8A号 上海虹桥 2030年3月5日 14:30 铁路客服 [60, 15]", events.get(millis(2030, 3, 5, 14, 30)));
        assertEquals("G7012 3车12F号 杭州东 2030年3月8日 09:15 铁路客服 [60, 15]", events.get(millis(2030, 3, 8, 9, 15)));
        assertEquals("K1234座位号05车12号下铺北京西至西安 2030年4月5日14:30去哪儿网 [30]", events.get(millis(2030, 4, 5, 14, 30)));
        // The hotel message gives dates only; the event is expected at 14:00 on the check-in day.
        assertEquals("上海外滩茂悦大酒店豪华大床房1间2030年3月10日张三2030年3月12日 [30]", events.get(millis(2030, 3, 10, 14, 0)));
        assertEquals("流浪地球2 2030年3月8日 19:30 5号厅8排9座,8排10座 [30]", events.get(millis(2030, 3, 8, 19, 30)));
        // The bill's event starts at midnight of the due date, with reminders of 420 and -540.
        assertEquals("招商银行尾号1234 账单3,256.50元 最低还款325.65元 最后还款日2030年3月25日 [420, -540]",
                events.get(millis(2030, 3, 25, 0, 0)));
    }

    @Test
    public void anUnrelatedMessageMakesNoEvent() throws Exception {
        // Delivered first; finding only the film event after the extra wait shows this message
        // made none.
        deliver("106980095188", "【京东】您的订单已发货，快递单号123456，请注意查收。明天下午3点送达。");
        deliver("10105335", "【猫眼电影】您已成功购买《满江红》电影票1张，2030年1月25日 20:15，CGV影城 IMAX厅 6排7座。");
        Map<Long, String> events = waitForEvents(1);
        assertEquals(1, events.size());
        assertEquals("满江红 2030年1月25日 20:15 IMAX厅6排7座 [30]", events.get(millis(2030, 1, 25, 20, 15)));
    }

    /** As the system delivers a message: all its parts as PDUs in one SMS_RECEIVED broadcast. */
    private void deliver(String sender, String text) {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", deliverPdus(sender, text));
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        // Lets the broadcast be handled on the main looper before the next message goes out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Events (start → "title [reminder minutes]") once the expected number is in the provider. */
    private Map<Long, String> waitForEvents(int expected) throws InterruptedException {
        Map<Long, String> events = new TreeMap<Long, String>();
        // Polls up to 200 times 50 ms, about ten seconds, stopping once the count is reached.
        for (int i = 0; i < 200 && events.size() < expected; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            events = queryEvents();
        }
        // A further pause and query, so an event written late still appears and a count above the
        // expected one fails the size check.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        return queryEvents();
    }

    private Map<Long, String> queryEvents() {
        Map<Long, String> events = new TreeMap<Long, String>();
        Cursor cursor = app.getContentResolver().query(CalendarContract2.CalendarColumns2.contentUri,
                new String[]{"_id", "title", "dtstart"}, null, null, null);
        while (cursor.moveToNext()) {
            List<Integer> minutes = new ArrayList<Integer>();
            // Reminders come ordered by _id, so the list is stable between runs.
            Cursor reminders = app.getContentResolver().query(CalendarContract2.Reminders.contentUri,
                    new String[]{"minutes"}, "event_id=?", new String[]{cursor.getString(0)}, "_id");
            while (reminders.moveToNext()) {
                minutes.add(reminders.getInt(0));
            }
            reminders.close();
            // Keyed by dtstart, so two events with the same start would share one entry; each
            // expected event here has its own start.
            events.put(cursor.getLong(2), cursor.getString(1) + " " + minutes);
        }
        cursor.close();
        return events;
    }

    /**
     * Local time in the JVM default zone, which this test does not set; month is given 1-based and
     * converted for Calendar.
     */
    private static long millis(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    /**
     * GSM SMS-DELIVER PDUs of a UCS-2 text: one PDU for up to 70 characters, else parts of 67
     * characters with a concatenation header (reference, count, number).
     */
    private static Object[] deliverPdus(String sender, String text) {
        // UCS-2 takes two octets per character and user data holds 140 octets: 70 characters
        // alone, or 67 once the 6-octet header is added (6 + 134). For example, 100 characters
        // give partLength 67 and parts (100+66)/67 = 2, of 67 and 33 characters.
        int partLength = text.length() <= 70 ? 70 : 67;
        int parts = (text.length() + partLength - 1) / partLength;
        Object[] pdus = new Object[parts];
        for (int i = 0; i < parts; i++) {
            String part = text.substring(i * partLength, Math.min(text.length(), (i + 1) * partLength));
            byte[] ucs2 = part.getBytes(Charset.forName("UTF-16BE"));
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            pdu.write(0x00);                                   // no service centre address
            pdu.write(parts > 1 ? 0x44 : 0x04);                // SMS-DELIVER, user data header if parts
            // The address length counts digits, not octets.
            pdu.write(sender.length());
            pdu.write(0x81);                                   // national number
            // Digits are packed two per octet, the first in the low nibble, with an odd last one
            // padded by 0xF: "95530" gives 0x59, 0x35, 0xF0.
            for (int d = 0; d < sender.length(); d += 2) {
                int low = sender.charAt(d) - '0';
                int high = d + 1 < sender.length() ? sender.charAt(d + 1) - '0' : 0xF;
                pdu.write((high << 4) | low);
            }
            pdu.write(0x00);                                   // protocol identifier
            pdu.write(0x08);                                   // UCS-2
            // A fixed seven-octet timestamp, the same in every PDU.
            byte[] timestamp = {0x03, 0x21, 0x41, 0x01, 0x00, 0x00, 0x23};
            pdu.write(timestamp, 0, timestamp.length);
            if (parts > 1) {
                // Length in octets of the header (its own length octet plus the 5-octet
                // concatenation element) and the text.
                pdu.write(ucs2.length + 6);
                // The same reference in every part ties the parts together; the count and the
                // 1-based part number let them be joined in order.
                byte[] header = {0x05, 0x00, 0x03, 0x2A, (byte) parts, (byte) (i + 1)};
                pdu.write(header, 0, header.length);
            } else {
                // Without a header the length is just the text's octets.
                pdu.write(ucs2.length);
            }
            pdu.write(ucs2, 0, ucs2.length);
            pdus[i] = pdu.toByteArray();
        }
        return pdus;
    }
}
