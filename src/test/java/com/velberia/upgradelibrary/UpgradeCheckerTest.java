/*
 * Drives the upgrade check against a stub server while AllInOneActivity starts. A version code
 * above the installed one opens an InputDialog titled with that version; after it is cancelled,
 * the drawer's settings icon carries a red dot. The same version code opens no dialog, keeps the
 * plain icon and is asked only once across a pause and resume. Because the answers arrive
 * asynchronously, settle is called in bounded loops.
 */
package com.velberia.upgradelibrary;

import static com.android.calendar.testing.MainScreenData.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.android.calendar.AllInOneActivity;
import com.velberia.calendar.R;
import com.velberia.calendar.testing.StubServerRule;
import com.velberia.device.AppInfo;
import com.velberia.upgradelibrary.dialog.InputDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckerTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * This is the version code of the app under test. Offered codes are set relative to it, so the
     * outcome does not depend on the build's own version.
     */
    private final int installed = AppInfo.getInstance(RuntimeEnvironment.getApplication()).getVersionCode();

    @Test
    public void newerVersionOnTheServerIsOfferedAndMarksTheDrawerSettings() {
        server.get().offerVersion("9.0.0", installed + 1, server.url() + "/download/calendar.apk", "新版本");
        ActivityController<AllInOneActivity> main = Robolectric.buildActivity(AllInOneActivity.class).setup();
        // Up to 40 settle rounds let the server answer arrive and the dialog appear. The bound
        // stops a missing dialog from hanging the test, which then fails on the assertion below.
        for (int i = 0; i < 40 && !(ShadowDialog.getLatestDialog() instanceof InputDialog); i++) {
            settle();
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof InputDialog && dialog.isShowing());
        assertEquals("发现新版本 9.0.0", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.dialog_button_cancel).performClick();
        assertFalse(dialog.isShowing());

        // After a pause and resume, the settings icon must show the red-dot drawable.
        main.pause().resume();
        settle();
        assertEquals(icon(main, R.drawable.setting_icon_red_dot), settingsIcon(main));
    }

    @Test
    public void sameVersionOnTheServerLeavesNoMarkAndIsAskedOnceADay() {
        server.get().offerVersion("1.0", installed, server.url() + "/download/calendar.apk", "");
        ActivityController<AllInOneActivity> main = Robolectric.buildActivity(AllInOneActivity.class).setup();
        // Waits until the server has recorded a check, then settles once more so that any dialog
        // from that answer would already be showing.
        for (int i = 0; i < 40 && server.get().upgradeChecks().isEmpty(); i++) {
            settle();
        }
        settle();
        main.pause().resume();
        settle();

        assertFalse(ShadowDialog.getLatestDialog() instanceof InputDialog);
        assertEquals(icon(main, R.drawable.setting_icon), settingsIcon(main));
        // The resume after the first check must not start a second one, so exactly one check
        // reaches the server.
        assertEquals(1, server.get().upgradeChecks().size());
    }

    /**
     * Comparison is by ConstantState, because drawables loaded from one resource share it even
     * when the Drawable objects differ.
     */
    private static Drawable.ConstantState settingsIcon(ActivityController<AllInOneActivity> main) {
        TextView settings = (TextView) main.get().findViewById(R.id.setting_icon_text);
        // Index 0 of getCompoundDrawables is the left drawable.
        return settings.getCompoundDrawables()[0].getConstantState();
    }

    private static Drawable.ConstantState icon(ActivityController<AllInOneActivity> main, int id) {
        return main.get().getResources().getDrawable(id).getConstantState();
    }
}
