/*
 * Checks that stored settings stay readable through CalendarApplication.getSetting when the cache
 * has been cleared and one new value saved.
 */
package com.android.calendar;

import static org.junit.Assert.assertEquals;

import com.velberia.calendar.common.UISettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarApplicationTest {

    /** After a restart the cache is empty; changing one setting must not hide the stored others. */
    @Test
    public void storedSettingsStayReadableAfterOneChangeInANewSession() {
        CalendarApplication app = (CalendarApplication) RuntimeEnvironment.getApplication();
        UISettingsManager settings = UISettingsManager.getInstance(app);
        settings.saveValue("weekStart", "1");
        settings.saveValue("reminderMethod", "1");

        // clearSettings stands for the restart, and the save after it is the only change in the
        // new session.
        app.clearSettings();
        settings.saveValue("showLunar", "true");

        // getSetting returns typed values: the saved strings "1" and "true" must equal 1 and true.
        assertEquals(1, app.getSetting("weekStart"));
        assertEquals(1, app.getSetting("reminderMethod"));
        assertEquals(true, app.getSetting("showLunar"));
    }
}
