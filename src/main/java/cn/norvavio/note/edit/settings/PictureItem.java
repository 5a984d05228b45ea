/*
 * Places and draws the picture of a picture paragraph. The constructor resolves the image file in
 * the note's directory and fixes the bounds once: images wider than the content are scaled to
 * content width and left-aligned, narrower ones are centred. draw uses a cached bitmap or a
 * synchronous decode when the editor is loaded and not in share mode; otherwise it paints a
 * placeholder and starts AsyncImageLoader, whose result triggers the redraw callback with the
 * owner and bounds. A selection tint goes over the picture when it lies inside a non-collapsed
 * selection.
 */
package cn.norvavio.note.edit.settings;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import cn.norvavio.note.core.MarkdownImage;
import cn.norvavio.note.core.Paragraph;
import cn.norvavio.note.core.Selection2;
import cn.norvavio.note.edit.image.AsyncImageLoader;
import cn.norvavio.note.edit.image.BitmapCache;
import cn.norvavio.note.edit.image.PictureLoadCallbacks;
import cn.norvavio.note.edit.settings.LayoutMetrics.EditorState;
import cn.norvavio.note.edit.textstyle.TextStyle;

import java.io.File;

public class PictureItem {
    ParagraphItem owner;
    Paragraph paragraph;
    TextStyle styles;
    /**
     * 原始图片路径
     */
    File imageFile;
    /**
     * 图片绘制的区域
     */
    Rect bounds;

    /**
     * Fetched once at construction; when null, async load results cause no redraw.
     */
    private PictureLoadCallbacks.RedrawCallback callback;

    PictureItem(ParagraphItem owner, Paragraph p, TextStyle styles) {
        this.owner = owner;
        this.paragraph = p;
        this.styles = styles;
        callback=PictureLoadCallbacks.get();
        initBounds();
    }

    /**
     * 获取指定图片最后的显示的区域
     */
    private void initBounds() {
        MarkdownImage image = paragraph.content.getPicture();
        // The picture's url is resolved as a child path of the note's directory.
        imageFile = new File(paragraph.note.getDirectory(), image.getUrl());

        Rect b = new Rect(0, 0, image.getWidth(), image.getHeight());

        // Example with content left 48 and width 1000: a 2000x1000 image has ratio 2 and becomes
        // (48,0,1048,500); a 600x400 image is offset by 200 + 48 to (248,0,848,400).
        if (b.width()>LayoutMetrics.getContentWidth()) {
            // 整体缩小图片大小
            float ratio = (float) b.width() / LayoutMetrics.getContentWidth();
            int myHeight = (int) (b.height() / ratio);

            // 居左
            b.left = LayoutMetrics.getContentLeft();
            b.right = b.left + LayoutMetrics.getContentWidth();
            b.bottom = b.top + myHeight;
        } else {
            // 居中处理
            b.offset((LayoutMetrics.getContentWidth() - b.width()) / 2+LayoutMetrics.getContentLeft(), 0);
        }
        bounds = b;
    }

    public int getHeight() {
        // Excludes styles.spacing, which ParagraphItem.getHeight adds.
        return bounds.height();
    }

    private void drawPlaceholder(Canvas canvas, Rect bounds) {
        // The fill covers the whole area, then the icon is centred and clipped so a large icon
        // cannot spill past the bounds.
        canvas.drawRect(bounds, styles.getEmptyPicturePaint());

        canvas.save();
        canvas.clipRect(bounds);

        Drawable bmp = LayoutMetrics.getDefaultPictureIcon();
        // Example: bounds width 600 and icon width 96 place the icon 252 from the left edge.
        int left = bounds.left + (bounds.width()-bmp.getIntrinsicWidth())/2;
        int top = bounds.top + (bounds.height()-bmp.getIntrinsicHeight())/2;
        bmp.setBounds(left,top, left+bmp.getIntrinsicWidth(),top+bmp.getIntrinsicHeight());
        bmp.draw(canvas);

        canvas.restore();
    }

    public void draw(Canvas canvas, boolean alwaysNoHighlightImage) {
        try {
            Bitmap bmp = loadBitmap();
            if (bmp != null) {
                // A null source rect scales the whole bitmap into bounds.
                canvas.drawBitmap(bmp, null, bounds, null);
            } else {
                // show placeholder
                drawPlaceholder(canvas, bounds);
                // load image asynchronously to update cache

                AsyncImageLoader.getInstance()
                        .load(getImagePath(), bounds,paragraph.note.getMeta().getId())
                        .load(new AsyncImageLoader.LoadListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onResult(Object result) {
                                // The result itself is ignored; the callback only asks for a
                                // redraw, so the next draw goes through loadBitmap again.
                                if (callback!=null) {
                                    callback.onRedraw(owner,bounds);
                                }
                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });
            }
            // 图片在选区内时绘制选区遮罩
            if (!alwaysNoHighlightImage && isInSelection() && !paragraph.note.getCursor().isCollapsed()) {
                // Drawn after the bitmap or placeholder so the tint lies on top.
                canvas.drawRect(bounds, styles.getSelectionPaint());
            }
        } catch (Exception ex) {
        }
    }

    private boolean isInSelection() {
        // A paragraph after the start paragraph and up to the end paragraph counts as selected
        // regardless of the end offset; the start paragraph counts only when the selection starts
        // at offset 0. Example: start (2,0) and end (5,3) select paragraphs 2 to 5, start (2,1)
        // only 3 to 5.
        boolean selected = true;
        Selection2 sel = paragraph.note.getCursor();
        if (sel.isCollapsed()) {
            selected = false;
        } else {
            Selection2.Position start = sel.getCursor();
            Selection2.Position end = sel.getEnd();

            int index = paragraph.note.getLines().indexOf(paragraph);
            if (index == start.getParagraphIndex()) {
                if (start.getOffset() >= 1) {
                    selected = false;
                }
            } else if (index <= start.getParagraphIndex() || index > end.getParagraphIndex()) {
                selected = false;
            }
        }
        return selected;
    }

    public Bitmap loadBitmap() {
        Bitmap bmp;
        try {
            // get bitmap from cache
            String path = getImagePath();
            // Cache entries are looked up by path together with the bounds width and height.
            bmp = BitmapCache.getInstance().get(path, bounds.width(), bounds.height());
            if (bmp != null) {
                return bmp;
            }

            EditorState state = owner.state;
            // No synchronous decode before the editor finishes loading or in share mode; returning
            // null makes draw show the placeholder and start the async load.
            if (!state.isLoaded() || state.isShareMode()) {
                bmp = null;
            } else {
                // load bitmap into cache synchronously
                boolean loaded = BitmapCache.getInstance().preload(path, bounds.width(), bounds.height());
                if (loaded) {
                    // get again from cache
                    bmp = BitmapCache.getInstance().get(path, bounds.width(), bounds.height());
                } else {
                    bmp = null;
                }
            }
        } catch (Exception ex) {
            // Any exception during lookup or preload yields null, so draw falls back to the
            // placeholder.
            bmp = null;
        }
        return bmp;
    }

    public Rect getBounds() {
        return bounds;
    }

    public String getImagePath() {
        return imageFile.getAbsolutePath();
    }
}
