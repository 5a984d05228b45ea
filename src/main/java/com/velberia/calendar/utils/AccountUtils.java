/*
 * Manages the Android accounts of BasicContent.ACCOUNT_TYPE and starts calendar syncs. Login state
 * from WpsCalendarPrefs chooses the path. A guest gets a local account with automatic sync off,
 * and a logged-in user gets a login account with automatic and periodic sync.
 * ensurePrimaryCalendar and createPrimaryCalendar add the right account and, when one was newly
 * added, run a color sync and insert a primary calendar. logout removes matching accounts, deletes
 * their calendars, rebuilds the primary calendar and notifies UserObservable. Account listing is
 * guarded by the GET_ACCOUNTS permission check.
 */
package com.velberia.calendar.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;

import com.android.calendar.AllInOneActivity;
import com.android.calendar.EventTypeResolver;
import com.android.calendar.utils.CalendarUtilities;
import com.android.calendar.state.CollectionUtils;
import com.velberia.calendar.R;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.syncHandler.ColorSyncHandler;
import com.velberia.calendar.dialog.PermissionDialogActivity;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.model.UserObservable;
import com.velberia.calendar.resultBean.enums.AccessRoleEnum;
import com.velberia.calendar.resultBean.model.CalendarListEntry;
import com.velberia.calendar.service.SyncService;
import com.velberia.calendar.service.account.GenericAccountService;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.log.LogUtils;
import com.velberia.util.AppUtils;

import java.io.IOException;
import java.util.HashMap;

public class AccountUtils {

    /**
     * Without GET_ACCOUNTS this returns false after showing a toast and starting a permission
     * request.
     */
    public static boolean hasWpsAccount(Context context, AccountManager accountManager, String authority) {
        // android M 权限校验（需要在清单文件中添加：<uses-permission android:name="android.permission.GET_ACCOUNTS"/>）
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            LogUtils.warn("AndroidAccountUtils", "no GET_ACCOUNTS permission!");
            AppUtils.showToast(context, R.string.cannt_get_account_list);
            requestAccountPermission(context);
        } else {
            // Returns true only if some account of the type has the name "WpsCalendar", compared
            // without case. An empty or missing account array gives false.
            Account[] accounts = accountManager.getAccountsByType(authority);
            if (CollectionUtils.isNotEmpty(accounts)) {
                int accountNum = accounts.length;
                // The account count is logged at error level on every call where accounts exist.
                LogUtils.error("AndroidAccountUtils", "current user count :" + accountNum);

                // 判断帐户是不是Wps Account
                for (Account account : accounts) {
                    if ("WpsCalendar".equalsIgnoreCase(account.name)) {
                        return true;
                    }
                }
            }
        }


        return false;
    }

    /**
     * Starts AllInOneActivity with a custom permission action. FLAG_ACTIVITY_NEW_TASK is needed
     * because the context may not be an Activity.
     */
    public static void requestAccountPermission(final Context context) {
        Intent intent = new Intent("com.velberia.calendar.REQUEST_PERMISSION");
        intent.setClass(context, AllInOneActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * This is the opposite test to hasWpsAccount: it is true as soon as any account of the type
     * has a name other than "WpsCalendar". Without the permission it opens
     * PermissionDialogActivity with the sync_fail text instead of calling
     * requestAccountPermission, then returns false.
     */
    public static boolean hasOtherAccount(Context context, AccountManager accountManager, String authority) {
        // android M 权限校验（需要在清单文件中添加：<uses-permission android:name="android.permission.GET_ACCOUNTS"/>）
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            LogUtils.warn("AndroidAccountUtils", "no GET_ACCOUNTS permission!");
            AppUtils.showToast(context, R.string.cannt_get_account_list);
            PermissionDialogActivity.start(context, R.string.sync_fail);
        } else {
            Account[] accounts = accountManager.getAccountsByType(authority);
            if (CollectionUtils.isNotEmpty(accounts)) {
                int accountNum = accounts.length;
                LogUtils.error("AndroidAccountUtils", "current user count :" + accountNum);

                // 判断帐户是不是Wps Account
                for (Account account : accounts) {
                    if (!"WpsCalendar".equalsIgnoreCase(account.name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adds the guest account only when not logged in. The result is true only when
     * addAccountExplicitly reports a new account, and false when logged in or when a matching
     * account is already listed.
     */
    public static boolean addLocalAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        boolean hasAccountAdded = false;

        // 判断是否是游客模式
        if (!WpsCalendarPrefs.isLoggedIn(context)) {
            final Account account = GenericAccountService.getLocalAccount(BasicContent.ACCOUNT_TYPE);
            boolean hasWpsAccount = hasWpsAccount(context, accountManager, BasicContent.ACCOUNT_TYPE);
            if (!hasWpsAccount) {
                // false when the guest account is there but could not be seen without GET_ACCOUNTS
                hasAccountAdded = accountManager.addAccountExplicitly(account, null, new Bundle());
                // Automatic sync is turned off for the app's sync authority, so this account syncs
                // only on explicit requests.
                ContentResolver.setSyncAutomatically(account, "com.velberia.calendar", false);

                // 为禁止Android系统自带的同步操作，需要标记为不同步
                ContentResolver.setIsSyncable(account, BasicContent.AUTHORITY, 0);
            }
        }
        return hasAccountAdded;
    }

    /**
     * Adds the login account only when logged in and when hasOtherAccount finds no account of the
     * type under another name. The result is true only if the account was newly added.
     */
    public static boolean addSyncAccount(final Context context) {
        AccountManager accountManager = AccountManager.get(context);
        boolean hasAccountAdded = false;

        // 判断是否已登录
        if (WpsCalendarPrefs.isLoggedIn(context)) {
            Account account = GenericAccountService.getLoginAccount(context, BasicContent.ACCOUNT_TYPE);
            boolean hasOtherAccount = hasOtherAccount(context, accountManager, BasicContent.ACCOUNT_TYPE);
            if (!hasOtherAccount) {
                hasAccountAdded = accountManager.addAccountExplicitly(account, null, new Bundle());
                // Automatic sync is turned on, contacts sync is disabled, and
                // BasicContent.AUTHORITY is marked not syncable.
                ContentResolver.setSyncAutomatically(account, "com.velberia.calendar", true);

                //设置通讯录不可同步
                ContentResolver.setIsSyncable(account, "com.android.contacts", 0);

                // 为禁止Android系统自带的同步操作，需要标记为不同步
                ContentResolver.setIsSyncable(account, BasicContent.AUTHORITY, 0);

                // 设置自动同步时间间隔
                ContentResolver.addPeriodicSync(account, "com.velberia.calendar",
                        Bundle.EMPTY, 600L);
            }
        }

        return hasAccountAdded;
    }


    /**
     * 保存日历（待后续全量同步重新生成新的服务器日历数据）
     *
     * @param context
     */
    @SuppressWarnings("ConstantConditions")
    public static void ensurePrimaryCalendar(final Context context) {
        // Nothing happens unless EventTypeResolver reports the feature as enabled.
        if (!EventTypeResolver.isEnabled(context)) {
            return;
        }
        boolean shouldCreatePrimaryCalendar = false;
        boolean reSync = false;
        Account account;
        // 判断是否已登录
        if (WpsCalendarPrefs.isLoggedIn(context)) {
            account =
                    GenericAccountService.getLoginAccount(context, BasicContent.ACCOUNT_TYPE);
            // When logged in, a primary calendar is created only if the sync account was just
            // added.
            shouldCreatePrimaryCalendar = addSyncAccount(context);
        } else {
            account =
                    GenericAccountService.getLocalAccount(BasicContent.ACCOUNT_TYPE);
            shouldCreatePrimaryCalendar = addLocalAccount(context);
            //1、游客模式，新建了本地帐户，需要重新同步
            if (shouldCreatePrimaryCalendar) {
                reSync = true;

            } else {
                //2、游客模式，帐户已存在，当前无主日历时需要创建主日历
                Uri calendarUri = CalendarContract2.CalendarColumns.contentUri;

                // When the guest account already exists, the calendars table is checked for a row
                // with isPrimary=1. Zero rows set the create flag, while a null cursor or a failed
                // query leaves it false.
                String whereClause = "isPrimary=?";
                String[] selectionArgs = new String[]{
                        String.valueOf(1)
                };
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(calendarUri, null, whereClause, selectionArgs, null);
                    if (cursor != null) {
                        int count = cursor.getCount();
                        if (count <= 0) {
                            shouldCreatePrimaryCalendar = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        // The full sync request is issued before the calendar insert below.
        if (reSync) {
            requestFullSync();
        }

        if (shouldCreatePrimaryCalendar) {
            // 插入日历
            CalendarListEntry calendar = new CalendarListEntry();
            calendar.setPrimary(true);
            calendar.setAccessRole(AccessRoleEnum.OWNER.getName());
            calendar.setColorId("1");
            calendar.setSummary(context.getString(R.string.my_calendar));
            calendar.setSummaryOverride(context.getString(R.string.my_calendar));
            calendar.setCreator(account.name);
            calendar.setSelected(true);
            try {
                // A color sync runs first with an empty map. Its RemoteException or
                // OperationApplicationException is only printed, and the calendar is inserted
                // anyway.
                HashMap<String, Integer> colorMap = new HashMap<>();
                ColorSyncHandler mSyncTask = new ColorSyncHandler(context, account, null);
                mSyncTask.handleSync(colorMap, 1);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
            CalendarUtilities.insertCalendar(context, account, calendar);

            // updateNonPrimaryCalendars runs only after the primary calendar has been inserted.
            CalendarUtilities.updateNonPrimaryCalendars(context, account);
        }

    }


    /**
     * 创建直接日历
     *
     * @param context
     * @param selectCalendar 默认是否选中主日历
     */
    public static void createPrimaryCalendar(final Context context, boolean selectCalendar) {
        // This follows ensurePrimaryCalendar, but a guest whose account already exists never gets
        // a calendar here, and the selected state comes from selectCalendar.
        if (!EventTypeResolver.isEnabled(context)) {
            return;
        }
        boolean shouldCreatePrimaryCalendar = false;
        Account account;
        // 判断是否已登录
        if (WpsCalendarPrefs.isLoggedIn(context)) {
            account =
                    GenericAccountService.getLoginAccount(context, BasicContent.ACCOUNT_TYPE);
            shouldCreatePrimaryCalendar = addSyncAccount(context);
        } else {
            account =
                    GenericAccountService.getLocalAccount(BasicContent.ACCOUNT_TYPE);
            shouldCreatePrimaryCalendar = addLocalAccount(context);
            //游客模式，新建了本地帐户，需要重新同步
            if (shouldCreatePrimaryCalendar) {
                // The full sync is requested right away, before the calendar insert.
                requestFullSync();
            }
        }

        if (shouldCreatePrimaryCalendar) {
            // 插入日历
            CalendarListEntry calendar = new CalendarListEntry();
            calendar.setPrimary(true);
            calendar.setAccessRole(AccessRoleEnum.OWNER.getName());
            calendar.setColorId("1");
            calendar.setSelected(selectCalendar);
            calendar.setSummary(context.getString(R.string.my_calendar));
            calendar.setSummaryOverride(context.getString(R.string.my_calendar));
            calendar.setCreator(account.name);
            try {
                HashMap<String, Integer> colorMap = new HashMap<>();
                ColorSyncHandler mSyncTask = new ColorSyncHandler(context, account, null);
                mSyncTask.handleSync(colorMap, 1);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
            CalendarUtilities.insertCalendar(context, account, calendar);

            CalendarUtilities.updateNonPrimaryCalendars(context, account);

        }

    }

    private static void requestFullSync() {
        // A full sync is a forced requestSyncAll.
        requestSyncAll(true);
    }

    /**
     * Removes every account of the type whose name test against "WpsCalendar" equals isWpsAccount.
     * true removes only that account, and false removes all the others. Without GET_ACCOUNTS it
     * only shows a toast.
     */
    public static void logout(final Activity activity, final boolean isWpsAccount) {
        final AccountManager accountManager = AccountManager.get(activity);
        // android M 权限校验（需要在清单文件中添加：<uses-permission android:name="android.permission.GET_ACCOUNTS"/>）
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            LogUtils.warn("AndroidAccountUtils", "no GET_ACCOUNTS permission!");
            AppUtils.showToast(activity, R.string.cannt_get_account_list);
        } else {
            Account[] accounts = accountManager.getAccountsByType(BasicContent.ACCOUNT_TYPE);
            if (CollectionUtils.isNotEmpty(accounts)) {
                for (final Account account : accounts) {
                    if ("WpsCalendar".equalsIgnoreCase(account.name) == isWpsAccount) {
                        // On API 22 and above, removal reports through a Bundle callback run on
                        // the main handler. Below that, a Boolean future is used.
                        if (Build.VERSION.SDK_INT >= 22) {
                            AccountManager.get(activity).removeAccount(account, activity, new AccountManagerCallback<Bundle>() {
                                @Override
                                public void run(AccountManagerFuture<Bundle> future) {
                                    try {
                                        Bundle bundle = future.getResult();
                                        // KEY_BOOLEAN_RESULT says whether the account was actually
                                        // removed.
                                        boolean removeAccountForAPI22 = bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);

                                        // 清空日历列表数据
                                        if (removeAccountForAPI22 && activity != null) {
                                            Uri calendarUri = CalendarContract2.CalendarColumns.contentUri;
                                            // The calendar rows of the removed account are deleted
                                            // by account_name.
                                            activity.getContentResolver().delete(calendarUri, "account_name=?", new String[]{
                                                    account.name
                                            });
                                        }

                                        // 游客模式：重新创建默认主日历
                                        ensurePrimaryCalendar(activity);

                                        // Observers are notified and the primary calendar is
                                        // ensured even when removal failed, as long as getResult
                                        // did not throw.
                                        UserObservable.getInstance().notifyObservers();
                                        // Success and failure toasts are shown only when
                                        // isWpsAccount is false.
                                        if (removeAccountForAPI22) {
                                            if (!isWpsAccount) {
                                                AppUtils.showToast(activity, "登出成功");
                                            }
                                        } else {
                                            if (!isWpsAccount) {
                                                AppUtils.showToast(activity, "登出失败");
                                            }
                                        }
                                    } catch (OperationCanceledException e) {
                                        // If getResult throws, the exception is only logged, which
                                        // skips calendar cleanup, the primary calendar step and
                                        // the observer notification.
                                        LogUtils.error("AndroidAccountUtils", "Operation cancelled exception:", e);
                                    } catch (IOException e) {
                                        LogUtils.error("AndroidAccountUtils", "IOException:", e);
                                    } catch (AuthenticatorException e) {
                                        LogUtils.error("AndroidAccountUtils", "AuthenticatorException:", e);
                                    }

                                }
                            }, AppUtils.getMainHandler());
                        } else {
                            // Pre-22 path waits for the result off the main thread, then clears
                            // the calendars as the path above does.
                            AccountManagerFuture<Boolean> future = AccountManager.get(activity).removeAccount(account, null, null);
                            // getResult blocks, so it runs in doInBackground, while onPostExecute
                            // runs the cleanup on the main thread.
                            new AsyncTask<AccountManagerFuture<Boolean>, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(AccountManagerFuture<Boolean>... futures) {
                                    try {
                                        if (futures.length > 0) {
                                            return futures[0].getResult();
                                        }
                                    } catch (OperationCanceledException e) {
                                        LogUtils.warn("AndroidAccountUtils", e.toString());
                                    } catch (AuthenticatorException e) {
                                        LogUtils.warn("AndroidAccountUtils", e.toString());
                                    } catch (IOException e) {
                                        LogUtils.warn("AndroidAccountUtils", e.toString());
                                    }
                                    // An empty futures array or any caught exception yields false,
                                    // so the calendars are kept but the primary calendar step and
                                    // notification still run.
                                    return false;
                                }

                                @Override
                                protected void onPostExecute(Boolean removed) {
                                    // Boolean.TRUE.equals also treats a null result as not
                                    // removed.
                                    if (Boolean.TRUE.equals(removed)) {
                                        activity.getContentResolver().delete(CalendarContract2.CalendarColumns.contentUri,
                                                "account_name=?", new String[]{account.name});
                                    }

                                    ensurePrimaryCalendar(activity);

                                    UserObservable.getInstance().notifyObservers();
                                }
                            }.execute(future);
                        }
                    }
                }
            }
        }
    }


    /**
     * 请求同步
     *
     * @param context 参看{@link Context}
     * @param force   是否强制执行，即使在刚刚完成一次同步后
     */
    public static void requestSync(Context context, boolean force) {
        // Passing -1 for both ids means no particular event or calendar.
        requestSyncEvent(context, force, -1, -1);
    }

    /**
     * The sync is requested for the default account under the app's sync authority, with the
     * expedited and do-not-retry flags set. force sets only the manual flag, and login state is
     * not checked.
     */
    public static void requestSyncAll(boolean force) {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, force);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
        ContentResolver.requestSync(GenericAccountService.getDefaultAccount(), "com.velberia.calendar", extras);
    }


    /**
     * 请求强制同步　
     *
     * @param context 参看{@link Context}
     */
    public static void requestForcedSync(Context context) {
        // A calendarId of -1 leaves calendar_id out of the bundle in requestSyncCalendar.
        requestSyncCalendar(context, true, -1);
    }

    public static void requestSyncCalendar(Context context, boolean force, long calendarId) {
        AccountManager accountManager = AccountManager.get(context);
        // hasOtherAccount may open the permission dialog, and the sync starts only if a
        // non-"WpsCalendar" account exists.
        boolean hasOtherAccount = hasOtherAccount(context, accountManager, BasicContent.ACCOUNT_TYPE);
        if (!hasOtherAccount) {
            LogUtils.warn("sync", "there is no android account of wpsCalendar");
        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, force);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
            // calendar_id is added only for positive ids, so non-positive ids request a sync that
            // is not limited to one calendar.
            if (calendarId > 0) {
                bundle.putLong("calendar_id", calendarId);
            }
            SyncService.startCalendarSync(context, bundle);
        }
    }

    /**
     * 发起事件同步
     *
     * @param context
     * @param force    是否强制执行，即使在刚刚完成一次同步后
     * @param eventId
     * @param calendarId
     */
    public static void requestSyncEvent(Context context, boolean force, long eventId, long calendarId) {
        // Nothing is sent for a guest. Unlike requestSyncCalendar, event_id and calendar_id are
        // always put, even when they are -1.
        boolean isLogin = WpsCalendarPrefs.isLoggedIn(context);
        if (isLogin) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, force);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
            bundle.putLong("event_id", eventId);
            bundle.putLong("calendar_id", calendarId);
            SyncService.startCalendarSync(context, bundle);
        }
    }


}
