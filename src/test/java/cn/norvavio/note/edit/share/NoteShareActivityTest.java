/*
 * Drives the editor's share flow under Robolectric. A fake chat app is registered for image sends,
 * and the editor starts the share screen. The test then checks that picking that app sends an
 * image Intent whose content URI points at a non-empty file in a cache folder.
 */
package cn.norvavio.note.edit.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.velberia.calendar.R;
import com.velberia.calendar.note.testing.NoteEditorDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Sharing the description as a picture from the editor's title bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteShareActivityTest {

    /**
     * Runs after every test, passed or failed, so screens the driver opened are closed.
     */
    @After
    public void closeScreens() {
        NoteEditorDriver.closeAll();
    }

    @Test
    public void theNoteIsSharedAsAnImageToAnotherApp() throws Exception {
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.tencent.mm";
        chat.activityInfo.name = "com.tencent.mm.ui.tools.ShareImgUI";
        chat.activityInfo.applicationInfo = new ApplicationInfo();
        chat.activityInfo.applicationInfo.packageName = "com.tencent.mm";
        chat.nonLocalizedLabel = "微信";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), chat);

        NoteEditorDriver editor = NoteEditorDriver.open("- [ ] 买菜\n**重要**\n");
        editor.click(R.id.note_edit_title_share);
        editor.controller.pause();
        // Robolectric only records started activities, so the share screen is built by hand from
        // the Intent the editor started.
        Intent open = shadowOf(editor.activity).getNextStartedActivity();
        ActivityController<NoteShareActivity> share = Robolectric.buildActivity(NoteShareActivity.class, open).setup();

        share.get().findViewById(R.id.note_edit_share_share).performClick();
        Dialog dialog = null;
        // Polls up to 200 times 20 ms, about 4 seconds, idling the main looper each time, until
        // the latest dialog is showing.
        for (int i = 0; i < 200 && (dialog == null || !dialog.isShowing()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog instanceof ShareDialog);
        RecyclerView targets = (RecyclerView) dialog.findViewById(R.id.share_recycler);
        // Measuring and laying out the list creates its item views; without that,
        // findViewHolderForAdapterPosition returns null.
        targets.measure(0, 0);
        targets.layout(0, 0, 480, 800);
        assertEquals(2, targets.getAdapter().getItemCount());
        // Position 1 is the registered app, and the sent Intent must name its component.
        targets.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent sent = shadowOf(share.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", sent.getComponent().getClassName());
        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.velberia.calendar.fileprovider", image.getAuthority());
        // The URI's first path segment shows whether the file sits in the internal or the external
        // cache folder.
        File cache = "cache".equals(image.getPathSegments().get(0))
                ? share.get().getCacheDir() : share.get().getExternalCacheDir();
        assertTrue(new File(cache, ".share/" + image.getLastPathSegment()).length() > 0);
    }
}
