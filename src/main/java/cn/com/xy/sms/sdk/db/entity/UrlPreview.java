/*
 * Cached link preview holding a url, its preview data and the time it was stored; it is built
 * fresh in memory or read from a database row, and turned back into column values for saving.
 */
package cn.com.xy.sms.sdk.db.entity;

import android.content.ContentValues;
import android.database.Cursor;

public final class UrlPreview {

	private String data;
	private String url;
	private long date;
	@SuppressWarnings("unused")
	private long rowId;

	/**
	 * Stamps the current time, so a new preview counts as stored now when the DAO checks its age.
	 */
	@SuppressWarnings("unused")
	public UrlPreview() {
		date = System.currentTimeMillis();
	}

	@SuppressWarnings("unused")
	private String getUrl() {
		return url;
	}

	@SuppressWarnings("unused")
	public final UrlPreview setDate(long date) {
		this.date = date;
		return this;
	}

	@SuppressWarnings("unused")
	public final UrlPreview setData(String data) {
		this.data = data;
		return this;
	}

	@SuppressWarnings("unused")
	public final String getData() {
		return data;
	}

	@SuppressWarnings("unused")
	public final long getDate() {
		return date;
	}

	@SuppressWarnings("unused")
	public final void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Expects the cursor on a row with data, url and date columns; date is read as text and
	 * parsed, so a non-numeric value throws.
	 */
	public UrlPreview(Cursor cursor) {
		cursor.getString(cursor.getColumnIndex("_id"));
		data = cursor.getString(cursor.getColumnIndex("data"));
		url = cursor.getString(cursor.getColumnIndex("url"));
		date = Long.parseLong(cursor.getString(cursor.getColumnIndex("date")));
	}

	@SuppressWarnings("unused")
	public final ContentValues toContentValues() {
		ContentValues localContentValues = new ContentValues();
		localContentValues.put("url", url);
		localContentValues.put("date", date);
		localContentValues.put("data", data);
		return localContentValues;
	}
}
