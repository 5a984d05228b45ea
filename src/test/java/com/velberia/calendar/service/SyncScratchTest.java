package com.velberia.calendar.service;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.provider.UserContract;
import com.velberia.calendar.testing.AppState;
import com.velberia.calendar.etmp.SignIn;
import com.velberia.calendar.testing.StubServerRule;
import com.velberia.calendar.etmp.SyncRunner;
import com.velberia.calendar.utils.AccountUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncScratchTest {
    @Rule
    public StubServerRule server = new StubServerRule();
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @Test
    public void scratch() throws Exception {
        long hong = server.get().user("小红");
        SignIn.asUser(server.get(), "小明");
        SyncRunner.runQueuedJobs();
        long cal = primary();
        String calSync = dump("calendars", CalendarContract2.CalendarColumns.contentUri, "_id=" + cal, "_sync_id");
        System.out.println("SCRATCH cal " + cal + " sync " + calSync);
        ContentValues ev = new ContentValues();
        ev.put("calendar_id", cal);
        ev.put("title", "附件事件");
        ev.put("dtstart", 1717200000000L);
        ev.put("dtend", 1717203600000L);
        ev.put("eventTimezone", "UTC");
        ev.put("allDay", 0);
        ev.put("eventStatus", 1);
        Uri event = resolver.insert(CalendarContract2.CalendarColumns2.contentUri, ev);
        AccountUtils.requestSync(app, true);
        SyncRunner.runQueuedJobs();

        File f = new File(app.getFilesDir(), "note.txt");
        FileOutputStream out = new FileOutputStream(f);
        out.write("hello attachment".getBytes("UTF-8"));
        out.close();
        ContentValues a = new ContentValues();
        a.put("eventId", ContentUris.parseId(event));
        a.put("filePath", f.getAbsolutePath());
        a.put("title", "note.txt");
        a.put("mimeType", "text/plain");
        a.put("type", 1);
        a.put("status", 2);
        a.put("createdTime", System.currentTimeMillis());
        resolver.insert(CalendarContract2.Attachments.contentUri, a);

        ContentValues r = new ContentValues();
        r.put("calendarLocalId", cal);
        r.put("role", "writer");
        r.put("scopeKey", "user");
        r.put("scopeValue", String.valueOf(hong));
        r.put("deleted", 0);
        r.put("dirty", 0);
        android.accounts.Account acc = com.velberia.calendar.service.account.GenericAccountService.getAccount(app, com.velberia.calendar.model.BasicContent.ACCOUNT_TYPE);
        resolver.insert(com.android.calendar.utils.CalendarUtilities.buildSyncAdapterUri(CalendarContract2.Rules.contentUri, acc.name, acc.type), r);
        SyncService.startUploadRules(app, null);
        AccountUtils.requestSync(app, true);
        SyncRunner.runQueuedJobs();
        AccountUtils.requestSync(app, true);
        SyncRunner.runQueuedJobs();
        System.out.println("SCRATCH server rules " + server.get().rules(calSync));
        System.out.println("SCRATCH server events " + server.get().events("小明"));
        dump("local rules", CalendarContract2.Rules.contentUri, null, null);
        dump("local atts", CalendarContract2.Attachments.contentUri, null, null);
        dump("local users", UserContract.Users.contentUri, null, null);

        AppState.wipe(app);
        SignIn.asUser(server.get(), "小明");
        SyncRunner.runQueuedJobs();
        SyncRunner.runQueuedJobs();
        System.out.println("SCRATCH second device");
        dump("local rules", CalendarContract2.Rules.contentUri, null, null);
        dump("local atts", CalendarContract2.AttachmentsView.viewUri, null, null);
        dump("local users", UserContract.Users.contentUri, null, null);
    }

    private long primary() {
        Cursor c = resolver.query(CalendarContract2.CalendarColumns.contentUri, new String[]{"_id"},
                "isPrimary=1 AND account_name=?", new String[]{WpsCalendarPrefs.getInstance(app).getStoredVersion()}, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private String dump(String label, Uri uri, String sel, String col) {
        Cursor c = resolver.query(uri, null, sel, null, null);
        String last = null;
        try {
            while (c.moveToNext()) {
                StringBuilder sb = new StringBuilder("SCRATCH " + label + ":");
                for (int i = 0; i < c.getColumnCount(); i++) {
                    sb.append(' ').append(c.getColumnName(i)).append('=').append(c.getString(i));
                    if (c.getColumnName(i).equals(col)) {
                        last = c.getString(i);
                    }
                }
                System.out.println(sb);
            }
        } finally {
            c.close();
        }
        return last;
    }
}
