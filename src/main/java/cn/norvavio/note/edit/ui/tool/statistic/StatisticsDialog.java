/*
 * Shows a dialog with word and character counts for the whole note and for the current selection,
 * on two ViewPager pages with two indicator circles. `onCreate` gathers the text, then builds one
 * StatItem per page. Texts of up to 10000 characters are counted at once, and longer ones are
 * counted by a background CountTask when their page is selected. PageAdapter calls `onSelect`
 * whenever the shown page changes, and `dismiss` removes that listener.
 */
package cn.norvavio.note.edit.ui.tool.statistic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.base.util.DeviceUtil;
import cn.norvavio.note.base.dialog.OkCancelDialog;
import cn.norvavio.note.base.event.EventBus;
import com.velberia.calendar.R;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.core.Paragraph;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StatisticsDialog extends OkCancelDialog implements PageAdapter.SelectListener {
    private NoteCore note;
    private View contentView;

    private String allText;
    private String selectionText;

    private ViewPager pager;
    private PageAdapter adapter;

    private ImageView firstCircle;
    private ImageView secondCircle;

    private List<StatItem> items;

    public StatisticsDialog(Context context, NoteCore note) {
        super(context);
        this.note = note;

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        int margin = context.getResources().getDimensionPixelOffset(
                R.dimen.dialog_item_margin);

        // The dialog spans the screen width minus one margin on each side. For example, a width of
        // 1080 with a margin of 48 gives 984. The height comes from a fixed dimension resource.
        lp.width = DeviceUtil.getScreenWidth(context) - 2 * margin;
        lp.height = context.getResources()
                .getDimensionPixelOffset(R.dimen.note_edit_bottom_statistic_dialog_height);

        window.setAttributes(lp);
    }


    @Override
    protected View createContentView() {
        // The inflated view is kept so that `onCreate` can find the pager and circles in it.
        contentView = LayoutInflater.from(getContext()).inflate(
                R.layout.note_edit_statistic_dailog, null);

        return contentView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pager = (ViewPager) contentView.findViewById(R.id.note_edit_statistic_viewpaper);
        firstCircle = (ImageView) contentView.findViewById(R.id.note_edit_statistic_first_circle);
        secondCircle = (ImageView) contentView.findViewById(R.id.note_edit_statistic_second_circle);

        // 加载文本数据
        loadStatistics();

        // 布置页面显示
        setupPages();
    }

    private void loadStatistics() {
        List<Paragraph> lines = note.getLines();

        StringBuilder allTextBuilder = new StringBuilder("");
        for (Paragraph paragraph : lines) {
            // 只统计类型为 0 的段落
            if (paragraph.getContent().getKind() == 0) {
                // Each kept paragraph ends with a newline, so the counter sees one line break for
                // each counted paragraph.
                allTextBuilder.append(paragraph.getText() + "\n");
            }
        }

        allText = allTextBuilder.toString();
        selectionText = note.getCursor().getSelectedText();

        // A null selection becomes an empty string, so the selection page counts to zero and the
        // dialog opens on the whole-note page.
        if (selectionText == null) {
            selectionText = "";
        }
    }

    private void setupPages() {
        items = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View allPage = inflater.inflate(R.layout.note_edit_statistic_dailog_item, null);
        ((TextView) allPage.findViewById(R.id.note_edit_dialog_item_name_tv)).setText(getContext().getText(
                R.string.note_edit_statistic_all_region));

        // This local `allText` is the whole-note StatItem and hides the String field of the same
        // name, which is why the field is read as `this.allText`.
        StatItem allText = new StatItem(this.allText, allPage, null);
        // Texts of up to 10000 characters are counted at once on this thread. Longer ones keep a
        // null counter, and `onSelect` then starts a CountTask for them.
        if (allText.text.length() <= 10000) {
            allText.counter = new TextCounter(allText.text);
        }

        View selectPage = inflater.inflate(R.layout.note_edit_statistic_dailog_item, null);
        ((TextView) selectPage.findViewById(R.id.note_edit_dialog_item_name_tv)).setText(getContext().getText(
                R.string.note_edit_statistic_selection));

        StatItem selectText = new StatItem(this.selectionText, selectPage, null);
        if (selectText.text.length() <= 10000) {
            selectText.counter = new TextCounter(selectText.text);
        }

        // The order of the list is the order of the pages: index 0 is the whole note and index 1
        // is the selection, matching the indices used in `onSelect`.
        items.add(allText);
        items.add(selectText);

        adapter = new PageAdapter(items);
        pager.setAdapter(adapter);

        pager.addOnPageChangeListener(adapter.new PageChangeListener());


        // A non-empty selection opens the dialog on the selection page. `select` also makes this
        // dialog the listener and calls `onSelect` right away, which may start counting.
        if (selectionText == null || selectionText.isEmpty() || selectionText.equals("")) {
            pager.setCurrentItem(0);
            adapter.select(this, 0);
        } else {
            pager.setCurrentItem(1);
            adapter.select(this, 1);
        }
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void onSelect(int current) {
        // Only the circle of the shown page is set to the selected state.
        if (current == 0) {
            firstCircle.setSelected(true);
            secondCircle.setSelected(false);
        } else {
            firstCircle.setSelected(false);
            secondCircle.setSelected(true);
        }

        // A page whose text was too long to count inline starts its count when shown. A page
        // already counted starts nothing.
        if (items.get(current).counter == null) {
            new CountTask(adapter, items.get(current)).execute();
        }
    }

    @Override
    public void dismiss() {
        // After the listener is removed, page changes no longer call back into this dialog.
        adapter.clearListener();

        super.dismiss();
    }

    /**
     * Holds one page's source text, its inflated view and its counts; `counter` stays null until
     * counting has finished.
     */
    public class StatItem {
        String text;
        View view;
        TextCounter counter;

        public StatItem(String text, View view, TextCounter counter) {
            this.text = text;
            this.view = view;
            this.counter = counter;
        }
    }

    /**
     * Counts one StatItem off the main thread. It holds the adapter only through a weak reference,
     * so the task does not keep the pager's adapter alive.
     */
    private static class CountTask extends AsyncTask<Void, Void, Void> {
        private StatItem item;
        private WeakReference<PageAdapter> adapterRef;

        public CountTask(PageAdapter adapter, StatItem item) {
            this.adapterRef = new WeakReference<>(adapter);
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            // Does nothing when the adapter is gone or the current page already shows its progress
            // bar. Otherwise it posts a delayed runnable that shows the progress bar and rebuilds
            // the current page.
            if (adapterRef.get() == null || adapterRef.get().isCurrentLoading()) {
                return;
            }

            EventBus.getInstance().postDelayed(new Runnable() {

                @Override
                public void run() {
                    adapterRef.get().showCurrentProgress();
                    adapterRef.get().notifyDataSetChanged();
                }
            }, 100L);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The counter is written straight into the shared StatItem, where `refreshAll` later
            // reads it.
            item.counter = new TextCounter(item.text);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            finish(result);
        }

        @Override
        protected void onCancelled() {
        }


        /**
         * If the adapter still exists, the counts are written into every counted page and the
         * current page is rebuilt to show them.
         */
        protected void finish(Void result) {
            if (adapterRef.get() != null) {
                adapterRef.get().refreshAll();
                adapterRef.get().notifyDataSetChanged();
            }
        }

    }

}
