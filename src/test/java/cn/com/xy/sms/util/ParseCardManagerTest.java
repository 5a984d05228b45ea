/*
 * Feeds sample text messages to ParseCardManager.parseMsgForCard and checks the fields it extracts
 * for flight changes, hotel stays, card repayments and cinema tickets. Times are compared as local
 * epoch millis.
 */
package cn.com.xy.sms.util;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;
import java.util.Map;

public class ParseCardManagerTest {

    /**
     * Every message goes in with the same sender number and the same null or empty other
     * arguments, so only the body varies.
     */
    private static Map<String, Object> parse(String body) {
        return ParseCardManager.parseMsgForCard(null, "10690000", "", body, null);
    }

    private static long millis(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() leaves seconds and milliseconds at zero so results match exactly; month is
        // 1-based here and shifted for Calendar.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void aChangedFlightGivesItsNewDepartureTime() throws Exception {
        Map<String, Object> changed = parse("【国航】尊敬的旅客，您乘坐的2030年3月28日CA1501航班（北京首都-上海虹桥）因天气原因，"
                + "起飞时间由08:00变更为10:30，敬请谅解。");
        assertEquals("05003", changed.get("title_num"));
        JSONObject leg = ((JSONArray) changed.get("flight_data_arr")).getJSONObject(0);
        // new_t_depart holds only the new time, while new_d_t_depart joins it with the flight's
        // date.
        assertEquals("10:30", leg.getString("new_t_depart"));
        assertEquals(millis(2030, 3, 28, 10, 30), leg.getLong("new_d_t_depart"));
    }

    @Test
    public void hotelStaysUseGivenHoursOrTheUsualOnes() {
        Map<String, Object> stay = parse("【携程旅行】您已成功预订上海外滩茂悦大酒店，豪华大床房1间，入住日期：2030年3月10日，"
                + "离店日期：2030年3月12日，地址：上海市黄浦区黄浦路199号，预订人：张三。");
        // The message gives no hours, so check-in is expected at 14:00 and check-out at 12:00 of
        // the stated days.
        assertEquals(millis(2030, 3, 10, 14, 0), stay.get("d_t_in"));
        assertEquals(millis(2030, 3, 12, 12, 0), stay.get("d_t_out"));

        Map<String, Object> timed = parse("【美团酒店】您预订的如家酒店(北京西站店)高级双床房2间已确认，2030年3月10日18:00后入住，"
                + "2030年3月11日11:00前退房。");
        assertEquals("如家酒店(北京西站店)", timed.get("na_hotel"));
        assertEquals(millis(2030, 3, 10, 18, 0), timed.get("d_t_in"));
        assertEquals(millis(2030, 3, 11, 11, 0), timed.get("d_t_out"));
    }

    @Test
    public void aRepaymentReminderNeedsADueDay() {
        Map<String, Object> remind = parse("【工商银行】尊敬的客户，您的信用卡(尾号5678)请于2030年05月08日前还款。");
        assertEquals("01004", remind.get("title_num"));
        assertEquals(millis(2030, 5, 8, 0, 0), remind.get("d_t_rp"));

        // A repayment notice that names no due day is not parsed, so Result is FALSE.
        assertEquals(Boolean.FALSE, parse("【工商银行】您的信用卡(尾号5678)已还款2,000.00元，感谢使用。").get("Result"));
    }

    @Test
    public void datesWithoutYearAndSpokenTimesAreRead() throws Exception {
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -40);
        int month = past.get(Calendar.MONTH) + 1;
        int day = past.get(Calendar.DAY_OF_MONTH);
        // This day-and-month date lies 40 days back with no year given. Since it has passed, it is
        // expected to fall in the next year, and "下午3点半" must read as 15:30.
        Map<String, Object> nextYear = parse("【猫眼电影】《满江红》" + month + "月" + day + "日 下午3点半 IMAX厅 6排7座，请提前到影院取票。");
        assertEquals(millis(past.get(Calendar.YEAR) + 1, month, day, 15, 30), nextYear.get("d_t_watch"));

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // "明天" means tomorrow, so the expected day is today plus one.
        Map<String, Object> relative = parse("【淘票票】《满江红》明天20:15 CGV影城 IMAX厅，请提前到影院取票。");
        assertEquals(millis(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1,
                tomorrow.get(Calendar.DAY_OF_MONTH), 20, 15), relative.get("d_t_watch"));
    }
}
