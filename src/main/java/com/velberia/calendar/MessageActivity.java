/*
 * Shows a notification list screen. The navigation bar is cut down to a title and a close icon,
 * and a message fragment is added with the default notification type. A message sync is started
 * only when the user is logged in, and the sync service's notification state is cleared on
 * destroy.
 */
package com.velberia.calendar;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.crypto.CalendarConfig;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.service.SyncService;
import com.velberia.calendar.widget.calendar.MessageFragment;

public class MessageActivity extends StatusBarActivity {

    private ImageView backImage;
    private TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        findViewById(R.id.left_button).setVisibility(View.GONE);
        findViewById(R.id.right_button).setVisibility(View.GONE);
        titleView = (TextView) findViewById(R.id.navigator_title);
        titleView.setText(R.string.notification_center);
        backImage = (ImageView)findViewById(R.id.navigator_back_image);
        backImage.setImageResource(R.drawable.close_black_selector);
        backImage.setVisibility(View.VISIBLE);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Logged-out users skip the sync, but the fragment is still shown.
        if (WpsCalendarPrefs.isLoggedIn(this)) {
            SyncService.startMessageSync(getApplicationContext(), 104);
        }

        Fragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        // Passed to the fragment under the "extra_notification_type" key.
        args.putInt("extra_notification_type", CalendarConfig.TYPE_DEFAULT);
        fragment.setArguments(args);
        // Uses the platform fragment manager, to match the android.app.Fragment type used here,
        // not the support manager.
        getFragmentManager().beginTransaction().add(R.id.message_container, fragment).commit();
    }

    @Override
    protected void onDestroy() {
        // Clears notification state every time the screen is destroyed, whether or not a sync was
        // started in onCreate.
        stopSync();
        super.onDestroy();
    }

    private void stopSync() {
        SyncService.clearNotificationState(getApplicationContext());
    }
}
