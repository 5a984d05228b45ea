/*
 * Provides one row of the format style list: it inflates a layout holding a single label and gives
 * it a text color that changes when selected. The panel's adapter drives it through setters for
 * text, selection, boldness and size in dp.
 */
package cn.norvavio.note.edit.ui.tool.format;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velberia.calendar.R;
import cn.norvavio.note.base.ThemeColors;

public class FormatItem extends FrameLayout {

    TextView label;

    public FormatItem(Context context) {
        super(context);

        // The layout is inflated without a parent and then added, so its root comes in with
        // FrameLayout's default layout params.
        addView(LayoutInflater.from(context).inflate(R.layout.note_edit_format_item_layout, null));

        this.label = (TextView) findViewById(R.id.format_textview);

        int normalColor = ThemeColors.getColor(R.color.note_edit_format_text_color,
                ThemeColors.ColorLevel.six);

        int selColor = ThemeColors.getColor(R.color.note_edit_format_text_selected_color,
                ThemeColors.ColorLevel.nine);

        // ColorStateList uses the first state set that matches. A selected and enabled label gets
        // `selColor`, and the empty set at index 1 matches every other state, so it gives
        // `normalColor`.
        int[] colors = new int[] { selColor, normalColor };
        int[][] states = new int[2][2];
        states[0] = new int[] { android.R.attr.state_selected, android.R.attr.state_enabled };
        states[1] = new int[] {};

        label.setTextColor(new ColorStateList(states, colors));
    }

    /**
     * Passes the selection only to the label, which is the view whose color depends on the
     * selected state.
     */
    @Override
    public void setSelected(boolean sel) {
        label.setSelected(sel);
    }

    public void setText(int titleResId) {
        label.setText(titleResId);
    }

    public void setBold(boolean isBold) {
        // Bolds by faking the stroke on the label's paint, so no bold typeface is needed.
        label.getPaint().setFakeBoldText(isBold);
    }

    public void setTextSizeInDp(int sizeInDp) {
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeInDp);
    }

}
