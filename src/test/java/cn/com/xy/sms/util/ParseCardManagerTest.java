package cn.com.xy.sms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;
import java.util.Map;

public class ParseCardManagerTest {

    private static Map<String, Object> parse(String body) {
        return ParseCardManager.parseMsgForCard(null, "10690000", "", body, null);
    }

    private static long millis(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void flightLegsTakeTheirOwnDatesPlacesAndChangedTimes() throws Exception {
        Map<String, Object> one = parse("【东方航空】您已成功预订2030年3月28日MU5101航班，上海虹桥机场T2航站楼08:00起飞，"
                + "11:10抵达北京首都机场T3航站楼，请提前90分钟到达机场。");
        assertEquals("05001", one.get("title_num"));
        assertEquals("东方航空", one.get("na_arr"));
        JSONObject leg = ((JSONArray) one.get("flight_data_arr")).getJSONObject(0);
        assertEquals("MU5101 上海 虹桥机场 T2 → 北京 首都机场 T3", leg.getString("num_flight") + " "
                + leg.getString("city_depart") + " " + leg.getString("airport_depart") + " "
                + leg.getString("terminal_depart") + " → " + leg.getString("city_arrive") + " "
                + leg.getString("airport_arrive") + " " + leg.getString("terminal_arrive"));
        assertEquals(millis(2030, 3, 28, 8, 0), leg.getLong("d_t_depart"));

        JSONArray legs = (JSONArray) parse("【南方航空】您预订的CZ3101航班2030年3月28日广州白云T2 09:00-北京大兴 12:15，"
                + "转CZ6101航班2030年3月29日北京大兴 14:30-哈尔滨太平 17:05，祝您旅途愉快。").get("flight_data_arr");
        assertEquals(2, legs.length());
        assertEquals("哈尔滨", legs.getJSONObject(1).getString("city_arrive"));
        assertEquals(millis(2030, 3, 29, 14, 30), legs.getJSONObject(1).getLong("d_t_depart"));

        Map<String, Object> changed = parse("【国航】尊敬的旅客，您乘坐的2030年3月28日CA1501航班（北京首都-上海虹桥）因天气原因，"
                + "起飞时间由08:00变更为10:30，敬请谅解。");
        assertEquals("05003", changed.get("title_num"));
        leg = ((JSONArray) changed.get("flight_data_arr")).getJSONObject(0);
        assertEquals("10:30", leg.getString("new_t_depart"));
        assertEquals(millis(2030, 3, 28, 10, 30), leg.getLong("new_d_t_depart"));
    }

    @Test
    public void trainTicketsGiveLegsOrOneRoute() throws Exception {
        Map<String, Object> tickets = parse("订单EA12345678,张先生您已购2030年3月5日D3125次5车8A号上海虹桥14:30开;"
                + "2030年3月8日G7012次3车12F号杭州东站09:15开。【铁路客服】");
        assertEquals("05008", tickets.get("title_num"));
        JSONArray legs = (JSONArray) tickets.get("train_data_arr");
        assertEquals(2, legs.length());
        assertEquals("D3125 5车8A号 上海虹桥", legs.getJSONObject(0).getString("num_train") + " "
                + legs.getJSONObject(0).getString("seat_train_arr") + " " + legs.getJSONObject(0).getString("city_depart"));
        assertEquals(millis(2030, 3, 5, 14, 30), legs.getJSONObject(0).getLong("d_t_depart"));
        assertEquals("杭州东", legs.getJSONObject(1).getString("city_depart"));
        assertEquals(millis(2030, 3, 8, 9, 15), legs.getJSONObject(1).getLong("d_t_depart"));

        Map<String, Object> route = parse("【去哪儿网】您已成功购买2030年3月5日K1234次北京西-西安列车车票，14:30开，05车12号下铺。");
        assertEquals("05033", route.get("title_num"));
        assertEquals("K1234 北京西 西安 05车12号下铺", route.get("num_train") + " " + route.get("city_depart") + " "
                + route.get("city_arrive") + " " + route.get("seat_train"));
        assertEquals(millis(2030, 3, 5, 14, 30), route.get("d_t_depart"));
    }

    @Test
    public void hotelStaysUseGivenHoursOrTheUsualOnes() {
        Map<String, Object> stay = parse("【携程旅行】您已成功预订上海外滩茂悦大酒店，豪华大床房1间，入住日期：2030年3月10日，"
                + "离店日期：2030年3月12日，地址：上海市黄浦区黄浦路199号，预订人：张三。");
        assertEquals("05015", stay.get("title_num"));
        assertEquals("上海外滩茂悦大酒店 豪华大床房 1间 上海市黄浦区黄浦路199号 张三", stay.get("na_hotel") + " "
                + stay.get("ty_room_arr") + " " + stay.get("num_room") + " " + stay.get("add_hotel") + " " + stay.get("na_book"));
        assertEquals(millis(2030, 3, 10, 14, 0), stay.get("d_t_in"));
        assertEquals(millis(2030, 3, 12, 12, 0), stay.get("d_t_out"));

        Map<String, Object> timed = parse("【美团酒店】您预订的如家酒店(北京西站店)高级双床房2间已确认，2030年3月10日18:00后入住，"
                + "2030年3月11日11:00前退房。");
        assertEquals("如家酒店(北京西站店)", timed.get("na_hotel"));
        assertEquals(millis(2030, 3, 10, 18, 0), timed.get("d_t_in"));
        assertEquals(millis(2030, 3, 11, 11, 0), timed.get("d_t_out"));
    }

    @Test
    public void movieTicketGivesShowingRoomAndSeats() {
        Map<String, Object> movie = parse("【猫眼电影】您已成功购买《流浪地球2》电影票2张，2030年3月8日 19:30，"
                + "万达影城(CBD店)5号厅，8排9座、8排10座，取票码：123456。");
        assertEquals("14010", movie.get("title_num"));
        assertEquals("流浪地球2 5号厅 8排9座,8排10座", movie.get("na_movie") + " " + movie.get("room") + " " + movie.get("seat_arr"));
        assertEquals(millis(2030, 3, 8, 19, 30), movie.get("d_t_watch"));
    }

    @Test
    public void repaymentNeedsADueDayAndReadsTheAmounts() {
        Map<String, Object> bill = parse("【招商银行】您尾号1234的信用卡本期账单金额为人民币3,256.50元，最低还款额325.65元，"
                + "到期还款日为2030年3月25日。");
        assertEquals("01003", bill.get("title_num"));
        assertEquals("招商银行 1234 人民币 3,256.50 元 325.65", bill.get("na_bank") + " " + bill.get("num_card") + " "
                + bill.get("my_type") + " " + bill.get("my_tot") + " " + bill.get("my_unit") + " " + bill.get("my_low"));
        assertEquals(millis(2030, 3, 25, 0, 0), bill.get("d_t_rp"));

        Map<String, Object> remind = parse("【工商银行】尊敬的客户，您的信用卡(尾号5678)请于2030年05月08日前还款。");
        assertEquals("01004", remind.get("title_num"));
        assertEquals(millis(2030, 5, 8, 0, 0), remind.get("d_t_rp"));

        assertEquals(Boolean.FALSE, parse("【工商银行】您的信用卡(尾号5678)已还款2,000.00元，感谢使用。").get("Result"));
    }

    @Test
    public void datesWithoutYearAndSpokenTimesAreRead() throws Exception {
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -40);
        int month = past.get(Calendar.MONTH) + 1;
        int day = past.get(Calendar.DAY_OF_MONTH);
        Map<String, Object> nextYear = parse("【猫眼电影】《满江红》" + month + "月" + day + "日 下午3点半 IMAX厅 6排7座，请提前到影院取票。");
        assertEquals(millis(past.get(Calendar.YEAR) + 1, month, day, 15, 30), nextYear.get("d_t_watch"));

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Map<String, Object> relative = parse("【淘票票】《满江红》明天20:15 CGV影城 IMAX厅，请提前到影院取票。");
        assertEquals(millis(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1,
                tomorrow.get(Calendar.DAY_OF_MONTH), 20, 15), relative.get("d_t_watch"));
    }

    @Test
    public void unrelatedMessagesAreNotRecognised() {
        assertEquals(Boolean.FALSE, parse("【京东】您的订单已发货，快递单号123456，请注意查收。").get("Result"));
        assertEquals(Boolean.FALSE, parse("明天下午3点开会，请准时参加").get("Result"));
        assertFalse(parse("您的验证码是3825，5分钟内有效。").containsKey("title_num"));
    }
}
