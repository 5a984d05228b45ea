package com.velberia.calendar.model;

import java.util.List;

/**
 * The forecast of the coming days at one location, as /v3/weather/daily.json answers it.
 */
public class WeatherDaily {
    private List<Daily> daily;

    public List<Daily> getDaily() {
        return daily;
    }

    public static class Daily {
        private String date;
        private String high;
        private String low;
    }
}
