/*
 * Mirrors a color palette, either fetched through the server client or parsed from a built-in JSON
 * string, into this account's rows of the calendar colors provider. handleSync first loads every
 * local color row of the account into localIds. It then handles calendar entries (type 0) and
 * event entries (type 1): each key is looked up by exact key and type, and a match is queued as an
 * update and its id dropped from localIds, while a miss is queued as an insert. Ids still left
 * over can then be queued for deletion, and the whole list is applied as one batch. The response's
 * updated value is saved in SyncPrefs and sent back as the updated parameter on the next server
 * fetch, while the static restore methods read a single color for display.
 */
package com.velberia.calendar.syncHandler;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.velberia.calendar.common.SyncPrefs;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.resultBean.model.Colors;
import com.velberia.calendar.service.account.GenericAccountService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import com.velberia.calendar.provider.CalendarContract2;

public class ColorSyncHandler extends AbstractSyncHandler {
    private static final String TAG = "ColorSyncHandler";

    /**
     * Each selection limits rows to the account by name and type; the later ones add the row id,
     * the key with its type, or the type alone, and their placeholders are bound in that order.
     */
    private static final String COLORS_SELECTION_ACCOUNT = "account_name=? AND "
            + "account_type=?";

    private static final String COLORS_SELECTION_ACCOUNT_AND_COLOR_ID = "account_name=? AND "
            + "account_type=? AND " + "_id" + "=?";

    private static final String COLORS_SELECTION_ACCOUNT_AND_COLOR_KEY = "account_name=? AND "
            + "account_type=? AND " + "color_index" + "=? AND " + "color_type" + "=?";

    private static final String COLORS_SELECTION_ACCOUNT_AND_COLOR_TYPE = "account_name=? AND "
            + "account_type=? AND " + "color_type" + "=?";

    /**
     * loadLocalColors looks each of these columns up by name rather than by position.
     */
    private static final String[] COLORS_ID_PROJECTION = new String[]{
            "_id",             // 0
            "color",    // 1
            "color_index",
            "color_type",
            "data"
    };

    private static final int CALENDAR_ID_COLUMN = 0;

    /**
     * Local row ids gathered by loadLocalColors; handleSet removes every id it updates, so after
     * both types are handled the set holds rows whose key and type were not in the response.
     * Nothing here clears it, so ids stay in the set across calls on the same instance.
     */
    private HashSet<Long> localIds = new HashSet<Long>();

    public ColorSyncHandler(Context context, Account account, Bundle syncExtras) {
        super(context, account, syncExtras);
    }

    /**
     * Returns the first row matching account, key and type, or null when there is none or the
     * query gives no cursor; the type is bound as its decimal string, e.g. type 1 with key "3"
     * binds {name, accountType, "3", "1"}.
     */
    private static Colors.Color restoreExactColor(Context context, Account account, int type, String key) {
        Colors.Color result = null;
        Cursor cursor = context.getContentResolver().query(CalendarContract2.CalendarColorsContract.contentUri,
                COLORS_ID_PROJECTION, COLORS_SELECTION_ACCOUNT_AND_COLOR_KEY,
                new String[]{account.name, account.type, key, String.valueOf(type)}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = new Colors.Color();
                    result.restore(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    public static Colors.Color restoreColor(Context context, int type, String key) {
        // Uses the account GenericAccountService finds for the app's account type; if that is
        // null, the overload below returns null.
        return restoreColor(context, GenericAccountService.GetAutoAccount(context, BasicContent.ACCOUNT_TYPE), type, key);
    }

    public static Colors.Color restoreColor(Context context, Account account, int type, String key) {
        Colors.Color result = null;
        // An empty key, or a missing context or account, yields null without querying the
        // provider.
        if (TextUtils.isEmpty(key) || context == null || account == null) {
            return result;
        }
        result = restoreExactColor(context, account, type, key);
        // When no row has this key, the first row of the same type stands in, so callers still get
        // a color as long as that type has any rows.
        if (result == null) {
            result = restoreDefault(context, account, type);
        }
        return result;
    }

    public static Colors.Color restoreDefault(Context context, Account account, int type) {
        Colors.Color result = null;
        if (context == null || account == null) {
            return result;
        }
        // No sort order is given, so which row of the type comes first is up to the provider.
        Cursor cursor = context.getContentResolver().query(CalendarContract2.CalendarColorsContract.contentUri,
                COLORS_ID_PROJECTION, COLORS_SELECTION_ACCOUNT_AND_COLOR_TYPE,
                new String[]{account.name, account.type, String.valueOf(type)}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = new Colors.Color();
                    result.restore(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Load the local colors of the account.
     *
     * @param idMap - {color_type + "_" + color_key, color}
     */
    public long loadLocalColors(HashMap<String, Integer> idMap) {
        // Returns the _id of the last row read, or -1 when the account has no color rows or the
        // query returns no cursor.
        long id = -1;
        Cursor cursor = mContentResolver.query(CalendarContract2.CalendarColorsContract.contentUri,
                COLORS_ID_PROJECTION,
                COLORS_SELECTION_ACCOUNT,
                new String[]{mAccount.name, mAccount.type}, null);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                int color = cursor.getInt(cursor.getColumnIndex("color"));
                String key = cursor.getString(cursor.getColumnIndex("color_index"));
                int type = cursor.getInt(cursor.getColumnIndex("color_type"));
                localIds.add(id);
                if (idMap != null) {
                    // A later row with the same type and key overwrites the earlier one's color in
                    // the map, while both ids still go into localIds.
                    idMap.put(type + "_" + key, color);
                }
            }
            cursor.close();
        }
        return id;
    }

    private void removeNoUseColors(ArrayList<ContentProviderOperation> ops, HashSet<Long> ids) {
        if (!ids.isEmpty()) {
            for (Long id : ids) {
                // Each leftover id becomes its own delete by _id through the sync-adapter URI, so
                // the deletes run in the same batch as the inserts and updates.
                addToOperationListSafely(ops, ContentProviderOperation.newDelete(asSyncAdapter(CalendarContract2.CalendarColorsContract.contentUri))
                        .withSelection("_id" + "=?", new String[]{String.valueOf(id)})
                        .build());
            }
        }
    }

    public ContentValues getColorCV(int type, String key, Colors.Color color) {
        ContentValues cv = new ContentValues();
        cv.put("color_index", key);
        // Color.parseColor throws IllegalArgumentException for a background it cannot parse, and
        // that exception leaves handleSync before any batch is applied.
        cv.put("color", Color.parseColor(color.getBackground()));
        cv.put("color_type", type);
        // Store foreground in data field
        cv.put("data", color.getForeground());
        return cv;
    }

    /**
     * Only color and foreground are written, since the selection in updateColor already pins the
     * row whose key and type matched.
     */
    public ContentValues getUpdateColorCV(Colors.Color color) {
        ContentValues cv = new ContentValues();
        cv.put("color", Color.parseColor(color.getBackground()));
        // Store foreground in data field
        cv.put("data", color.getForeground());
        return cv;
    }

    public Colors handleSync(HashMap<String, Integer> idMap)
            throws RemoteException, OperationApplicationException {
        // Defaults to fetching from the server.
        return handleSync(idMap, DATA_SOURCE_SERVER);
    }

    /**
     * Selects the palette's origin in handleSync; any value other than DATA_SOURCE_BUILTIN fetches
     * from the server.
     */
    public static final int DATA_SOURCE_SERVER = 0;
    public static final int DATA_SOURCE_BUILTIN = 1;

    /**
     * Fixed palette in the same shape as a server response: calendar and event maps of six keys
     * each, plus kind and updated. handleSync treats it as a full palette, so it also prunes
     * unmatched rows.
     */
    private final static String BUILTIN_COLORS = "{\n" +
            "    \"calendar\": {\n" +
            "        \"1\": {\n" +
            "            \"background\": \"#43a4ef\",\n" +
            "            \"foreground\": \"#1d1d1d\"\n" +
            "        },\n" +
            "        \"2\": {\n" +
            "            \"background\": \"#5acc60\",\n" +
            "            \"foreground\": \"#1d1d1d\"\n" +
            "        },\n" +
            "        \"3\": {\n" +
            "            \"background\": \"#f9bf23\",\n" +
            "            \"foreground\": \"#1d1d1d\"\n" +
            "        },\n" +
            "        \"4\": {\n" +
            "            \"background\": \"#f9667a\",\n" +
            "            \"foreground\": \"#1d1d1d\"\n" +
            "        },\n" +
            "        \"5\": {\n" +
            "            \"background\": \"#f180f8\",\n" +
            "            \"foreground\": \"#1d1d1d\"\n" +
            "        },\n" +
            "        \"6\": {\n" +
            "            \"background\": \"#9072f1\",\n" +
            "            \"foreground\": \"#1d1d1d\"\n" +
            "        }\n" +
            "    },\n" +
            "    \"event\": {\n" +
            "        \"1\": {\n" +
            "            \"background\": \"#43a4ef\",\n" +
            "            \"foreground\": \"#1d1d1d\"\n" +
            "        },\n" +
            "        \"2\": {\n" +
            "            \"background\": \"#5acc60\",\n" +
            "            \"foreground\": \"#1d1d1d\"\n" +
            "        },\n" +
            "        \"3\": {\n" +
            "            \"background\": \"#f9bf23\",\n" +
            "            \"foreground\": \"#1d1d1d\"\n" +
            "        },\n" +
            "        \"4\": {\n" +
            "            \"background\": \"#f9667a\",\n" +
            "            \"foreground\": \"#1d1d1d\"\n" +
            "        },\n" +
            "        \"5\": {\n" +
            "            \"background\": \"#f180f8\",\n" +
            "            \"foreground\": \"#1d1d1d\"\n" +
            "        },\n" +
            "        \"6\": {\n" +
            "            \"background\": \"#9072f1\",\n" +
            "            \"foreground\": \"#1d1d1d\"\n" +
            "        }\n" +
            "    },\n" +
            "    \"kind\": \"calendar#colors\",\n" +
            "    \"updated\": \"2012-02-14T00:00:00.000Z\"\n" +
            "}";

    private Colors getBuiltinColors() {
        Gson gson = new Gson();
        // The string is parsed anew on every call.
        return gson.fromJson(BUILTIN_COLORS, Colors.class);
    }

    public Colors handleSync(HashMap<String, Integer> idMap, int dataSource)
            throws RemoteException, OperationApplicationException {

        // Must run before handleSet so that localIds holds every existing row before matched ones
        // are removed.
        loadLocalColors(idMap);

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(10);

        //start perform sync process
        String sync_token = SyncPrefs.getInstance(mContext).getColors();

        // With a stored token the request carries it as updated. The token's presence also marks
        // the response as incremental, which turns off pruning below for server fetches.
        Map<String, Object> params = Maps.newHashMap();
        if (!TextUtils.isEmpty(sync_token)) {
            params.put("updated", sync_token);
        }

        Colors colors;
        if (dataSource == DATA_SOURCE_BUILTIN) {
            colors = getBuiltinColors();
        } else {
            // Only server responses are flagged with setFromServer; the built-in palette is not.
            colors = mClient.getColors(params);
            if (colors != null) {
                colors.setFromServer(true);
            }
        }

        if (colors != null) {
            // color type 0: calendar colors, 1: event colors
            if (null != colors.getCalendar()) {
                handleSet(ops, localIds, colors.getCalendar(), 0);
            }
            if (null != colors.getEvent()) {
                handleSet(ops, localIds, colors.getEvent(), 1);
            }

            if (!ops.isEmpty()) {
                // Unused rows are removed only when the response is a full palette that actually
                // carried colors. Keys of the other type still sit in localIds and are deleted too
                // if that type was absent from the response.
                if ((TextUtils.isEmpty(sync_token) || dataSource == DATA_SOURCE_BUILTIN) &&
                        ((colors.getCalendar() != null && !colors.getCalendar().isEmpty()) ||
                        (colors.getEvent() != null && !colors.getEvent().isEmpty()))) {
                    // Remove local colors that are not in the result
                    removeNoUseColors(ops, localIds);
                }
                // A failing batch throws to the caller, so the token below is not saved and the
                // next run sends the old one.
                mContentResolver.applyBatch("com.velberia.calendar", ops);
            }

            //Save sync token
            if (colors != null && !TextUtils.isEmpty(colors.getUpdated())) {
                // This runs even when ops was empty, so a response with no colors but an updated
                // value still advances the stored token.
                SyncPrefs.getInstance(mContext).setColors(colors.getUpdated());
            }
        }
        return colors;
    }

    private void handleSet(ArrayList<ContentProviderOperation> ops, HashSet<Long> ids,
                           Map<String, Colors.Color> colors, int type) {
        // A null or empty map queues nothing and leaves ids untouched.
        if (colors != null && !colors.isEmpty()) {
            for (String key : colors.keySet()) {
                Colors.Color color = colors.get(key);
                // The lookup matches the exact key and type only, so an unknown key gets a new
                // row inserted.
                Colors.Color old = restoreExactColor(mContext, mAccount, type, key);
                // A stored id of zero or less counts as no row, so the color is inserted rather
                // than updated.
                if (old == null || old.getId() <= 0) {
                    addToOperationListSafely(ops, createColor(getColorCV(type, key, color)));
                } else {
                    addToOperationListSafely(ops, updateColor(old.getId(), getUpdateColorCV(color)));
                    // Dropping the id keeps this row out of removeNoUseColors.
                    ids.remove(old.getId());
                }
            }
        }
    }

    /**
     * Marks provider calls as coming from the sync adapter for this account; inserts, updates and
     * prune deletes all go through it.
     */
    private Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("account_name", mAccount.name)
                .appendQueryParameter("account_type", mAccount.type)
                .build();
    }

    public ContentProviderOperation createColor(ContentValues cv) {
        return ContentProviderOperation.newInsert(asSyncAdapter(CalendarContract2.CalendarColorsContract.contentUri))
                .withValues(cv)
                .build();
    }

    public ContentProviderOperation updateColor(long colorId, ContentValues cv) {
        // The id selection is also limited to the account, so an id that belongs to another
        // account updates nothing.
        return ContentProviderOperation.newUpdate(asSyncAdapter(CalendarContract2.CalendarColorsContract.contentUri))
                .withValues(cv)
                .withSelection(COLORS_SELECTION_ACCOUNT_AND_COLOR_ID,
                        new String[]{mAccount.name, mAccount.type, String.valueOf(colorId)})
                .build();
    }
}
