/*
 * Handles the completion of an event insert. It takes the new row id from the returned Uri and
 * passes it to an optional recurrence listener. When a model was set with setModel, it stores the
 * id on the model and broadcasts through CalendarController. If a context and an action were given
 * at construction, it then opens the attachment screen (ACTION_CREATE_SUB_EVENT) or the
 * invite-member screen (ACTION_SHARE_EVENT). When the event recurs or has no sync id, it first
 * creates the event on the server through HttpCallbackService. setModel must be called before the
 * insert completes, or only the listener path runs.
 */
package com.android.calendar.event;

import android.accounts.Account;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.calendar.CalendarController;
import com.android.calendar.CalendarEventModel;
import com.android.calendar.CalendarModel;
import com.android.calendar.RecurrenceEventModifyListener;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.resultBean.model.Event;
import com.velberia.calendar.service.HttpCallbackService;
import com.velberia.calendar.service.account.GenericAccountService;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.mail.utils.LogUtils;

public class EventAsyncQueryHandler extends AsyncQueryHandler {
	private CalendarEventModel mModel;
	/**
	 * Holds one of the ACTION_* constants; only the context constructor sets it, so with the other
	 * constructors it stays 0 and neither action branch matches.
	 */
	private int mAction;
	public static final int ACTION_CREATE_SUB_EVENT = 1;
	private Context mContext;
	public static final int ACTION_SHARE_EVENT = 2;
	public static final int ACTION_CREATE_NOTE = 3;
	private RecurrenceEventModifyListener mListener;

	/**
	 * Leaves context, action and listener unset, so an insert result only reaches the model path
	 * if setModel is called.
	 */
	public EventAsyncQueryHandler(ContentResolver cr) {
		super(cr);
	}
	
	public EventAsyncQueryHandler(Context context, ContentResolver cr,int action) {
		super(cr);
		mContext = context;
		mAction = action;
	}
	
	
	/**
	 * Sets only the listener; with no context, any action branch below is skipped even if a model
	 * is set.
	 */
	public EventAsyncQueryHandler(ContentResolver cr, RecurrenceEventModifyListener listener) {
		super(cr);
		mListener = listener;
	}

	public void setModel(CalendarEventModel model) {
		mModel = model;
	}

	public static final String TAG = "EventAsyncQueryHandler";
	@Override
	public void onInsertComplete(int token, Object cookie, Uri uri) {
		super.onInsertComplete(token, cookie, uri);

		// A null Uri or an empty last segment ends handling; for a Uri ending in /42 the last
		// segment is "42", parsed to eventId 42.
		if (uri == null) {
			return;
		}
		String eId = uri.getLastPathSegment();
		if (TextUtils.isEmpty(eId)) {
			Log.e(TAG, "insert event");
			return;
		}

		try {
			long eventId = Long.parseLong(eId);

			// The listener is told the new id before any model handling, whether or not a model
			// was set.
			if (mListener != null) {
				mListener.onModifySelectedInstance(eventId);
			}
				
			if (mModel != null) {
				// Writes the provider-assigned id back into the model so the screens started below
				// receive the local id.
				mModel.mId = eventId;
				CalendarController.getInstance(mContext).sendEvent(this, 128L, null, null, -1, 0);
				
				// Both action branches need a context to start activities and to reach
				// HttpCallbackService.
				if (mContext != null) {
					if (mAction == ACTION_CREATE_SUB_EVENT) {
						String rrule = mModel.mRrule;
						String rdate = mModel.mRdate;
						
						// With no rrule and no rdate the event is treated as single, so the
						// attachment screen opens at once with the local id and the host finishes
						// right away.
						if(TextUtils.isEmpty(rrule) && TextUtils.isEmpty(rdate)){
							CommonUtil.startAddAttachmentActivity(mContext, mModel.mId, mModel.mStart, mModel.mEnd, mModel.getEventColor(), mModel.mRrule, mModel.mRdate);
							showMessageAndFinish();
						}else{
							// Recurring event: create it on the server first, then open the attachment screen
							HttpCallbackService.getInstance(mContext).createEventAndNotes(mModel, new HttpCallbackService.EventCallback() {
								
								@Override
								public void onCreated(CalendarEventModel model, Event event) {
									// Uses the model handed back by the callback rather than
									// mModel.
									CommonUtil.startAddAttachmentActivity(mContext, model.mId, model.mStart, model.mEnd, model.getEventColor(), model.mRrule, model.mRdate);
								}
							}, new Runnable() {
								
								@Override
								public void run() {
									// The Runnable is the second callback to createEventAndNotes,
									// and the host is finished from it.
									showMessageAndFinish();
									
								}
							});
						}
					} else if (mAction == ACTION_SHARE_EVENT) {
						
						// An empty sync id is taken to mean the event is not yet on the server, so
						// it is created there first and the server id comes from event.getId().
						if (TextUtils.isEmpty(mModel.mSyncId)){
								HttpCallbackService.getInstance(mContext).createEventAndNotes(mModel, new HttpCallbackService.EventCallback() {
									
									@Override
									public void onCreated(CalendarEventModel model, Event event) {
										CalendarModel calendar = CalendarModel .restoreContentWithId(mContext,model.mCalendarId);
										if (calendar != null) {
											Account account = GenericAccountService.GetAutoAccount(mContext, 
													BasicContent.ACCOUNT_TYPE);
											if (account == null) {
												LogUtils.w(TAG, "invalid account");
												return;
											}
											// The user counts as organizer when the organizer
											// matches either the account name or the calendar sync
											// id, ignoring case.
											boolean mIsOrganizer = false;
											if(model.mOrganizer.equalsIgnoreCase(account.name) || model.mOrganizer.equalsIgnoreCase(calendar.getSyncID())){
												mIsOrganizer = true;
											}
											
											CommonUtil.startInviteMemberActivity(mContext
													,calendar.getSyncID(), model.mId
													, event.getId(), model.mTitle
													, mIsOrganizer, model.getEventColor()
													,model.mGuestsCanModify ? 1 : 0
													,1);
										}
									}
								},  new Runnable() {
									@Override
									public void run() {
										showMessageAndFinish();
									}
								});
						} else{
							// Already synced: the local eventId and the existing mSyncId are
							// passed straight to the invite screen, with no server call.
							CalendarModel calendar = CalendarModel .restoreContentWithId(mContext,mModel.mCalendarId);
							if(calendar != null){
								Account account = GenericAccountService.GetAutoAccount(mContext, 
										BasicContent.ACCOUNT_TYPE);
								if (account == null) {
									LogUtils.w(TAG, "invalid account");
									return;
								}
								boolean mIsOrganizer = false;
								if(mModel.mOrganizer.equalsIgnoreCase(account.name) || mModel.mOrganizer.equalsIgnoreCase(calendar.getSyncID())){
									mIsOrganizer = true;
								}
								
								CommonUtil.startInviteMemberActivity(mContext
										,calendar.getSyncID(), eventId
										, mModel.mSyncId, mModel.mTitle
										, mIsOrganizer, mModel.getEventColor()
										,mModel.mGuestsCanModify ? 1 : 0,
										1);
							}
						}
					}
					
				}
			}
		} catch (NumberFormatException e) {
			// A last segment that is not a number only logs a warning; no listener, model or
			// screen is touched.
			Log.w(TAG, e.getMessage());
		}
	
	}
	
	private void showMessageAndFinish() {
		if (!mModel.mAttendeesList.isEmpty()) {
			if (mModel.mUri != null) {
			}
		} else if (mModel.mUri != null) {
		}
		// Finishes only when the context is an Activity; for any other context this method has no
		// visible effect.
		if (mContext instanceof Activity) {
			((Activity) mContext).finish();			
		}
	}

}
