/*
 * Runs in the background to upload crash reports handed to it by intent. Each start carrying the
 * sendlog action launches a separate CrashLogUploader thread and raises pendingCount. Every thread
 * calls back through the shared finishListener when it is done, which lowers the count and stops
 * the service once no uploads remain.
 */
package cn.norvavio.note.base.sendlog.crash;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.norvavio.note.base.Logger;

public class CrashLogSenderService extends Service {
    private static final String TAG = CrashLogSenderService.class.getSimpleName();

    private int pendingCount;
    private CrashLogUploader.OnFinishListener finishListener;

    public CrashLogSenderService() {
        super();
        // onFinish runs on the uploader's own thread. Example: two intents raise the count to 2;
        // the first finish brings it to 1 and the service keeps running, the second brings it to 0
        // and stopSelf is called.
        finishListener = new CrashLogUploader.OnFinishListener() {
            @Override public void onFinish() {
                Logger.debug(TAG, "onFinish");
                pendingCount--;
                if(pendingCount<1) {
                    Logger.debug(TAG, "stopSelf");
                    stopSelf();
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null && "cn.norvavio.note.sendlog".equals(intent.getAction())) {
            sendLog(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendLog(Intent paramIntent) {
        pendingCount++;
        startUploadThread(this, paramIntent, finishListener);
        Logger.debug(TAG, "sendLog");
    }

    private final void startUploadThread(Context ctx, Intent paramIntent,
                                         CrashLogUploader.OnFinishListener listener) {
        // Missing extras arrive as null; the XML builder turns a null stack or save info into an
        // empty element, while a null crashFrom is written as the text null.
        String crashStack = paramIntent.getStringExtra("CrashStack");
        String crashFrom = paramIntent.getStringExtra("CrashFrom");
        String saveInfo = paramIntent.getStringExtra("SaveInfo");
        CrashLogUploader uploader = new CrashLogUploader(ctx,crashStack,crashFrom,saveInfo);
        uploader.setListener(listener);
        uploader.start();
    }
}
