/*
 * Runs as one Robolectric test that starts the stub server, stores its URL in AppConfig, then
 * resolves the manifest's launcher activity and builds it. Each screen in turn goes through
 * report, which prints its visible texts and draws it to a PNG under target: the launcher right
 * after setup, again after 1600 ms of looper time, the last guide page when nothing was started
 * yet, and the activity that was then started. The server is stopped in a finally block, so it
 * stops even when a step throws.
 */
package com.velberia.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velberia.crypto.AppConfig;
import com.velberia.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The program's start command (mvn -q test -Dtest=StartApp): starts the stand-in server, points
 * the app at it, boots the application and the launcher activity of the manifest, prints what each screen shows and draws it into
 * target/start-*.png: the date card, the guide, then the screen the guide's button opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        StubServer server = StubServer.start();
        try {
            // The URL is stored before the launcher is built, so the app reads the stub server's
            // address from its first screen on.
            AppConfig.setServerUrl(app, server.getUrl());
            System.out.println("Server: " + AppConfig.getServerUrl(app));
            startLauncher(app);
        } finally {
            server.stop();
        }
    }

    private static void startLauncher(Application app) throws Exception {
        // An implicit launcher intent limited to this package, so the package manager resolves the
        // activity the manifest marks as launcher.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        // The resolved class is also set on the intent, so the built activity gets the same
        // explicit intent a real launch would.
        launch.setClassName(app, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcherClass =
                (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // setup() runs create, start and resume.
        Activity activity = Robolectric.buildActivity(launcherClass, launch).setup().get();
        report(activity, "start-1-card");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        report(activity, "start-2-guide");

        // An intent already recorded means the launcher went straight on, as on a same-day start,
        // and the guide steps are skipped.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            ViewPager pager = (ViewPager) activity.findViewById(R.id.guide_view_pager_id);
            // The last page is count - 1; false jumps there with no animation.
            pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
            shadowOf(Looper.getMainLooper()).idle();
            report(activity, "start-3-last-guide-page");
            // Every attached page with a listener on its bottom button gets a click, not just the
            // first one found.
            for (int i = 0; i < pager.getChildCount(); i++) {
                View button = pager.getChildAt(i).findViewById(R.id.guide_bottom_btn);
                if (button != null && button.hasOnClickListeners()) {
                    System.out.println("Click: " + ((TextView) button).getText());
                    button.performClick();
                }
            }
            next = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("Started: " + next.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> nextClass =
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        // The started activity's class is loaded by name from its intent and built with that
        // intent.
        Activity main = Robolectric.buildActivity(nextClass, next).setup().get();
        report(main, "start-4-main");
    }

    /** Prints the texts on the screen and writes the window to target/NAME.png. */
    private static void report(Activity activity, String name) throws Exception {
        waitForImages();
        View decor = activity.getWindow().getDecorView();
        // 720 x 1280 px is the configured 360 x 640 dp screen at xhdpi, where 1 dp is 2 px.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        System.out.println("== " + activity.getClass().getName() + " (" + name + ".png)");
        printTexts(decor);
        // The bitmap matches the layout size, so the whole window is drawn.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        FileOutputStream out = new FileOutputStream("target/" + name + ".png");
        try {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /** Gives the image loader's threads time to decode and post their pictures. */
    private static void waitForImages() throws InterruptedException {
        // Twenty rounds of 25 ms sleep each followed by a looper idle, about 500 ms in all.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void printTexts(View view) {
        // Views that are INVISIBLE as well as GONE are skipped, together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Texts that are empty or only whitespace are not printed.
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth first in drawing order, so texts print top-down as
            // declared.
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
