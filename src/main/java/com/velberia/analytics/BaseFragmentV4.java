/*
 * Support-library fragment base that reports page visibility to MobclickAgent, starting the page
 * on resume and ending it on pause.
 */
package com.velberia.analytics;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;

public class BaseFragmentV4 extends Fragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getPageName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getPageName());
    }

    /**
     * Start and end must get the same name, so an override should return a stable value.
     */
    protected String getPageName() {
        return getClass().getName();
    }
}
