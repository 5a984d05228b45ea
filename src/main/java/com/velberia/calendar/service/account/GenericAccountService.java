/*
 * Builds the Account objects the app files calendar data under and serves the system authenticator
 * for that account type. Every static lookup ends in one of two constructions: the fixed guest
 * name, or the latest signed-in user server id read from the preferences. getAccount chooses
 * between the two by the logged-in flag. The Accounts are made fresh on each call and are never
 * checked against the accounts the device holds. The system reaches the Authenticator through
 * onBind, which needs onCreate to have built it first.
 */
package com.velberia.calendar.service.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.wxapi.WXEntryActivity;

import cn.norvavio.note.base.AppContext;

/**
 * The calendar's account type on the device. A signed-in user's account is named by the user's
 * server id; a guest's data lives in the local account "WpsCalendar". The service hands the system
 * an authenticator for the type: adding an account opens the sign-in screen and the auth token is
 * the session token of the signed-in user.
 */
public class GenericAccountService extends Service {
    /**
     * Name of the guest account for every account type, so two calls with the same type give equal
     * Accounts.
     */
    public static final String LOCAL_ACCOUNT_NAME = "WpsCalendar";

    /**
     * Set in onCreate and read only by onBind; the system creates the service before binding it,
     * so the field is set when onBind runs.
     */
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the authenticator's binder for every intent, whatever its action.
        return authenticator.getIBinder();
    }

    /** The guest account, which exists while nobody is signed in. */
    public static Account getLocalAccount(String accountType) {
        return new Account(LOCAL_ACCOUNT_NAME, accountType);
    }

    public static Account GetAccount(String accountType) {
        return getLocalAccount(accountType);
    }

    /** The account that held the guest's data before a sign-in (data moves from it on login). */
    public static Account getServiceAccount(String accountType) {
        return getLocalAccount(accountType);
    }

    public static Account getWpsCalendarAccount() {
        return getLocalAccount(BasicContent.ACCOUNT_TYPE);
    }

    /** The signed-in user's account, or null when nobody is signed in. */
    public static Account getLoginAccount(Context context, String accountType) {
        String userId = WpsCalendarPrefs.getInstance(context).getLatestUserServerId();
        // A null or empty stored id means nobody is signed in, so null is returned rather than an
        // Account with an empty name; for example, a stored id of 1001 gives the Account named
        // 1001 of the given type.
        return TextUtils.isEmpty(userId) ? null : new Account(userId, accountType);
    }

    /**
     * This method and the next two only forward to getLoginAccount, so they also return null when
     * no user id is stored.
     */
    public static Account GetUserAccount(Context context, String accountType) {
        return getLoginAccount(context, accountType);
    }

    public static Account getUserAccount(Context context, String accountType) {
        return getLoginAccount(context, accountType);
    }

    public static Account getSignedInAccount(Context context, String accountType) {
        return getLoginAccount(context, accountType);
    }

    /** The account the data of the moment belongs to: the signed-in user's, else the guest's. */
    public static Account getAccount(Context context, String accountType) {
        // Can still return null: when the logged-in flag is set but the stored user id is empty,
        // getLoginAccount gives null and no guest account is put in its place.
        return WpsCalendarPrefs.isLoggedIn(context) ? getLoginAccount(context, accountType)
                : getLocalAccount(accountType);
    }

    public static Account getAccount(Context context) {
        return getAccount(context, BasicContent.ACCOUNT_TYPE);
    }

    /**
     * This method and the next two forward to getAccount unchanged.
     */
    public static Account GetAutoAccount(Context context, String accountType) {
        return getAccount(context, accountType);
    }

    public static Account getCurrentAccount(Context context, String accountType) {
        return getAccount(context, accountType);
    }

    public static Account getAccountByType(Context context, String accountType) {
        return getAccount(context, accountType);
    }

    public static Account getDefaultAccount(Context context) {
        return getAccount(context, BasicContent.ACCOUNT_TYPE);
    }

    public static Account getDefaultAccount() {
        // Uses the application context held by AppContext, so callers need no Context of their
        // own.
        return getDefaultAccount(AppContext.getContext());
    }

    /**
     * Adding an account opens the sign-in screen; the auth token is the session token of the
     * signed-in user, whose account name is the user id.
     */
    public static class Authenticator extends AbstractAccountAuthenticator {
        private final Context context;

        public Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Property editing is not offered; any caller gets this exception.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                String authTokenType, String[] requiredFeatures, Bundle options) {
            // Returning the sign-in screen's Intent under KEY_INTENT, instead of a finished
            // account, makes AccountManager start that screen; the response travels inside the
            // Intent so the screen can report the outcome to the caller.
            Intent intent = new Intent(context, WXEntryActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            Bundle bundle = new Bundle();
            String userId = WpsCalendarPrefs.getInstance(context).getLatestUserServerId();
            String token = WpsCalendarPrefs.getInstance(context).getLatestUserToken();
            // A token is returned only for the account whose name equals the latest stored user
            // id, and only while a token is stored. For example, with id 1001 and a stored token,
            // account 1001 gets that token, while the guest account or an earlier user's account
            // gets the error below. A null stored id makes equals false, which also ends in the
            // error.
            if (account.name.equals(userId) && !TextUtils.isEmpty(token)) {
                bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                bundle.putString(AccountManager.KEY_AUTHTOKEN, token);
            } else {
                // Reported as bad authentication, so the caller sees a failed request rather than
                // an empty token.
                bundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
                bundle.putString(AccountManager.KEY_ERROR_MESSAGE, "not signed in");
            }
            return bundle;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle bundle = new Bundle();
            // Reports every requested feature as absent, whatever is asked for.
            bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return bundle;
        }
    }
}
