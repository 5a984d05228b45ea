/*
 * Builds the bottom formatting panel: three buttons for bold, italic and underline, and a list of
 * paragraph styles (title, heading, body, numbered list, bullet list). Each button tap and each
 * row tap sends a command string to the bound KInputView's command center and logs an analytics
 * event. The list's highlighted row comes from the cursor's common style and is stored in the
 * shared field `selected`, which the adapter reads when it draws rows. `bind` must run before the
 * panel is used, because it looks up the list and buttons, attaches the listeners and applies
 * theme colors.
 */
package cn.norvavio.note.edit.ui.tool.format;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import cn.norvavio.note.base.ThemeColors;
import com.velberia.analytics.Analytics;
import cn.norvavio.note.base.AppContext;
import com.velberia.calendar.R;
import cn.norvavio.note.edit.KInputView;

import java.util.ArrayList;

public class BottomFormatPanel extends FrameLayout {

    /**
     * Draws rows straight from the outer `entries` and `selected` fields, so the entries must be
     * filled in and `notifyDataSetChanged` called whenever `selected` changes.
     */
    private class FormatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id because the list never changes after construction.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are; only a null `convertView` gets a new
            // FormatItem.
            if (convertView == null) {
                convertView = new FormatItem(getContext());
            }

            FormatItem item = (FormatItem) convertView;

            if (position >= 0 && position < entries.size()) {
                FormatEntry entry = entries.get(position);

                item.setText(entry.titleResId);
                item.setSelected(selected == position);
                // Title (styleId 1) and heading (styleId 2) are bold, and only title is larger:
                // title gives 18dp and bold, heading gives 16dp and bold, while body and the list
                // styles give 16dp and regular weight.
                item.setBold(entry.styleId == 1
                        || entry.styleId == 2);
                item.setTextSizeInDp(entry.styleId == 1 ? 18 : 16);
            }

            return convertView;
        }

    }

    /**
     * Holds one row of the style list; the position of the entry in `entries` is also its row
     * index.
     */
    private class FormatEntry {
        /**
         * Compared with the cursor's common style in `findSelectedIndex` to decide which row is
         * highlighted.
         */
        int styleId;
        int titleResId;
        /**
         * Sent as-is to the command center and mapped by `styleName` to the analytics label.
         */
        String styleTag;

        FormatEntry(int styleId, int titleResId, String styleTag) {
            this.styleId = styleId;
            this.titleResId = titleResId;
            this.styleTag = styleTag;
        }
    }

    KInputView inputView;

    FormatAdapter adapter;
    ArrayList<FormatEntry> entries;

    ListView listView;

    /**
     * Row index shown as selected, or -1 when the cursor's style matches no entry. It starts at 0,
     * but `bind` resets it before the list is shown.
     */
    int selected;

    /**
     * Attached only in `bind`, after `inputView` is set, so the buttons always have a view to send
     * commands to.
     */
    private OnClickListener buttonListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.bottom_format_bold) {
                inputView.getCommandCenter().onCommand("ID_BOLD");
                Analytics.sendEventWithParam(AppContext.getContext(), "note_edit_format", "note_edit_format", "bold");

            } else if (id == R.id.bottom_format_italic) {
                inputView.getCommandCenter().onCommand("ID_ITALIC");
                Analytics.sendEventWithParam(AppContext.getContext(), "note_edit_format", "note_edit_format", "italic");

            } else if (id == R.id.bottom_format_underline) {
                inputView.getCommandCenter().onCommand("ID_UNDERLINE");
                Analytics.sendEventWithParam(AppContext.getContext(), "note_edit_format", "note_edit_format", "underline");
            }
        }
    };

    /**
     * Taps outside 0 to entries.size() - 1 are ignored. The highlight moves before the command is
     * sent, so the row shows the new style even if no input view is bound.
     */
    private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adp, View view, int position, long id) {
            if (position >= 0 && position < entries.size()) {
                setSelection(position);

                FormatEntry entry = entries.get(position);
                if (inputView != null) {
                    inputView.getCommandCenter().onCommand(entry.styleTag);

                    Analytics.sendEventWithParam(AppContext.getContext(), "note_edit_format", "note_edit_format", styleName(entry.styleTag));
                }
            }
        }
    };

    /**
     * The order of these five entries is the order of the rows, and it fixes the indices that
     * `findSelectedIndex` returns. For example, styleId 0 (body) is row 2.
     */
    public BottomFormatPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        adapter = new FormatAdapter();
        entries = new ArrayList<FormatEntry>();

        entries.add(new FormatEntry(1, R.string.note_edit_format_title,
                "ID_STYLE_TITLE"));
        entries.add(new FormatEntry(2, R.string.note_edit_format_heading,
                "ID_STYLE_HEADING"));
        entries.add(new FormatEntry(0, R.string.note_edit_format_body,
                "ID_STYLE_BODY"));
        entries.add(new FormatEntry(4, R.string.note_edit_format_number_list,
                "ID_STYLE_NUMBER_LIST"));
        entries.add(new FormatEntry(5,
                R.string.note_edit_format_bullet_list, "ID_STYLE_BULLET_LIST"));

    }

    /**
     * Called only from `bind`, after `listView` is assigned, because it sets that list's
     * background and divider. All colors and icon tints come from ThemeColors at the given levels,
     * and a 1px divider of the same color separates the list rows.
     */
    private void applyTheme() {
        setBackgroundColor(ThemeColors.getColor(R.color.note_edit_format_panel_bg_color,
                ThemeColors.ColorLevel.five));

        int fgColor = ThemeColors.getColor(R.color.note_edit_format_panel_fg_color,
                ThemeColors.ColorLevel.one);
        findViewById(R.id.bottom_format_biu_layout).setBackgroundColor(fgColor);
        listView.setBackgroundColor(fgColor);

        int color = ThemeColors.getColor(R.color.note_edit_format_list_divider_color,
                ThemeColors.ColorLevel.three);
        listView.setDivider(new ColorDrawable(color));
        listView.setDividerHeight(1);

        findViewById(R.id.note_edit_format_panel_divider).setBackgroundColor(color);

        ((ImageView) findViewById(R.id.bottom_format_bold)).setImageDrawable(ThemeColors
                .getDrawable(R.drawable.note_edit_format_bold, ThemeColors.ColorLevel.six));

        ((ImageView) findViewById(R.id.bottom_format_italic)).setImageDrawable(ThemeColors
                .getDrawable(R.drawable.note_edit_format_italic, ThemeColors.ColorLevel.six));

        ((ImageView) findViewById(R.id.bottom_format_underline)).setImageDrawable(ThemeColors
                .getDrawable(R.drawable.note_edit_format_underline, ThemeColors.ColorLevel.six));

    }

    /**
     * The first call stores the input view and wires the list, the buttons and the theme. Later
     * calls skip that setup and keep the first input view, and only recompute the highlighted row
     * from its cursor.
     */
    public void bind(KInputView inputView) {
        if (this.inputView == null) {
            this.inputView = inputView;
            this.listView = (ListView) findViewById(R.id.format_listview);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(itemListener);

            findViewById(R.id.bottom_format_bold).setOnClickListener(buttonListener);
            findViewById(R.id.bottom_format_italic).setOnClickListener(buttonListener);
            findViewById(R.id.bottom_format_underline).setOnClickListener(buttonListener);

            applyTheme();
        }

        // Runs on every call, so reopening the panel shows the style at the current cursor
        // position.
        setSelection(findSelectedIndex(this.inputView));
    }

    /**
     * The adapter is refreshed only when the index actually changes, so repeated binds with the
     * same style do not redraw the list.
     */
    private void setSelection(int index) {
        if (selected != index) {
            selected = index;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Does a linear search for the first entry whose styleId equals the cursor's common style. For
     * example, style 2 returns 1 (heading) and style 5 returns 4 (bullet list). The input view,
     * its note and its cursor must be non-null.
     */
    private int findSelectedIndex(KInputView inputView) {
        int styleId = inputView.getNote().getCursor().getCommonStyle();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).styleId == styleId) {
                return i;
            }
        }

        // No entry matches the style, so no row will compare equal to `selected` and none is
        // highlighted.
        return -1;
    }

    /**
     * Turns a command tag into the short label used for analytics.
     */
    private String styleName(String styleTag) {
        if ("ID_STYLE_TITLE".equals(styleTag)) {
            return "title";

        } else if ("ID_STYLE_HEADING".equals(styleTag)) {
            return "heading";

        } else if ("ID_STYLE_BODY".equals(styleTag)) {
            return "body";

        } else if ("ID_STYLE_NUMBER_LIST".equals(styleTag)) {
            return "number";

        } else if ("ID_STYLE_BULLET_LIST".equals(styleTag)) {
            return "bullet";
        }

        // Unknown tags are logged with an empty label.
        return "";
    }
}
