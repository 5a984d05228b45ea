/*
 * Reads a Chinese SMS body into calendar fields. It first normalises the text, then tries the
 * flight, train, hotel, movie and bank parsers in that fixed order, and the first one that returns
 * true decides the result. Flight and train messages are cut into legs at their flight or train
 * numbers. All parsers share one date and time reader: findDate and findTime produce Hit values,
 * and Hit.at combines a day with an hour and minute. A date without a year, or a word like "明天",
 * is resolved against a single "now" taken at the start of the parse.
 */
package cn.com.xy.sms.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises flight, train, hotel, movie and credit card repayment messages and reads their
 * fields into the map the calendar's SMS parsers read (com.android.calendar.sms). The map always
 * holds "Result" (Boolean); a recognised message also holds its "title_num" domain code. Dates and
 * times are local epoch milliseconds (Long); the legs of a journey are a JSONArray of JSONObjects.
 */
public class ParseCardManager {

    // domain codes, see com.android.calendar.sms.SmsDomainMap
    static final String BANK_BILL_REPAY = "01003";
    static final String BANK_REPAY_REMIND = "01004";
    static final String FLIGHT_BOOKED = "05001";
    static final String FLIGHT_CHANGED = "05003";
    static final String TRAIN_TICKETS = "05008";
    static final String HOTEL_BOOKED = "05015";
    static final String TRAIN_TICKET = "05033";
    static final String MOVIE_TICKET = "14010";

    /** A date without a year that lies further back than this is taken to be in the next year. */
    private static final long PAST_DAYS_OF_SAME_YEAR = 30;
    /** Usual hotel hours, used when the message gives only the dates. */
    private static final int CHECK_IN_HOUR = 14;
    private static final int CHECK_OUT_HOUR = 12;

    /**
     * Year-month-day with 年/月, dots, slashes or dashes, e.g. "2024年3月5日" or "2024-03-05". The
     * look-ahead stops the day from being the start of a longer number or the hour of a time.
     */
    private static final Pattern DATE_YMD = Pattern.compile(
            "(?<!\\d)(\\d{4})\\s*[年./-]\\s*(\\d{1,2})\\s*[月./-]\\s*(\\d{1,2})(?![\\d:])\\s*[日号]?");
    /**
     * Month-day without a year. The look-behind keeps the "03-05" inside "2024-03-05" from being
     * read as a second date. No dot separator is allowed here, so an amount like "3.5" is not
     * taken for a date.
     */
    private static final Pattern DATE_MD = Pattern.compile(
            "(?<![\\d./-])(\\d{1,2})\\s*[月/-]\\s*(\\d{1,2})(?![\\d:])\\s*[日号]?");
    private static final Pattern DATE_RELATIVE = Pattern.compile("(今天|今日|明天|明日|后天)");
    /**
     * Hour 0 to 23 and minute 00 to 59, optionally led by a part of day such as 下午. The
     * look-arounds keep "30:45" inside "10:30:45" from being read as a further time.
     */
    private static final Pattern TIME_COLON = Pattern.compile(
            "(上午|早上|早晨|中午|下午|傍晚|晚上|凌晨)?\\s*(?<![\\d:])([01]?\\d|2[0-3])\\s*:\\s*([0-5]\\d)(?![\\d])");
    /**
     * Times such as "3点", "3点15分", "8时" and "8点半"; group 4 is set only for 半.
     */
    private static final Pattern TIME_CHINESE = Pattern.compile(
            "(上午|早上|早晨|中午|下午|傍晚|晚上|凌晨)?\\s*(?<![\\d:])([01]?\\d|2[0-3])\\s*[点时](?:\\s*([0-5]?\\d)\\s*分?|\\s*(半))?");
    /**
     * Sender tag of 2 to 12 characters in 【】 or [], used as a fallback name for the airline,
     * railway or bank.
     */
    private static final Pattern SIGNATURE = Pattern.compile("[【\\[]([^】\\]]{2,12})[】\\]]");

    /**
     * A two-character code (two letters, a letter and a digit, or a digit and a letter) followed
     * by 3 or 4 digits, and not part of a longer word: "AB123" or "9X1234".
     */
    private static final Pattern FLIGHT_NUMBER = Pattern.compile(
            "(?<![A-Za-z0-9])((?:[A-Z]{2}|[A-Z]\\d|\\d[A-Z])\\d{3,4})(?![A-Za-z0-9])");
    private static final Pattern FLIGHT_WORDS = Pattern.compile("航班|机票|起飞|登机|值机|机场");
    private static final Pattern AIRLINE = Pattern.compile("([\\u4e00-\\u9fa5]{2,6}航空)");
    /**
     * "由3月5日10:00变更为3月6日14:00" gives group 1 "3月5日10:00" (old) and group 2 "3月6日14:00" (new).
     */
    private static final Pattern CHANGE = Pattern.compile(
            "由\\s*([^，,。；;]{1,20}?)\\s*(?:变更|更改|调整|推迟|延误|改)(?:至|为|到)\\s*([^，,。；;]{1,20})");
    /**
     * Matched against the text right after a place, e.g. "T2" in "T2航站楼".
     */
    private static final Pattern TERMINAL = Pattern.compile("^\\s*(T\\d)(?:航站楼)?");
    private static final Pattern PLACE_RUN = Pattern.compile("[\\u4e00-\\u9fa5]{2,16}");
    private static final Pattern MOVE_VERB = Pattern.compile("抵达|到达|飞往|前往|起飞|出发|开往");
    /**
     * Filler words at the start of a place run ("乘坐", "从", "由") are stripped before the name is
     * judged.
     */
    private static final Pattern PLACE_PREFIX = Pattern.compile(
            "^(?:您|已|成功|预订|预定|购买|乘坐|搭乘|的|航班|机票|从|由|自|转|经|在|于|为|是|将|乘)+");
    /**
     * A run that contains any of these words is not taken as a place.
     */
    private static final Pattern PLACE_STOP_WORD = Pattern.compile(
            "分钟|小时|时间|提前|请|旅客|祝|愉快|手续|办理|登机|值机|乘机|客服|咨询|电话|原因|谅解|航空|订单|车票|检票");

    /**
     * A lettered code with 1 to 4 digits, or 4 bare digits, followed by 次. Group 1 leaves 次 out,
     * so each leg's text begins with 次.
     */
    private static final Pattern TRAIN_NUMBER = Pattern.compile(
            "(?<![A-Za-z0-9])([GDCZTKYLS]\\d{1,4}|\\d{4})\\s*次");
    /**
     * "\d+车" catches car numbers such as "5车" when none of the train words appear.
     */
    private static final Pattern TRAIN_WORDS = Pattern.compile("列车|车次|车厢|检票|铁路|火车|12306|已购|\\d+车");
    /**
     * "5车12A号下铺" or "无座"; spaces are allowed inside and removed when stored.
     */
    private static final Pattern TRAIN_SEAT = Pattern.compile(
            "(\\d{1,2}\\s*车(?:厢)?\\s*\\d{1,3}[A-Fa-f]?\\s*号(?:[上中下]铺)?|无座)");
    /**
     * "上海虹桥站(14:30)开": the station, an optional 站, a time in optional brackets, then 开, 发车 or 出发.
     * Group 1 may also take in words before the station; trimStation removes them.
     */
    private static final Pattern TRAIN_DEPART = Pattern.compile(
            "([\\u4e00-\\u9fa5]{2,10}?)站?\\s*(?:\\(|（)?\\s*([01]?\\d|2[0-3]):([0-5]\\d)\\s*(?:\\)|）)?\\s*(?:开|发车|出发)");
    /**
     * Two runs joined by a dash, tilde, arrow or 至, optionally with a terminal and a time after
     * the first run: "北京南 08:00-上海虹桥".
     */
    private static final Pattern ROUTE = Pattern.compile(
            "([\\u4e00-\\u9fa5]{2,10})\\s*(T\\d)?(?:航站楼)?\\s*(?:\\d{1,2}:\\d{2})?\\s*[-—－~～→至]\\s*([\\u4e00-\\u9fa5]{2,10})");
    private static final Pattern PROVINCE = Pattern.compile("([\\u4e00-\\u9fa5]{2,3}省)");

    private static final Pattern HOTEL_WORDS = Pattern.compile("酒店|宾馆|旅馆|客栈|民宿|公寓");
    /**
     * The shortest run after 预订, 预定 or 入住 that ends in a lodging word, plus an optional branch
     * name in brackets: "预订了XX酒店（东门店）".
     */
    private static final Pattern HOTEL_NAME = Pattern.compile(
            "(?:预订|预定|入住)(?:了|的)?\\s*([^，,。；;:\\s]{2,30}?(?:大酒店|酒店|宾馆|旅馆|客栈|民宿|公寓)(?:[（(][^）)]{1,12}[）)])?)");
    /**
     * A room type ending in 房 but not 房间, with an optional count: "大床房×2间" gives "大床房" and "2".
     */
    private static final Pattern HOTEL_ROOM = Pattern.compile(
            "([\\u4e00-\\u9fa5A-Za-z]{2,10}?房)(?!间)\\s*(?:[×xX*]\\s*)?(?:(\\d{1,2})\\s*间)?");
    private static final Pattern HOTEL_ADDRESS = Pattern.compile("地址\\s*[:：]?\\s*([^，,。；;\\s]{4,40})");
    private static final Pattern HOTEL_BOOKER = Pattern.compile(
            "(?:预订人|预定人|入住人|联系人)\\s*[:：]?\\s*([\\u4e00-\\u9fa5A-Za-z]{1,12})");

    private static final Pattern MOVIE_NAME = Pattern.compile("《([^》]{1,30})》");
    private static final Pattern MOVIE_WORDS = Pattern.compile("影城|影院|电影|影票|取票|观影|放映");
    private static final Pattern MOVIE_ROOM = Pattern.compile("([A-Za-z0-9\\u4e00-\\u9fa5]{1,10}厅)");
    private static final Pattern MOVIE_SEAT = Pattern.compile("(\\d{1,2}\\s*排\\s*\\d{1,2}\\s*(?:号|座)?)");

    /**
     * Lazy, but the match starts at the leftmost place it can, so leading words can be caught in
     * it; parseBank strips them.
     */
    private static final Pattern BANK_NAME = Pattern.compile("([\\u4e00-\\u9fa5]{2,8}?银行)");
    /**
     * "尾号1234" or "卡号末四位:(1234)" gives the four digits.
     */
    private static final Pattern BANK_CARD = Pattern.compile("(?:尾号|卡号末四位|末四位)\\s*(?:为|是|[:：])?\\s*[(（]?\\s*(\\d{4})");
    /**
     * Group 1 is the currency word before the number, group 2 the number with thousands commas and
     * up to two decimals, group 3 the unit after it.
     */
    private static final String AMOUNT = "\\s*(?:为|是|[:：])?\\s*(人民币|美元|港币|欧元|日元)?\\s*([\\d,]+(?:\\.\\d{1,2})?)\\s*(元|美元|港元|欧元|日元)?";
    private static final Pattern BANK_TOTAL = Pattern.compile(
            "(?:本期账单金额|账单金额|应还款总额|应还总额|本期应还款额|本期应还金额|本期应还)" + AMOUNT);
    private static final Pattern BANK_REPAY = Pattern.compile("(?:剩余应还|尚需还款|未还金额|待还金额)" + AMOUNT);
    private static final Pattern BANK_NEW_BILL = Pattern.compile("(?:本期新增|新增账单|本期消费)" + AMOUNT);
    private static final Pattern BANK_LOW = Pattern.compile("最低还款(?:额|金额)?" + AMOUNT);
    /**
     * After any of these words, parseBank takes a date only when it follows at once.
     */
    private static final Pattern BANK_DUE = Pattern.compile(
            "(?:到期还款日|最后还款日|还款日)\\s*(?:为|是|[:：])?\\s*|请于\\s*|请在\\s*");

    public static Map<String, Object> parseMsgForCard(Context context, String phone, String centerNum,
                                                      String body, Map<String, String> extend) {
        // A blank body returns only Result false. Each parser writes into result only after it has
        // decided to return true, so a parser that fails leaves the map as it was for the next
        // one.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("Result", Boolean.FALSE);
        if (body == null || body.trim().length() == 0) {
            return result;
        }
        String text = normalize(body);
        // Taken once, so every year-less or relative date in the message is resolved against the
        // same moment.
        long now = System.currentTimeMillis();
        boolean recognised = false;
        try {
            recognised = parseFlight(text, now, result) || parseTrain(text, now, result)
                    || parseHotel(text, now, result) || parseMovie(text, now, result)
                    || parseBank(text, now, result);
        } catch (JSONException e) {
            recognised = false;
        }
        result.put("Result", recognised);
        return result;
    }

    /** Full-width digits, letters and colons become ASCII, so one set of rules reads both. */
    static String normalize(String body) {
        StringBuilder builder = new StringBuilder(body.length());
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            // Full-width forms lie 0xFEE0 above ASCII: "０" U+FF10 becomes "0", and "：" U+FF1A
            // becomes ":". The full-width comma, semicolon, brackets, exclamation and question
            // marks are excluded and stay as they are.
            if (c >= '\uFF01' && c <= '\uFF5E' && c != '\uFF0C' && c != '\uFF1B' && c != '\uFF08'
                    && c != '\uFF09' && c != '\uFF01' && c != '\uFF1F') {
                c = (char) (c - 0xFEE0);
            } else if (c == '\u3000' || c == '\n' || c == '\r' || c == '\t') {
                c = ' ';
            }
            builder.append(c);
        }
        return builder.toString();
    }

    // ---------------------------------------------------------------- flight

    private static boolean parseFlight(String text, long now, Map<String, Object> result) throws JSONException {
        // A flight word and a flight number must both appear, so a lone code like "AB1234" in
        // another kind of message does not start a flight parse.
        if (!FLIGHT_WORDS.matcher(text).find()) {
            return false;
        }
        List<int[]> numbers = findAll(FLIGHT_NUMBER, text);
        if (numbers.isEmpty()) {
            return false;
        }
        JSONArray legs = new JSONArray();
        boolean changed = false;
        for (Leg part : splitLegs(text, numbers, now)) {
            String segment = part.segment;
            JSONObject leg = new JSONObject();
            leg.put("num_flight", part.number);
            Hit date = part.date;
            Hit time = null;
            Hit newDate = null;
            Hit newTime = null;
            Matcher change = CHANGE.matcher(segment);
            // With a change clause the old date and time come from its first part, and the new
            // ones from its second.
            if (change.find()) {
                changed = true;
                Hit oldDate = findDate(change.group(1), now);
                if (oldDate != null) {
                    date = oldDate;
                }
                time = findTime(change.group(1));
                newDate = findDate(change.group(2), now);
                newTime = findTime(change.group(2));
            }
            // Without a change clause, or when its old part holds no time, the departure time is
            // read from the whole leg.
            if (time == null) {
                time = findDepartTime(segment);
            }
            // Dates are masked before places are read, so in "5日北京首都" the 日 does not join the
            // Chinese run "北京首都".
            String masked = maskDates(segment, now);
            List<Place> places = findPlaces(masked);
            // The first place found is the departure and the second is the arrival; any further
            // places are ignored.
            if (places.size() > 0) {
                putPlace(leg, places.get(0), "depart");
            }
            if (places.size() > 1) {
                putPlace(leg, places.get(1), "arrive");
            }
            if (date != null) {
                leg.put("d_depart", date.text);
            }
            if (time != null) {
                leg.put("t_depart", time.text);
            }
            if (date != null && time != null) {
                leg.put("d_t_depart", date.at(time));
            }
            // Example: "推迟至15:30" gives only a new time, so new_d_t_depart is the leg's old date
            // at 15:30.
            if (newDate != null || newTime != null) {
                Hit departDate = newDate != null ? newDate : date;
                Hit departTime = newTime != null ? newTime : time;
                if (newDate != null) {
                    leg.put("new_d_depart", newDate.text);
                }
                if (newTime != null) {
                    leg.put("new_t_depart", newTime.text);
                }
                if (departDate != null && departTime != null) {
                    leg.put("new_d_t_depart", departDate.at(departTime));
                }
            }
            // A leg is kept only with a full departure moment, old or new; when no leg qualifies,
            // the message is not a flight.
            if (leg.has("d_t_depart") || leg.has("new_d_t_depart")) {
                legs.put(leg);
            }
        }
        if (legs.length() == 0) {
            return false;
        }
        // changed is set as soon as any leg's text holds a change clause, even a leg that was then
        // dropped.
        result.put("title_num", changed ? FLIGHT_CHANGED : FLIGHT_BOOKED);
        // The airline is named from "…航空" in the text, or else from the sender tag.
        String airline = firstGroup(AIRLINE, text);
        if (airline == null) {
            airline = firstGroup(SIGNATURE, text);
        }
        putIfFound(result, "na_arr", airline);
        result.put("flight_data_arr", legs);
        return true;
    }

    /** A time just before "起飞"/"出发" is the departure; otherwise the first time of the leg. */
    private static Hit findDepartTime(String segment) {
        Matcher matcher = TIME_COLON.matcher(segment);
        Hit first = null;
        while (matcher.find()) {
            Hit hit = timeHit(matcher, false);
            if (first == null) {
                first = hit;
            }
            // Example: "08:50前完成值机，09:30起飞" gives 09:30. Without a time directly before 起飞 or 出发,
            // the first colon time is used, and findTime then covers forms like "9点半".
            String after = segment.substring(matcher.end()).trim();
            if (after.startsWith("起飞") || after.startsWith("出发")) {
                return hit;
            }
        }
        return first != null ? first : findTime(segment);
    }

    private static void putPlace(JSONObject leg, Place place, String side) throws JSONException {
        leg.put("city_" + side, place.city);
        if (place.airport != null) {
            leg.put("airport_" + side, place.airport);
        }
        if (place.terminal != null) {
            leg.put("terminal_" + side, place.terminal);
        }
    }

    /**
     * Reads the places of a leg in the order they appear: a run of Chinese characters counts as a
     * place when it names an airport or terminal, sits on either side of a route dash, or follows
     * a verb of travel ("抵达北京首都机场").
     */
    private static List<Place> findPlaces(String masked) {
        // 飞往, 前往 and 至 become dashes, so places joined by them are read like a route "上海-北京".
        String text = masked.replace("飞往", "-").replace("前往", "-").replace("至", "-");
        List<Place> places = new ArrayList<Place>();
        Matcher matcher = PLACE_RUN.matcher(text);
        while (matcher.find()) {
            String run = matcher.group();
            String rest = text.substring(matcher.end());
            Matcher terminal = TERMINAL.matcher(rest);
            String terminalText = terminal.find() ? terminal.group(1) : null;
            String before = text.substring(0, matcher.start()).trim();
            boolean afterDash = before.endsWith("-") || before.endsWith("~") || before.endsWith("→");
            // The terminal, 航站楼 and a time are skipped, so "上海虹桥T2 08:00-北京" still sees the dash
            // after 上海虹桥.
            String after = rest.replaceFirst("^\\s*(T\\d)?(航站楼)?\\s*(\\d{1,2}:\\d{2})?\\s*", "");
            boolean beforeDash = after.startsWith("-") || after.startsWith("~") || after.startsWith("→");

            boolean airport = run.endsWith("机场");
            // The order matters for "北京首都机场起飞": the first step leaves it unchanged, the verb is
            // removed, and then the second step removes 机场, giving "北京首都".
            String name = run.replaceAll("(国际)?机场$", "").replaceAll("(起飞|出发|抵达|到达)$", "")
                    .replaceAll("(国际)?机场$", "");
            Matcher verb = MOVE_VERB.matcher(name);
            boolean travelled = false;
            int cut = -1;
            // The name is cut after the last travel verb: "抵达北京首都" gives "北京首都".
            while (verb.find()) {
                travelled = true;
                cut = verb.end();
            }
            if (cut >= 0) {
                name = name.substring(cut);
            }
            travelled |= MOVE_VERB.matcher(run).find();
            name = PLACE_PREFIX.matcher(name).replaceFirst("");
            if (name.length() < 2 || PLACE_STOP_WORD.matcher(name).find()) {
                continue;
            }
            // A run that passed the filters is still kept only with some sign of being a place, so
            // ordinary words in the message are not taken as cities.
            if (airport || terminalText != null || afterDash || beforeDash || travelled) {
                places.add(new Place(name, airport, terminalText));
            }
        }
        return places;
    }

    private static class Place {
        final String city;
        final String airport;
        final String terminal;

        /**
         * Chinese airports are named city + two characters ("上海虹桥", "哈尔滨太平"), so a name
         * of four or more characters is split there.
         */
        Place(String name, boolean airport, String terminal) {
            // "国际" is removed first. A name of 2 or 3 characters stays whole as the city, and gets
            // an airport ("北京" to "北京机场") only when the run ended in 机场.
            String cleaned = name.replaceAll("国际$", "");
            if (cleaned.length() >= 4) {
                this.city = cleaned.substring(0, cleaned.length() - 2);
                this.airport = cleaned.substring(cleaned.length() - 2) + "机场";
            } else {
                this.city = cleaned;
                this.airport = airport ? cleaned + "机场" : null;
            }
            this.terminal = terminal;
        }
    }

    // ---------------------------------------------------------------- train

    /** One flight or train of a message, with the text that tells of it. */
    private static class Leg {
        String number;
        String segment;
        Hit date;
    }

    /**
     * Splits a message at its flight or train numbers. A leg's text runs from its number to the
     * next number, or to the date written just before the next number ("3月8日G7012次"); its
     * date is the one written just before its number, else the first one after it, else the last
     * one before it.
     */
    private static List<Leg> splitLegs(String text, List<int[]> numbers, long now) {
        List<Hit> datesBefore = new ArrayList<Hit>();
        for (int i = 0; i < numbers.size(); i++) {
            int from = i > 0 ? numbers.get(i - 1)[1] : 0;
            int start = numbers.get(i)[0];
            Hit last = findLastDate(text.substring(from, start), now);
            // "Adjacent" means at most one character, such as a space, between the date and the
            // number.
            boolean adjacent = last != null && text.substring(from + last.end, start).trim().length() <= 1;
            datesBefore.add(adjacent ? new Hit(from + last.start, from + last.end, last.text,
                    last.dayMillis, 0, 0) : null);
        }
        List<Leg> legs = new ArrayList<Leg>();
        for (int i = 0; i < numbers.size(); i++) {
            int[] number = numbers.get(i);
            int end = text.length();
            if (i + 1 < numbers.size()) {
                Hit next = datesBefore.get(i + 1);
                // Example "3月8日G7012次…，3月9日G7013次…": the first leg ends where "3月9日" starts, so
                // the second leg's date stays out of the first leg's text.
                end = next != null ? next.start : numbers.get(i + 1)[0];
            }
            Leg leg = new Leg();
            leg.number = text.substring(number[0], number[1]);
            leg.segment = text.substring(number[1], Math.max(number[1], end));
            leg.date = datesBefore.get(i);
            // Fallbacks in order: the first date in the leg's own text, then the last date
            // anywhere before the number.
            if (leg.date == null) {
                leg.date = findDate(leg.segment, now);
            }
            if (leg.date == null) {
                leg.date = findLastDate(text.substring(0, number[0]), now);
            }
            legs.add(leg);
        }
        return legs;
    }

    private static boolean parseTrain(String text, long now, Map<String, Object> result) throws JSONException {
        if (!TRAIN_WORDS.matcher(text).find()) {
            return false;
        }
        List<int[]> numbers = findAll(TRAIN_NUMBER, text);
        if (numbers.isEmpty()) {
            return false;
        }
        List<JSONObject> legs = new ArrayList<JSONObject>();
        for (Leg part : splitLegs(text, numbers, now)) {
            String segment = part.segment;
            JSONObject leg = new JSONObject();
            leg.put("num_train", part.number);
            Hit date = part.date;
            // The seat is read from the unmasked leg text and stored with its spaces removed.
            String seat = firstGroup(TRAIN_SEAT, segment);
            putIfFound(leg, "seat_train_arr", seat == null ? null : seat.replaceAll("\\s", ""));

            String masked = maskDates(segment, now);
            // The seat is replaced by a comma, so the characters 车 and 号 from the seat do not join
            // a station name.
            if (seat != null) {
                masked = masked.replace(seat, "，");
            }
            Hit time = null;
            Matcher depart = TRAIN_DEPART.matcher(masked);
            if (depart.find()) {
                leg.put("city_depart", trimStation(depart.group(1)));
                time = timeOf(Integer.parseInt(depart.group(2)), Integer.parseInt(depart.group(3)));
            }
            // A route match overrides the departure city from TRAIN_DEPART and adds the arrival
            // city; 开往 is read as a dash.
            Matcher route = ROUTE.matcher(masked.replace("开往", "-"));
            if (route.find()) {
                leg.put("city_depart", trimStation(route.group(1)));
                leg.put("city_arrive", trimStation(route.group(3)));
            }
            if (time == null) {
                time = findTime(masked);
            }
            if (date != null) {
                leg.put("d_depart", date.text);
            }
            if (time != null) {
                leg.put("t_depart", time.text);
            }
            // Only legs with both a date and a time are kept; if none remain, the message is not a
            // train message.
            if (date != null && time != null) {
                leg.put("d_t_depart", date.at(time));
                legs.add(leg);
            }
        }
        if (legs.isEmpty()) {
            return false;
        }
        String name = firstGroup(SIGNATURE, text);
        JSONObject first = legs.get(0);
        // A single leg with an arrival city gets flat keys with the seat under "seat_train". One
        // leg without an arrival, or several legs, go into train_data_arr instead.
        if (legs.size() == 1 && first.has("city_arrive")) {
            // one train from one city to another: the single-ticket domain
            result.put("title_num", TRAIN_TICKET);
            putIfFound(result, "na_arr", name);
            String[] keys = {"num_train", "city_depart", "city_arrive", "d_depart", "t_depart"};
            for (String key : keys) {
                putIfFound(result, key, first.optString(key, null));
            }
            putIfFound(result, "seat_train", first.optString("seat_train_arr", null));
            putIfFound(result, "province", firstGroup(PROVINCE, text));
            // Present for every kept leg, since legs were added only after d_t_depart was put.
            result.put("d_t_depart", first.getLong("d_t_depart"));
            return true;
        }
        result.put("title_num", TRAIN_TICKETS);
        putIfFound(result, "na_arr", name);
        result.put("train_data_arr", new JSONArray(legs));
        return true;
    }

    /** Leaves the station name: "上海虹桥站" and "次上海虹桥" give "上海虹桥", "西安列车车票" gives "西安". */
    private static String trimStation(String station) {
        // Greedy, so everything up to the last of these words goes: "次上海虹桥" gives "上海虹桥".
        String name = station.replaceAll("^.*(已购|购买|开往|乘坐|号|次)", "");
        // Everything from the first of these words on is removed: "上海虹桥站" gives "上海虹桥", and
        // "西安列车车票" gives "西安".
        name = name.replaceAll("(站|列车|车票|火车|动车|高铁|的).*$", "");
        return PLACE_PREFIX.matcher(name).replaceFirst("");
    }

    // ---------------------------------------------------------------- hotel

    private static boolean parseHotel(String text, long now, Map<String, Object> result) {
        // A lodging word and 入住 must both appear; a hotel name and a check-in date are then also
        // required.
        if (!HOTEL_WORDS.matcher(text).find() || !text.contains("入住")) {
            return false;
        }
        String hotel = firstGroup(HOTEL_NAME, text);
        Hit checkIn = findDateNear(text, "入住", now);
        if (hotel == null || checkIn == null) {
            return false;
        }
        result.put("title_num", HOTEL_BOOKED);
        result.put("na_hotel", hotel);
        Hit checkInTime = findTimeNear(text, "入住");
        result.put("d_in", checkIn.text);
        putIfFound(result, "t_in", checkInTime == null ? null : checkInTime.text);
        // Without a time near 入住, check-in is set at 14:00, e.g. "3月10日" gives 10 March 14:00.
        result.put("d_t_in", checkInTime == null ? checkIn.at(CHECK_IN_HOUR, 0) : checkIn.at(checkInTime));

        Hit checkOut = findDateNear(text, "离店", now);
        String outWord = "离店";
        // 离店 is tried first and 退房 second, and the check-out time is then looked for near the same
        // word.
        if (checkOut == null) {
            checkOut = findDateNear(text, "退房", now);
            outWord = "退房";
        }
        if (checkOut != null) {
            Hit checkOutTime = findTimeNear(text, outWord);
            result.put("d_out", checkOut.text);
            putIfFound(result, "t_out", checkOutTime == null ? null : checkOutTime.text);
            result.put("d_t_out", checkOutTime == null ? checkOut.at(CHECK_OUT_HOUR, 0) : checkOut.at(checkOutTime));
        }
        // The hotel name is replaced by a comma, so a name like "XX客房酒店" is not read as a room
        // type.
        Matcher room = HOTEL_ROOM.matcher(text.replace(hotel, "，"));
        while (room.find()) {
            String type = room.group(1).replaceAll("^.*(的|了|订|定|确认)", "");
            // In "已确认豪华大床房x2间" the text through 确认 is dropped, leaving "豪华大床房" and "2间". A run
            // such as "前退房" is skipped, and the first valid type wins.
            if (type.length() >= 2 && !type.endsWith("退房")) {
                result.put("ty_room_arr", type);
                putIfFound(result, "num_room", room.group(2) == null ? null : room.group(2) + "间");
                break;
            }
        }
        putIfFound(result, "add_hotel", firstGroup(HOTEL_ADDRESS, text));
        putIfFound(result, "na_book", firstGroup(HOTEL_BOOKER, text));
        return true;
    }

    /** The date given with a keyword: "入住日期:3月10日", "3月10日14:00后入住". */
    private static Hit findDateNear(String text, String word, long now) {
        int index = text.indexOf(word);
        if (index < 0) {
            return null;
        }
        int clauseEnd = clauseEnd(text, index);
        Hit after = findDate(text.substring(index, clauseEnd), now);
        // The date must start within six characters after the end of the word. Example:
        // "入住日期:3月10日" puts the date at offset 5, which is within 2 + 6, so it is accepted.
        if (after != null && after.start <= word.length() + 6) {
            return after;
        }
        int clauseStart = clauseStart(text, index);
        // Otherwise the last date in the clause before the word counts: in "3月10日14:00后入住", that
        // is 3月10日.
        return findLastDate(text.substring(clauseStart, index), now);
    }

    private static Hit findTimeNear(String text, String word) {
        // Called only after findDateNear found the same word, so the index is not negative here.
        int index = text.indexOf(word);
        int clauseEnd = clauseEnd(text, index);
        Hit after = findTime(text.substring(index, clauseEnd));
        if (after != null) {
            return after;
        }
        Hit before = null;
        // Before the word, only colon times are read, and the last one wins: "14:00后入住" gives
        // 14:00.
        Matcher matcher = TIME_COLON.matcher(text.substring(clauseStart(text, index), index));
        while (matcher.find()) {
            before = timeHit(matcher, false);
        }
        return before;
    }

    private static int clauseEnd(String text, int from) {
        Matcher matcher = Pattern.compile("[，,。；;]").matcher(text);
        // The index of the first clause separator at or after from, or the text length when there
        // is none.
        return matcher.find(from) ? matcher.start() : text.length();
    }

    private static int clauseStart(String text, int to) {
        int start = 0;
        Matcher matcher = Pattern.compile("[，,。；;]").matcher(text);
        // The end of the last separator that ends at or before to, or 0 when there is none.
        while (matcher.find() && matcher.end() <= to) {
            start = matcher.end();
        }
        return start;
    }

    // ---------------------------------------------------------------- movie

    private static boolean parseMovie(String text, long now, Map<String, Object> result) {
        String movie = firstGroup(MOVIE_NAME, text);
        if (movie == null || !MOVIE_WORDS.matcher(text).find()) {
            return false;
        }
        // The title is replaced by a comma, so digits or marks inside it are not read as a date,
        // time, hall or seat.
        String rest = text.replace("《" + movie + "》", "，");
        Hit date = findDate(rest, now);
        Hit time = findTime(rest);
        if (date == null || time == null) {
            return false;
        }
        result.put("title_num", MOVIE_TICKET);
        result.put("na_movie", movie);
        result.put("d_watch", date.text);
        result.put("t_watch", time.text);
        result.put("d_t_watch", date.at(time));
        putIfFound(result, "room", firstGroup(MOVIE_ROOM, rest));
        Matcher seat = MOVIE_SEAT.matcher(rest);
        StringBuilder seats = new StringBuilder();
        // All seats are joined with commas and their spaces removed: "5排12号,5排13号".
        while (seat.find()) {
            if (seats.length() > 0) {
                seats.append(",");
            }
            seats.append(seat.group(1).replaceAll("\\s", ""));
        }
        if (seats.length() > 0) {
            result.put("seat_arr", seats.toString());
        }
        return true;
    }

    // ---------------------------------------------------------------- bank

    private static boolean parseBank(String text, long now, Map<String, Object> result) {
        // 还款 must appear, together with 银行 or 信用卡; a due date is also required.
        if (!text.contains("还款") || !(text.contains("银行") || text.contains("信用卡"))) {
            return false;
        }
        Hit due = null;
        Matcher dueWord = BANK_DUE.matcher(text);
        // The date must follow the keyword at once: "到期还款日:3月25日" or "请于3月25日…". The first keyword
        // with such a date wins.
        while (due == null && dueWord.find()) {
            Hit date = findDate(text.substring(dueWord.end()), now);
            if (date != null && date.start == 0) {
                due = date;
            }
        }
        if (due == null) {
            // Fallback: "3月25日前还清" takes the last date before 前.
            Matcher before = Pattern.compile("(前|之前)\\s*(?:还款|还清|存入|缴)").matcher(text);
            if (before.find()) {
                due = findLastDate(text.substring(0, before.start()), now);
            }
        }
        if (due == null) {
            return false;
        }
        String bank = firstGroup(SIGNATURE, text);
        // A sender tag without 银行 is replaced by a named bank from the text, with everything
        // through the last 的, 您 or 客户 cut off. If no bank is named, the tag stays.
        if (bank == null || !bank.contains("银行")) {
            String named = firstGroup(BANK_NAME, text);
            bank = named != null ? named.replaceAll("^.*(的|您|客户)", "") : bank;
        }
        Matcher total = BANK_TOTAL.matcher(text);
        boolean hasTotal = total.find();
        // A bill total makes it a bill; without one, it is a repayment reminder.
        result.put("title_num", hasTotal ? BANK_BILL_REPAY : BANK_REPAY_REMIND);
        putIfFound(result, "na_bank", bank);
        putIfFound(result, "num_card", firstGroup(BANK_CARD, text));
        if (hasTotal) {
            // The total, remaining, new-bill and minimum amounts share my_type and my_unit with
            // the total, and the first one found keeps them.
            putAmount(result, total, "my_tot", "my_type", "my_unit");
        }
        Matcher repay = BANK_REPAY.matcher(text);
        if (repay.find()) {
            putAmount(result, repay, "my_rp", "my_type", "my_unit");
        }
        Matcher bill = BANK_NEW_BILL.matcher(text);
        if (bill.find()) {
            putAmount(result, bill, "my_bill", "my_type", "my_unit");
        }
        Matcher low = BANK_LOW.matcher(text);
        if (low.find()) {
            putAmount(result, low, "my_low", "my_low_type", "my_low_unit");
        }
        result.put("d_rp", due.text);
        // the due day from its first minute; the repayment parser sets its reminders around it
        result.put("d_t_rp", due.at(0, 0));
        return true;
    }

    private static void putAmount(Map<String, Object> result, Matcher matcher, String amountKey,
                                  String typeKey, String unitKey) {
        // The number is stored as written, commas included: "人民币1,234.56元" gives "1,234.56", "人民币"
        // and "元".
        result.put(amountKey, matcher.group(2));
        if (matcher.group(1) != null && !result.containsKey(typeKey)) {
            result.put(typeKey, matcher.group(1));
        }
        if (matcher.group(3) != null && !result.containsKey(unitKey)) {
            result.put(unitKey, matcher.group(3));
        }
    }

    // ---------------------------------------------------------------- dates and times

    /** A date or time found in a text; a date knows its day, a time its hour and minute. */
    static class Hit {
        /**
         * start and end are offsets into the text that was searched; findLastDate and splitLegs
         * rebase them to their larger text.
         */
        final int start;
        final int end;
        final String text;
        /**
         * Local midnight of the day for a date, and 0 for a time.
         */
        final long dayMillis;
        final int hour;
        final int minute;

        Hit(int start, int end, String text, long dayMillis, int hour, int minute) {
            this.start = start;
            this.end = end;
            this.text = text;
            this.dayMillis = dayMillis;
            this.hour = hour;
            this.minute = minute;
        }

        long at(Hit time) {
            return at(time.hour, time.minute);
        }

        /**
         * Sets the hour and minute on the day in the default time zone; seconds and milliseconds
         * stay zero from startOfDay. Example: 5 March with at(14, 30) gives 5 March 14:30.
         */
        long at(int hour, int minute) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dayMillis);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            return calendar.getTimeInMillis();
        }
    }

    /** The first date of the text, written out ("2024年3月5日", "3月5日", "03-05") or relative ("明天"). */
    static Hit findDate(String text, long now) {
        Hit best = null;
        Matcher matcher = DATE_YMD.matcher(text);
        // The first year-month-day with a valid month and day wins.
        while (matcher.find()) {
            Hit hit = dateHit(matcher, Integer.parseInt(matcher.group(1)), matcher.group(2),
                    matcher.group(3), now);
            if (hit != null) {
                best = hit;
                break;
            }
        }
        matcher = DATE_MD.matcher(text);
        // A month-day counts only if it starts before the full date, so the "3月5日" inside
        // "2024年3月5日" does not replace it.
        while (matcher.find() && (best == null || matcher.start() < best.start)) {
            Hit hit = dateHit(matcher, -1, matcher.group(1), matcher.group(2), now);
            if (hit != null) {
                best = hit;
                break;
            }
        }
        matcher = DATE_RELATIVE.matcher(text);
        if (matcher.find() && (best == null || matcher.start() < best.start)) {
            String word = matcher.group(1);
            // 今天 and 今日 give 0 days, 明天 and 明日 give 1, and 后天 gives 2.
            int offset = word.startsWith("今") ? 0 : word.startsWith("明") ? 1 : 2;
            Calendar calendar = startOfDay(now);
            calendar.add(Calendar.DAY_OF_MONTH, offset);
            best = new Hit(matcher.start(), matcher.end(), word, calendar.getTimeInMillis(), 0, 0);
        }
        return best;
    }

    private static Hit findLastDate(String text, long now) {
        Hit last = null;
        int from = 0;
        Hit hit;
        // Each round searches after the previous date, so the last date in the text is kept, with
        // its offsets rebased.
        while (from < text.length() && (hit = findDate(text.substring(from), now)) != null) {
            last = new Hit(from + hit.start, from + hit.end, hit.text, hit.dayMillis, 0, 0);
            from = last.end;
        }
        return last;
    }

    /**
     * A month and day without a year fall in the current year, or in the next one when they lie
     * more than a month back (a December message about a January flight).
     */
    private static Hit dateHit(Matcher matcher, int year, String monthText, String dayText, long now) {
        int month = Integer.parseInt(monthText);
        int day = Integer.parseInt(dayText);
        // Month 1 to 12 and day 1 to 31 are checked first; the calendar then catches days the
        // month does not have.
        if (month < 1 || month > 12 || day < 1 || day > 31) {
            return null;
        }
        Calendar today = startOfDay(now);
        Calendar calendar = startOfDay(now);
        calendar.set(year > 0 ? year : today.get(Calendar.YEAR), month - 1, day);
        // A lenient calendar rolls "2月30日" into March, so the day no longer matches and the date
        // is rejected.
        if (calendar.get(Calendar.DAY_OF_MONTH) != day) {
            return null;
        }
        // Example: on 20 December, "1月5日" is 5 January of this year, about 349 days back, which is
        // more than 30, so it moves to next year. "12月1日" is 19 days back and stays. A written
        // year is never moved.
        if (year <= 0 && today.getTimeInMillis() - calendar.getTimeInMillis()
                > PAST_DAYS_OF_SAME_YEAR * 24 * 3600 * 1000L) {
            calendar.add(Calendar.YEAR, 1);
        }
        String text = matcher.group().trim();
        return new Hit(matcher.start(), matcher.end(), text, calendar.getTimeInMillis(), 0, 0);
    }

    /** Replaces the dates of a text with commas, so they do not join the words around them. */
    private static String maskDates(String text, long now) {
        String masked = text;
        Hit date;
        // Each pass replaces the first date, of at least two characters, with a single comma that
        // is no date itself, so the loop ends.
        while ((date = findDate(masked, now)) != null) {
            masked = masked.substring(0, date.start) + "，" + masked.substring(date.end);
        }
        return masked;
    }

    /** The first time of the text: "14:30", "下午2:30", "下午3点", "8点半". */
    static Hit findTime(String text) {
        Matcher colon = TIME_COLON.matcher(text);
        Hit best = colon.find() ? timeHit(colon, false) : null;
        Matcher chinese = TIME_CHINESE.matcher(text);
        // A Chinese-style time wins only if it starts strictly before the first colon time.
        if (chinese.find() && (best == null || chinese.start() < best.start)) {
            best = timeHit(chinese, true);
        }
        return best;
    }

    private static Hit timeHit(Matcher matcher, boolean chinese) {
        String period = matcher.group(1);
        int hour = Integer.parseInt(matcher.group(2));
        int minute = 0;
        // The length check covers an empty group; with no minutes, 半 gives 30.
        if (matcher.group(3) != null && matcher.group(3).length() > 0) {
            minute = Integer.parseInt(matcher.group(3));
        } else if (chinese && matcher.group(4) != null) {
            minute = 30;
        }
        // "下午2:30" gives 14:30, "中午1点" gives 13:00, "中午12点" stays 12:00, and "晚上8点半" gives 20:30.
        // 上午, 早上 and 凌晨 leave the hour as it is, as does an hour of 12 or more.
        if (period != null && hour < 12 && (period.equals("下午") || period.equals("傍晚")
                || period.equals("晚上") || (period.equals("中午") && hour < 3))) {
            hour += 12;
        }
        Hit time = timeOf(hour, minute);
        // The Hit keeps the match's offsets so findTime can compare positions; its text is the
        // normalised "HH:mm".
        return new Hit(matcher.start(), matcher.end(), time.text, 0, hour, minute);
    }

    private static Hit timeOf(int hour, int minute) {
        // Zero-padded, e.g. 9 and 5 give "09:05"; the offsets are 0 because callers use only the
        // text, hour and minute.
        return new Hit(0, 0, String.format("%02d:%02d", hour, minute), 0, hour, minute);
    }

    private static Calendar startOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    // ---------------------------------------------------------------- helpers

    private static List<int[]> findAll(Pattern pattern, String text) {
        List<int[]> found = new ArrayList<int[]>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            // Group 1 offsets, so for trains the trailing 次 lies outside the number.
            found.add(new int[]{matcher.start(1), matcher.end(1)});
        }
        return found;
    }

    private static String firstGroup(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void putIfFound(Map<String, Object> map, String key, String value) {
        // Null and empty values are left out of the map rather than stored.
        if (value != null && value.length() > 0) {
            map.put(key, value);
        }
    }

    private static void putIfFound(JSONObject json, String key, String value) throws JSONException {
        if (value != null && value.length() > 0) {
            json.put(key, value);
        }
    }
}
