/*
 * Decides what the app shows at launch. If the app was already launched earlier on the same
 * calendar day, it opens the main screen at once. Otherwise it shows a splash card with today's
 * Gregorian and lunar date and the app version, loads the festival calendar's id in the
 * background, and starts a 1.5-second timer. When the timer has ended and no finger is down,
 * proceed runs. It either opens the main screen or, on a first run of a version whose minor number
 * is 6 or more, applies default settings and shows four guide pages. touching and timerFinished
 * are shared by the timer and the touch listener, and festivalId, set by the loader, feeds
 * saveFestivalSettings.
 */
package com.velberia.calendar;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.calendar.AllInOneActivity;
import com.android.calendar.state.CollectionUtils;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.common.UISettingsManager;
import com.velberia.calendar.service.SyncService;
import com.velberia.crypto.StringUtils2;
import com.velberia.device.DeviceId;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.lunar.LunarDate;
import com.velberia.util.CalendarDateUtil;
import com.velberia.util.CommonUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class GuidePageActivity extends StatusBarActivity implements LoaderManager.LoaderCallbacks {

    private ViewPager viewPager;
    private ArrayList<View> pageViews;

    private View splashView;
    private RelativeLayout splashCard;
    /**
     * With ticks of 1000 ms over a 1500 ms timer, onTick has no work to do; only onFinish matters.
     */
    final private long tickMillis = 1000;
    final private long holdMillis = 2000;
    final private long timerMillis = 1500;
    private TextView yearView;
    private TextView monthView;
    private TextView weekdayView;
    private TextView lunarView;
    private TextView dayView;
    private TextView versionView;
    private ImageView festivalImage;
    private String festivalKey;
    /**
     * -1 means the festival calendar was not found, and saveFestivalSettings then skips its
     * visibility update.
     */
    private long festivalId = -1;
    /**
     * Together with timerFinished, makes proceed run at whichever comes last: the timer ending or
     * the finger lifting.
     */
    private boolean touching = false;
    private boolean timerFinished = false;
    private CountDownTimer splashTimer = new CountDownTimer(timerMillis, tickMillis) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            timerFinished = true;
            if (!touching) {
                proceed();
            }
        }
    };

    /**
     * readFestivalId reads the id by index 1, so "_id" must stay second.
     */
    private String[] projection = new String[]{
            "visible",
            "_id"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_layout);
        festivalKey = "inner_festival_calendar";
        long lastLaunchTime = WpsCalendarPrefs.getInstance(this).getLastLaunchTime();
        long curentTime = System.currentTimeMillis();
        // The last launch time is saved on both branches, so a second launch on the same day takes
        // this branch. It passes false, so the guide flag is kept for a later day.
        if(CalendarDateUtil.isSameJulianDay(curentTime, lastLaunchTime)) {
            openMainScreen(false);
        } else {
            initSplash();
            // Finds the festival calendar before proceed saves the festival settings.
            getLoaderManager().initLoader(0, null, this);
            splashTimer.start();
        }
        WpsCalendarPrefs.getInstance(this).setLastLaunchTime(curentTime);
    }

    private void initSplash() {
        // On the day matching this string, the festival image replaces the splash card. The splash
        // views are not looked up and no touch listener is set, so only the timer leads to
        // proceed.
        if("2017-06-18".equals(getTodayDate())) {
            showGuidePages(false);
        } else {
            festivalImage = (ImageView) findViewById(R.id.festival_flash_image);
            splashView = findViewById(R.id.splash);
            splashCard = (RelativeLayout) findViewById(R.id.splash_card);
            yearView = (TextView) findViewById(R.id.splash_year);
            monthView = (TextView) findViewById(R.id.splash_month);
            dayView = (TextView) findViewById(R.id.day);
            weekdayView = (TextView) findViewById(R.id.splash_weekday);
            lunarView = (TextView) findViewById(R.id.splash_lunar);
            versionView = (TextView) findViewById(R.id.wps_version);
            DeviceId deviceId = DeviceId.createDeviceInstance(this);
            // The same version name is split on "." in proceed to decide whether guide pages show.
            versionView.setText(String.format(getResources().getString(R.string.splash_wps_version), deviceId.getVersionName()));
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH counts from 0, so January (0) becomes 1.
            int month = cal.get(Calendar.MONTH) + 1;
            monthView.setText(CommonUtil.getMonthName(month));
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            StringBuilder dayBuilder = new StringBuilder();
            // Pads single-digit days: 7 becomes "07".
            if (dayOfMonth < 10) {
                dayBuilder.append(0).append(dayOfMonth);
            } else {
                dayBuilder.append(dayOfMonth);
            }
            dayView.setText(dayBuilder.toString());
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            weekdayView.setText(CommonUtil.getWeekdayName(dayOfWeek));
            int year = cal.get(Calendar.YEAR);
            // Puts three spaces between digits, so a year d1d2d3d4 shows as "d1   d2   d3   d4".
            char[] yearArray = String.valueOf(year).toCharArray();
            StringBuilder yearStringBuilder = new StringBuilder();
            for (int i = 0; i < yearArray.length; i++) {
                if (i == yearArray.length - 1) {
                    yearStringBuilder.append(yearArray[i]);
                } else {
                    yearStringBuilder.append(yearArray[i]).append("   ");
                }
            }
            yearView.setText(yearStringBuilder.toString());
            LunarDate ndate = new LunarDate(new java.util.Date());
            ndate.getMonthText();
            lunarView.setText(getResources().getString(R.string.splash_lunar_year_month, ndate.getYearText(), ndate.getMonthText(), ndate.getDayText()));

            splashView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Holding a finger down keeps the splash on screen past the timer. Returning
                    // true consumes every event on the splash.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touching = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        touching = false;
                        // If the timer has already ended when the finger lifts, proceed runs now.
                        if (timerFinished) {
                            proceed();
                        }
                    }
                    return true;
                }
            });
        }
    }

    private void proceed() {
        // The guide flag is cleared by openMainScreen(true), so only the first proceed after
        // install or reset applies the defaults below.
        if (WpsCalendarPrefs.getInstance(this).isShowGuideFirstKey()) {
            // Applies the defaults before choosing between guide pages and the main screen, so
            // both paths get them.
            saveFestivalSettings();
            DeviceId deviceId = DeviceId.createDeviceInstance(getApplicationContext());
            int version = 0;
            // For "1.7.0" the second part gives 7; a part that is no whole number leaves 0.
            String[] versions = StringUtils2.split(deviceId.getVersionName(), ".");
            // Needs at least two parts. A name like "1.5.2" gives 5 and leads to the main screen;
            // "1.7.0" gives 7 and shows the guide pages.
            if (CollectionUtils.isNotEmpty(versions) && versions.length >= 2) {
                try {
                    version = Integer.valueOf(versions[1]);
                } catch (NumberFormatException e) {
                    version = 0;
                }
            }
            // guide pages are shown only from minor version 6 on
            if(version >= 6) {
                showGuidePages(true);
            } else {
                openMainScreen(true);
            }
        } else {
            openMainScreen(true);
        }
    }


    private void showGuidePages(boolean isGuidsPage) {
        // false is the festival-day branch from initSplash; true replaces the splash with the
        // pager.
        if(isGuidsPage) {
            splashView.setVisibility(View.GONE);
            festivalImage.setVisibility(View.GONE);
            pageViews = new ArrayList<View>();
            View first = getLayoutInflater().inflate(R.layout.layout_view_pager_item, null, false);
            ImageView firstView = (ImageView) first.findViewById(R.id.guide_item_view);
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.guide_first_v7, firstView);
            View second = getLayoutInflater().inflate(R.layout.layout_view_pager_item, null, false);
            ImageView secondView = (ImageView) second.findViewById(R.id.guide_item_view);
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.guide_second_v7, secondView);
            View third = getLayoutInflater().inflate(R.layout.layout_view_pager_item, null, false);
            ImageView thirdView = (ImageView) third.findViewById(R.id.guide_item_view);
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.guide_third_v7, thirdView);
            final View fourth = getLayoutInflater().inflate(R.layout.layout_view_pager_item, null, false);
            ImageView fourthView = (ImageView) fourth.findViewById(R.id.guide_item_view);
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.guide_forth_v7, fourthView);
            // Only the fourth page has a button; it clears the guide flag and opens the main
            // screen.
            Button launchBtn = (Button) fourth.findViewById(R.id.guide_bottom_btn);
            launchBtn.setClickable(true);
            launchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMainScreen(true);
                }
            });
            pageViews.add(first);
            pageViews.add(second);
            pageViews.add(third);
            pageViews.add(fourth);

            viewPager = (ViewPager) findViewById(R.id.guide_view_pager_id);
            viewPager.setVisibility(View.VISIBLE);
            viewPager.setAdapter(new PageAdapter());
        } else {
            festivalImage = (ImageView) findViewById(R.id.festival_flash_image);
            festivalImage.setVisibility(View.VISIBLE);
            splashView = findViewById(R.id.splash);
            splashView.setVisibility(View.GONE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Matches the festival calendar by the same key in account_type, account_name and
        // _sync_id.
        CursorLoader loader = new CursorLoader(this, CalendarContract2.CalendarColumns.contentUri,
                projection, "account_type=? AND account_name=? AND _sync_id=?",
                new String[]{festivalKey, festivalKey, festivalKey}, null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        Cursor oldCursor = (Cursor) o;
        readFestivalId(loader, oldCursor);
    }

    public void readFestivalId(Loader<Cursor> loader, Cursor cursor) {
        // Reset first, so the id stays -1 when there is no row or reading fails.
        festivalId = -1;
        try {
            if (cursor != null && cursor.getCount() > 0) {
                // Only the first matching row is used.
                if (cursor.moveToNext()) {
                    festivalId = cursor.getLong(1); // _id
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    private class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page object is its own view, so a plain identity comparison matches them.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are kept in pageViews, so removing one from the container does not lose it
            // when the pager adds it back.
            container.removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }
    }

    private void openMainScreen(boolean closeGuideFirstKey) {
        if (closeGuideFirstKey) {
            // Clears the guide flag so later launches skip the defaults and the guide pages.
            WpsCalendarPrefs.getInstance(this).dismissGuideFirstKey();
        }
        Intent intent = new Intent(this, AllInOneActivity.class);
        startActivity(intent);
        // Finishes this activity so Back from the main screen does not return to the splash.
        finish();
    }

    private String getTodayDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        java.util.Date date = new java.util.Date();
        return format.format(date);
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer so onFinish cannot call proceed after the activity is destroyed.
        splashTimer.cancel();
        super.onDestroy();
    }

    private void saveFestivalSettings() {
        UISettingsManager.getInstance(getApplicationContext()).saveValue("showLunar", "true");
        if (festivalId != -1) {
            ContentValues values = new ContentValues();
            // Stores 2 in visible for the festival calendar found by the loader.
            values.put("visible", 2);
            getAsyncQueryService().startUpdate(
                    getAsyncQueryService().getNextToken(),
                    null,
                    CalendarContract2.CalendarColumns.contentUri,
                    values,
                    "_id = " + festivalId,
                    null, 0);
        }

        // Further first-run defaults, saved through UISettingsManager.
        UISettingsManager.getInstance(getApplicationContext()).saveValue("hideCompletedEvents", "true");
        UISettingsManager.getInstance(getApplicationContext()).saveValue("hideDeclinedEvents", "false");
        UISettingsManager.getInstance(getApplicationContext()).saveValue("showWeekOfYear", "true");
        SyncService.startRulesSync(getApplicationContext(), null);
        new DrawerSettingActivity.SettingsQueryHandler(getContentResolver()).
                startQuery(0, null, CalendarContract2.Settings.changedUri, null, null, null, null);

        // Broadcasts the configuration change once all of the settings above have been saved.
        CommonUtil.sendConfigChangeBroadcast(this);
    }

}
