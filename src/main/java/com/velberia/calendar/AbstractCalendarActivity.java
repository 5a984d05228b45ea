/*
 * Base for calendar screens. It locks each screen to portrait, lets content draw under a
 * see-through status bar, and paints a colored status-bar view once the window is attached. It
 * forwards resume, pause and touch events to the analytics and bug-report libraries. onClick sends
 * a click on any of four back-style view ids to onBackPressed.
 */
package com.velberia.calendar;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bugtags.library.Bugtags;
import com.velberia.calendar.utils.StatusBarUtils;
import com.umeng.analytics.MobclickAgent;

public abstract class AbstractCalendarActivity extends AbstractCalendarBaseActivity {

    protected Context mContext;
    protected ImageView mStatusBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        mContext = this.getApplicationContext();

        // On KitKat only, the status bar is made translucent; from Lollipop the layout flags below
        // let content draw behind it instead.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs at attach time rather than in onCreate, so the subclass layout and its status_bar
        // view are already set.
        initStatusBar();
    }

    protected void initStatusBar(){
        StatusBarUtils.StatusBarLightMode(this);
        mStatusBar = (ImageView) this.findViewById(R.id.status_bar);
        // Layouts without a status_bar view skip the tinting.
        if (mStatusBar != null) {
    	    // On KitKat the placeholder is sized to the translucent status-bar height, so content
    	    // below it clears the bar.
    	    if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {
                ViewGroup.LayoutParams statusParams = mStatusBar.getLayoutParams();
                if (statusParams != null) {
                    statusParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    statusParams.height = getResources().getDimensionPixelSize(R.dimen.translucentStatusMargin);
                    mStatusBar.setLayoutParams(statusParams);
                }
    	    }
                mStatusBar.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.nav_bar_bg)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        Bugtags.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        Bugtags.onPause(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The bug-report library sees each touch first, then the event is dispatched normally and
        // super's result is returned.
        Bugtags.onDispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    public void onClick(View view){
    // A null view is ignored; any id not listed falls to default and does nothing.
    if (view == null) {
        return;
    }
	switch (view.getId()) {
        case R.id.navigator_back_image: 
        case R.id.left_button:
        case R.id.navigator_title:
        case R.id.cancel: 
        onBackPressed();
		break;
        default:
        	break;
	}

    }

}
