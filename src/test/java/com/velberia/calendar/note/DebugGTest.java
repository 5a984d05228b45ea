package com.velberia.calendar.note;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.velberia.calendar.R;
import com.velberia.calendar.note.testing.NoteEditorDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = DebugGTest.App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DebugGTest {
    public static class App extends cn.norvavio.note.base.AppContext {
        public void onAppCreate() { cn.norvavio.note.base.ThemeColors.setProvider(new com.velberia.calendar.theme.ThemeResources()); }
        public String getExtraString() { return null; }
        public String getExtraValue() { return null; }
        public String getExtraLabel() { return null; }
        public String getExtraTag() { return null; }
    }
    static void shot(View v, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        FileOutputStream out = new FileOutputStream("/tmp/g/" + name + ".png");
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void debug() throws Exception {
        NoteEditorDriver screen = NoteEditorDriver.open("## **标题**\n### **小标题**\n正文 **粗体** *斜体* ~下划线~ ~~删除线~~\n* 项目\n0. 第一\n0. 第二\n- [ ] 待办\n- [x] 已办\n");
        screen.tapAt(2, 3);
        shot(screen.activity.getWindow().getDecorView(), "editor1");
        shot(screen.activity.getWindow().getDecorView(), "editor2");
        screen.click(R.id.bottom_item_format);
        shot(screen.activity.getWindow().getDecorView(), "editor3");
        screen.longPressAt(2, 4);
        shot(screen.activity.getWindow().getDecorView(), "editor4");
    }
}
