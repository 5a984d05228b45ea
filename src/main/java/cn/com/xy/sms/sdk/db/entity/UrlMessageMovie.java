/*
 * Value object for one row of the movie table. The Cursor constructor reads data, movie_name, date
 * and hasdata, and toContentValues writes those four back, leaving _id to the database. The
 * no-argument constructor stamps date with the current time, which the manager's expiry check
 * measures from.
 */
package cn.com.xy.sms.sdk.db.entity;

import android.content.ContentValues;
import android.database.Cursor;

public final class UrlMessageMovie {
    private long id;
    private long hasData;
    private long date;
    private String movieName;
    private String data;

    public UrlMessageMovie(){
        date = System.currentTimeMillis();
    }

    public UrlMessageMovie(Cursor cursor){
        cursor.getString(cursor.getColumnIndex("_id"));
        this.data = cursor.getString(cursor.getColumnIndex("data"));
        this.movieName = cursor.getString(cursor.getColumnIndex("movie_name"));
        // date and hasdata are read as strings and parsed, so a null or non-numeric value throws
        // NumberFormatException to the caller.
        this.date = Long.parseLong(cursor.getString(cursor.getColumnIndex("date")));
        this.hasData = Long.parseLong(cursor.getString(cursor.getColumnIndex("hasdata")));
    }

    /**
     * Returns this so construction can chain setData and setDate.
     */
    public UrlMessageMovie setData(String data){
        this.data = data;
        return this;
    }

    public String getData(){
        return this.data;
    }
    private long getHasData() {
        return hasData;
    }

    public void setHasData(long hasData) {
        this.hasData = hasData;
    }

    public long getDate() {
        return date;
    }

    public UrlMessageMovie setDate(long date) {
        this.date = date;
        return this;
    }

    private String getMovieName() {
        return movieName;
    }

    public void setMovieName(String movieName) {
        this.movieName = movieName;
    }

    public ContentValues toContentValues(){
        ContentValues contentValues = new ContentValues();
        contentValues.put("movie_name", this.movieName);
        contentValues.put("hasdata", this.hasData);
        contentValues.put("date", this.date);
        contentValues.put("data", this.data);
        return contentValues;
    }
    
    
}
