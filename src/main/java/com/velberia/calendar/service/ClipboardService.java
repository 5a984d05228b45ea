/*
 * Records the time of the most recent copy of non-empty text. startMonitoring starts the service,
 * onStartCommand registers one clip-change listener with the system clipboard, and onDestroy
 * removes it. On each change, if the listen-clipboard preference is on and a clip exists, the text
 * of the clip's last item is checked. When that text is non-empty, the current time is saved as
 * the last copy timestamp.
 */
package com.velberia.calendar.service;

import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.velberia.calendar.common.WpsCalendarPrefs;

public class ClipboardService extends Service {
    private ClipboardManager.OnPrimaryClipChangedListener primaryClipListener;
    private ClipboardManager clipboardManager;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand, so the manager and listener are set whenever
        // onStartCommand and onDestroy use them.
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        primaryClipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                if (WpsCalendarPrefs.getInstance(ClipboardService.this).isListenClipboard() && clipboardManager.hasPrimaryClip()) {
                    // Returning early on an empty clip keeps itemCount - 1 below from being -1.
                    if (clipboardManager.getPrimaryClip().getItemCount() == 0) {
                        return;
                    }
                    int itemCount = clipboardManager.getPrimaryClip().getItemCount();
                    // getText is null for items that hold only a URI or an intent, and
                    // TextUtils.isEmpty treats null as empty, so no timestamp is saved for them.
                    CharSequence clipContent = clipboardManager.getPrimaryClip().getItemAt(itemCount - 1).getText();
                    if (!TextUtils.isEmpty(clipContent)) {
                        WpsCalendarPrefs.getInstance(getApplicationContext()).setLastCopyTimestamp(System.currentTimeMillis());
                    }
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated startMonitoring calls keep a single listener.
        clipboardManager.removePrimaryClipChangedListener(primaryClipListener);
        clipboardManager.addPrimaryClipChangedListener(primaryClipListener);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        clipboardManager.removePrimaryClipChangedListener(primaryClipListener);
        super.onDestroy();
    }

    public static void startMonitoring(Context context) {
        Intent intent = new Intent(context, ClipboardService.class);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

}
