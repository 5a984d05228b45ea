/*
 * Shows a help screen of common problems with tappable phrases: one phrase opens a device maker's
 * auto-start settings screen, and two others copy a contact handle to the clipboard. onCreate sets
 * the layout, then builds the toolbar, then the tips. setupTips first calls
 * resolveAutoStartIntent, which chooses an intent from Build.MANUFACTURER, stores it in
 * autoStartIntent and shows a matching picture for some makers. The click handler reads that field
 * only when the link is tapped.
 */
package com.velberia.view;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.util2.TextViewUtils;

public class CommonProblemActivity extends BaseActivity {
    /**
     * Built in resolveAutoStartIntent and read only inside the settings link's click handler; it
     * is non-null once setupTips has run.
     */
    private Intent autoStartIntent;
    /**
     * Stays null for Letv and for unlisted makers, so the setComponent call at the end leaves
     * those intents to resolve by action alone.
     */
    private ComponentName autoStartComponent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_problem);
        setupToolbar();
        setupTips();
    }

    private void setupTips() {
        // Runs before the spans are built so the click handler always finds autoStartIntent set;
        // it also sets the maker picture as a side effect.
        resolveAutoStartIntent();
        // The same builder, resource text and TextView go to each TextViewUtils call below, each
        // with a different phrase: the first phrase gets a colored link, and the other three get
        // bold styling with no click action.
        SpannableStringBuilder tips = new SpannableStringBuilder(getResources().getString(R.string.feedback_common_problem_top_content));
        TextViewUtils.setColoredClickableText(tips, getResources().getString(R.string.feedback_common_problem_top_content), "去设置", new
                ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    // startActivity throws ActivityNotFoundException when no installed activity
                    // matches, for example when the vendor security app is absent; the system
                    // settings root is opened instead.
                    startActivity(autoStartIntent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
            }
        }, ((TextView) findViewById(R.id.common_problem_top_content)));
        TextViewUtils.applyClickableSpan(tips, getResources().getString(R.string
                .feedback_common_problem_top_content), "加入安全软件", new StyleSpan(Typeface.BOLD), null, ((TextView) findViewById(R.id
                .common_problem_top_content)));
        TextViewUtils.applyClickableSpan(tips, getResources().getString(R.string
                .feedback_common_problem_top_content), "下滑", new StyleSpan(Typeface.BOLD), null, ((TextView) findViewById(R.id
                .common_problem_top_content)));
        TextViewUtils.applyClickableSpan(tips, getResources().getString(R.string
                .feedback_common_problem_top_content), "长按", new StyleSpan(Typeface.BOLD), null, ((TextView) findViewById(R.id
                .common_problem_top_content)));

        // Same pattern for the bottom text, with two colored links that each put a fixed contact
        // string on the clipboard.
        SpannableStringBuilder contact_workid = new SpannableStringBuilder(getResources().getString(R.string.feedback_common_problem_bottom_content));
        TextViewUtils.setColoredClickableText(contact_workid, getResources().getString(R.string
                .feedback_common_problem_bottom_content), "复制微信服务号", new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                TextViewUtils.copyToClipboard(CommonProblemActivity.this, "ExampleService");
            }
        }, ((TextView) findViewById(R.id.common_problem_bottom_content)));
        TextViewUtils.setColoredClickableText(contact_workid, getResources().getString(R.string
                .feedback_common_problem_bottom_content), "复制QQ号", new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                TextViewUtils.copyToClipboard(CommonProblemActivity.this, "123456789");
            }
        }, ((TextView) findViewById(R.id.common_problem_bottom_content)));
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.new_toolbar);
        toolbar.setTitle(R.string.common_problem);
        toolbar.setNavigationIcon(R.drawable.back_black_selector);
        setupActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's back arrow simply closes this screen.
                finish();
            }
        });
    }

    private String getManufacturer() {
        return Build.MANUFACTURER;
    }

    // Picks the vendor's auto-start settings screen, falling back to the app details page.
    private void resolveAutoStartIntent() {
        ImageView common_solve_image = (ImageView) findViewById(R.id.common_solve_image);
        autoStartIntent = new Intent();
        try {
            // Set before branching so every vendor and fallback intent carries the flag; the catch
            // below builds a new intent without it.
            autoStartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Matching is exact and case-sensitive: "Xiaomi" takes this branch, but "XIAOMI" falls
            // through to the app details branch. Only the Xiaomi, Letv, HUAWEI and OPPO branches
            // change the picture.
            if (getManufacturer().equals("Xiaomi")) {
                common_solve_image.setBackgroundResource(R.drawable.xiaomi);
                autoStartComponent = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            } else if (getManufacturer().equals("Letv")) {
                common_solve_image.setBackgroundResource(R.drawable.leshi);
                autoStartIntent.setAction("com.letv.android.permissionautoboot");
            } else if (getManufacturer().equals("samsung")) {
                autoStartComponent = new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.ram.AutoRunActivity");
            } else if (getManufacturer().equals("HUAWEI")) {
                common_solve_image.setBackgroundResource(R.drawable.huawei);
                autoStartComponent = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
            } else if (getManufacturer().equals("vivo")) {
                autoStartComponent = ComponentName.unflattenFromString("com.iqoo.secure/.safeguard.PurviewTabActivity");
            } else if (getManufacturer().equals("Meizu")) {
                autoStartComponent = ComponentName.unflattenFromString("com.meizu.safe/.permission.PermissionMainActivity");
            } else if (getManufacturer().equals("OPPO")) {
                common_solve_image.setBackgroundResource(R.drawable.oppo);
                autoStartComponent = ComponentName.unflattenFromString("com.oppo.safe/.permission.startup.StartupAppListActivity");
            } else if (getManufacturer().equals("ulong")) {
                autoStartComponent = new ComponentName("com.yulong.android.coolsafe", ".ui.activity.autorun.AutoRunListActivity");
            } else {
                // Opens this app's own details page, built from a package URI with the current
                // package name.
                autoStartIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                autoStartIntent.setData(Uri.fromParts("package", getPackageName(), null));
            }

            autoStartIntent.setComponent(autoStartComponent);
        } catch (Exception e) {
            // Any exception thrown in the block discards the partly built intent and uses the
            // general settings screen instead.
            autoStartIntent = new Intent(Settings.ACTION_SETTINGS);
        }
    }
}
