/*
 * An end-to-end Robolectric test of sharing an event as a picture. A user signs in against the
 * stub server rule, the event is inserted into that user's primary calendar and synced, and the
 * share dialog is opened from EventInfoActivity. The QR code's bitmap is decoded with ZXing to
 * check the share link. The test then taps the share-to-timeline button and reads the WeChat
 * request out of the started Intent. Native graphics mode gives the bitmap real pixels that can be
 * decoded.
 */
package com.android.calendar.share.sharepic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.calendar.EventInfoActivity;
import com.android.calendar.testing.EventScreens;
import com.android.calendar.testing.MainScreenData;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.velberia.calendar.R;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.testing.SignIn;
import com.velberia.calendar.testing.SyncRunner;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.testing.StubServerRule;
import com.velberia.calendar.utils.AccountUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Sharing an event from its details screen as a picture with a QR code of its link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharePicTest {
    /**
     * Fixed event start in epoch milliseconds; the event lasts one hour (3600000 ms) from here.
     */
    private static final long START = 1717200000000L;

    @Rule
    public StubServerRule server = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aSyncedEventIsSharedToWeChatAsAPictureWithItsLink() throws Exception {
        // GET_ACCOUNTS is granted to the application before any step touches accounts.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        SignIn.asUser(server.get(), "小明");
        // insertEvent needs the user's primary calendar, so the jobs queued by sign-in run first.
        SyncRunner.runQueuedJobs();
        long event = insertEvent("产品发布会");
        AccountUtils.requestSync(app, true);
        // The sync request and its queued jobs run before the event screen opens, so the shared
        // event is a synced one.
        SyncRunner.runQueuedJobs();

        EventInfoActivity info = EventScreens.openEventInfo(event, START, START + 3600000L).get();
        EventScreens.click(info, R.id.event_share);
        final SharePicDialog dialog = (SharePicDialog) info.getFragmentManager().findFragmentByTag("SharePicDialog");
        final ImageView qrCode = (ImageView) dialog.getView().findViewById(R.id.iv_qr_code);
        // The QR code is set only once its link is ready, so the test waits until the image view
        // has a drawable.
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                return qrCode.getDrawable() != null;
            }
        });
        assertEquals("产品发布会", ((TextView) dialog.getView().findViewById(R.id.tv_title)).getText().toString());
        String link = decode(((BitmapDrawable) qrCode.getDrawable()).getBitmap());
        // The decoded link is the assertion message, shown if the prefix check fails.
        assertTrue(link, link.startsWith(server.url() + "/calendar-v2/share/page?code="));

        dialog.getView().findViewById(R.id.rl_share_to_wechat_circle).performClick();
        MainScreenData.settle();

        // The share must start an activity in the package com.tencent.mm.
        Intent toWeChat = shadowOf(info).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // Rebuilds the request from the Intent's extras to read the scene and the image that were
        // sent.
        SendMessageToWX.Req req = new SendMessageToWX.Req(toWeChat.getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // getPixels fills one ARGB int per pixel, row by row, which is the layout
        // RGBLuminanceSource takes.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // QRCodeReader throws when it finds no code, so a missing or damaged QR code fails the
        // test with that exception.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    private long insertEvent(String title) {
        // Finds the primary calendar whose account name is the signed-in user's server id.
        Cursor c = app.getContentResolver().query(CalendarContract2.CalendarColumns.contentUri, new String[]{"_id"},
                "isPrimary=1 AND account_name=?", new String[]{WpsCalendarPrefs.getInstance(app).getLatestUserServerId()}, null);
        long calendar;
        try {
            // Fails at once if that calendar does not exist yet.
            assertTrue(c.moveToFirst());
            calendar = c.getLong(0);
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendar);
        values.put("title", title);
        values.put("dtstart", START);
        values.put("dtend", START + 3600000L);
        values.put("eventTimezone", "UTC");
        // The new row's id is the last segment of the returned URI.
        return ContentUris.parseId(app.getContentResolver().insert(CalendarContract2.CalendarColumns2.contentUri, values));
    }
}
