/*
 * Gson-filled holder for the datetime slot of an understanding result. AnalysisResult reads date
 * and time for the start, and endDate and endTime for the end. The remaining fields are only
 * carried along and printed by toString.
 */
package com.velberia.calendar.speechlib.bean;

public class Datetime {
	private String dateOrig;
	private String type;
	/**
	 * When this is null, AnalysisResult ends the event one hour after its start.
	 */
	private String endTime;
	private String endDate;

	/**
	 * Expected as HH:mm:ss; AnalysisResult appends it directly to date before parsing.
	 */
	private String time;
	private String timeOrig;
	
	private String endDateOrig;
	private String endTimeOrig;
	
	/**
	 * Expected as yyyy-MM-dd; it also serves as the end date when endDate is null.
	 */
	private String date;
	
	public void setDateOrig(String dateOrig){
		this.dateOrig = dateOrig;
	}
	public String getDateOrig(){
		return this.dateOrig;
	}
	public void setType(String type){
		this.type = type;
	}
	public String getType(){
		return this.type;
	}
	public void setTime(String time){
		this.time = time;
	}
	public String getTime(){
		return this.time;
	}
	public void setTimeOrig(String timeOrig){
		this.timeOrig = timeOrig;
	}
	public String getTimeOrig(){
		return this.timeOrig;
	}
	public void setDate(String date){
		this.date = date;
	}
	public String getDate(){
		return this.date;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTimeOrig(String endTimeOrig) {
		this.endTimeOrig = endTimeOrig;
	}
	public String getEndTimeOrig() {
		return endTimeOrig;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public String getEndDate() {
		return endDate;
	}
	public String getEndDateOrig() {
		return endDateOrig;
	}
	public void setEndDateOrig(String endDateOrig) {
		this.endDateOrig = endDateOrig;
	}
	@Override
	public String toString() {
		return "Datetime{dateOrig='" + dateOrig + "', type='" + type
				+ "', endTime='" + endTime + "', endDate='" + endDate + "', time='"
				+ time + "', timeOrig='" + timeOrig + "', endDateOrig='"
				+ endDateOrig + "', endTimeOrig='" + endTimeOrig + "', date='"
				+ date + "'}";
	}
	
	
}
