package com.velberia.calendar.widget.swipe.app;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.velberia.calendar.R;

/**
 * Second-level screens with a toolbar whose back arrow closes them.
 */
public class SwipeBaseActivity extends AppCompatActivity {

    /** The status bar strip of screens whose layout has one (id status_bar). */
    protected ImageView statusBarView;

    /** This screen, as the context its dialogs and toasts use. */
    protected Context context = this;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Null when the layout has no status_bar; only this layout-id overload sets the field.
        statusBarView = (ImageView) findViewById(R.id.status_bar);
    }

    /**
     * Clicks the screen does not handle itself (its back buttons) close it.
     */
    public void onClick(View view) {
        // Goes through onBackPressed, so a subclass's back handling applies, unlike the toolbar
        // arrow.
        onBackPressed();
    }

    protected void setupActionBar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The arrow finishes the screen directly, so onBackPressed overrides do not run for it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes this screen too rather than opening a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
