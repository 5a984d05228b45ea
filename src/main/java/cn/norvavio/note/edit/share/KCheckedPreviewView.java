/*
 * A custom view that lays out one note's paragraphs, draws them as a scaled, shadowed page
 * preview, and can render the whole note to a JPEG file for sharing. The constructor saves an
 * empty note and hands its key to loadNote, which opens the note and builds the shared layout
 * objects: a ParagraphManager, a CachedParagraphManager over it, and a CursorLayout hit tester.
 * Measuring, drawing and preview rendering all read paragraph positions through that cached list.
 * A single tap can toggle a checkbox, which rebuilds the list, saves the note and drops the cached
 * preview file. The cancelled flag, set by cancel and cleared by resume, is polled inside the
 * rendering loops so long renders can stop early.
 */
package cn.norvavio.note.edit.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.norvavio.note.base.ThemeColors;
import cn.norvavio.note.base.AppContext;
import cn.norvavio.note.base.util.DeviceUtil;
import cn.norvavio.note.base.util.NinePatchPadding;
import com.velberia.calendar.R;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.edit.image.ImageFiles;
import cn.norvavio.note.edit.layout.CaretPosition;
import cn.norvavio.note.edit.layout.CursorLayout;
import cn.norvavio.note.edit.settings.LayoutMetrics;
import cn.norvavio.note.edit.settings.CachedParagraphManager;
import cn.norvavio.note.edit.settings.ParagraphItem;
import cn.norvavio.note.edit.settings.ParagraphManager;
import cn.norvavio.note.edit.ui.ScrollBar;
import cn.norvavio.note.edit.ui.TextRenderView;
import cn.norvavio.note.edit.ui.gesture.GestureDetector2;

import java.io.File;

/**
 * Extends TextRenderView and feeds its render-rect, visible-bounds and scroll-bar hooks from the
 * layout computed below.
 */
public class KCheckedPreviewView extends TextRenderView {

    /**
     * Set only when NoteCore.open succeeds in loadNote; the tap handler and layout objects use it,
     * so they depend on that call having returned true.
     */
    NoteCore noteDocument;

    /**
     * When true, onSingleTapUp skips hit testing and returns false, so taps change nothing.
     */
    boolean readOnly = false;

    private ScrollStateListener scrollListener;

    /**
     * Static, so it is shared by every instance; cancel nulls it, while noteLayout and pageList
     * keep their own references to the same manager.
     */
    public static ParagraphManager layoutEngine;
    private ParagraphManager noteLayout;
    /**
     * Replaced after every checkbox toggle so measuring, drawing and buildPreview see the new
     * paragraph positions.
     */
    private CachedParagraphManager pageList;
    CursorLayout hitTester;

    private GestureDetector2 gestureHandler;

    /**
     * Reused by dispatchDraw on every frame; drawPage takes a parameter of the same name that
     * hides this field.
     */
    private Rect clipRect = new Rect();

    /**
     * Filled from the share-preview dimensions in loadNote; left and right shrink the preview
     * scale, top and bottom add to the measured height, and bottom also adds to the minimum canvas
     * height.
     */
    private PageMargins pageMargins = new PageMargins();

    private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    /**
     * Scratch rect written by two methods: getLogoLayoutHeight refills it through
     * LayoutMetrics.setShareLogoBounds before reading it, and drawShadow overwrites it with the
     * shadow bounds.
     */
    private Rect logoPadding = new Rect();

    /**
     * Set by cancel and cleared by resume; buildPreview and drawPage check it inside their loops
     * to stop rendering early.
     */
    boolean cancelled = false;
    /**
     * Cached result of buildPreview, reused while the file still exists; a checkbox toggle or
     * cancel sets it to null to force a fresh render.
     */
    File previewFile = null;

    /**
     * Refreshed by updatePreviewRatio before each render; isBigPicture is true when height divided
     * by width exceeds 16/9, e.g. 2000 tall by 1080 wide gives about 1.85 against 1.78.
     */
    public ShareContentFlags sharePreviewState = new ShareContentFlags();

    public KCheckedPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // dispatchDraw clips with canvas.clipPath, which hardware-accelerated canvases support
        // only from API 18, so older devices draw this view in software.
        if (Build.VERSION.SDK_INT < 18) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Creates and saves an empty note in the note directory, then opens it by key, so the view
        // always starts with a saved, empty document.
        File dir = ImageFiles.getNoteDir(context, null, "WPSNote");

        String text = "";
        String notePath = ImageFiles.getNotePath(dir.getAbsolutePath());
        NoteCore note = NoteCore.createEmpty(notePath);
        note.parseText(text);
        note.save();
        loadNote(note.getKey());
    }

    public void setReadOnly(boolean readonly) {
        this.readOnly = readonly;
    }

    public void setScaleScrollListener(ScrollStateListener listener) {
        scrollListener = listener;
    }

    private MdCheckedListener mdCheckedListener;
    public void setOnMDCheckedListener(MdCheckedListener listener) {
        mdCheckedListener = listener;
    }

    /**
     * Only onDown and onSingleTapUp act; the other callbacks ignore the event or return false.
     */
    GestureDetector2.GestureCallback gestureListener = new GestureDetector2.GestureCallback() {
        @Override
        public boolean onDown(MotionEvent e) {
            onGestureDown();
            return false;
        }

        @Override
        public void onShowPressed(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            boolean handled = false;
            if (!readOnly) {
                MotionEvent copy = MotionEvent.obtain(e);
                // Converts view coordinates to absolute content coordinates before hit testing.
                int x = toAbsoluteX((int) copy.getX());
                int y = toAbsoluteY((int) copy.getY());
                CaretPosition caret = hitTester.findCaretAt(x, y);
                if (caret != null) {
                    handled = true;
                    // When clippedStart is set on the caret, the paragraph's checkbox is toggled;
                    // otherwise only onUncheckedTap is reported.
                    if (caret.clippedStart) {
                        noteDocument.getCursor().toggleCheckbox(caret.paragraph);
                        // Lays out up to scrollY plus two view heights, then wraps the result in a
                        // new CachedParagraphManager so later reads see the toggled paragraph.
                        noteLayout.layoutItems(getLookaheadBottom());
                        pageList = new CachedParagraphManager(noteLayout);
                        // Dropping the cached file makes the next buildPreview render the changed
                        // note instead of returning the stale image.
                        previewFile = null;
                        // Saves before calling the listener, which receives the whole note text
                        // after the toggle.
                        noteDocument.saveIfPending();
                        if (mdCheckedListener != null) {
                            mdCheckedListener.onCheckedTap(noteDocument.toText());
                        }
                        invalidate();
                    } else {
                        if (mdCheckedListener != null) {
                            mdCheckedListener.onUncheckedTap();
                        }
                    }
                } else {
                    // A tap that hits no caret position is reported as unhandled.
                    handled = false;
                }
            }
            return handled;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onUp(MotionEvent e) {
        }
    };

    /**
     * Passed to ParagraphManager and ScrollBar; it always reports not read-only and not share
     * mode, regardless of the readOnly field.
     */
    LayoutMetrics.EditorState layoutCallback = new LayoutMetrics.EditorState() {
        @Override
        public boolean isLoaded() {
            return KCheckedPreviewView.this.isTextLoaded();
        }

        @Override
        public boolean isSelectionVisible() {
            return KCheckedPreviewView.this.isSelectionShown();
        }

        @Override
        public boolean isReadOnly() {
            return false;
        }

        @Override
        public boolean isShareMode() {
            return false;
        }
    };
    private Drawable backgroundDrawable;

    /**
     * Sets the content rect before opening the note: width is screen width minus both side
     * margins, e.g. 1080 - 2 × 48 = 984, and height is the screen height. Returns false and keeps
     * the previous state if the note cannot be opened.
     */
    public boolean loadNote(String path) {
        setFocusable(true);
        setFocusableInTouchMode(true);

        LayoutMetrics.init(AppContext.getContext());
        int contentWidth = DeviceUtil.getScreenWidth(getContext())
                - getResources().getDimensionPixelSize(R.dimen.note_edit_margin_leftright) * 2;
        int w = contentWidth;
        int h = DeviceUtil.getScreenHeight(getContext());
        LayoutMetrics.updateContentRect(new Rect(0, 0, w, h), true);

        NoteCore opened = NoteCore.open(path);
        if (opened == null) {
            return false;
        }
        this.noteDocument = opened;

        // The engine, the cached list and the hit tester all share this document and this engine,
        // so they must be rebuilt together.
        layoutEngine = new ParagraphManager(noteDocument, layoutCallback);
        noteLayout = layoutEngine;
        pageList = new CachedParagraphManager(layoutEngine);
        hitTester = new CursorLayout(noteDocument, layoutEngine, AppContext.getContext());

        this.gestureHandler = new GestureDetector2(getContext(), gestureListener);
        this.backgroundDrawable = ThemeColors.getDrawable(R.drawable.note_edit_background, ThemeColors.ColorLevel.one);
        ((BitmapDrawable)backgroundDrawable).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        pageMargins.setMargins(getResources().getDimensionPixelSize(R.dimen.note_edit_share_preview_page_margin_left),
                getResources().getDimensionPixelSize(R.dimen.note_edit_share_preview_page_margin_top),
                getResources().getDimensionPixelSize(R.dimen.note_edit_share_preview_page_margin_right),
                getResources().getDimensionPixelSize(R.dimen.note_edit_share_preview_page_margin_bottom));

        ScrollBar o = new ScrollBar(this, layoutCallback);
        setTextScrollBar(o);
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Relayouts at the parent's measured width first, then keeps that width and sets height to
        // content height plus the top and bottom page margins.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateLayout();
        int w = getMeasuredWidth();
        int h = getContentHeight() + pageMargins.top + pageMargins.bottom;
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Render bounds are set to the whole view only while still empty, so later growth by
        // dispatchDraw is not undone.
        setVisibleBounds(left, top, right, bottom);
        if (getRenderRect().isEmpty()) {
            setRenderBounds(0, 0, getWidth(), getHeight());
        }
    }
    private Paint pagePaint;

    /**
     * Floor used by getContentHeight so an empty note still measures 10 px tall.
     */
    private int getMinContentHeight() {
        return 10;
    }

    private void updateLayout() {
        // Content width is the measured width minus both side margins; every item is then relaid
        // out from the content top.
        int w = getMeasuredWidth() - getResources().getDimensionPixelSize(R.dimen.note_edit_margin_leftright) * 2;
        LayoutMetrics.updateContentRect(new Rect(0, 0, w, getMeasuredWidth()), true);
        pageList.relayoutFrom(LayoutMetrics.getContentTop());
        invalidate();
    }

    /**
     * Uses the bottom of the last laid-out item; a null or empty list gives the 10 px minimum.
     */
    private int getContentHeight() {
        int height = 0;
        if (pageList != null && pageList.getCount() > 0) {
            int lastIndex = pageList.getCount() - 1;
            ParagraphItem lastItem = pageList.getOrCreateItem(lastIndex);
            height = lastItem.getBottom();
        }
        int minContentHeight = getMinContentHeight();
        return (height < minContentHeight) ? minContentHeight : height;
    }

    /**
     * Status values set by buildPreview: 0 success, 1 directory creation failed, 2 any other
     * failure, 3 cancelled during sliced rendering.
     */
    public class PreviewResult {
        File file;
        int status;

        public PreviewResult(File f, int s) {
            file = f;
            status = s;
        }
    }

    /**
     * Plain themes use the bottom page margin. Other themes scale the bottom picture to the
     * preview width, e.g. a 500 × 100 drawable at width 1000 gives 100 × 2 = 200; a zero intrinsic
     * width gives 0.
     */
    private int getBottomPicHeight(float previewWidth){
        int orirealpicheight = 0;
        if (ThemeColors.isPlainTheme()) {
            orirealpicheight = getResources().getDimensionPixelSize(R.dimen.note_edit_share_preview_page_margin_bottom);
        } else {
            Drawable bottompic = ThemeColors.getThemeDrawable(ThemeColors.ThemeDrawableKey.bottompic);
            if (bottompic.getIntrinsicWidth() == 0) { //容灾，避免除0
                orirealpicheight = 0;
            } else {
                float scale = previewWidth / bottompic.getIntrinsicWidth();
                orirealpicheight = (int) (bottompic.getIntrinsicHeight() * scale);
            }
        }
        return orirealpicheight;
    }

    /**
     * Stretches the theme bottom picture across the full width of bounds, anchored to its bottom
     * edge at its scaled height.
     */
    private void drawBottomPic(Canvas c, Rect bounds) {
        Drawable d = ThemeColors.getThemeDrawable(ThemeColors.ThemeDrawableKey.bottompic);
        if (d == null || d.getIntrinsicWidth() == 0) {//容灾，避免除0或空指针
            return;
        }
        int orirealpicheight2 = getBottomPicHeight((float) bounds.width());
        d.setBounds(bounds.left, bounds.bottom - orirealpicheight2, bounds.right, bounds.bottom);
        d.draw(c);
    }

    private void updatePreviewRatio(int pageTotalHeight, int pageTotalWidth) {
        float ratio = (float) pageTotalHeight / (float) pageTotalWidth;
        // Compares the rendered height against the 16:9 portrait ratio before analyzeNote inspects
        // the paragraph list.
        sharePreviewState.isBigPicture = ratio > (16 / 9F);
        ShareContentFlags.analyzeNote(sharePreviewState, pageList);
    }

    /**
     * Returns the cached file when it still exists. Otherwise it renders the whole page into one
     * bitmap, and any Throwable, including a failed save, falls through to rendering in
     * view-height slices.
     */
    KCheckedPreviewView.PreviewResult buildPreview() {
        if (previewFile != null && previewFile.exists()) {
            return new PreviewResult(previewFile, 0);
        }
        int width = getWidth();
        int height = getContentHeight() + getLogoLayoutHeight();
        updatePreviewRatio(height, width);
        ScreenshotCache cache = new ScreenshotCache(AppContext.getContext());
        // Clears old cached output before writing a new screenshot.
        cache.clearCache();
        Rect boundRect = new Rect(0, 0, width, height);
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            drawPage(c, new Rect(0, 0, width, height), false, false);
            if (!ThemeColors.isPlainTheme()) {
                drawBottomPic(c, boundRect);
            }
            File file = cache.getScreenshotFile(false);
            // Cancellation is checked only after the full draw, and in this path it returns null
            // rather than status 3.
            if (cancelled) {
                return null;
            }
            if (!cache.saveJpeg(bitmap, file)) {
                // Throwing here sends a failed save into the sliced fallback below.
                throw new RuntimeException("Failed to save preview image");
            }
            previewFile = file;
            return new PreviewResult(file, 0);
        } catch (Throwable e) {
            // 整图失败时按视图高度分片绘制再合并
            try {
                Rect tmpRect = new Rect();
                int viewHeight = getHeight();
                // Uses the raw bottom of the last item, without the 10 px floor; e.g. 2500 content
                // over a 1000 view gives ceil(2.5) = 3 slices.
                int contentHeight = pageList.getOrCreateItem(pageList.getCount() - 1).getBottom();
                double sliceCount = Math.ceil(contentHeight / (float) viewHeight);
                // A half-width, half-height bitmap is passed to mergeSlices along with the full
                // width, e.g. 540 × 1350 for a 1080 × 2700 page.
                int picWidth = width / 2;
                int logoHeight = getLogoLayoutHeight();
                height = contentHeight + logoHeight;
                int picHeight = height / 2;
                Bitmap bitmap = Bitmap.createBitmap(picWidth, picHeight, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas();
                int top = 0;
                for (int i = 0; i < sliceCount; i++) {
                    if (cancelled) {
                        return new PreviewResult(null, 3);
                    }
                    // Each slice spans one view height. When the last slice would pass the content
                    // end, it is cut to the full height including the logo area: with content
                    // 2500, view 1000 and logo 200, the third slice becomes 2000 to 2700.
                    tmpRect.set(0, top, width, top + viewHeight);
                    boolean isLast = (i == sliceCount - 1);
                    if (isLast && tmpRect.bottom > contentHeight) {
                        tmpRect.bottom = height;
                    }
                    Bitmap slice = Bitmap.createBitmap(width, tmpRect.height(), Bitmap.Config.ARGB_8888);
                    c.setBitmap(slice);
                    // Only the last slice draws the theme bottom picture, at the bottom of its own
                    // rect.
                    drawPage(c, tmpRect, i == (sliceCount - 1), i == (sliceCount - 1));
                    cache.appendSlice(slice);
                    // Detaches the slice so the same Canvas can draw into the next one.
                    c.setBitmap(null);
                    top += viewHeight;
                }
                if (cancelled) {
                    return new PreviewResult(null, 3);
                }
                File file = cache.mergeSlices(width, bitmap);
                previewFile = file;
                return new PreviewResult(file, 0);
            } catch (ScreenshotCache.DirCreateException e1) {
                // Both failure paths clear partial slices before reporting a status.
                cache.clearCache();
                e1.printStackTrace();
                return new PreviewResult(null, 1);
            } catch (Throwable t) {
                cache.clearCache();
                t.printStackTrace();
                return new PreviewResult(null, 2);
            }
        }
    }

    /**
     * Shifts the canvas so clipRect's top-left maps to the bitmap origin, paints the tiled
     * background, then draws items that overlap the rect. It skips items ending above the rect and
     * stops at the first item starting below it.
     */
    private void drawPage(Canvas canvas, Rect clipRect, boolean isLastSlice, boolean showBottomArea) {
        canvas.save();
        canvas.translate(-clipRect.left, -clipRect.top);

        drawBackground(canvas, clipRect);

        int count = pageList.getCount();
        for (int i = 0; i < count; i++) {
            if (cancelled) {
                return;
            }
            ParagraphItem item = pageList.getOrCreateItem(i);
            int bottom = item.getTop() + item.getHeight();
            if (bottom < clipRect.top) {
                continue;
            }
            if (item.getTop() > clipRect.bottom) {
                break;
            }
            item.draw(canvas, true);
        }

        if (showBottomArea && !ThemeColors.isPlainTheme()) {
            drawBottomPic(canvas, clipRect);
        }
        canvas.restore();
    }

    private float getPreviewScaleValue() {
        float previewWidth = getMeasuredWidth();
        // Shrinks the page by its side margins, e.g. (1080 - 40 - 40) / 1080 ≈ 0.926, applied to
        // both axes.
        float scale = (previewWidth - pageMargins.left - pageMargins.right) / previewWidth;
        return scale;
    }

    private Paint logoPaint;
    private Paint logoLinePaint;
    private Paint borderPaint;

    private Path roundRectPath(Rect rect) {
        // Corner radius comes from a dimension resource; dispatchDraw clips the bottom picture to
        // this shape.
        int radius = getResources().getDimensionPixelSize(R.dimen.note_edit_share_page_round_rect_radius);
        Path path = new Path();
        RectF rectF = new RectF(rect);
        path.addRoundRect(rectF, radius, radius, Path.Direction.CCW);
        return path;
    }

    private void drawBackground(Canvas canvas, Rect rect) {
        backgroundDrawable.setBounds(rect);
        backgroundDrawable.draw(canvas);
    }

    private Drawable logoDrawable;

    private Drawable getLogoDrawable() {
        if (logoDrawable == null) {
            logoDrawable = ThemeColors.getDrawable(R.drawable.note_edit_share_logo_icon, ThemeColors.ColorLevel.ten);
        }
        return logoDrawable;
    }

    /**
     * Decodes the shadow nine-patch on each call and grows outerRect by the nine-patch padding, so
     * the shadow surrounds the page instead of covering it.
     */
    private void drawShadow(Canvas canvas, Rect outerRect) {
        Bitmap bmp = null;
        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.note_edit_share_shadow);
        NinePatch patch = new NinePatch(bmp, bmp.getNinePatchChunk(), null);
        NinePatchDrawable drawable = new NinePatchDrawable(patch);
        NinePatchPadding padding = NinePatchPadding.parse(bmp.getNinePatchChunk());
        logoPadding.set(outerRect);
        logoPadding.left -= padding.rect.left;
        logoPadding.top -= padding.rect.top;
        logoPadding.right += padding.rect.right;
        logoPadding.bottom += padding.rect.bottom;
        drawable.setBounds(logoPadding);
        drawable.draw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Scales about the clip center, clips to the rounded page only while drawing the bottom
        // picture, draws the shadow unclipped, then draws the paragraphs under the same scale.
        super.dispatchDraw(canvas);

        canvas.save();

        int viewcontentheight = 0;

        int innercontent = getContentHeight();

        int logoHeight = getLogoLayoutHeight();

        canvas.getClipBounds(clipRect);
        {
            float scaleLength = getPreviewScaleValue();
            canvas.scale(scaleLength, scaleLength, clipRect.centerX(), clipRect.centerY());

            viewcontentheight = innercontent + logoHeight;

            Rect rect = new Rect(0, 0, getWidth(), viewcontentheight);
            Path rectPath = roundRectPath(rect);
            canvas.save();
            canvas.clipPath(rectPath);
            {
                if (!ThemeColors.isPlainTheme()) {
                    drawBottomPic(canvas, rect);
                }
            }
            canvas.restore();
            drawShadow(canvas, rect);
            {
                int top = 0;
                int bottom = 0;
                int count;
                ParagraphItem item;

                // 画笔记的内容
                {
                    // Clip bounds are read again after scaling, so they are in scaled page
                    // coordinates; a top above 0 means the view is scrolled.
                    canvas.getClipBounds(clipRect);

                    if (scrollListener != null) {
                        if (clipRect.top > 0) {
                            scrollListener.onScrolledDown();
                        } else {
                            scrollListener.onScrolledToTop();
                        }
                    }
                    // Items below the clip are still fetched through getOrCreateItem, without
                    // drawing, until one ends past scrollY plus two view heights.
                    int renderBottom = getLookaheadBottom();
                    count = pageList.getCount();
                    for (int i = 0; i < count; i++) {
                        item = pageList.getOrCreateItem(i);
                        top = item.getTop() + item.getHeight();
                        // Holds the bottom of the last item visited, which sizes the minimum
                        // render height below.
                        bottom = top;
                        if (top < clipRect.top) {
                            continue;
                        }
                        if (item.getTop() > clipRect.bottom) {
                            if (top > renderBottom) {
                                break;
                            }
                        } else {
                            item.draw(canvas, true);
                        }
                    }

                    Rect shareRect = getRenderRect();
                    // Grows the render rect downward when it is shorter than the page needs; it
                    // never shrinks here.
                    int minCanvasHeight = getMinCanvasHeight(bottom);
                    if (shareRect.height() < minCanvasHeight) {
                        setRenderBounds(shareRect.left, shareRect.top, shareRect.right, minCanvasHeight);
                    }
                }
            }
            canvas.restore();
            // Drawn after the outer restore, so it is not affected by the preview scale.
            if (isScrollFinished != null) {
                isScrollFinished.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureHandler.onTouchEvent(event);
        return true;
    }

    protected int getLookaheadBottom() {
        // Layout and draw look ahead two view heights past the current scroll position.
        return getScrollY() + getHeight() * 2;
    }

    private int getMinCanvasHeight(int bottom) {
        int logoHeight = getLogoLayoutHeight();
        bottom += logoHeight;
        bottom += pageMargins.bottom;
        // Takes the larger of title height plus visible height, or the last item bottom plus logo
        // height plus bottom margin.
        return Math.max(pageList.getTitleHeight() + getVisibleRect().height(), bottom);
    }

    private int getLogoLayoutHeight() {
        LayoutMetrics.setShareLogoBounds(logoPadding);
        Paint paint = getLogoPaint();
        paint.getFontMetrics(fontMetrics);
        // Logo area is one text line, descent minus ascent, plus the logo padding's top and
        // bottom.
        int logoContentHeight = (int) (fontMetrics.descent - fontMetrics.ascent + logoPadding.top + logoPadding.bottom);

        if (ThemeColors.isPlainTheme()) {
            return logoContentHeight;
        } else {
            // Non-plain themes use the scaled bottom picture height whenever it is taller than the
            // text area.
            int biggerheight = getBottomPicHeight((float) getWidth());
            if (biggerheight > logoContentHeight) {
                return biggerheight;
            }
        }

        return logoContentHeight;
    }

    /**
     * Paints here are created lazily once and keep their first theme colors afterwards.
     */
    private Paint getLogoPaint() {
        if (logoPaint == null) {
            int logoFontSize = getResources().getDimensionPixelSize(R.dimen.note_edit_share_logo_text_size);
            logoPaint = new Paint();
            logoPaint.setColor(ThemeColors.getColor(R.color.note_edit_share_logo_text_color, ThemeColors.ColorLevel.ten));
            logoPaint.setAntiAlias(true);
            logoPaint.setTextSize(logoFontSize);
        }
        return logoPaint;
    }

    private Paint getLogoLinePaint() {
        if (logoLinePaint == null) {
            logoLinePaint = new Paint();
            logoLinePaint.setColor(ThemeColors.getColor(R.color.note_edit_share_logo_line_color, ThemeColors.ColorLevel.ten));
            logoLinePaint.setAntiAlias(true);
        }
        return logoLinePaint;
    }

    public Paint getPreviewBorderPaint() {
        if (borderPaint == null) {
            borderPaint = new Paint();
            // A stroke width of 0 draws hairline borders, one pixel wide at any scale.
            borderPaint.setStrokeWidth(0);
            int borderColor = ThemeColors.getColor(R.color.note_edit_share_border_color, ThemeColors.ColorLevel.three);
            borderPaint.setColor(borderColor);
            borderPaint.setStyle(Paint.Style.STROKE);
        }
        return borderPaint;
    }

    public Paint getPreviewPagePaint() {
        if (pagePaint == null) {
            pagePaint = new Paint();
            pagePaint.setStyle(Paint.Style.FILL);
            Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.note_edit_background);
            // Tiles the background bitmap in both directions, so a fill with this paint repeats
            // it.
            BitmapShader shader = new BitmapShader(backgroundBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            pagePaint.setShader(shader);
        }
        return pagePaint;
    }

    /**
     * Pixel margins around the scaled preview page, set once in loadNote.
     */
    public static class PageMargins {
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;

        void setMargins(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }
    /**
     * Called from dispatchDraw on every frame, not only when the scroll state changes.
     */
    public interface ScrollStateListener {
        void onScrolledToTop();

        void onScrolledDown();
    }

    public boolean refreshScroll() {
        // True while a rendered preview file is cached.
        return this.previewFile != null;
    }

    public void resume() {
        // Clears cancellation and relays out so drawing can continue after cancel.
        cancelled = false;
        updateLayout();
    }

    public void cancel() {
        cancelled = true;
        previewFile = null;
        // Clears only the static reference; this view's own layout fields stay set.
        layoutEngine = null;
    }

    public interface MdCheckedListener {
        void onUncheckedTap();

        /**
         * Receives the full note text after a checkbox toggle has been saved.
         */
        void onCheckedTap(String checkedText);
    }
}
