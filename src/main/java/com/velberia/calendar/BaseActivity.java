package com.velberia.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Base of the older screens: the status bar of the app, the screen as mContext, and the back
 * button of their title bars (nav_back).
 */
public class BaseActivity extends StatusBarActivity implements View.OnClickListener {
    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so code run from within it already sees mContext.
        mContext = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        // Other ids are ignored. A subclass that overrides onClick must call super to keep
        // nav_back working.
        if (view != null && view.getId() == R.id.nav_back) {
            onBackPressed();
        }
    }
}
