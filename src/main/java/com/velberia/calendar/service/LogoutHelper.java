/*
 * Logs the user out in steps. It passes latestUserId to StatsAgent, clears sync preferences and
 * recreates the primary calendar. With an empty user id it then clears the stored token, calls
 * AccountUtils.logout with false and deletes every stored message. Otherwise it migrates account
 * data and calls logout with true. A null activity makes it do nothing.
 */
package com.velberia.calendar.service;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.velberia.calendar.common.SyncPrefs;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.data.helper.EventHelper;
import com.velberia.calendar.utils.AccountUtils;
import com.velberia.calendar.provider.MessageContract;
import com.stats.core.StatsAgent;

public class LogoutHelper {
    public static void logout(Activity context, String latestUserId, String latestUserName, boolean needToIgnoreWPS) {
        if (context == null) {
            return;
        }
        StatsAgent.setUserId(latestUserId);
        SyncPrefs.getInstance(context).clear();
        AccountUtils.createPrimaryCalendar((Context) context, needToIgnoreWPS);
        // logout
        if (TextUtils.isEmpty(latestUserId)) {
            WpsCalendarPrefs.getInstance(context).setLatestUserToken("");
            AccountUtils.logout(context, false);

            context.getContentResolver().delete(MessageContract.Message.CONTENT_URI, null, null);
        } else {
            // migrate account data
            final EventHelper helper = new EventHelper(context);
            // Both migration steps finish before AccountUtils.logout is called with true.
            helper.migrateAccount();
            helper.remapCalendarLinks();

            // notify logout
            AccountUtils.logout(context, true);
        }
    }

}
