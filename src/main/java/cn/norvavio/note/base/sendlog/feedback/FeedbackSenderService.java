/*
 * Receives feedback requests as started-service intents, turns each one's extras into a
 * FeedbackSender thread, and keeps running until the senders it started have finished.
 * pendingCount is raised for each request and lowered by the shared finishListener, which runs on
 * the sender's thread; when it drops below one the service stops itself.
 */
package cn.norvavio.note.base.sendlog.feedback;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import cn.norvavio.note.base.Logger;

import java.util.ArrayList;

public class FeedbackSenderService extends Service {
    private static final String logTag = FeedbackSenderService.class.getSimpleName();

    private int pendingCount;

    private FeedbackSender.FinishListener finishListener = new FeedbackSender.FinishListener() {
        @Override
        public void onFinish() {
            Logger.debug(logTag, "onFinish");
            // Runs on each FeedbackSender thread once its work ends, so the service stops only
            // after the last started sender reports back.
            --pendingCount;
            if (pendingCount < 1) {
                Logger.debug(logTag, "stopSelf");
                stopSelf();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(logTag, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(logTag, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which a sticky restart can deliver, and any other action are ignored.
        if (intent != null) {
            String action = intent.getAction();
            if ("cn.norvavio.moffice.feedbaksend".equals(action)) {
                sendFeedbackFromIntent(intent);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void sendFeedbackFromIntent(Intent intent) {
        ++pendingCount;
        Logger.debug(logTag, "sendLog");

        Bundle extras = intent.getExtras();
        ArrayList<String> paths = (ArrayList<String>) extras.getSerializable("FeedbackFrom");
        String body = extras.getString("FeedbackBody", "");
        String contact = extras.getString("FeedbackContactNum", "");
        String email = extras.getString("FeedbackType", "");
        int typeCode = extras.getInt("FeedbackTypeCode", 0);
        // Uploading defaults to off, so unless the caller asks to send now the zip is only stored
        // and waits for a later retry.
        boolean allowSend = extras.getBoolean("FeedbackNeedSendNow", false);

        FeedbackSender sender = new FeedbackSender(this, body, contact, email, paths, typeCode);
        sender.setFinishListener(finishListener);
        sender.setUploadEnabled(allowSend);
        sender.start();
    }
}
