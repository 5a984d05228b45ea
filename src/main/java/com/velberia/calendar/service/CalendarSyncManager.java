/*
 * Uploads a locally created event to the remote calendar service, and first creates its calendar
 * remotely when that calendar has no sync id yet. syncLocalEvent checks the event, the local
 * calendar and the network. It then either pushes the event directly or waits for
 * createCalendarAsync to succeed, writes the returned calendar fields and the rule mapping into
 * the provider in one batch, sends the local color, re-reads the calendar and then pushes.
 * pushEvent reads the event row, sends it with createEventAsync, and on success writes the remote
 * fields back before invoking the caller's callback and runnable. Every network step completes
 * asynchronously, and failures are only logged.
 */
package com.velberia.calendar.service;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.calendar.CalendarConstants;
import com.android.calendar.CalendarModel;
import com.google.android.collect.Lists;
import com.google.common.collect.Maps;
import com.velberia.calendar.R;
import com.velberia.calendar.data.helper.EventHelper;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.resultBean.model.Calendar;
import com.velberia.calendar.resultBean.model.CalendarListEntry;
import com.velberia.calendar.resultBean.model.Event;
import com.velberia.calendar.service.account.GenericAccountService;
import com.velberia.crypto.AppConfig;
import com.velberia.log.LogUtils;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.util.AppUtils;

import java.util.ArrayList;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.android.calendar.utils.CalendarUtilities;

public class CalendarSyncManager {
    private static CalendarSyncManager instance;
    /**
     * The context is static and is overwritten by each new instance, so every method uses
     * whichever context was passed most recently.
     */
    private static Context appContext;
    private static final String TAG = CalendarSyncManager.class.getSimpleName();

    private CalendarSyncManager(Context context, String baseUrl) {
        appContext = context;
    }

    public static CalendarSyncManager getInstance(Context context) {
        // A new instance is built whenever the passed context is not the same object as the stored
        // one. Alternating an Activity and the Application therefore replaces both the context and
        // the instance on each call.
        if (appContext == null || appContext != context) {
            instance = new CalendarSyncManager(context, AppConfig.getServerUrl(context));
        }
        return instance;
    }

    /**
     * Returns null when the calendar is null, when no local row has this _id, or when no account
     * of the app's type exists; callers skip a null result.
     */
    private ContentProviderOperation buildCalendarUpdate(Calendar calendar, long calendarId) {
        if (calendar == null)
            return null;
        Cursor cursor = appContext.getContentResolver().query(CalendarContract2.CalendarColumns.contentUri,
                null,
                "_id=?",
                new String[]{String.valueOf(calendarId)}, null);
        // The finally block closes the cursor on every path, including the early return of the
        // built operation.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    Account account = GenericAccountService.getAccount(appContext, BasicContent.ACCOUNT_TYPE);
                    if (account != null) {
                        // The update goes through a sync-adapter URI for the account. It copies
                        // the remote id into both _sync_id and ownerAccount and writes dirty as 0.
                        // deleted maps null to 0, true to 1 and false to 0.
                        return ContentProviderOperation.newUpdate(ContentUris.withAppendedId(CalendarUtilities.buildSyncAdapterUri(
                                CalendarContract2.CalendarColumns.contentUri, account.name, account.type), calendarId))
                                .withValue("name", calendar.getSummary())
                                .withValue("account_name", account.name)
                                .withValue("account_type", account.type)
                                .withValue("_sync_id", calendar.getId())
                                .withValue("dirty", 0)
                                .withValue("mutators", appContext.getPackageName())
                                .withValue("calendar_displayName", calendar.getSummary())
                                .withValue("calendar_location", calendar.getLocation())
                                .withValue("calendar_timezone", calendar.getTimeZone())
                                .withValue("ownerAccount", calendar.getId())
                                .withValue("deleted", calendar.getDeleted() == null ? 0 : calendar.getDeleted() ? 1 : 0)
                                .withValue("calendar_description", calendar.getDescription())
                                .withValue("creator", calendar.getCreator()).build();
                    } else {
                        LogUtils.warn(TAG, "invalid account");
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Only confirms that the local calendar row exists. The operation itself targets the Rules
     * table and sets calendarId to the remote id on every rule whose calendarLocalId equals the
     * local id. It returns null in the same cases as buildCalendarUpdate.
     */
    private ContentProviderOperation buildCalendarIdUpdate(String remoteCalendarId, long calendarId) {
        Cursor cursor = appContext.getContentResolver().query(CalendarContract2.CalendarColumns.contentUri,
                null,
                "_id=?",
                new String[]{String.valueOf(calendarId)}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    Account account = GenericAccountService.getAccount(appContext, BasicContent.ACCOUNT_TYPE);
                    if (account != null) {
                        return ContentProviderOperation.newUpdate(CalendarUtilities.buildSyncAdapterUri(
                                CalendarContract2.Rules.contentUri, account.name, account.type))
                                .withSelection("calendarLocalId=?", new String[]{String.valueOf(calendarId)})
                                .withValue("calendarId", remoteCalendarId).build();
                    } else {
                        LogUtils.warn(TAG, "invalid account");
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Sends the local color and color key to subscribeCalendar for the new remote calendar. The
     * result is only logged, and nothing happens if the local calendar is not found.
     */
    private void patchCalendarColor(Long calendarId, final Calendar newCalendar) {
        final CalendarModel calendarModel = CalendarModel.queryById(appContext, calendarId);
        if (calendarModel != null) {
            Map<String, Object> params = Maps.newHashMap();
            // The mask drops the alpha byte and %06X pads to six hex digits. For example,
            // 0xFF3366CC becomes "#3366CC" and 0xFF0000FF becomes "#0000FF".
            params.put("backgroundColor", String.format("#%06X", (0xFFFFFF & calendarModel.getColor())));
            params.put("colorId", calendarModel.getColorKey());
            CalendarApiClient.getInstance(appContext).subscribeCalendar(newCalendar.getId(),
                    params,
                    null,
                    new Callback() {
                        @Override
                        public void success(Object o, Response response) {
                            handleCalendarListEntry((CalendarListEntry) o, response);
                        }

                        public void handleCalendarListEntry(CalendarListEntry calendarListEntry, Response response) {
                            LogUtils.warn(TAG, "patch calendar list entry successfully!");
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            LogUtils.warn(TAG, "error: " + error);
                        }
                    });
        }
    }


    /**
     * Returns without calling callback or runnable when the event is null, its localId is 0 or
     * less, its calendar is not found locally, or the network is down. Only the network case shows
     * a toast.
     */
    public void syncLocalEvent(final CalendarConstants event, final EventSyncCallback callback, final Runnable runnable) {
        if (event == null || event.localId <= 0) {
            LogUtils.warn(TAG, "Invalid local event!");
            return;
        }
        // 查找关联本地日历
        final CalendarModel calendarModel = CalendarModel.queryById(appContext, event.calendarId);
        if (calendarModel == null) {
            LogUtils.warn(TAG, "invalid local calendar: " + event.calendarId);
            return;
        }

        if (!AppUtils.isNetworkAvailable(appContext)) {
            AppUtils.showToast(appContext, R.string.network_unavailable);
            return;
        }

        if (TextUtils.isEmpty(calendarModel.getSyncId())) {
            // 本地日历尚未上传，先在服务端创建日历
            CalendarApiClient.getInstance(appContext).createCalendarAsync(calendarModel.toCalendar(), null, new Callback() {
                @Override
                public void success(Object o, Response response) {
                    handleCalendarCreated((Calendar) o, response);
                }

                public void handleCalendarCreated(Calendar calendar, Response response) {
                    // A null body from the server ends the flow: nothing is written and no event
                    // is pushed.
                    if (calendar != null) {
                        ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
                        ContentProviderOperation updateOp = buildCalendarUpdate(calendar, calendarModel.getId());
                        if (updateOp != null) {
                            operations.add(updateOp);
                        }
                        // 更新关联日历id
                        ContentProviderOperation ruleUpdateOp = buildCalendarIdUpdate(calendar.getId(), calendarModel.getId());
                        if (ruleUpdateOp != null) {
                            operations.add(ruleUpdateOp);
                        }
                        // 为日历设置-颜色
                        patchCalendarColor(calendarModel.getId(), calendar);

                        if (!operations.isEmpty()) {
                            try {
                                // Both operations go to the provider in one applyBatch call. A
                                // provider failure is only logged, and pushEvent below still runs.
                                appContext.getContentResolver().applyBatch("com.velberia.calendar", operations);
                            } catch (RemoteException | OperationApplicationException e) {
                                e.printStackTrace();
                            }
                        }
                        // Pushed after the batch so pushEvent, which reads the sync id from the
                        // re-read model, runs only once the remote calendar exists.
                        CalendarModel refreshedModel = CalendarModel.queryById(appContext, calendarModel.getId());
                        // Falls back to the model read before creation if the re-read returns
                        // null.
                        pushEvent(refreshedModel != null ? refreshedModel : calendarModel, event.localId, event, callback, runnable);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    LogUtils.error(TAG, "create calendar error:" + error);
                }
            });
        } else {
            // 上传日程
            pushEvent(calendarModel, event.localId, event, callback, runnable);
        }
    }

    /**
     * Nothing is sent if the local event row is not found. The callback and runnable run only
     * after a successful remote create.
     */
    private void pushEvent(final CalendarModel calendarModel, final long localId, final CalendarConstants event, final EventSyncCallback callback, final Runnable runnable) {
        Cursor cursor = appContext.getContentResolver().query(ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, localId),
                EventHelper.EVENT_PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    Event localEvent = new EventHelper(appContext).fromCursor(cursor);
                    // 提交创建的日程到远程服务端
                    localEvent.setCalendarId(calendarModel.getSyncId());
                    CalendarApiClient.getInstance(appContext).createEventAsync(calendarModel.getSyncId(),
                            localEvent, null, new Callback() {
                                @Override
                                public void success(Object o, Response response) {
                                    handleEventResponse((Event) o, response);
                                }

                                public void handleEventResponse(Event createdEvent, Response response) {
                                    // The account is needed to build the sync-adapter URI. Without
                                    // it, neither the sync fields nor the callbacks are processed.
                                    Account account = GenericAccountService.getAccount(appContext, BasicContent.ACCOUNT_TYPE);
                                    if (account == null) {
                                        LogUtils.warn(TAG, "invalid account");
                                        return;
                                    }
                                    // 更新本地日程id,同步状态
                                    EventHelper eventHelper = new EventHelper(appContext);
                                    Uri eventUri = ContentUris.withAppendedId(CalendarUtilities.buildSyncAdapterUri(
                                            CalendarContract2.CalendarColumns2.contentUri, account.name, account.type), localId);
                                    // The remote fields are written before the activity check, so
                                    // the local row is updated even when the caller is going away.
                                    eventHelper.updateSyncFields(eventUri, createdEvent);
                                    // Activity 正在销毁时不再回调
                                    if (appContext instanceof android.support.v7.app.AppCompatActivity) {
                                        if (((android.support.v7.app.AppCompatActivity) appContext).isFinishing()
                                                || ((android.support.v7.app.AppCompatActivity) appContext).isDestroyed()) {
                                            LogUtils.warn(TAG, "Activity is dying!");
                                            return;
                                        }
                                    }

                                    // The callback receives the original local event and the event
                                    // returned by the server.
                                    if (callback != null)
                                        callback.onEventSynced(event, createdEvent);
                                    if (runnable != null) runnable.run();
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    LogUtils.warn(TAG, "event create failed: " + error);
                                }
                            });
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * onEventSynced fires only after a successful remote create and local update, and only when
     * the stored context is not a finishing or destroyed activity.
     */
    public interface EventSyncCallback {
        void onEventSynced(CalendarConstants localEvent, Event remoteEvent);
    }
}
