package cn.norvavio.note.edit.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.edit.image.ImageFiles;

/** The description preview of the event editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(application = com.velberia.calendar.note.testing.NoteTestApplication.class)
public class KCheckedPreviewViewTest {

    @Test
    public void tickingACheckboxInThePreviewChangesTheDescription() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NoteCore note = NoteCore.createEmpty(ImageFiles.getNotePath(
                ImageFiles.getNoteDir(activity, null, "preview1").getAbsolutePath()));
        note.parseText("- [ ] 买菜\n- [ ] 取快递\n");
        note.save();
        KCheckedPreviewView preview = new KCheckedPreviewView(activity, null);
        final String[] changed = new String[1];
        preview.setOnMDCheckedListener(new KCheckedPreviewView.MdCheckedListener() {
            @Override
            public void onUncheckedTap() {
            }

            @Override
            public void onCheckedTap(String checkedText) {
                changed[0] = checkedText;
            }
        });
        preview.loadNote(note.getKey());
        activity.setContentView(preview);
        shadowOf(Looper.getMainLooper()).idle();

        int y = KCheckedPreviewView.layoutEngine.getOrCreateItem(1).getTop() + 4;
        long down = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 2, y, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 2, y, 0));

        assertEquals("- [ ] 买菜\n- [x] 取快递\n", changed[0]);
        assertEquals("- [ ] 买菜\n- [x] 取快递\n", NoteCore.readText(note.getKey()));
    }
}
