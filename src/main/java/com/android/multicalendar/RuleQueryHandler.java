/*
 * Chains asynchronous provider calls that rebuild a calendar's sharing rules from a member list.
 * An insert with token 2 takes the new row id from the returned URI and batch-inserts one writer
 * rule per member. An update with token 2 and a Long cookie calls markRulesDeleted. Its own update
 * uses token 4 and this handler's calendar id as cookie, and when it completes, rules are inserted
 * for that id. The members list is held by reference, so it is read when the inserts run, not when
 * the handler is built.
 */
package com.android.multicalendar;

import android.accounts.Account;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.calendar.AsyncQueryService;
import com.android.calendar.CalendarModel;
import com.android.calendar.utils.CalendarUtilities;
import com.android.calendar.state.CollectionUtils;
import com.google.android.collect.Lists;
import com.google.common.base.Strings;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.model.User;
import com.velberia.calendar.service.account.GenericAccountService;
import com.velberia.log.LogUtils;
import com.velberia.calendar.provider.CalendarContract2;

import java.util.ArrayList;

public class RuleQueryHandler extends AsyncQueryHandler {
	private Context context;
	private final ArrayList<User> members;
	private long calendarId;

	public RuleQueryHandler(
			Context context, long calendarId, ArrayList<User> members) {
		super(context.getContentResolver());
		this.context = context;
		this.calendarId = calendarId;
		this.members = members;
	}

	/**
	 * Picks the signed-in user's account or the local one; its name goes into the sync-adapter URI
	 * and is compared with member ids.
	 */
	private Account getAccount() {
		Account account;
		if (WpsCalendarPrefs.isLoggedIn(context)) {
			account = GenericAccountService.getUserAccount(context, BasicContent.ACCOUNT_TYPE);
		} else {
			account = GenericAccountService.getLocalAccount(BasicContent.ACCOUNT_TYPE);
		}

		return account;
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		super.onQueryComplete(token, cookie, cursor);
	}

	private void insertRules(long rowId) {
		ArrayList<ContentProviderOperation> operationList = Lists.<ContentProviderOperation>newArrayList();
		Account account = getAccount();
		//邀请好友时，创建acl rule
		if (CollectionUtils.isNotEmpty(members)) {
			for (User user : members) {
				if (user != null) {
					// Skips the member whose id equals the account name, so no rule is made for
					// the account holder; nullToEmpty stops a null name from throwing.
					if (!Strings.nullToEmpty(account.name).equals(String.valueOf(user.getUserId()))) {
						ContentProviderOperation.Builder builder =
								ContentProviderOperation.newInsert(
										CalendarUtilities.buildSyncAdapterUri(
												CalendarContract2.Rules.contentUri, account.name, account.type))
										.withValue("calendarLocalId", rowId)
										.withValue("role", "writer")
										.withValue("scopeKey", "user")
										.withValue("scopeValue", user.getUserId())
										.withValue("deleted", 0)
										.withValue("dirty", 0);
						operationList.add(builder.build());
					}
				}
			}
		}

		// The batch is sent even when no operation was added, with token 16 and a zero delay.
		new AsyncQueryService(context).startBatch(
				16, null, "com.velberia.calendar", operationList, 0L);
	}

	/**
	 * Flags every non-owner rule of the given calendar as deleted, and stamps it with the
	 * calendar's sync id when that calendar row exists; the cookie is this handler's own
	 * calendarId, which onUpdateComplete then inserts rules for.
	 */
	public void markRulesDeleted(long calendarId) {
		ContentValues values = new ContentValues();
		CalendarModel model = CalendarModel.queryById(context, calendarId);
		if (model != null) {
			values.put("calendarId", model.getSyncId());
		}
		values.put("deleted", 1);
		startUpdate(4, this.calendarId, CalendarContract2.Rules.contentUri,
				values, "calendarLocalId=? AND role!='owner'",
				new String[]{String.valueOf(calendarId)});
	}

	@Override
	protected void onInsertComplete(int token, Object cookie, Uri uri) {
		super.onInsertComplete(token, cookie, uri);
		switch (token) {
			case 2:
				if (uri != null) {
					String lastPathSegment = uri.getLastPathSegment();
					if (!TextUtils.isEmpty(lastPathSegment)) {
						long rowId;
						try {
							// A last path segment that isn't a number is ignored, and no rules are
							// inserted.
							rowId = Long.parseLong(lastPathSegment);
							insertRules(rowId);
						} catch (NumberFormatException e) {
							//ignore
						}
					}
				}
				break;
			case 4:
				LogUtils.debug(
						"RuleQueryHandler", "create a ACL rule!");
				break;
		}
	}

	@Override
	protected void onUpdateComplete(int token, Object cookie, int result) {
		super.onUpdateComplete(token, cookie, result);
		switch (token) {
			case 2:
				if (cookie instanceof Long) {
					markRulesDeleted((long) cookie);
				}
				break;
			case 4:
				if (cookie instanceof Long) {
					insertRules((long) cookie);
				}
				break;
		}
	}
}
