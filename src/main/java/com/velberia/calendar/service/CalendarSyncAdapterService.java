/*
 * Builds one CalendarSyncAdapter per process on the first onCreate and returns its binder on each
 * bind.
 */
package com.velberia.calendar.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the calendar's sync adapter (res/xml/syncadapter.xml).
 */
public class CalendarSyncAdapterService extends Service {
    private static final Object LOCK = new Object();
    private static CalendarSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // The adapter is static, so the lock keeps concurrent onCreate calls from building two.
        synchronized (LOCK) {
            if (syncAdapter == null) {
                syncAdapter = new CalendarSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system calls onCreate before onBind, so the adapter is already set here.
        return syncAdapter.getSyncAdapterBinder();
    }
}
