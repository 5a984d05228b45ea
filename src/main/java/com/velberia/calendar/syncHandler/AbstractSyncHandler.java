/*
 * Base class for sync handlers. It captures the account and sync extras once, along with an
 * application-scoped context, content resolver, account manager and API client, so every subclass
 * works with the same collaborators.
 */
package com.velberia.calendar.syncHandler;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.velberia.calendar.service.CalendarApiClient;

import java.util.List;

public class AbstractSyncHandler {
    protected final CalendarApiClient mClient;
    protected final Account mAccount;
    protected final Context mContext;
    protected final ContentResolver mContentResolver;
    protected final AccountManager mAccountManager;
    protected Bundle mSyncExtras= null;

    private static final String TAG = "AbstractSyncHandler";

    protected AbstractSyncHandler(Context ctx, Account acct, Bundle syncExtras) {
        // Every collaborator is taken from the application context, so a handler keeps no
        // reference to a shorter-lived context. A null ctx throws NullPointerException here.
        mContext = ctx.getApplicationContext();
        mContentResolver = mContext.getContentResolver();
        mAccount = acct;
        mSyncExtras = syncExtras;
        mAccountManager = AccountManager.get(ctx.getApplicationContext());
        mClient = CalendarApiClient.getInstance(ctx.getApplicationContext());
    }

    /**
     * Adds op only when it is non-null, so callers can pass an operation that may be absent
     * without checking it first. The list itself must be non-null.
     */
    protected void addToOperationListSafely(List<ContentProviderOperation> list, ContentProviderOperation op) {
        if (op != null) {
            list.add(op);
        }
    }
}
