/*
 * Static, process-wide holder for the note editor's layout geometry and shared icons. init stores
 * the Context, reads the title bar height and clears the cached drawables; updateContentRect then
 * derives the content rectangle and prefix sizes from dimension resources, and it must run before
 * the indent and prefix-width getters give real values. ParagraphItem, PictureItem and
 * TitleParagraphItem read these values to place text, checkboxes, numbers, bullets and pictures,
 * while the icons load lazily on first request and are reused until the next init.
 */
package cn.norvavio.note.edit.settings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.velberia.calendar.R;
import cn.norvavio.note.base.ThemeColors;

public class LayoutMetrics {
    /**
     * 编辑器状态
     */
    public interface EditorState {
        /** 编辑器是否只读 */
        boolean isReadOnly();
        /** 是否分享内容状态 */
        boolean isShareMode();
        /** 光标和选区是否显示 */
        boolean isSelectionVisible();

        /** 编辑器内容是否加载完成 */
        boolean isLoaded();
    }
    /** 标题栏高度 */
    private static int titleBarHeight;
    /** 内容区域(左上右下) */
    private static Rect contentRect = new Rect(0,1000, 0,0);
    /** checkbox大小 */
    private static int checkboxSize;
    /** 前缀和文字之间的间距 */
    private static int leftPadding;
    /** bullet的左间距 */
    private static int bulletLeftPadding;

    /** 光标拖动的响应半径 */
    private static int caretDragRadius;

    /**
     * Set by init and used for every resource lookup, so updateContentRect, getCaretDragRadius and
     * setShareLogoBounds all need init to have run first.
     */
    private static Context context;

    /** TextStyle-Check Image */
    private static Drawable checkIcon;
    /** TextStyle-UnCheck Image */
    private static Drawable uncheckIcon;
    private static Drawable shareLogoIcon;
    private static Drawable editIcon;
    /** bullet图标 */
    private static Drawable bulletIcon;
    /** 默认图片图标 */
    private static Drawable defaultPictureIcon;
    /**
     * Reset by every init; TitleParagraphItem lays this string out as the placeholder for an empty
     * title.
     */
    private static String currentTitle;

    /**
     * Nulling the drawables makes each getter reload its icon through ThemeColors on next use;
     * caretDragRadius, once computed, is kept across calls.
     */
    public static final void init(Context context) {
        LayoutMetrics.context = context;
        LayoutMetrics.titleBarHeight = LayoutMetrics.context.getResources().getDimensionPixelSize(R.dimen.note_edit_title_bar_height);

        LayoutMetrics.currentTitle = "";

        LayoutMetrics.checkIcon = null;
        LayoutMetrics.uncheckIcon = null;
        LayoutMetrics.shareLogoIcon = null;
        LayoutMetrics.editIcon = null;
        LayoutMetrics.bulletIcon = null;
        LayoutMetrics.defaultPictureIcon = null;
    }

    public static final Context getContext() {
        return context;
    }

    /**
     * 更新内容显示区域
     */
    public static final void updateContentRect(Rect newRect, boolean isShareContent) {
        // The left padding is always the normal dimension, while right and top switch to the share
        // dimensions when isShareContent. Example: newRect (0,0,1080,1920), left 48, right 48, top
        // 24 gives contentRect (48,24,1032,1920), width 984.
        Resources resources = context.getResources();

        // 内容区域的左边距
        int paddingLeftRight = resources.getDimensionPixelSize(R.dimen.note_edit_content_padding_left_right);

        // 内容区域的右边距
        int paddingRight = resources.getDimensionPixelSize(!isShareContent ?
                R.dimen.note_edit_content_padding_left_right :
                R.dimen.note_edit_share_content_padding_left_right);

        // 内容区域的上边距
        int paddingTop = resources.getDimensionPixelSize(!isShareContent ?
                R.dimen.note_edit_content_padding_top :
                R.dimen.note_edit_share_content_padding_top);

        // Copies newRect into the shared rect rather than keeping it, so later changes to the
        // caller's rect do not move the content area.
        contentRect.set(newRect);
        contentRect.top += paddingTop;
        contentRect.left += paddingLeftRight;
        contentRect.right -= paddingRight;

        // Prefix sizes are read here, not in init, so until the first updateContentRect
        // getPrefixWidth works with zeros.
        checkboxSize = resources.getDimensionPixelSize(R.dimen.note_edit_content_checkbox_size);
        bulletLeftPadding = resources.getDimensionPixelSize(R.dimen.note_edit_content_bullet_left_padding);
        leftPadding = resources.getDimensionPixelSize(R.dimen.note_edit_content_left_padding);
    }

    /** 获取空标题时显示的标题文字 */
    public static final String getCurrentTitle() {
        return currentTitle;
    }

    /** 获取内容区域的顶部位置 */
    public static final int getContentTop() {
        return contentRect.top;
    }

    /**
     * 获取内容区域的宽度
     */
    public static final int getContentWidth() {
        return contentRect.width();
    }

    /**
     * 获取文字可用的宽度(内容宽度减去前缀宽度)
     */
    public static final int getIndentRight(int prefixType, String prefixText, Paint paint) {
        // Text width used as the StaticLayout width. Example: content width 984 with a checkbox of
        // 60 plus leftPadding 12 gives 912.
        return getContentWidth() - getPrefixWidth(prefixType, prefixText, paint);
    }

    /**
     * 获取前缀的宽度(加上前缀和文字的间距)
     */
    private static final int getPrefixWidth(int prefixType, String prefixText, Paint paint) {
        // Types 0, 1 and 2 have no marker, 3 is a checkbox, 4 a numbered item, 5 a bullet; any
        // other value also gets no indent. Type 4 rounds by adding 0.5 then truncating:
        // bulletLeftPadding 16 plus "12." measuring 30.4 plus leftPadding 12 is 58.4, giving 58.
        int leftIndent = 0;
        if (prefixType == 0
                || prefixType == 1
                || prefixType == 2) {
            // 无前缀
        } else if (prefixType == 3) {
            // checkbox
            leftIndent = checkboxSize + leftPadding;
        } else if (prefixType == 4) {
            // 有序列表
            leftIndent = (int)((getBulletLeftPadding() + paint.measureText(prefixText) + leftPadding)+0.5f);
        } else if (prefixType == 5) {
            // bullet
            leftIndent = getBulletLeftPadding() + getBulletWidth() + leftPadding;
        }

        return leftIndent;
    }

    /**
     * 获取绘制文字的左侧位置
     */
    public static final int getIndentLeft(int prefixType, String prefixText, Paint paint) {
        // Mirrors getIndentRight, so indent left plus text width always lands on the content
        // rect's right edge whatever the prefix.
        return getContentLeft() + getPrefixWidth(prefixType, prefixText, paint);
    }

    /**
     * 获取内容区域的左边位置
     */
    public static final int getContentLeft() {
        return contentRect.left;
    }

    public static int getCaretDragRadius() {
        // Computed lazily; any value of zero or below is looked up again on the next call, and the
        // float dimension is truncated to int.
        if (caretDragRadius <= 0) {
            caretDragRadius = (int)context.getResources().getDimension(R.dimen.note_edit_caret_cursor_drag_response_radius);
        }
        return caretDragRadius;
    }

    /** 创建一个饼状扇形的path */
    public static Path createPiePath(int srcSize) {
        // The arc begins at the top centre of the srcSize square and sweeps 270 degrees clockwise
        // to the left centre; close() then returns to the top-left corner, so the upper-left
        // quarter is filled out to a square corner.
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(srcSize/2, 0);
        path.arcTo(new RectF(0, 0, srcSize, srcSize), -90,270);
        path.close();
        return path;
    }

    public static Drawable getCheckIcon() {
        // Cached in a static field until the next init; the check and uncheck icons share the same
        // ColorLevel argument.
        if (checkIcon == null) {
            checkIcon = ThemeColors.loadDrawable(R.drawable.note_edit_render_check, ThemeColors.ColorLevel.four);
        }
        return checkIcon;
    }

    public static Drawable getUncheckIcon() {
        if (uncheckIcon == null) {
            uncheckIcon = ThemeColors.loadDrawable(R.drawable.note_edit_render_uncheck, ThemeColors.ColorLevel.four);
        }
        return uncheckIcon;
    }

    public static Drawable getBulletIcon() {
        if (bulletIcon == null) {
            bulletIcon = ThemeColors.loadDrawable(R.drawable.note_edit_bullet_icon, ThemeColors.DrawableScale.one);
        }
        return bulletIcon;
    }

    public static int getCheckboxSize() {
        return checkboxSize;
    }

    public static int getLeftPadding() {
        return leftPadding;
    }

    public static int getBulletLeftPadding() {
        return bulletLeftPadding;
    }

    public static int getBulletWidth() {
        // Reading the width loads the bullet drawable if it is not cached yet, so a type 5
        // prefix-width call triggers that load.
        return getBulletIcon().getIntrinsicWidth();
    }

    public static void setShareLogoBounds(Rect bounds) {
        Resources resources = context.getResources();
        // The four margin dimensions are written straight in as the left, top, right and bottom
        // coordinates, overwriting the caller's Rect in place.
        bounds.set(resources.getDimensionPixelSize(R.dimen.note_edit_share_logo_margin_left),
                resources.getDimensionPixelSize(R.dimen.note_edit_share_logo_margin_top),
                resources.getDimensionPixelSize(R.dimen.note_edit_share_logo_margin_right),
                resources.getDimensionPixelSize(R.dimen.note_edit_share_logo_margin_bottom));
    }

    public static Drawable getDefaultPictureIcon() {
        if (defaultPictureIcon == null) {
            defaultPictureIcon = ThemeColors.loadDrawable(R.drawable.note_edit_picture_default, ThemeColors.ColorLevel.ten);
        }
        return defaultPictureIcon;
    }
}
