package com.velberia.calendar;

import android.app.Activity;
import android.app.Application;
import com.umeng.analytics.MobclickAgent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UmengScratchTest {
  @Test public void t() throws Exception {
    org.robolectric.shadows.ShadowLog.stream = System.out;
    Application app = RuntimeEnvironment.getApplication();
    MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(app, "KEY", "debug"));
    MobclickAgent.setDebugMode(true);
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    MobclickAgent.onResume(a);
    MobclickAgent.onEvent(a, "x");
    MobclickAgent.onPause(a);
    Thread.sleep(3000);
    for (Thread t : Thread.getAllStackTraces().keySet()) System.out.println("THREAD " + t.getName());
  }
}
