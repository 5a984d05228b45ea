package com.velberia.calendar;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.android.calendar.AsyncQueryService;
import com.velberia.calendar.utils.StatusBarUtils;

/**
 * Screens with the app's coloured status bar and a provider query service.
 */
public class StatusBarActivity extends AppCompatActivity {

    /**
     * Application context, kept so subclasses can hold it beyond the lifetime of this activity.
     */
    protected Context appContext;
    /**
     * Built on first use by getAsyncQueryService, so screens that never query the provider never
     * create one.
     */
    private AsyncQueryService asyncQueryService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        setupStatusBar();
    }

    /** Colours the status bar like the title bars, with dark icons. */
    protected void setupStatusBar() {
        // Window.setStatusBarColor exists only from Lollipop on; older systems keep their own bar
        // colour and only get the dark icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.nav_bar_bg));
        }
        StatusBarUtils.StatusBarLightMode(this);
    }

    /**
     * Lazily creates the service bound to this activity; every later call returns that same
     * instance.
     */
    public AsyncQueryService getAsyncQueryService() {
        if (asyncQueryService == null) {
            asyncQueryService = new AsyncQueryService(this);
        }
        return asyncQueryService;
    }
}
