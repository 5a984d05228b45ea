/*
 * A parcelable reminder record identified by a string key, plus static helpers that turn a minute
 * offset into display text. equals and hashCode both use only the key, so two items with the same
 * key but different amounts count as equal. writeToParcel and the Parcel constructor must use the
 * same field order: key, amount, unit, interval, extra, flags. This order differs from the
 * declaration order.
 */
package com.android.calendar.reminder;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.calendar.utils.CalendarUtilities;
import com.velberia.calendar.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReminderItem implements Parcelable {

  public static final Creator<ReminderItem> CREATOR = new Creator<ReminderItem>() {
    @Override
    public ReminderItem createFromParcel(Parcel source) {
      return new ReminderItem( source );
    }

    @Override
    public ReminderItem[] newArray(int size) {
      return new ReminderItem[size];
    }
  };
  private String key;
  private int amount;
  private int interval;
  private int unit;
  private int extra;
  private int flags;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public int getAmount() {
    return amount;
  }

  public void setAmount(int amount) {
    this.amount = amount;
  }

  public int getInterval() {
    return interval;
  }

  public void setInterval(int interval) {
    this.interval = interval;
  }

  public int getUnit() {
    return unit;
  }

  public void setUnit(int unit) {
    this.unit = unit;
  }

  public int getExtra() {
    return extra;
  }

  public void setExtra(int extra) {
    this.extra = extra;
  }

  public int getFlags() {
    return flags;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  @Override
  public boolean equals(Object o) {
    if ( o == null )
    {
      return false;
    }
    if ( this == o )
    {
      return true;
    }
    if ( getClass() != o.getClass() )
    {
      return false;
    }
    ReminderItem other = (ReminderItem)o;
    return this.key.equals( other.getKey() );
  }

  @Override
  public int hashCode() {
    // A null key hashes to 0, and the value stays consistent with key-only equality.
    return key == null ? 0 : key.hashCode();
  }


  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Fields are written as key, amount, unit, interval, extra, flags. The Parcel constructor
    // reads them back in exactly this sequence, and any mismatch scrambles the integer fields.
    dest.writeString( this.key );
    dest.writeInt( this.amount );
    dest.writeInt( this.unit );
    dest.writeInt( this.interval );
    dest.writeInt( this.extra );
    dest.writeInt( this.flags );
  }

  protected ReminderItem( Parcel in ) {
    this.key = in.readString();
    this.amount = in.readInt();
    this.unit = in.readInt();
    this.interval = in.readInt();
    this.extra = in.readInt();
    this.flags = in.readInt();
  }

  /**
   * Picks the largest unit that divides the minutes exactly, checking weeks (10080), then days
   * (1440), then hours (60), and otherwise falls back to minutes. units is indexed 0 for minutes
   * up to 3 for weeks, and specials[0] covers zero. For example, 2880 is not a multiple of 10080
   * but is a multiple of 1440, giving "2" + units[2]. Java's remainder keeps the sign, so -60
   * gives "-1" + units[1].
   */
  public static String formatMinutes(String[] units, String[] specials, int minutes){
    String result;
    if(minutes == 0){
      result = specials[0];
    }else if((minutes%10080) == 0){
      int number = minutes/10080;
      result = number+units[3];
    }else if((minutes%1440) == 0){
      int number = minutes/1440;
      result = number+units[2];
    }else if((minutes%60) == 0){
      int number = minutes/60;
      result = number+units[1];
    }else{
      int number = minutes;
      result = number+units[0];
    }
    return result;
  }

  /**
   * Both 0 and -540 map to specials[0], 420 to specials[1] and 1860 to specials[2]. Other positive
   * values become a rounded-up day or week count plus a clock time. Negative values become a
   * same-day clock time.
   */
  public static String formatReminder(String[] units, String[] specials, int minutes, Context context){
    String result = "";
    if(minutes == 0){
      result = specials[0];
    }else if(minutes == -540){
      result = specials[0];
    }else if(minutes == 420){
      result = specials[1];
    }else if(minutes == 1860){
      result = specials[2];
    }else if(minutes > 0){
      // 10080 minutes per week, 1440 minutes per day
      int week = minutes/10080;
      int weekRemainning = minutes % 10080;
      if(week == 0 && weekRemainning > 0 ){
        int day = minutes/1440;
        int dayRemainning = minutes % 1440;
        // The clock time is 1440 minus the remainder, formatted in UTC so the time zone does not
        // shift it. Example: 2000 minutes gives day 1 with remainder 560, so 880 minutes, which
        // formats as 14:40. Because the remainder is positive, the count rounds up to 2 days.
        Date date = new Date(1000L * 60 * (1440 - dayRemainning));
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        format.setTimeZone(CalendarUtilities.utcZone);

        String unit = context.getResources().getString(R.string.custom_reminder_day);
        if(dayRemainning > 0){
          day = day + 1;
        }
        // A rounded-up count of 7 days is shown as 1 week instead. Example: 9000 minutes gives day
        // 6 with remainder 360, which rounds up to 7 and becomes 1 week at 18:00.
        if(day == 7){
          unit = context.getResources().getString(R.string.custom_reminder_week);
          day = 1;
        }
        result = String.format(context.getResources().getString(R.string.custom_reminder_text), day, unit, format.format(date));
      }else if(week > 0){
        // Only the hour and minute of the remaining offset are shown, and the week count rounds
        // up. Example: 10140 minutes gives week 1 with remainder 60, so 10020 minutes, which
        // formats as 23:00 and counts as 2 weeks.
        int time = (weekRemainning == 0) ? 0 : (10080 - weekRemainning);
        Date date = new Date(1000L * 60 * time);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        format.setTimeZone(CalendarUtilities.utcZone);
        if(weekRemainning > 0){
          week = week + 1;
        }
        String unit = context.getResources().getString(R.string.custom_reminder_week);
        result = String.format(context.getResources().getString(R.string.custom_reminder_text), week, unit, format.format(date));
      }
    }else {
      // The absolute value is read as a time of day. Example: -600 formats as 10:00 in the
      // same-day text.
      int offset = Math.abs(minutes);
      Date date = new Date(1000L * 60 * offset);
      SimpleDateFormat format = new SimpleDateFormat("HH:mm");
      format.setTimeZone(CalendarUtilities.utcZone);
      result = String.format(context.getResources().getString(R.string.custom_reminder_same_day), format.format(date));
    }

    return result;
  }

  /**
   * Values below 10 get a leading zero, so 7 becomes "07" while 12 stays "12".
   */
  public static String padTwoDigits(int n) {
    StringBuilder builder = new StringBuilder();
    if(n < 10){
      builder.append(0);
    }
    builder.append(n);
    return builder.toString();
  }

  public ReminderItem() {
  }

}
