/*
 * Pushes a locally created calendar event to the server, first creating its calendar there when
 * the calendar has no sync id yet. createEventAndNotes checks the local rows, then either calls
 * createEvent directly or creates the calendar remotely. In that second case it writes the
 * server's id back into the local calendar and its rules in one batch, patches the server's color,
 * and only then creates the event. createEvent sends the event and, on success, updates the local
 * row and runs the caller's callbacks. One shared instance and a static context serve every
 * method, and each server call only logs on failure.
 */
package com.velberia.calendar.service;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.android.calendar.CalendarEventModel;
import com.android.calendar.CalendarModel;
import android.provider.CalendarContract;
import com.google.android.collect.Lists;
import com.google.common.collect.Maps;
import com.velberia.calendar.R;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.resultBean.model.Calendar;
import com.velberia.calendar.resultBean.model.CalendarListEntry;
import com.velberia.calendar.resultBean.model.Event;
import com.velberia.calendar.service.account.GenericAccountService;
import com.velberia.calendar.syncHandler.modelHelpers.EventHelper;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.crypto.AppConfig;
import com.velberia.calendar.utils.Utility;
import com.velberia.mail.utils.LogUtils;

import java.util.ArrayList;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.velberia.calendar.provider.CalendarContract2;

public class HttpCallbackService {
  private static final String TAG = "HttpServiceProxy";

  /**
   * Static and shared by all instances; every method reads the context from here, and getInstance
   * compares against it to decide whether to rebuild.
   */
  private static Context mContext;
  private static HttpCallbackService sInstance;

  public interface EventCallback {
    void onCreated(CalendarEventModel eventModel, Event event);
  }

  private HttpCallbackService(Context context, String baseUrl) {
    mContext = context;
  }

  /**
   * The instance is rebuilt whenever a different Context object is passed (reference comparison),
   * so the singleton carries the latest caller's context and the previous instance is dropped.
   */
  public static HttpCallbackService getInstance(Context context) {
    if (mContext == null || mContext != context) {
      sInstance = new HttpCallbackService(context, AppConfig.getServerUrl(context));
    }

    return sInstance;
  }

  /**
   * Returns null when the server sent no calendar, the local row with this id is missing, or no
   * account is found. Otherwise it returns an update on the sync-adapter URI that copies the
   * server's name, location, time zone and id into the local row, and sets DIRTY to 0 so the row
   * is not marked as locally changed.
   */
  private ContentProviderOperation buildUpdateCalendarOperation(Calendar newCalendar, long localCalendarID) {
    ContentProviderOperation operation = null;

    if (newCalendar != null) {
      final Cursor c = mContext.getContentResolver().query(CalendarContract2.CalendarColumns.contentUri, null,
          CalendarContract.Calendars._ID + "=?", new String[]{String.valueOf(localCalendarID)}, null);

      try {
        if (c != null && c.moveToFirst()) {
          Account account = GenericAccountService.GetAutoAccount(mContext, BasicContent.ACCOUNT_TYPE);
          if (account == null) {
            LogUtils.w(TAG, "invalid account");
            return operation;
          }

          // A null or false deleted flag from the server is stored as 0 and true as 1; the server
          // id fills both _SYNC_ID and OWNER_ACCOUNT.
          operation = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(
              CommonUtil.asSyncAdapter(CalendarContract2.CalendarColumns.contentUri, account), localCalendarID))
              .withValue(CalendarContract.Calendars.NAME, newCalendar.getSummary())
              .withValue(CalendarContract.Calendars.ACCOUNT_NAME, account.name)
              .withValue(CalendarContract.Calendars.ACCOUNT_TYPE, account.type)
              .withValue(CalendarContract.Calendars._SYNC_ID, newCalendar.getId())
              .withValue(CalendarContract.Calendars.DIRTY, 0)
              .withValue(CalendarContract.Calendars.MUTATORS, mContext.getPackageName())
              .withValue(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, newCalendar.getSummary())
              .withValue(CalendarContract.Calendars.CALENDAR_LOCATION, newCalendar.getLocation())
              .withValue(CalendarContract.Calendars.CALENDAR_TIME_ZONE, newCalendar.getTimeZone())
              .withValue(CalendarContract.Calendars.OWNER_ACCOUNT, newCalendar.getId())
              .withValue(CalendarContract.Calendars.DELETED, newCalendar.getDeleted() == null || !newCalendar.getDeleted() ? 0 : 1)
              .withValue("calendar_description", newCalendar.getDescription())
              .withValue("creator", newCalendar.getCreator())
              .build();
        }
      } finally {
        // Closed in finally so that the early return for a missing account also releases the
        // cursor.
        if (c != null) {
          c.close();
        }
      }
    }

    return operation;
  }

  /**
   * The cursor only proves that the local calendar exists; the update itself targets every rule
   * row whose calendarLocalId matches and points its calendarId at the server id. Returns null if
   * the calendar row or the account is missing.
   */
  private ContentProviderOperation buildUpdateRuleOperation(String newCalendarID, long localCalendarID) {
    ContentProviderOperation operation = null;

    final Cursor c = mContext.getContentResolver().query(CalendarContract2.CalendarColumns.contentUri, null,
        CalendarContract.Calendars._ID + "=?", new String[]{String.valueOf(localCalendarID)}, null);

    try {
      if (c != null && c.moveToFirst()) {
        Account account = GenericAccountService.GetAutoAccount(mContext, BasicContent.ACCOUNT_TYPE);
        if (account == null) {
          LogUtils.w(TAG, "invalid account");
          return operation;
        }

        operation = ContentProviderOperation.newUpdate(
            CommonUtil.asSyncAdapter(CalendarContract2.Rules.contentUri, account))
            .withSelection("calendarLocalId=?", new String[]{String.valueOf(localCalendarID)})
            .withValue("calendarId", newCalendarID)
            .build();

      }
    } finally {
      if (c != null) {
        c.close();
      }
    }


    return operation;
  }

  private void updateCalendarColor(Long localCalendarID, final Calendar newCalendar) {
    CalendarModel cm = CalendarModel.restoreContentWithId(mContext, localCalendarID);
    if (cm == null) {
      return;
    }

    Map<String, Object> optionalParamMap = Maps.newHashMap();
    // Keeps the low 24 bits of the ARGB color as upper-case hex, so 0xFF33AA55 becomes "#33AA55";
    // alpha is dropped.
    optionalParamMap.put("backgroundColor", String.format("#%06X", (0xFFFFFF & cm.getColor())));
    optionalParamMap.put("colorId", cm.getColorKey());
    // The result is only logged and does not gate the event creation that follows in
    // createEventAndNotes.
    HttpServiceProxy.getInstance(mContext).patchCalendarListEntry(newCalendar.getId(), optionalParamMap,
        null,
        new Callback<CalendarListEntry>() {
          @Override
          public void success(CalendarListEntry entry, Response response) {
            LogUtils.w(TAG, "patch calendar list entry successfully!");
          }

          @Override
          public void failure(RetrofitError error) {
            LogUtils.w(TAG, "error: " + error);
          }
        });
  }

  // we must create a calendar if current calendar not existed in remote server,
  // then create corresponding events and notes.
  public void createEventAndNotes(final CalendarEventModel insertedEvent, final EventCallback eventCallback,
                                  final Runnable cb) {
    // An id of zero or less means the event was never stored locally, so there is no row for
    // createEvent to read.
    if (insertedEvent == null || insertedEvent.mId <= 0) {
      LogUtils.w(TAG, "Invalid local event!");
      return;
    }

    final CalendarModel calendarModel = CalendarModel.restoreContentWithId(mContext,
        insertedEvent.mCalendarId);

    if (calendarModel == null) {
      LogUtils.w(TAG, "invalid local calendar: " + insertedEvent.mCalendarId);
      return;
    }

    // Offline, only a toast is shown; nothing is queued, so this class does not send the event
    // later.
    if (!Utility.isNetworkAvailable(mContext)) {
      Utility.showToast(mContext, R.string.network_unavailable);
    } else {
      // A sync id means the server already knows the calendar, so the event can be created
      // straight away.
      if (!TextUtils.isEmpty(calendarModel.getSyncID())) {
        createEvent(calendarModel, insertedEvent.mId, insertedEvent, eventCallback, cb);
        return;
      }

      // create calendar
      HttpServiceProxy.getInstance(mContext).createCalendar(calendarModel.toCalendar(), null,
          new Callback<Calendar>() {
            @Override
            public void success(Calendar newCalendar, Response response) {
              // A null body skips everything, including the event creation, and neither callback
              // runs.
              if (newCalendar != null) {
                ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
                ContentProviderOperation operation = buildUpdateCalendarOperation(newCalendar, calendarModel.getId());

                if (operation != null) {
                  operations.add(operation);
                }

                operation = buildUpdateRuleOperation(newCalendar.getId(), calendarModel.getId());
                if (operation != null) {
                  operations.add(operation);
                }

                updateCalendarColor(calendarModel.getId(), newCalendar);

                // The calendar and rule updates go in one batch; if applying it throws, the error
                // is printed and the event is still created with whatever calendar can be read
                // back.
                if (!operations.isEmpty()) {
                  try {
                    mContext.getContentResolver().applyBatch("com.velberia.calendar", operations);
                  } catch (RemoteException | OperationApplicationException e) {
                    e.printStackTrace();
                  }
                }

                // Runs even if no operation was built; the calendar is read again so the event
                // uses the sync id stored above.
                CalendarModel updatedCalendar = CalendarModel.restoreContentWithId(mContext, calendarModel.getId());
                createEvent(updatedCalendar != null ? updatedCalendar : calendarModel, insertedEvent.mId,
                    insertedEvent, eventCallback, cb);
              }
            }

            @Override
            public void failure(RetrofitError error) {
              LogUtils.e(TAG, "create calendar error:" + error);
            }
          });
    }
  }

  private void createEvent(final CalendarModel calendarModel, final long localEventID,
                           final CalendarEventModel insertedEvent,
                           final EventCallback eventCallback,
                           final Runnable cb) {
    // Reads the stored event with the sync projection; if the row is gone, no request is sent and
    // no callback runs.
    final Cursor c = mContext.getContentResolver().query(ContentUris.withAppendedId(
        CalendarContract2.CalendarColumns2.contentUri, localEventID),
        EventHelper.EVENT_SYNC_PROJECT, null, null, null);

    try {
      if (c != null && c.moveToFirst()) {
        EventHelper eventHelper = new EventHelper(mContext);
        // The request is built from the cursor before the finally block closes it; the callback
        // below never touches the cursor.
        final Event requestEvent = eventHelper.getSyncableEvent(c);
        // Uses the calendar's server sync id, so createEventAndNotes must pass a calendar that has
        // one.
        requestEvent.setCalendarId(calendarModel.getSyncID());

        HttpServiceProxy.getInstance(mContext).createCalendarEvent(calendarModel.getSyncID(), requestEvent, null,
            new Callback<Event>() {
              @Override
              public void success(Event event, Response response) {
                Account account = GenericAccountService.GetAutoAccount(mContext, BasicContent.ACCOUNT_TYPE);
                if (account == null) {
                  LogUtils.w(TAG, "invalid account");
                  return;
                }

                EventHelper eventHelper = new EventHelper(mContext);
                // Passes the server's returned event to EventHelper for the local row through the
                // sync-adapter URI; a missing account above skips this and both callbacks.
                eventHelper.updateLocalETag(ContentUris.withAppendedId(
                    CommonUtil.asSyncAdapter(CalendarContract2.CalendarColumns2.contentUri, account), localEventID), event);

                // When the context is a finishing or destroyed activity, the local row is already
                // updated but neither callback runs.
                if (mContext instanceof AppCompatActivity) {
                  AppCompatActivity activity = (AppCompatActivity) mContext;
                  if (activity.isFinishing()
                      || activity.isDestroyed()) {
                    LogUtils.w(TAG, "Activity is dying!");
                    return;
                  }
                }

                // eventCallback runs before cb, and each runs only when it is non-null.
                if (eventCallback != null) {
                  eventCallback.onCreated(insertedEvent, event);
                }

                if (cb != null) {
                  cb.run();
                }
              }

              @Override
              public void failure(RetrofitError error) {
                LogUtils.w(TAG, "event create failed: " + error);
              }
            });
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }
}
