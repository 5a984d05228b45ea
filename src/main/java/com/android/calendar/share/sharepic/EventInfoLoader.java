/*
 * Builds, on a loader worker thread, the ShareInfo shown on the share picture. It takes the
 * ShareInfo passed in the arguments under "param_model" and checks its event id. It then reads the
 * latest signed-in user's name and avatar from the user provider, and finally reads the event's
 * title and times and formats them into a time text. The status field carries the outcome: 0 when
 * sharable, 1 when no user is found or the user lookup fails, and 2 when the event id is negative
 * or the event cannot be read. The event is queried only after the user lookup has succeeded.
 */
package com.android.calendar.share.sharepic;

import android.content.AsyncTaskLoader;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.android.calendar.utils.CalendarColorUtils;
import com.android.calendar.RecurrenceFormatter;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.provider.UserContract;
import com.velberia.calendarcommon.recurrence.Duration;
import com.velberia.calendarcommon.recurrence.DurationParseException;
import com.velberia.calendarcommon.recurrence.RecurrenceRule;
import com.velberia.calendar.common.WpsCalendarPrefs;

/**
 * 日程事件加载
 * 
 * 处理逻辑：
 * 1.有效性检验
 * 2.加载当前用户信息(分享人名称和头像)
 * 3.加载日程信息，失败的话标记日程无效
 * 4.返回创建好的shareinfo
 */
public class EventInfoLoader extends AsyncTaskLoader<ShareInfo> {
	// loader携带的参数
	private final Bundle arguments;
	
	/**
	 * Keeps the argument bundle so the background load can read the ShareInfo from it; the bundle
	 * may be null, and then the load yields null.
	 */
	EventInfoLoader(@NonNull Context context, Bundle arguments) {
        super(context);
        this.arguments = arguments;
    }
	
	/**
	 * Both methods below read these columns by position, so inserting or reordering entries breaks
	 * every later index read.
	 */
	private static final String[] EVENT_PROJECTION = new String[] {
	        Events.TITLE,               // 0 title text
	        Events.DTSTART,             // 1
	        Events.DTEND,               // 2
	        Events.RDATE,               // 3
	        Events.RRULE,               // 4
	        Events.DURATION,            // 5
	        Events.ALL_DAY,             // 6
	        Events.EVENT_TIMEZONE,      // 7
	        Events.EXDATE,              // 8
	        Events.EXRULE,              // 9
	        "lunarEvent"                // 10
	};
	
	private String[] userProjection = UserContract.Users.projection;
	
	/**
	 * Runs off the main thread, so both blocking provider queries in buildShareInfo are done here.
	 */
	@Override
    public ShareInfo loadInBackground() {
        return buildShareInfo();
    }
	
	public ShareInfo buildShareInfo(){
        // Stays null when the bundle or its "param_model" entry is missing; the presenter
        // dismisses the dialog on a null result.
        ShareInfo result = null;
        // check share info
        if(arguments != null && (result = arguments.getParcelable("param_model")) != null){
             // A ShareInfo built without an event id keeps the default -1 and is marked invalid
             // here without any query.
             if(result.getEventId() < 0){ // check share event id
                result = markInvalidEvent(result);
            }else{ // 开始 尝试获取用户名和头像信息
            	String userId = WpsCalendarPrefs.getInstance(getContext()).getLatestUserServerId();
            	// Null and empty ids are both treated as not signed in.
            	if(userId == null || "".equals(userId)){
            		result = markNoAccount(result);
            	}else{
                	Cursor cursor = null;
                	try {
                		// Exceptions thrown by this query or by reading the user row fall to the
                		// outer catch, which marks the share as having no account.
                		cursor = getContext().getContentResolver().query(UserContract.Users.contentUri, userProjection,
                				"user_id = ?", new String[]{ String.valueOf(userId) }, null);
                		// moveToFirst must succeed before any read; if several rows match the user
                		// id, only the first is used.
                		if(cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()){
                    		result = markNoAccount(result);
                    	}else{ // 获取用户信息成功
                    		// Read by position: index 4 is the avatar URL and index 3 is the name.
                    		// This relies on the order of UserContract.Users.projection.
                    		result.setAvatarUrl(cursor.getString(4));
                    		result.setFromName(cursor.getString(3));
                    		
                    		// 提取日程信息,成功的话则置状态为分享可用
                    		cursor.close();
                    		// Nulling the reference after closing keeps the outer finally from
                    		// closing the same cursor again if the event query throws.
                    		cursor = null;
                    		try {
                    			// The event is looked up by appending its id to that content uri;
                    			// any failure inside this inner block is caught locally and marks
                    			// the event invalid rather than the account.
                    			cursor = getContext().getContentResolver().query(
                    					ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, result.getEventId()),
                    					EVENT_PROJECTION,
                    					null,
                    					null,
                    					null);
                        		if(cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()){
                            		result = markInvalidEvent(result);
                            	}else{ 
                            		result.setTitle(cursor.getString(0));
                            		result.setTimeText(buildEventDescription(cursor));
                            		// Status 0 is set only on this path, after both the user read
                            		// and the event read have succeeded.
                            		result.setStatus(0); // 0: 可分享
                            	}
                    		} catch (Exception e) {
                    			e.printStackTrace();
                    			result = markInvalidEvent(result);
                    		} finally{
                    			if(cursor != null){
                    				cursor.close();
                    				cursor = null;
                    			}
                    		}
                    	}
                	} catch (Exception e) {
                		e.printStackTrace();
                		result = markNoAccount(result);
					} finally{
						if(cursor != null){
							cursor.close();
						}
					}
            	}
            }
        }
		// Returns the ShareInfo read from the arguments after it has been updated through its
		// setters, or null as described above.
		return result;
	}

	/**
	 * 设置用户没有登录状态
	 */
	@NonNull
	private ShareInfo markNoAccount(ShareInfo model) {
		// Status 1 means no usable account; SharePicDialog dismisses itself for any status other
		// than 0.
		model.setStatus(1);
		return model;
	}

	/**
	 * 设置分享无效的状态
	 */
	@NonNull
	private ShareInfo markInvalidEvent(ShareInfo model) {
		// Status 2 means the event id is negative or the event could not be read.
		model.setStatus(2);
		return model;
	}

	/**
	 * 解析日程信息,格式化为字符串显示:
	 * 时间范围,若为重复事件则另起一行附加重复规则描述
	 */
	private String buildEventDescription(Cursor cursor){
		// Builds the time text from the current cursor row: start and end are formatted against
		// the current time, and for repeating events a recurrence summary follows on a second
		// line. Non-repeating events use DTEND as stored.
		StringBuilder builder = new StringBuilder();
		String recurrenceDescription = null;

		// 先判断是否是重复事件
        String rrule = cursor.getString(4);
        String rdates = cursor.getString(3);
        // An event counts as repeating if it has either an RRULE or an RDATE list.
        boolean repeat = !TextUtils.isEmpty(rrule) || !TextUtils.isEmpty(rdates);
        long start = cursor.getLong(1);
        long end = cursor.getLong(2);
        boolean allDay = cursor.getInt(6) != 0;
        boolean isLunar = cursor.getInt(10) == 1;
		// Repeating rows may store a DURATION instead of DTEND; only in that case is the end
		// derived from the duration.
		if(repeat && end == 0){
			String duration = cursor.getString(5);
			// Parse the data.
	        if (!TextUtils.isEmpty(duration)) {
	            Duration d = new Duration();
	            try {
	                d.parse(duration);
	                long endMillis = d.getMillis();
	                if (endMillis > 0) {
	                    // For example, start 1000000 with a duration of 3600000 ms gives end
	                    // 4600000; a zero or negative duration collapses the end onto the start.
	                    end = start + endMillis;
	                } else {
	                    end = start;
	                }
	            } catch (DurationParseException e) {
	                // A malformed duration is only logged; end stays 0 and is passed on unchanged.
	                Log.d("SharePic", "Error parsing duration string " + duration, e);
	            }
	        }
	        
	        // Set to the start instant in the default timezone; it seeds the recurrence rule and
	        // supplies the timezone in the lunar case.
	        Time time = new Time();
	        time.set(start);
			if (!TextUtils.isEmpty(rrule)) {
	            RecurrenceRule recurrenceRule = new RecurrenceRule();
	            recurrenceRule.parse(rrule);
	            // allDay time is started on UTC timezone
	            if(allDay){
	            	time.timezone = Time.TIMEZONE_UTC;
	            }
	            // The formatter below is also told to use UTC, so an all-day start and its
	            // description agree.
	            recurrenceRule.setStartDate(time);
	            recurrenceDescription = RecurrenceFormatter.describeRecurrence(getContext(),
	                    getContext().getResources(), recurrenceRule, true /*shortForm*/, true /*useUtc*/);
	        } else if(!TextUtils.isEmpty(rdates)){
	        	// Events with only an RDATE list get a description only when flagged lunar; a
	        	// plain RDATE list adds no second line.
	        	if(isLunar){ // 农历
	        		recurrenceDescription = RecurrenceFormatter.getLunarRecurrence(getContext(),
	        				allDay, rdates, time.timezone);
	        	}
	        }
		}
		
		// 格式化
		Time dateEvent = new Time();
        dateEvent.setToNow();
        // normalize returns the current time in milliseconds, the reference point for how the date
        // range is displayed.
        long now = dateEvent.normalize(false);
		String whenString = CalendarColorUtils.getDisplayedDatetime(start, end, now,
        		dateEvent.timezone, allDay, getContext(), false, isLunar);
		builder.append(whenString);
		
		// 拼接描述结果
		if(!TextUtils.isEmpty(recurrenceDescription)){
			// Appended only when one of the branches above produced a non-empty description.
			builder.append("\n").append(recurrenceDescription);
		}
		
		return builder.toString();
	}
}
