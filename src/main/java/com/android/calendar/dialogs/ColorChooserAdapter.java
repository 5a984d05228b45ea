/*
 * Binds each cursor row to a list item showing a color swatch, the color's name and a check mark,
 * and reports taps on a row to a listener. The owner sets the selected color and the listener, and
 * bindView reads both whenever a row is bound, so a new selection shows only after the rows are
 * bound again.
 */
package com.android.calendar.dialogs;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.android.calendar.utils.CalendarColorUtils;
import de.hdodenhof.circleimageview.CircleImageView;
import com.velberia.calendar.R;

class ColorChooserAdapter extends ResourceCursorAdapter {
    private int selectedColor;
    private ColorSelectListener listener;

    ColorChooserAdapter(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Column 3 holds the color and column 4 its index. Both are captured as finals so the
        // click listener below reports the row it was bound for.
        final int color = cursor.getInt(3);
        final int colorIndex = cursor.getInt(4);
        CircleImageView icon = (CircleImageView) view.findViewById(R.id.icon);
        TextView title = (TextView) view.findViewById(R.id.title);
        ImageView check = (ImageView) view.findViewById(R.id.color_checked_image_id);

        icon.setImageDrawable(new ColorDrawable(color));
        title.setText(CalendarColorUtils.getColorName(context, color));
        // The ints are compared exactly, so only a row whose color equals selectedColor shows the
        // check. INVISIBLE keeps the check's space, so the row layout is the same whether or not
        // it is checked.
        check.setVisibility(selectedColor == color ? View.VISIBLE
                : View.INVISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onColorSelected(color, colorIndex);
                }
            }
        });
    }

    void setSelectedColor(int color) {
        selectedColor = color;
    }

    void setListener(ColorSelectListener listener) {
        this.listener = listener;
    }

    public interface ColorSelectListener{
        void onColorSelected(int color, int colorIndex);
    }
}
