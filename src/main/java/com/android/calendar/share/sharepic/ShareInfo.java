/*
 * Carries one share request and its result between the dialog, the presenter and both loaders. The
 * caller fills in the event id, description and location, and EventInfoLoader fills in the title,
 * sender name, time text, avatar URL and status. Only those four display strings take part in
 * parceling.
 */
package com.android.calendar.share.sharepic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 分享实体类
 */
public class ShareInfo implements Parcelable{
	/**
	 * Stays -1 until EventInfoLoader sets 0 (sharable), 1 (no account) or 2 (invalid event).
	 */
	private int status = -1; // 分享状态
	/**
	 * EventInfoLoader treats -1 as an invalid event, so only the three-argument constructor can
	 * yield a sharable instance.
	 */
	private long eventId = -1;
	private String title;
	private String fromName;
	private String timeText;
	private String avatarUrl;
	private String description;
	private String location;
	
	public ShareInfo(){
		
	}
	
	public ShareInfo(long eventId, String description, String location){
		this.eventId = eventId;
		this.description = description;
		this.location = location;
	}
	
	/**
	 * Reads the strings in exactly the order writeToParcel writes them; changing one order without
	 * the other mixes up the fields. Fields that are not parceled keep their initial values, so
	 * status and eventId come back as -1.
	 */
	protected ShareInfo(Parcel in) {
		title = in.readString();
		fromName = in.readString();
		timeText = in.readString();
		avatarUrl = in.readString();
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public long getEventId() {
		return eventId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getTimeText() {
		return timeText;
	}

	public void setTimeText(String timeText) {
		this.timeText = timeText;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
	
	public String getDescription() {
		return description;
	}

	public String getLocation() {
		return location;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(fromName);
		dest.writeString(timeText);
		dest.writeString(avatarUrl);
	}

	public static final Parcelable.Creator<ShareInfo> CREATOR = new Parcelable.Creator<ShareInfo>() {
		@Override
		public ShareInfo createFromParcel(Parcel in) {
			return new ShareInfo(in);
		}

		@Override
		public ShareInfo[] newArray(int size) {
			return new ShareInfo[size];
		}
	};
}
