package com.velberia.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.velberia.calendar.R;
import com.velberia.calendar.testing.StubServerRule;
import com.velberia.device.DeviceId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FeedbackScratchTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    static void settle() {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendTextAndPhoto() throws Exception {
        ActivityController<FeedbackHomeActivity> c = Robolectric.buildActivity(FeedbackHomeActivity.class).setup();
        FeedbackHomeActivity a = c.get();
        settle();
        ((EditText) a.findViewById(android.R.id.input)).setText("提醒不响");
        a.findViewById(R.id.send_conversation).performClick();
        settle();
        String uuid = DeviceId.createDeviceInstance(a).getDeviceId();
        List<JsonObject> msgs = server.get().feedbackMessages(uuid);
        System.out.println("MSGS " + msgs);
        ListView list = (ListView) a.findViewById(android.R.id.list);
        System.out.println("COUNT " + list.getCount());

        File photo = new File(Environment.getExternalStorageDirectory(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        a.findViewById(R.id.feedback_tools).performClick();
        settle();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.add_image).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        System.out.println("PICK " + pick);
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(photo.getAbsolutePath());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selectedFiles", paths));
        settle();
        System.out.println("MSGS2 " + server.get().feedbackMessages(uuid));
        System.out.println("COUNT2 " + list.getCount());
        server.get().feedbackReply(uuid, "您好，已收到");
        com.velberia.modle.FeedbackModel.fetchMessages(a, new com.velberia.modle.FeedbackModel.LoadCallback() {
            public void onLoaded(boolean u) { System.out.println("UNREAD " + u); }
        });
        settle();
        server.get().feedbackReply(uuid, "第二条");
        com.velberia.modle.FeedbackModel.fetchMessages(a, new com.velberia.modle.FeedbackModel.LoadCallback() {
            public void onLoaded(boolean u) { System.out.println("UNREAD2 " + u); }
        });
        settle();
    }
}
