package com.android.calendar.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import com.android.calendar.AllInOneActivity;
import com.velberia.calendar.R;
import com.velberia.calendar.provider.CalendarContract2;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The event screens as the user goes through them: the editor over the main screen, the
 * sub-screens it opens (their results come back as the system hands them), and the rows the
 * provider holds afterwards.
 */
public final class EventScreens {

    private EventScreens() {
    }

    /** A tap on the main screen's add button; returns the editor it opens. */
    public static Fragment openNewEventEditor(AllInOneActivity main) {
        View add = main.findViewById(R.id.add_event_button);
        MainScreenData.tap(add, add.getWidth() / 2f, add.getHeight() / 2f);
        MainScreenData.settle();
        return main.getFragmentManager().findFragmentByTag("edit_event");
    }

    public static void type(Activity activity, int id, String text) {
        EditText edit = (EditText) activity.findViewById(id);
        edit.requestFocus();
        edit.setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        MainScreenData.settle();
    }

    /** Starts the screen the host last started for a result, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> startedForResult(Activity host, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(host).peekNextStartedActivityForResult();
        if (started == null || !type.getName().equals(started.intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + type.getSimpleName());
        }
        return Robolectric.buildActivity(type, started.intent).setup();
    }

    /** Hands what the sub-screen returned to the screen that started it. */
    public static void returnResult(Activity host, Activity subScreen) {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        ShadowActivity sub = shadowOf(subScreen);
        shadowOf(host).receiveResult(started.intent, sub.getResultCode(), sub.getResultIntent());
        MainScreenData.settle();
    }

    /** Values of one column of the rows the query finds. */
    public static List<String> column(android.net.Uri uri, String column, String selection, String... args) {
        List<String> values = new ArrayList<String>();
        Cursor cursor = MainScreenData.resolver().query(uri, new String[]{column}, selection, args, null);
        try {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    public static List<String> eventTitles() {
        return column(CalendarContract2.CalendarColumns2.contentUri, "title", "deleted=0");
    }
}
