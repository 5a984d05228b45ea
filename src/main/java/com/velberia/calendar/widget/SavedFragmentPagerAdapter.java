/*
 * Keeps one Fragment per ViewPager page and, when a page is destroyed, saves that Fragment's
 * instance state so a later Fragment for the same position starts from it. instantiateItem and
 * destroyItem queue adds and removes on one shared FragmentTransaction, which finishUpdate commits
 * and runs at once. Both lists are indexed by page position and padded with nulls as needed.
 * setPrimaryItem turns menu visibility and the user-visible hint on for the current page alone.
 * saveState and restoreState carry both lists across re-creation of the host in one Bundle.
 */
package com.velberia.calendar.widget;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 继承自Adapter，但是view的Fragment在切换的时候，会调用Fragment的onSaveInstanceState方法，并在再次出现的时候，调用onResume方法。
 * 不能保证每切换一次，都调用onResume和onPause。
 */
public abstract class SavedFragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;

    /**
     * Opened lazily by instantiateItem or destroyItem and shared by all changes in one update
     * pass; finishUpdate commits it and resets it to null.
     */
    private FragmentTransaction curTransaction = null;
    /**
     * The page last marked primary, kept so the previous page can be hidden when the primary page
     * changes.
     */
    private Fragment curFragment = null;
    /**
     * Live Fragments by position; a null slot means the page was destroyed or never built.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    // the states of the Fragments
    private ArrayList<Fragment.SavedState> savedStates = new ArrayList<Fragment.SavedState>();

    public SavedFragmentPagerAdapter(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    /**
     * View切换的出现时调用
     */
    public abstract Fragment getItem(int position);

    /**
     * @see android.support.v4.view.PagerAdapter#startUpdate(ViewGroup)
     */
    @Override
    public void startUpdate(ViewGroup container) {
    }

    /**
     * @see android.support.v4.view.PagerAdapter#instantiateItem(ViewGroup, int)
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // we don't need to recreate the Fragment if no destroyItem() is called.
        if (this.fragments.size() > position) {
            // A Fragment still held for this position is returned as is, with no transaction, so a
            // page that was never destroyed keeps its live state.
            Fragment f = this.fragments.get(position);
            if (f != null) {
                return f;
            }
        }

        if (this.curTransaction == null) {
            this.curTransaction = this.fragmentManager.beginTransaction();
        }

        // A new Fragment comes from the subclass; its saved state must be set before it is added,
        // so that happens here, ahead of the transaction.
        Fragment fragment = this.getItem(position);

        // if we have been already stashed in data set, we
        // should initialize the Fragment with it
        if (this.savedStates.size() > position) {
            Fragment.SavedState savedState = this.savedStates.get(position);
            if (savedState != null) {
                fragment.setInitialSavedState(savedState);
            }
        }
        // if there is a hole between the actual ArrayList size and the intended
        // index,
        // we extend the ArrayList by nulls until we found the expected index.
        while (this.fragments.size() <= position) {
            // For example, with two slots and position 4, nulls go into slots 2, 3 and 4, and slot
            // 4 is then set below.
            this.fragments.add(null);
        }

        // New pages start hidden; setPrimaryItem shows only the current one.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);

        this.fragments.set(position, fragment);
        // The add is only queued; the Fragment gets its view once finishUpdate commits and
        // executes the transaction.
        this.curTransaction.add(container.getId(), fragment);

        return fragment;
    }

    /**
     * @see android.support.v4.view.PagerAdapter#destroyItem(ViewGroup, int, Object)
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        if (this.curTransaction == null) {
            this.curTransaction = this.fragmentManager.beginTransaction();
        }

        // expand to have the intended index of this into the Fragment
        // ArrayList.
        while (this.savedStates.size() <= position) {
            this.savedStates.add(null);
        }
        // is the Fragment attached ?
        Fragment.SavedState savedState = fragment.isAdded() ? this.fragmentManager.saveFragmentInstanceState(fragment) : null;
        // store the state
        this.savedStates.set(position, savedState);
        // Clearing the slot makes the next instantiateItem for this position build a new Fragment
        // from the state just saved; a Fragment that was not added stores null and so starts
        // fresh.
        this.fragments.set(position, null);
        this.curTransaction.remove(fragment);
    }

    /**
     * @see android.support.v4.view.PagerAdapter#setPrimaryItem(ViewGroup, int, Object)
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Only a real change of primary page toggles the flags, so repeated calls for the same
        // page do nothing.
        if (fragment != this.curFragment) {
            if (this.curFragment != null) {
                this.curFragment.setMenuVisibility(false);
                this.curFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            this.curFragment = fragment;
        }
    }

    /**
     * @see android.support.v4.view.PagerAdapter#finishUpdate(ViewGroup)
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        if (this.curTransaction != null) {
            // The commit goes ahead even after the host has saved its state, and
            // executePendingTransactions runs it at once so each new Fragment has its view before
            // isViewFromObject compares it.
            this.curTransaction.commitAllowingStateLoss();
            this.curTransaction = null;
            this.fragmentManager.executePendingTransactions();
        }
    }

    /**
     * @see android.support.v4.view.PagerAdapter#isViewFromObject(View, Object)
     */
    @Override
    public boolean isViewFromObject(View container, Object object) {
        // A page matches when the View held by ViewPager is the Fragment's own root view.
        return ((Fragment) object).getView() == container;
    }

    /**
     * @see android.support.v4.view.PagerAdapter#saveState()
     */
    @Override
    public Parcelable saveState() {
        Bundle state = null;
        Fragment f;

        // A Bundle is made only when there is something to store, so with no saved states and no
        // added Fragments null is returned.
        if (this.savedStates.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] states = new Fragment.SavedState[this.savedStates.size()];
            this.savedStates.toArray(states);
            state.putParcelableArray("states", states);
        }
        for (int i = 0; i < this.fragments.size(); i++) {
            f = this.fragments.get(i);
            if (f != null && f.isAdded()) {
                if (state == null) {
                    state = new Bundle();
                }
                // Each added Fragment is stored under f plus its position, for example f2, which
                // restoreState parses back to position 2.
                String key = "f" + i;
                this.fragmentManager.putFragment(state, key, f);
            }
        }
        return state;
    }

    /**
     * @see android.support.v4.view.PagerAdapter#restoreState(Parcelable,
     * ClassLoader)
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle savedSate = (Bundle) state;
            savedSate.setClassLoader(loader);

            Parcelable[] states = savedSate.getParcelableArray("states");
            // Both lists are rebuilt from the Bundle alone, dropping anything held before.
            this.savedStates.clear();
            this.fragments.clear();

            int position = -1;

            if (states != null) {
                for (position = 0; position < states.length; position++) {
                    // Saved states keep their array order, so each index is again the page
                    // position used in saveState.
                    this.savedStates.add((Fragment.SavedState) states[position]);
                }
            }
            Iterator<String> keys = savedSate.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                // Only keys with the f prefix written by saveState hold Fragments; the states key
                // starts with s and is passed over.
                if (key.startsWith("f")) {
                    position = Integer.parseInt(key.substring(1));
                    // The Fragment stored under this key by putFragment is padded into its slot
                    // and kept hidden until setPrimaryItem shows it.
                    Fragment f = this.fragmentManager.getFragment(savedSate, key);
                    if (f != null) {
                        while (this.fragments.size() <= position) {
                            this.fragments.add(null);
                        }
                        f.setMenuVisibility(false);
                        this.fragments.set(position, f);
                    } else {
                        Log.w("FSPA", "Bad fragment at key " + key);
                    }
                }
            }
        }
    }

}
