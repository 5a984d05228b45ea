/*
 * Manages Android accounts of type BasicContent.ACCOUNT_TYPE and the sync requests tied to them.
 * These accounts fall into two kinds by name: one with a fixed local name, compared ignoring case,
 * used when nobody is logged in, and any other name, used for a logged-in user.
 * initAccountManagerAccount creates whichever kind the login state calls for, and only for a newly
 * created account it syncs colors and inserts a primary owner calendar.
 * removeAccountManagerAccount removes one kind, deletes its calendar rows and then calls
 * initAccountManagerAccount again. The TriggerSync methods, startSync and syncColors build sync
 * bundles and pass them to ContentResolver or CommonUtil.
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
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.android.calendar.utils.CalendarUtilities;
import android.provider.CalendarContract;
import com.velberia.calendar.R;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.model.UserObservable;
import com.velberia.calendar.resultBean.enums.AccessRoleEnum;
import com.velberia.calendar.resultBean.model.CalendarListEntry;
import com.velberia.calendar.service.account.GenericAccountService;
import com.velberia.calendar.syncHandler.ColorSyncHandler;
import com.velberia.mail.utils.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import com.velberia.calendar.provider.CalendarContract2;

/**
 * 处理wps日历账户
 */
public class AndroidAccountUtils {

    private final static String TAG = "AndroidAccountUtils";

    /**
     * 判断指定类型的账户是否存在
     *
     * @param context
     * @param accountManager
     * @param accountType
     * @return true 账户存在
     */
    public static boolean isAccountPresent(Context context, AccountManager accountManager, String accountType) {
        // Without GET_ACCOUNTS permission it shows a toast and returns false, the same result as a
        // missing account. With the permission, it returns true only if an account of the type
        // carries the fixed local name, ignoring case.
        boolean present = false;

        if (ActivityCompat.checkSelfPermission(context ,
                Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            LogUtils.w(TAG, "no GET_ACCOUNTS permission!");
            Toast.makeText(context, R.string.cannt_get_account_list, Toast.LENGTH_SHORT).show();
        }else{
            Account[] amAccounts = accountManager.getAccountsByType(accountType);

            if (amAccounts != null) {
                LogUtils.e(TAG, "current user count :" + amAccounts.length);
                for (Account amAccount : amAccounts) {
                    if ("WpsCalendar".equalsIgnoreCase(amAccount.name)) {
                        present = true;
                        break;
                    }
                }
            }
        }

        return present;
    }

    /**
     * 判断指定类型的账户是否存在
     *
     * @param context
     * @param accountManager
     * @param accountType
     * @return true 账户存在
     */
    public static boolean isUserAccountPresent(Context context, AccountManager accountManager, String accountType) {
        // Mirror of isAccountPresent: returns true if any account of the type has a name other
        // than the fixed local name. Example: with one local account and one user account, both
        // checks return true; with only the local account, this one returns false.
        boolean present = false;

        if (ActivityCompat.checkSelfPermission(context ,  Manifest.permission.GET_ACCOUNTS) !=
                PackageManager.PERMISSION_GRANTED) {
            LogUtils.w(TAG, "no GET_ACCOUNTS permission!");
            Toast.makeText(context, R.string.cannt_get_account_list, Toast.LENGTH_SHORT).show();
        }else{
            Account[] amAccounts = accountManager.getAccountsByType(accountType);
            if (amAccounts != null) {
                LogUtils.e(TAG, "current user count :" + amAccounts.length);
                for (Account amAccount : amAccounts) {
                    if (!"WpsCalendar".equalsIgnoreCase(amAccount.name)) {
                        present = true;
                        break;
                    }
                }
            }
        }

        return present;
    }

    /**
     * 创建Android账户
     *
     * @param context
     */
    public static boolean createLocalAccount(Context context) {
        // Runs only when nobody is logged in and no local account exists. The new account gets no
        // password and empty user data, and created only reports that this path ran.
        boolean created = false;
        AccountManager accountManager = AccountManager.get(context);
        if (!CommonUtil.hasLogin(context)) {
            Account account = GenericAccountService.GetAccount(BasicContent.ACCOUNT_TYPE);
            if (!AndroidAccountUtils.isAccountPresent(context, accountManager, BasicContent.ACCOUNT_TYPE)) {
                final Bundle userData = new Bundle();
                accountManager.addAccountExplicitly(account, null, userData);
                // The local account never syncs automatically and is marked not syncable for
                // BasicContent.AUTHORITY.
                ContentResolver.setSyncAutomatically(account, "com.velberia.calendar", false);
                ContentResolver.setIsSyncable(account, BasicContent.AUTHORITY, 0);

                created = true;
            }
        }

        return created;
    }

    /**
     * 创建Android账户
     *
     * @param context
     */
    public static boolean createUserAccount(Context context) {
        // Runs only when a user is logged in and no user account exists; GetUserAccount supplies
        // the account to add.
        boolean created = false;
        AccountManager accountManager = AccountManager.get(context);
        if (CommonUtil.hasLogin(context)) {
            Account account = GenericAccountService.GetUserAccount(context, BasicContent.ACCOUNT_TYPE);

            if (!AndroidAccountUtils.isUserAccountPresent(context, accountManager, BasicContent.ACCOUNT_TYPE)) {
                final Bundle userData = new Bundle();
                accountManager.addAccountExplicitly(account, null, userData);

                // 开启同步
                ContentResolver.setSyncAutomatically(account, "com.velberia.calendar", true);
                // Sync stays off for contacts and for BasicContent.AUTHORITY, and only the app's
                // own authority is turned on. The periodic sync that follows is given in seconds,
                // so 10 * 60 asks for a sync every 600 seconds, which is ten minutes.
                ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 0);
                ContentResolver.setIsSyncable(account, BasicContent.AUTHORITY, 0);

                // 设置同步的频率
                ContentResolver.addPeriodicSync(account, "com.velberia.calendar", Bundle.EMPTY, 10 * 60);

                created = true;
            }
        }

        return created;
    }

    /**
     * Does nothing unless CalendarUtils.hasManageAMAccountPermission returns true. The account is
     * chosen by login state and created if missing, and a freshly created local account also
     * triggers a forced color sync. The primary calendar, always marked selected, is built only
     * when an account was created here, so calling this again on an existing account changes
     * nothing.
     */
    public static void initAccountManagerAccount(Context context) {
        if (com.android.calendar.CalendarUtils.hasManageAMAccountPermission(context)) {
            Account account;

            boolean created = false;

            if (CommonUtil.hasLogin(context)) {
                account = GenericAccountService.GetUserAccount(context, BasicContent.ACCOUNT_TYPE);
                created = createUserAccount(context);
            } else {
                account = GenericAccountService.GetAccount(BasicContent.ACCOUNT_TYPE);
                created = createLocalAccount(context);
                if (created) {
                    initLocalAccount();
                }
            }

            if (created) {
                CalendarListEntry calendarListEntry = new CalendarListEntry();
                calendarListEntry.setPrimary(true);
                calendarListEntry.setAccessRole(AccessRoleEnum.OWNER.getName());
                calendarListEntry.setColorId("1");
                calendarListEntry.setSummary(context.getString(R.string.my_calendar));
                calendarListEntry.setSummaryOverride(context.getString(R.string.my_calendar));
                calendarListEntry.setCreator(account.name);

                // 初始化日历的时候，默认都显示
                calendarListEntry.setSelected(true);

                try {
                    HashMap<String, Integer> mapColorUrlToIndex = new HashMap<>();
                    // Color sync failures are printed and ignored, so the calendar is still
                    // inserted afterwards.
                    new ColorSyncHandler(context, account, null).handleSync(mapColorUrlToIndex, 1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }

                // 执行初始化操作
                CalendarUtilities.insertCalendar(context, account, calendarListEntry);
                CalendarUtilities.updateNonPrimaryCalendars(context, account);

            }
        }
    }

    /**
     * Same flow as the one-argument overload, except that the new primary calendar's selected flag
     * comes from the caller instead of always being true.
     */
    public static void initAccountManagerAccount(Context context, boolean selected) {
        if (com.android.calendar.CalendarUtils.hasManageAMAccountPermission(context)) {
            Account account;

            boolean created = false;

            if (CommonUtil.hasLogin(context)) {
                account = GenericAccountService.GetUserAccount(context, BasicContent.ACCOUNT_TYPE);
                created = createUserAccount(context);
            } else {
                account = GenericAccountService.GetAccount(BasicContent.ACCOUNT_TYPE);
                created = createLocalAccount(context);
                if (created) {
                    initLocalAccount();
                }
            }

            if (created) {
                CalendarListEntry calendarListEntry = new CalendarListEntry();
                calendarListEntry.setPrimary(true);
                calendarListEntry.setAccessRole(AccessRoleEnum.OWNER.getName());
                calendarListEntry.setColorId("1");
                calendarListEntry.setSelected(selected);
                calendarListEntry.setSummary(context.getString(R.string.my_calendar));
                calendarListEntry.setSummaryOverride(context.getString(R.string.my_calendar));
                calendarListEntry.setCreator(account.name);

                try {
                    HashMap<String, Integer> mapColorUrlToIndex = new HashMap<>();
                    new ColorSyncHandler(context, account, null).handleSync(mapColorUrlToIndex, 1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }

                // 执行初始化操作
                CalendarUtilities.insertCalendar(context, account, calendarListEntry);
                CalendarUtilities.updateNonPrimaryCalendars(context, account);
            }
        }
    }

    /**
     * A new local account requests a forced color sync on the account returned by
     * GenericAccountService.getWpsCalendarAccount.
     */
    private static void initLocalAccount() {
        // 同步颜色信息
        AndroidAccountUtils.syncColors(true);
    }

    /**
     * 删除账户
     *
     * @param activity
     */
    public static void removeAccountManagerAccount(final Activity activity , boolean isLocal) {
        // isLocal picks the kind to remove: true removes accounts with the fixed local name, and
        // false removes every other account of the type. Without GET_ACCOUNTS permission the
        // method only shows a toast. Each matching account is removed separately, so the cleanup
        // below runs once per account.
        final AccountManager accountManager = AccountManager.get(activity);

        if (ActivityCompat.checkSelfPermission(activity ,
                Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            LogUtils.w(TAG, "no GET_ACCOUNTS permission!");
            Toast.makeText(activity, R.string.cannt_get_account_list, Toast.LENGTH_SHORT).show();
        }else{
            Account[] amAccounts = accountManager.getAccountsByType(BasicContent.ACCOUNT_TYPE);

            if (amAccounts != null && amAccounts.length > 0) {
                for (final Account amAccount : amAccounts) {
                    // Comparing the name test with isLocal selects one kind of account in a single
                    // check.
                    if ("WpsCalendar".equalsIgnoreCase(amAccount.name) == isLocal) {
                        // From API 22 on, removeAccount takes an Activity and reports a Bundle
                        // through the callback on the main-thread handler. Older APIs return a
                        // Boolean future, which is handled in the else branch.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            AccountManager.get(activity).removeAccount(amAccount, activity,
                                    new AccountManagerCallback<Bundle>() {
                                        @Override
                                        public void run(AccountManagerFuture<Bundle> future) {
                                            // The account has been deleted.
                                            try {
                                                Bundle bundle = future.getResult();
                                                boolean success = bundle.getBoolean(
                                                        AccountManager.KEY_BOOLEAN_RESULT
                                                );
                                                // Calendar rows for the removed account's name are
                                                // deleted only when removal succeeded.
                                                if (success && activity != null) {
                                                    activity.getContentResolver().delete(CalendarContract2.CalendarColumns.contentUri,
                                                            CalendarContract.Calendars.ACCOUNT_NAME + "=?",
                                                            new String[]{amAccount.name});
                                                }

                                                // Re-creation runs whether or not removal succeeded,
                                                // creating whichever account the current login state
                                                // calls for, and observers are notified afterwards.
                                                initAccountManagerAccount(activity);

                                                UserObservable.getInstance().notifyObservers();

                                                // Only removing a user account shows a toast;
                                                // removing the local account stays silent.
                                                if (success) {
                                                    if (!isLocal) {
                                                        Utility.showToast(activity, "登出成功");
                                                    }
                                                } else {
                                                    if (!isLocal) {
                                                        Utility.showToast(activity, "登出失败");
                                                    }
                                                }
                                            } catch (OperationCanceledException e) {
                                                // If getResult throws, the error is only logged, and
                                                // no calendar cleanup, re-creation or notification
                                                // happens.
                                                LogUtils.e(TAG, "Operation cancelled exception:", e);
                                            } catch (IOException e) {
                                                LogUtils.e(TAG, "IOException:", e);
                                            } catch (AuthenticatorException e) {
                                                LogUtils.e(TAG, "AuthenticatorException:", e);
                                            }
                                        }
                                    }, Utility.getMainThreadHandler());
                        } else {
                            // This pre-API-22 form takes no callback or handler, so the returned
                            // future has to be waited on.
                            AccountManagerFuture<Boolean> blockingResult = AccountManager.get(activity)
                                    .removeAccount(amAccount, null, null);

                            // 在后台等待删除结果
                            AsyncTask<AccountManagerFuture<Boolean>, Void, Boolean> task = new AsyncTask<AccountManagerFuture<Boolean>, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(AccountManagerFuture<Boolean>... blockingResult) {
                                    // getResult blocks, so it runs off the main thread. Any
                                    // exception, or no future passed in, counts as false.
                                    try {
                                        if (blockingResult.length > 0) {
                                            return blockingResult[0].getResult();
                                        }
                                    } catch (OperationCanceledException e) {
                                        LogUtils.w(TAG, e.toString());
                                    } catch (AuthenticatorException e) {
                                        LogUtils.w(TAG, e.toString());
                                    } catch (IOException e) {
                                        LogUtils.w(TAG, e.toString());
                                    }
                                    return false;
                                }

                                @Override
                                protected void onPostExecute(Boolean success) {
                                    // Runs on the main thread. It deletes the account's calendar
                                    // rows only on a true result, then re-creates and notifies
                                    // like the newer path, but shows no toast.
                                    if (Boolean.TRUE.equals(success)) {
                                        activity.getContentResolver().delete(CalendarContract2.CalendarColumns.contentUri,
                                                CalendarContract.Calendars.ACCOUNT_NAME + "=?",
                                                new String[]{amAccount.name});
                                    }

                                    initAccountManagerAccount(activity);

                                    UserObservable.getInstance().notifyObservers();
                                }
                            };
                            task.execute(blockingResult);
                        }
                    }
                }
            }
        }
    }

    /**
     * 请求同步适配器同步
     */
    public static void TriggerSyncForSyncAdapter(Context context, boolean manual, long eventId, long calId) {
        // A manual request is checked through CommonUtil.loginCheck and an automatic one through
        // hasLogin. If either check fails, or no user account exists, the method returns without
        // requesting a sync.
        if (manual) {
            if (!CommonUtil.loginCheck(context)) {
                return;
            }
        } else {
            if (!CommonUtil.hasLogin(context)) {
                return;
            }
        }

        AccountManager accountManager = AccountManager.get(context);
        if (!isUserAccountPresent(context, accountManager, BasicContent.ACCOUNT_TYPE)) {
            LogUtils.w("sync", "there is no android account of wpsCalendar");
            return;
        }

        // Every request is expedited and not retried, and manual is passed on as the manual flag.
        Bundle b = new Bundle();
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, manual);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
        // Ids are added only when positive. Example: eventId -1 with calId 5 puts only calendar_id
        // 5, so the sync is not narrowed to one event.
        if (calId > 0) {
            b.putLong("calendar_id", calId);
        }
        if (eventId > 0) {
            b.putLong("event_id", eventId);
        }

        // Sync is requested directly on the user account for the app's own sync authority.
        ContentResolver.requestSync(GenericAccountService.GetUserAccount(context, BasicContent.ACCOUNT_TYPE), "com.velberia.calendar", b);
    }

    public static void TriggerSync(Context context, boolean manual) {
        // Passing -1 for both ids means no particular event or calendar.
        TriggerSync(context, manual, -1, -1);
    }

    /**
     * 添加新的同步请求
     *
     * @param context
     * @param manual  true 表示手动同步
     */
    public static void TriggerSync(Context context, boolean manual, long eventId, long calId) {
        // Unlike TriggerSyncForSyncAdapter, this checks only login, not whether an account exists,
        // and always puts both ids, so -1 values reach CommonUtil.syncCalendar unchanged.
        if (!CommonUtil.hasLogin(context)) {
            return;
        }

        Bundle b = new Bundle();
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, manual);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
        b.putLong("event_id", eventId);
        b.putLong("calendar_id", calId);
        CommonUtil.syncCalendar(context, b);
    }


    /**
     * 同步颜色信息
     *
     * @param force
     */
    public static void syncColors(boolean force) {
        // force is passed as the manual flag, and no login or account check is made before the
        // sync is requested.
        Bundle b = new Bundle();
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, force);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
        ContentResolver.requestSync(GenericAccountService.getWpsCalendarAccount(), "com.velberia.calendar", b);
    }

    /**
     * 手动同步，不指定日历
     *
     * @param context
     */
    public static void TriggerSync(Context context) {
        // Requests a forced sync with -1 as the calendar id, which startSync leaves out of the
        // bundle.
        startSync(context, true, -1);
    }

    public static void startSync(Context context, boolean forceSync, long calId) {
        // Checks only that a user account exists, not login. A calendar id is put only when
        // positive, and no event id is ever added.
        AccountManager accountManager = AccountManager.get(context);
        if (!isUserAccountPresent(context, accountManager, BasicContent.ACCOUNT_TYPE)) {
            LogUtils.w("sync", "there is no android account of wpsCalendar");
            return;
        }

        Bundle b = new Bundle();
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, forceSync);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
        if (calId > 0) {
            b.putLong("calendar_id", calId);
        }
        CommonUtil.syncCalendar(context, b);
    }
}
