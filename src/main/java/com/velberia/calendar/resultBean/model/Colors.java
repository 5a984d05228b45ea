package com.velberia.calendar.resultBean.model;

import android.database.Cursor;

import java.util.Map;

/**
 * The colour palettes: calendar and event colours keyed by colour id.
 */
public class Colors {
    private Map<String, Color> calendar;
    private Map<String, Color> event;
    private String updated;
    /**
     * Being transient, it is left out of the serialized palette and reads false in a freshly read
     * copy until set.
     */
    private transient boolean fromServer;

    public Map<String, Color> getCalendar() {
        return calendar;
    }

    public void setCalendar(Map<String, Color> calendar) {
        this.calendar = calendar;
    }

    public Map<String, Color> getEvent() {
        return event;
    }

    public void setEvent(Map<String, Color> event) {
        this.event = event;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public boolean isFromServer() {
        return fromServer;
    }

    public void setFromServer(boolean fromServer) {
        this.fromServer = fromServer;
    }

    /**
     * One colour: background and foreground as "#RRGGBB", and its key.
     */
    public static class Color {
        /**
         * Also left out of the serialized form; only restore() gives it a row id.
         */
        private transient long id = -1;
        private String background;
        private String foreground;
        private int colorKey;

        /** The local row id of the colour, -1 when it is not stored. */
        public long getId() {
            return id;
        }

        /**
         * Reads a row of the colors table: _id, color, color_index, color_type, data
         * (the foreground).
         */
        public void restore(Cursor cursor) {
            id = cursor.getLong(0);
            // The mask drops the top byte and %06x pads to six lower-case digits: 0xFF3366CC gives
            // "#3366cc" and 0x0000FF gives "#0000ff".
            background = String.format("#%06x", 0xFFFFFF & cursor.getInt(1));
            try {
                // Text that is not an integer, or null, leaves the key at 0.
                colorKey = Integer.parseInt(cursor.getString(2));
            } catch (NumberFormatException e) {
                colorKey = 0;
            }
            // Columns are read by position, so the projection must keep the order above;
            // color_type at 3 is not read.
            foreground = cursor.getString(4);
        }

        public String getBackground() {
            return background;
        }

        public void setBackground(String background) {
            this.background = background;
        }

        public String getForeground() {
            return foreground;
        }

        public void setForeground(String foreground) {
            this.foreground = foreground;
        }

        public int getColorKey() {
            return colorKey;
        }

        public void setColorKey(int colorKey) {
            this.colorKey = colorKey;
        }
    }
}
