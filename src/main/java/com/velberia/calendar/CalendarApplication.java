/*
 * Runs process-wide startup before any activity. In debug builds it installs LeakCanary. It then
 * gives Umeng analytics the app's channel name and, in debug builds, stops Umeng from catching
 * uncaught exceptions. Any exception from that analytics block is swallowed so startup continues.
 * Afterwards it gives the image loader its default configuration, initialises BasicContent and
 * resets the hold-in-notify preference flag to false on every process start.
 */
package com.velberia.calendar;

import android.support.multidex.MultiDexApplication;

import com.velberia.calendar.common.CalendarPreference;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.utils.Utility;
import com.velberia.email.statistics.AppDeviceInfoBasic;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.leakcanary.LeakCanary;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

public class CalendarApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Enable LeakCanary in Debug mode only.
        if (Utility.isDebug(this)) {
            LeakCanary.install(this);
        }

        try {
            AppDeviceInfoBasic infoUtil = AppDeviceInfoBasic.getTheAppDeviceInfoBasic(this);
            String channel = infoUtil.getAppChannelName();
            AnalyticsConfig.setChannel(channel);

            if (Utility.isDebug(getApplicationContext())) {
                MobclickAgent.setCatchUncaughtExceptions(false);
            }
        } catch (Exception ignored) {

        }

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getBaseContext()));
        BasicContent.init(this);
        CalendarPreference.get(getBaseContext()).setHoldInNotifyFlag(false);

    }
}
