/*
 * Checks that state saved from one date picker wins over the time set on a fresh picker before
 * restore, so the restored picker shows the moved time, not the one it was opened with.
 */
package com.android.datepicker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;

import com.velberia.calendar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatePickerTest {

    @Test
    public void aRecreatedPickerTurnsBackToTheSavedTime() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DatePicker before = inflate(activity);
        long opened = before.getTimeInMills();
        // Moves three days ahead: 3 × 24 × 3600 × 1000 = 259 200 000 ms.
        before.setTimeInMills(opened + 3 * 24 * 3600 * 1000L);
        SparseArray<Parcelable> state = new SparseArray<Parcelable>();
        before.saveHierarchyState(state);

        // after a rotation: a new picker, set to the time its dialog was opened with, gets the state
        DatePicker after = inflate(activity);
        after.setTimeInMills(opened);
        // Restore runs after setTimeInMills, so the saved state has to overwrite that time for the
        // assertion to pass.
        after.restoreHierarchyState(state);
        assertEquals(before.getTimeInMills(), after.getTimeInMills());
    }

    private static DatePicker inflate(Activity activity) {
        // Both pickers come from the same layout, so they share the view id under which the
        // hierarchy state is saved and restored.
        return (DatePicker) LayoutInflater.from(activity).inflate(R.layout.quick_date_picker_dialog, null)
                .findViewById(R.id.date_picker);
    }
}
