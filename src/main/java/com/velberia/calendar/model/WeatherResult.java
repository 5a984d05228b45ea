package com.velberia.calendar.model;

import java.util.List;

/**
 * The answer of the weather endpoints: one entry per location asked for.
 */
public class WeatherResult<T> {
    /**
     * getResults hands back this list itself, not a copy.
     */
    private List<T> results;

    public List<T> getResults() {
        return results;
    }
}
