/*
 * Holds one process-wide redraw callback bound to an editor view. init must run before get, and
 * reset drops the callback so get throws again.
 */
package cn.norvavio.note.edit.image;

import android.graphics.Rect;

import cn.norvavio.note.edit.KEditorView;
import cn.norvavio.note.edit.settings.ParagraphItem;

public class PictureLoadCallbacks {

    private static RedrawCallback callback = null;

    public static void init(final KEditorView view) {
        callback = new RedrawCallback() {
            @Override
            public void onRedraw(final ParagraphItem item, final Rect rect) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // The copy keeps the caller's rect unchanged. Adding the item's top turns
                        // paragraph-relative bounds into view coordinates before that area is
                        // invalidated.
                        Rect r = new Rect(rect);
                        r.offset(0, item.getTop());
                        view.invalidate(r);
                    }
                });
            }
        };
    }

    public static RedrawCallback get() {
        if (callback == null) {
            throw new RuntimeException("you need to init KPictureImageLoadCallback");
        }
        return callback;
    }

    public static void reset() {
        callback = null;
    }

    public interface RedrawCallback {
        void onRedraw(ParagraphItem item, Rect bounds);
    }
}
