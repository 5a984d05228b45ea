package com.velberia.KSO.stat.Events;

/**
 * Kinds of event groups in an upload; the value is the "type" field of each group.
 */
public class KSOEvent {

    public enum EventType {
        /**
         * These numbers are written into uploads as "type". Keep each fixed when adding kinds.
         */
        COUNT_EVENT(0),
        FLOW_EVENT(1),
        CUSTOM_EVENT(2),
        NEW_CUSTOM_EVENT(3);

        private final int mValue;

        EventType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
