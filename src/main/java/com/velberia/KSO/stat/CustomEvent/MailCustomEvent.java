/*
 * Base for mail custom events that fixes the overall version string; subclasses supply everything
 * else.
 */
package com.velberia.KSO.stat.CustomEvent;

public abstract class MailCustomEvent implements CustomEvent {
    private static final String EVENT_OVERALL_VERSION_VALUE = "WPSMAIL_5";

    @Override
    public String getCustomEventOverallVersion() {
        return EVENT_OVERALL_VERSION_VALUE;
    }
}
