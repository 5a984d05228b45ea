/*
 * Holds the state shared by sync handlers: the account, extras, application context with its
 * content resolver, account manager and calendar api client, all set once in the constructor.
 */
package com.velberia.calendar.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.velberia.calendar.service.CalendarApiClient;

import java.util.List;

public class BaseSyncHandler {
    protected final Account account;
    protected final Context context;
    protected final ContentResolver resolver;
    protected final AccountManager accountManager;
    /**
     * extras is the only field left non-final.
     */
    protected Bundle extras = null;
    protected final CalendarApiClient apiClient;

    protected BaseSyncHandler(Context context, Account account, Bundle extras) {
        // Storing the application context keeps the handler from holding the passed context; the
        // resolver, account manager and api client are all obtained from it.
        this.context = context.getApplicationContext();
        this.resolver = this.context.getContentResolver();
        this.account = account;
        this.extras = extras;
        accountManager = AccountManager.get(context.getApplicationContext());
        apiClient = CalendarApiClient.getInstance(context.getApplicationContext());
    }

    /**
     * Adds an operation to the list of operations if it is not null.
     * @param ops The list of operations
     * @param operation The operation to add
     */
    protected void addOperation(List<ContentProviderOperation> ops, ContentProviderOperation operation) {
        if ( operation != null ) {
            ops.add(operation);
        }
    }
}
