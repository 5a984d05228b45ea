package com.velberia.calendar.sync;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.service.account.GenericAccountService;
import com.velberia.calendar.utils.AccountUtils;

/**
 * Syncs the user's set of calendars: with the server the calendar list, locally the primary
 * calendar the app keeps for the account.
 */
public class CalendarSetSyncer extends BaseSyncHandler {

    public CalendarSetSyncer(Context context, Account account, Bundle extras) {
        // A null account falls back to the current one: the signed-in user's, else the guest's.
        // That too is null when logged in with no stored id.
        super(context, account != null ? account
                : GenericAccountService.getAccount(context, BasicContent.ACCOUNT_TYPE), extras);
    }

    public void sync() {
        new CalendarListSyncHandler(context, account, extras).syncCalendars();
    }

    /**
     * Local work only; nothing goes to the server.
     */
    public void syncLocal() {
        AccountUtils.ensurePrimaryCalendar(context);
    }
}
