/*
 * Holds a speech-understanding result built by Gson and turns its datetime slot into epoch
 * milliseconds. The datetime is reached through semantic and then slots. A null anywhere along
 * that chain makes the result invalid, and then both start and end are the current time.
 */
package com.velberia.calendar.speechlib.bean;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class AnalysisResult {
	private Semantic semantic;
	private int rc;
	private String operation;
	private String service;
	private String text;
	
	public void setSemantic(Semantic semantic){
		this.semantic = semantic;
	}
	public Semantic getSemantic(){
		return this.semantic;
	}
	public void setRc(int rc){
		this.rc = rc;
	}
	public int getRc(){
		return this.rc;
	}
	public void setOperation(String operation){
		this.operation = operation;
	}
	public String getOperation(){
		return this.operation;
	}
	public void setService(String service){
		this.service = service;
	}
	public String getService(){
		return this.service;
	}
	public void setText(String text){
		this.text = text;
	}
	public String getText(){
		return this.text;
	}
	@Override
	public String toString() {
		return "AnalysisResult{" +
				"semantic=" + semantic +
				", rc=" + rc +
				", operation='" + operation + '\'' +
				", service='" + service + '\'' +
				", text='" + text + '\'' +
				'}';
	}

	public long getStartTime() {
		return isInvalid() ? System.currentTimeMillis() : getTime(getDateTime().getDate(), getDateTime().getTime());
	}

	public long getEndTime() {
		if (isInvalid())
			return System.currentTimeMillis();

		String endTime = getDateTime().getEndTime();
		// Without an end time, the end is the start plus 3,600,000 ms, so a start of 09:00:00 ends
		// at 10:00:00.
		if (endTime == null) {
			// 如果结束时间为空，假定时长为1小时
			return getStartTime() + 60 * 60 * 1000;
		} else {
			String endDate = getDateTime().getEndDate();
			// A missing end date falls back to the start date, so an end time given alone falls on
			// the start's day.
			endDate = endDate == null ? getDateTime().getDate() : getDateTime()
					.getEndDate();
			return getTime(endDate, endTime);
		}
	}

	private long getTime(String date, String time) {
		StringBuilder dateTime = new StringBuilder();
		// Date and time are joined with no separator to match the pattern below, so "yyyy-MM-dd"
		// plus "HH:mm:ss" gives "yyyy-MM-ddHH:mm:ss". A null part is appended as "null", fails to
		// parse, and the catch returns the current time.
		dateTime.append(date).append(time);
		// Parsing uses the device's default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
		long result;
		try {
			result = format.parse(dateTime.toString()).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			result = System.currentTimeMillis();
		}
		return result;
	}

	public boolean isInvalid() {
		return getDateTime() == null;
	}

	public Slots getSlots() {
		return semantic == null ? null : semantic.getSlots();
	}

	public Datetime getDateTime() {
		return getSlots() == null ? null : getSlots().getDatetime();
	}

	public String getContent() {
		Slots slots = getSlots();
		return slots == null ? null : slots.getContent();
	}

}
