package com.velberia.analytics;

import android.app.Fragment;

import com.umeng.analytics.MobclickAgent;

/**
 * Platform-fragment twin of BaseFragmentV4: reports the page while it is shown.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        // onPageStart and onPageEnd pair by name, so getPageName must return the same value at
        // resume and pause.
        MobclickAgent.onPageStart(getPageName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getPageName());
    }

    /**
     * Defaults to the concrete subclass name; override to report a shorter or stable name.
     */
    protected String getPageName() {
        return getClass().getName();
    }
}
