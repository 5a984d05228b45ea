/*
 * Backs a two-page ViewPager with the views of the given StatItem list and writes each item's word
 * and character counts into its page. It keeps its own `current` page index, which the nested
 * PageChangeListener flips on each page change and reports to a SelectListener. `getItemPosition`
 * marks only the current page as changed, so `notifyDataSetChanged` rebuilds just that page.
 * `select` must be called to set the listener before page changes are reported.
 */
package cn.norvavio.note.edit.ui.tool.statistic;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velberia.calendar.R;

import java.util.List;

public class PageAdapter extends PagerAdapter {
    public interface SelectListener {
        void onSelect(int current);
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Set when a page change has been announced and is cleared after the scroll settles.
         */
        private boolean settling = false;

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float percent, int arg2) {
            // After `onPageSelected`, the current page is announced a second time once the scroll
            // offset comes within 0.05 of a page edge. `settling` keeps this to one call for each
            // page change.
            if ((percent >= 0.95 || percent <= 0.05) && settling) {
                listener.onSelect(current);
                settling = false;
            }
        }

        @Override
        public void onPageSelected(int arg0) {
            if (listener != null) {

                // Flips between 0 and 1 instead of reading the new position, which relies on there
                // being exactly two pages.
                current = current == 0 ? 1 : 0;

                listener.onSelect(current);
                settling = true;
            }
        }

    }

    private List<StatisticsDialog.StatItem> items;
    private int current;
    private SelectListener listener;

    public PageAdapter(List<StatisticsDialog.StatItem> items) {
        this.items = items;

        current = 0;
    }

    public void showCurrentProgress() {
        showProgress(items.get(current).view);
    }

    public boolean isCurrentLoading() {
        // A visible progress bar is treated as meaning the current page is still counting.
        return items.get(current).view.findViewById(R.id.progressbar).getVisibility() == View.VISIBLE;
    }

    private void showProgress(View view) {
        view.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
    }

    public void refreshAll() {
        for (StatisticsDialog.StatItem item : items) {
            bindCounts(item.counter, item.view);
        }
    }


    /**
     * Items with no counter yet are skipped, so their progress bar and texts stay as they are
     * until counting ends. Once the counter is there, the bar is hidden and the three counts are
     * written.
     */
    private void bindCounts(TextCounter item, View view) {
        if (item != null) {
            view.findViewById(R.id.progressbar).setVisibility(View.GONE);

            ((TextView) view.findViewById(R.id.note_edit_dialog_item_wotd_tv)).setText(""
                    + item.wordCount());
            ((TextView) view.findViewById(R.id.note_edit_dialog_item_char_with_blank_tv)).setText(""
                    + item.charsWithBlank());
            ((TextView) view.findViewById(R.id.note_edit_dialog_item_char_without_blank_tv)).setText(""
                    + item.charsWithoutBlank());
        }
    }


    @Override
    public int getCount() {
        // The page count is fixed at 2, so `items` needs at least two entries.
        return 2;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Every page creation refreshes all pages, so a page built after its counts finished still
        // shows them.
        refreshAll();

        View view = items.get(position).view;
        // The tag records the page index so that `getItemPosition` can tell which page this view
        // is.
        view.setTag(position);

        container.addView(view);

        return items.get(position).view;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(items.get(position).view);
    }


    /**
     * Stores the listener and the starting page, then reports that page right away. The listener
     * must not be null.
     */
    public void select(SelectListener listenr, int position) {
        this.listener = listenr;
        this.current = position;

        listener.onSelect(position);
    }

    public void clearListener() {
        this.listener = null;
    }

    @Override
    public int getItemPosition(Object object) {
        View view = (View) object;

        // For example, with current = 1 the page tagged 1 returns POSITION_NONE and is destroyed
        // and re-instantiated, which rebinds its counts, while page 0 is kept.
        if (current == (Integer) view.getTag()) {
            return POSITION_NONE;
        } else {
            return POSITION_UNCHANGED;
        }
    }

}
