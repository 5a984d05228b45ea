/*
 * Clips the ImageView's normal drawing to a rounded rectangle; the corner radius, in pixels, is
 * read once from a dimension resource.
 */
package com.velberia.calendar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velberia.calendar.R;

/**
 * An ImageView whose picture is drawn with rounded corners (the avatar of the profile screen).
 */
public class RoundRectImageView extends ImageView {
    private final Path clip = new Path();
    private final RectF bounds = new RectF();
    private final float radius;

    public RoundRectImageView(Context context) {
        this(context, null);
    }

    public RoundRectImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundRectImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        radius = context.getResources().getDimension(R.dimen.round_rect_image_radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip path is rebuilt on every draw from the current size, so it follows any resize.
        bounds.set(0, 0, getWidth(), getHeight());
        clip.reset();
        clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // Saving first and restoring to that count drops the clip once the picture is drawn, so
        // later drawing on this canvas is not clipped.
        int save = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
