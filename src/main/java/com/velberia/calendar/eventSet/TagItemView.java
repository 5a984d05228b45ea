/*
 * A tag is drawn as a round badge. The badge shows either an icon or the first letter of the tag's
 * name, plus a use count and a delete button. XML attributes are read into a TagItemViewData, and
 * fillData pushes that data into the child views and the paint colour. onDraw paints the circle,
 * and its look depends on the sensitized flag and the pressed state. setTagSensitized and
 * setPressed both call invalidate so the circle is redrawn, and onCreateDrawableState adds the
 * custom sensitized state to the drawable state.
 */
package com.velberia.calendar.eventSet;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberia.calendar.R;

public class TagItemView extends RelativeLayout {
    /**
     * Custom drawable state that is merged in while the tag is sensitized, so selectors in the
     * inflated layout can match on it.
     */
    private static final int[] STATE_TAG_SENSITIZED = new int[] { R.attr.state_tag_sensitized };

    /**
     * Holds the very object last passed to fillData, not a copy; getData returns the same object,
     * so edits to it only show after fillData is called again.
     */
    private TagItemViewData mData = new TagItemViewData();

    public ImageView iconView;
    public ImageView deleteBtn;
    public TextView nameView;
    public TextView usedTimesView;

    private boolean mSensitized = false;
    private Context mContext;

    private Paint mPaint;

    public TagItemView(Context context) {
        this(context, null);
    }

    public TagItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Adds the layout's children to this view; it must run before the findViewById lookups
        // below, or they would return null.
        inflate(context, R.layout.layout_event_set_item, this);
        mContext = context;
        // ViewGroups skip onDraw by default; without this call the circle would never be painted.
        setWillNotDraw(false);

        iconView = (ImageView)findViewById(R.id.tag_item_icon);
        deleteBtn = (ImageView)findViewById(R.id.tag_item_delete_btn);
        nameView = (TextView)findViewById(R.id.tag_item_name);
        usedTimesView = (TextView)findViewById(R.id.tag_item_used_times);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TagItemView);
        // Only attributes actually set in XML are counted, so any attribute left out keeps its
        // TagItemViewData default.
        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);
            // The case numbers are positions in the R.styleable.TagItemView array, so their order
            // must match that array's order.
            switch (a.getIndex(i)) {
                case 0:
                    mData.color = a.getColor(attr, 0xffffffff);
                    break;
                case 1:
                    mData.name = a.getString(attr);
                    break;
                case 2:
                    mData.iconResId = a.getResourceId(attr, 0);
                    break;
                case 3:
                    mData.usedTimes = a.getInteger(attr, 0);
                    break;
                default:
                    break;
            }
        }
        // The TypedArray goes back to the pool here and must not be read afterwards.
        a.recycle();

        // Runs last because fillData needs the views found above, and it needs mContext for the
        // empty-name placeholder.
        fillData(mData);
    }

    public TagItemViewData getData() {
        return mData;
    }

    /**
     * Fill view data
     *
     * @param d Tag View Data
     */
    public void fillData(TagItemViewData d) {
        if (d == null) {
            return;
        }

        // From here on mData and d are the same object, so the placeholder name written below also
        // changes the caller's data.
        mData = d;

        // Any positive resource id selects icon mode; the default 0 selects the coloured-letter
        // mode.
        if (d.iconResId > 0) {
            // Use icon view
            iconView.setVisibility(View.VISIBLE);
            nameView.setVisibility(View.GONE);

            iconView.setImageResource(d.iconResId);
        } else {
            // Use color + name view
            iconView.setVisibility(View.GONE);
            nameView.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(d.name)) {
                // Falls back to the empty-tag placeholder for both the data and the name view.
                d.name = mContext.getString(R.string.empty_tag);
                nameView.setText(d.name);
            } else {
                // Only the first character is shown, upper-cased, so "work" becomes "W"; the
                // placeholder branch above shows the whole placeholder string instead.
                String nameShort = d.name.substring(0, 1);
                nameView.setText(nameShort.toUpperCase());
            }

            // The letter turns white when the view is pressed or selected; otherwise it uses the
            // tag colour. setTagSensitized sets selected, so a sensitized tag shows a white letter
            // on its solid circle.
            nameView.setTextColor(createTextColorStateList(mData.color));
        }

        // Display tag used times
        if (d.usedTimes < 0) {
            usedTimesView.setVisibility(View.GONE);
        } else {
            usedTimesView.setVisibility(View.VISIBLE);
            usedTimesView.setText(d.usedTimes + "");
        }

        // Show delete button if needed
        deleteBtn.setVisibility(d.inDeleteMode ? View.VISIBLE : View.GONE);

        // Sensitize tag view
        setTagSensitized(d.sensitized);

        // Circle paint color
        mPaint.setColor(mData.color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Background is controlled by sensitized and pressed state

        // Set transparent background
        canvas.drawColor(0);

        // Draw circle outer
        int r = Math.min(canvas.getHeight(), canvas.getWidth()) / 2;
        // x is half the width but y is r, so a view taller than it is wide keeps its circle at the
        // top: 80 wide by 100 tall gives r 40 and centre (40, 40).
        Point center = new Point(canvas.getWidth() / 2, r);

        mPaint.setColor(mData.color);
        int alpha = (isTagSensitized() || isPressed()) ? 255 : 51;
        mPaint.setAlpha(alpha);

        // The sensitized look is a half-transparent ring with a solid disc inside it; the other
        // look is a single tinted disc.
        if (isTagSensitized()) {
            int sensitizeBorder = mContext.getResources().
                    getDimensionPixelSize(R.dimen.tag_item_border_width);
            int borderOffset = mContext.getResources().
                    getDimensionPixelSize(R.dimen.tag_item_border_margin);

            if (isTagSensitized()) {
                int c = Color.argb(127, Color.red(mData.color),
                        Color.green(mData.color), Color.blue(mData.color));
                mPaint.setColor(c);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(sensitizeBorder);

                // A stroke is centred on its path, so a radius of r minus half the border keeps
                // the outer edge at r. With r 40 and border 4, the radius is 38 and the ring spans
                // 36 to 40.
                canvas.drawCircle(center.x, center.y, r - sensitizeBorder / 2, mPaint);
            }

            // setColor also resets alpha to the tag colour's own alpha, and FILL is restored here.
            // The else branch relies on this because it never sets a style itself.
            mPaint.setColor(mData.color);
            mPaint.setStyle(Paint.Style.FILL);
            // The disc leaves a gap the size of the margin inside the ring. With r 40, border 4
            // and margin 2, the radius is 34, leaving a 2px gap up to the ring's inner edge at 36.
            canvas.drawCircle(center.x, center.y,
                    r - borderOffset - sensitizeBorder, mPaint);
        } else {
            // White base, then the tag color on top
            mPaint.setColor(Color.WHITE);
            // An opaque white base goes down first, then the tag colour at alpha 51 (about 20%),
            // giving a pale tint. When pressed, the tag colour is drawn at 255 and covers the base
            // fully.
            canvas.drawCircle(center.x, center.y, r, mPaint);

            mPaint.setColor(mData.color);
            mPaint.setAlpha(isPressed() ? 255 : 51);
            canvas.drawCircle(center.x, center.y, r, mPaint);
        }
    }

    /**
     * ColorStateList uses the first entry whose states match, so pressed and selected win over
     * enabled.
     */
    private static ColorStateList createTextColorStateList(int color) {
        final int[][] state = new int[3][];
        final int[] colors = new int[3];
        // Pressed State
        state[0] = new int[] {android.R.attr.state_pressed};
        colors[0] = Color.WHITE;
        // Selected State
        state[1] = new int[] {android.R.attr.state_selected};
        colors[1] = Color.WHITE;
        // Enabled State
        state[2] = new int[] {android.R.attr.state_enabled};
        colors[2] = color;

        return new ColorStateList(state, colors);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // The extra slot leaves room for STATE_TAG_SENSITIZED to be merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isTagSensitized()) {
            mergeDrawableStates(drawableState, STATE_TAG_SENSITIZED);
        }

        return drawableState;
    }

    public boolean isTagSensitized() {
        return mSensitized;
    }

    /**
     * mSensitized is the flag that onDraw reads, while mData.sensitized only takes effect through
     * fillData. Selecting the children switches their text colour lists.
     */
    public void setTagSensitized(boolean state) {
        mSensitized = state;
        nameView.setSelected(state);
        iconView.setSelected(state);
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        invalidate();
    }

    /**
     * Plain holder filled from XML or by callers and applied by fillData; usedTimes -1 hides the
     * count, and iconResId 0 means letter mode.
     */
    public static class TagItemViewData {
        // Display mode
        public boolean inDeleteMode = false;

        // Tag color
        public int color = 0xffffffff;
        // Name of the tag
        public String name = "";
        // Times of tag used
        public int usedTimes = -1; // -1 for invalid
        // Tag icon resource Id
        public int iconResId = 0;
        // Tag sensitized state
        public boolean sensitized = false;
    }
}
