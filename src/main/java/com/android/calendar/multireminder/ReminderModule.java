/*
 * Parcelable reminder option holding a display tag, a type, a unit and a time, plus static helpers
 * that turn a minute offset into a tag string. The fields go into and come out of a Parcel in one
 * fixed order, and equality compares only tag and type. The non-all-day helper names the largest
 * of week, day, hour or minute that divides the offset exactly. The all-day helper maps a few
 * fixed offsets to default labels and otherwise shifts the offset by 540 minutes before counting
 * weeks or days.
 */
package com.android.calendar.multireminder;

import android.os.Parcel;
import android.os.Parcelable;

public class ReminderModule implements Parcelable {

    // 1 分钟 2 小时 3 天 4 星期
    public static final int REMINDER_MINUTE = 1;
    public static final int REMINDER_HOUR = 2;
    public static final int REMINDER_DAY = 3;
    public static final int REMINDER_WEEK = 4;

    private String tag; //显示的标签
    /**
     * Only tag and type take part in equals; unit and time travel through the Parcel but are never
     * compared.
     */
    private int type;
    private int unit;
    private int time;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        // This object's tag must be non-null, because tag.equals is called on it directly.
        boolean result = false;
        if(o != null) {
            if(this == o) {
                result = true;
            } else if(getClass() == o.getClass()) {
                ReminderModule inObj = (ReminderModule)o;
                result = (tag.equals(inObj.getTag()) && type == inObj.getType());
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order is tag, type, time, unit, and the Parcel constructor must read in exactly this
     * order or the values land in the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tag);
        dest.writeInt(type);
        dest.writeInt(time);
        dest.writeInt(unit);
    }

    public ReminderModule() {

    }

    protected ReminderModule(Parcel in) {
        tag = in.readString();
        type = in.readInt();
        time = in.readInt();
        unit = in.readInt();
    }

    public static final Creator<ReminderModule> CREATOR = new Creator<ReminderModule>() {
        public ReminderModule createFromParcel(Parcel source) {
            return new ReminderModule(source);
        }

        public ReminderModule[] newArray(int size) {
            return new ReminderModule[size];
        }
    };

    /**
     * dateTitle needs four suffixes, indexed minute, hour, day, week. Example: 1440 is not a
     * multiple of 10080 but is a multiple of 1440, so the result is 1 plus dateTitle[2]; 90
     * divides by neither 1440 nor 60, so it gives 90 plus dateTitle[0].
     */
    public static String getNotAllDayReminderTag(String[] dateTitle, String[] notAllDayDefault, int minutes) {
        String tag;
        if(minutes == 0) {
            tag = notAllDayDefault[0];
        } else {
            int week = minutes / 10080;
            int weekRemain = minutes % 10080;
            if(weekRemain == 0) {
                tag = week + dateTitle[3];
            } else {
                int day = minutes / 1440;
                int dayRemain = minutes % 1440;
                if(dayRemain == 0) {
                    tag = day + dateTitle[2];
                } else {
                    int hour = minutes / 60;
                    int hourReamin = minutes % 60;
                    if(hourReamin == 0) {
                        tag = hour + dateTitle[1];
                    } else {
                        tag = minutes + dateTitle[0];

                    }
                }
            }
        }
        return tag;
    }

    /**
     * Here dateTitle[0] is the day suffix and dateTitle[1] the week suffix. Example: 900 becomes
     * tmp 1440, which is not a whole week, so the result is 1 plus dateTitle[0]; 9540 becomes tmp
     * 10080, giving 1 plus dateTitle[1]. Day counts truncate, so tmp 2000 also yields 1 day.
     */
    public static String getAllDayReminderTag(String[] dateTitle, String[] allDayDefault, int minutes) {
        String tag = "";
        if(minutes == 0) {
            tag = allDayDefault[0];
        } else if(minutes == -9 * 60) {
            tag = allDayDefault[0];
        } else if(minutes == 7 * 60) {
            tag = allDayDefault[1];
        } else if(minutes == 31 * 60) {
            tag = allDayDefault[2];
        } else {
            int tmp = minutes + 9 * 60;
            int week = tmp / 10080;
            int remain = tmp % 10080;
            // A zero remainder with week 0 or less, as with minutes -10620 (tmp -10080), matches
            // neither branch and returns the empty string.
            if(remain == 0 && week > 0) {
                tag = week + dateTitle[1];
            } else if(remain != 0) {
                int day = tmp / 1440;
                if(day > 0) {
                    tag = day + dateTitle[0];
                } else {
                    tag = allDayDefault[0];
                }
            }
        }
        return tag;
    }
}
