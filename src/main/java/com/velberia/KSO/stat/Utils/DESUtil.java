/*
 * Provides an MD5 hash of a string as lowercase hex, plus conversions from a time or a yyyy-MM-dd
 * string to the epoch milliseconds of that day's midnight. All date handling uses the default time
 * zone. A new formatter is created on every call, so no formatter is shared between threads.
 */
package com.velberia.KSO.stat.Utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class DESUtil {
    private static char[] md5Chars = { '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * 获取字符串的md5摘要值
     *
     * @param str
     *            字符串对象
     * @return 返回字符串的md5值，返回null为抛出异常。
     */
    public static String getStringMD5String(String str) {

        MessageDigest messagedigest;
        byte bytes[];
        Charset charset = Charset.forName("utf-8");
        // A null str throws NullPointerException here, outside the try.
        bytes = str.getBytes(charset);

        String result = null;
        try {
            messagedigest = MessageDigest.getInstance("MD5");
            bytes = messagedigest.digest(bytes);
            int j = bytes.length;
            // The 16-byte MD5 digest becomes 32 hex characters, two per byte.
            char hexChars[] = new char[j << 1];

            for (int k = 0, i = 0; k < j; k++) {
                // Example: byte 0xAB is -85 as an int. (value & 0xf0) >>> 4 = 10 gives 'a', and
                // value & 0xf = 11 gives 'b', so the sign bits are masked away.
                int value = bytes[k];

                hexChars[i++] = md5Chars[(value & 0xf0) >>> 4];
                hexChars[i++] = md5Chars[value & 0xf];
            }

            result = new String(hexChars);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;

    }

    private static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    private static SimpleDateFormat getDateAndTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 获取当天日期对应的时间戳字符串
     *
     * @return 当天零点的时间戳字符串
     */
    public static String getTodayTimestampString() {
        String currentDay = getDateFormat().format(
                new java.sql.Date(System.currentTimeMillis()));
        // Formatting to a day string and parsing it back at 00:00:00 drops the time of day.
        return convertDateStringToDateTimestampString(currentDay);
    }

    public static String getTodayDateString() {

        java.util.Date currentTime = new java.util.Date();
        String currentDay = getDateFormat().format(currentTime);

        return currentDay;
    }

    /**
     * 将精确的时间戳换算为日期对应的时间戳
     *
     * @return long 当天零点的时间戳
     */
    public static long convertTimestampToDateTimestamp(
            long currentTimestamp) {
        String currentDay = getDateFormat().format(currentTimestamp)
                + " 00:00:00";
        // Timestamp.valueOf reads the "yyyy-mm-dd hh:mm:ss" text in the default time zone, giving
        // that day's midnight in milliseconds.
        return Timestamp.valueOf(currentDay).getTime();
    }

    /**
     * 将日期字符串换算为日期对应的时间戳字符串
     *
     * @param dateString
     *            日期对应的字符串
     * @return String 返回字符串对象
     */
    public static String convertDateStringToDateTimestampString(String dateString) {

        String timeStamp = "";
        try {
            // If dateString cannot be parsed, the stack trace is printed and "" is returned.
            timeStamp = String.valueOf(getDateAndTimeFormat()
                    .parse(dateString + " 00:00:00").getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return timeStamp;
    }

}
