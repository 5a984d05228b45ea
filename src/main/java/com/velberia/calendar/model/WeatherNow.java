package com.velberia.calendar.model;

/**
 * The weather now at one location, as /v3/weather/now.json answers it.
 */
public class WeatherNow {
    private Now now;

    public Now getNow() {
        return now;
    }

    public static class Now {
        private String text;
        private String code;
        private String temperature;
    }
}
