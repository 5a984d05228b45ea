/*
 * Shows one calendar day: the weekday, the day of month, a relative-day label, a lunar date worked
 * out on a background AsyncTask, and weather plus air quality read through four CursorLoaders from
 * the weather content provider. The shown day lives in mCalendar, which the text fields, every
 * loader query and the lunar task all read. The day arrives either as a millisecond argument or
 * through setDate. onCreateView inflates and binds the views, then onActivityCreated starts the
 * lunar task and onResume restarts the loaders. Days from today through four days ahead get
 * weather: today uses current conditions and current air, while later days use the daily forecast
 * and daily air.
 */
package com.velberia.calendar.widget.calendar;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.android.calendar.LunarInfoLoader;
import com.velberia.calendar.model.AirDaily;
import com.velberia.calendar.model.AirNowCity;
import com.velberia.calendar.model.WeatherDaily;
import com.velberia.calendar.model.WeatherNow;
import com.velberia.calendar.provider.WeatherContract;
import com.velberia.calendar.utils.CalendarDateUtils;
import com.velberia.calendar.utils.Lunar;
import com.velberia.mail.utils.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link DayFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link DayFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DayFragment extends Fragment implements CalendarView, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String EXTRA_DATE = "extra_date";

    /**
     * Holds -1 when no date was supplied; onCreateView copies the value into mCalendar only when
     * it is 0 or more.
     */
    private long mExtraDate = -1;

    private OnFragmentInteractionListener mListener;

    private TextView mWeekday;
    private TextView mLunarDate;
    private TextView mDay;
    private TextView mToday;
    private TextView mWeather;
    private ImageView mWeatherIcon;
    private TextView mTemperatureRange;
    private TextView mTemperature;
    private TextView mPm25;
    private TextView mEmptyWeather;

    private View mRoot;

    /**
     * Holds the day being shown and defaults to the current moment; getDate hands out this same
     * instance.
     */
    private Calendar mCalendar = Calendar.getInstance();

    /**
     * Each of these four ids is given a random value in onCreate and is matched against
     * loader.getId() to route callbacks. The ids are per instance because the loaders live in the
     * activity's shared LoaderManager.
     */
    private int mDailyLoaderId;
    private int mNowLoaderID;
    private int mAirQualityLoaderId;
    private int mAirQualityDailyLoaderId;

    private LunarInfoLoader mLunarInfoLoader;

    /**
     * Kept so that onDetach can cancel a lunar computation that is still running.
     */
    private LunarTask mLunarTask;

    private static final String TAG = "DayFragment";

    public DayFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DayFragment.
     */
    public static DayFragment newInstance(String param1, String param2) {
        // A param2 that does not parse as a decimal long throws NumberFormatException; param1 is
        // not read.
        DayFragment fragment = new DayFragment();
        Bundle args = new Bundle();
        // param2 is the date in milliseconds as text; onCreate reads this key with getLong.
        args.putLong(EXTRA_DATE, Long.parseLong(param2));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both times are reduced to local midnight before comparing. With today's midnight as T, a
     * date at T plus two days passes, because the limit is T + 345600000 ms. A date at T plus five
     * days, or any earlier day, hides the weather instead.
     */
    private void restartLoader(long dateInMills){
    	long time = CalendarDateUtils.toMidnightOfDay(dateInMills);
    	
    	Calendar calendar = Calendar.getInstance();
    	long midnightTime = CalendarDateUtils.toMidnightOfDay(calendar.getTimeInMillis());
    
    	LogUtils.w(TAG, new Date(time) + ":" + new Date(midnightTime));
    	
    	// weather is only available from today up to four days ahead
    	if(time >= midnightTime && time <= midnightTime + 4 * 24 * 60 * 60 * 1000L){
    		Bundle args = new Bundle();
            args.putLong(EXTRA_DATE, dateInMills);
            getActivity().getLoaderManager().restartLoader(mDailyLoaderId, args, this);
            // Every day in range gets the daily forecast loader. A later day also gets daily air
            // quality, while today gets the latest current-conditions row and the latest
            // current-air row.
            if(time != midnightTime){
            	LogUtils.w(TAG, "only load daily weather");
            	getActivity().getLoaderManager().restartLoader(mAirQualityDailyLoaderId, args, this);
            }else{
            	getActivity().getLoaderManager().restartLoader(mNowLoaderID, args, this);
            	getActivity().getLoaderManager().restartLoader(mAirQualityLoaderId, args, this);
            }
    	}else{
    		LogUtils.w(TAG, "hide weather");
    		hideWeather();
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mExtraDate = getArguments().getLong(EXTRA_DATE, -1);
        }
        // New ids are drawn on every onCreate, so loaders from an earlier instance are never
        // reused under these ids.
        mNowLoaderID = UUID.randomUUID().hashCode();
        mDailyLoaderId = UUID.randomUUID().hashCode();
        mAirQualityLoaderId = UUID.randomUUID().hashCode();
        mAirQualityDailyLoaderId = UUID.randomUUID().hashCode();
        
        LogUtils.w(TAG, "WeatherLoadId: " + mNowLoaderID + ":" + mDailyLoaderId + ":" + mAirQualityLoaderId);
    }

    /**
     * Must run after mRoot is inflated, since every lookup goes through it; it finishes by filling
     * the date text.
     */
    private void initView() {
        if (mRoot == null) {
            throw new IllegalArgumentException("inflate the root view first!");
        }
        mWeekday = (TextView) mRoot.findViewById(R.id.weekday);
        mLunarDate = (TextView) mRoot.findViewById(R.id.lunar_date);
        mDay = (TextView) mRoot.findViewById(R.id.date);
        mToday = (TextView) mRoot.findViewById(R.id.today);
        mWeather = (TextView) mRoot.findViewById(R.id.weather_text);
        mWeatherIcon = (ImageView) mRoot.findViewById(R.id.weather_icon);
        mTemperatureRange = (TextView) mRoot.findViewById(R.id.temperature_range);
        mTemperature = (TextView) mRoot.findViewById(R.id.temperature);
        mPm25 = (TextView) mRoot.findViewById(R.id.pm25);
        mEmptyWeather = (TextView) mRoot.findViewById(R.id.empty_view);
        initWithData();
    }

    @Override
    public void setDate(Calendar calendar) {
        // Only the date text is refreshed here, and only while a view and activity exist. The
        // loaders are re-queried on the next onResume, and nothing in this method restarts the
        // lunar task.
        mExtraDate = calendar.getTimeInMillis();
        mCalendar.setTimeInMillis(mExtraDate);
        if (mRoot != null && getActivity() != null) {
            initWithData();
        }
        LogUtils.w(TAG, "setDate: " + calendar.getTime());
    }

    @Override
    public Calendar getDate() {
        // Returns the live field, so a caller that changes it changes the fragment's date.
        return mCalendar;
    }

    /**
     * The weather texts are blanked so that a new date does not show the previous day's values
     * before the loaders deliver. The icon and mPm25 keep their old content.
     */
    private void initWithData() {
        if (mCalendar == null) {
            throw new IllegalArgumentException("Invalid calendar!");
        }

        // The weekday name comes from the device's default locale in its long form.
        String weekDay = mCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());

        mWeekday.setText(weekDay);
        mDay.setText(String.valueOf(mCalendar.get(Calendar.DAY_OF_MONTH)));
        mToday.setText(CalendarDateUtils.getRelativeDay(getActivity(), mCalendar.getTimeInMillis()));

        mTemperature.setText("");
        mWeather.setText("");
        mTemperatureRange.setText("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A date passed in through arguments wins over the current-time default.
        if (mExtraDate >= 0) {
            mCalendar.setTimeInMillis(mExtraDate);
        }
        LogUtils.w(TAG, mCalendar.getTime().toString());
        mRoot = inflater.inflate(R.layout.fragment_day, container, false);
        initView();
        return mRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateLunar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running this on each resume re-queries weather whenever the fragment returns to the
        // foreground.
        restartLoader(mCalendar.getTimeInMillis());
    }

    @Override
    public void onDestroyView() {
        // Loaders live in the activity's LoaderManager, not the fragment's, so they must be
        // destroyed here or they keep delivering to a dead view.
        getActivity().getLoaderManager().destroyLoader(mDailyLoaderId);
        getActivity().getLoaderManager().destroyLoader(mNowLoaderID);
        getActivity().getLoaderManager().destroyLoader(mAirQualityLoaderId);
        getActivity().getLoaderManager().destroyLoader(mAirQualityDailyLoaderId);
        super.onDestroyView();
    }

    private void updateLunar() {
        // Creates and starts a fresh task each time it is called; an AsyncTask instance can only
        // execute once.
        if (!isDetached()) {
        	mLunarInfoLoader = new LunarInfoLoader(getActivity());
            mLunarTask = new LunarTask();
            mLunarTask.execute();
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails immediately with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // cancel makes AsyncTask skip onPostExecute, so the task cannot write into the views after
        // detach.
        if (mLunarTask != null) {
            mLunarTask.cancel(true);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        // args is only checked for null here. The query date comes from mCalendar formatted as
        // yyyy-MM-dd, so the fifth of March becomes year-03-05, and it is matched exactly against
        // the date column.
        if (id == mDailyLoaderId) {
            if (args == null) {
                LogUtils.w(TAG, "no arguments!");
                return null;
            }

            long dateInMills = mCalendar.getTimeInMillis();

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dateInMills);

            String pattern = "yyyy-MM-dd";
            // The pattern is formatted with the default locale and time zone, the same zone that
            // mCalendar uses.
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            String date = sdf.format(cal.getTime());

            loader = new CursorLoader(getActivity(),
                    WeatherContract.WeatherView.CONTENT_URI,
                    WeatherContract.WeatherView.CONTENT_PROJECTION,
                    "date=?",
                    new String[]{date},
                    null);
        } else if (id == mNowLoaderID) {
            // With no selection, the sort order ending in LIMIT 1 makes the provider return only
            // the row with the newest last_update.
            loader = new CursorLoader(getActivity(),
                    WeatherContract.Now.CONTENT_URI,
                    WeatherContract.Now.CONTENT_PROJECTION,
                    null,
                    null,
                    "datetime(last_update) DESC LIMIT 1");
        } else if(id == mAirQualityLoaderId){
            loader = new CursorLoader(getActivity(),
                    WeatherContract.AirNowCity.CONTENT_URI,
                    WeatherContract.AirNowCity.CONTENT_PROJECTION,
                    null,
                    null,
                    "datetime(last_update) DESC LIMIT 1");
        } else if(id == mAirQualityDailyLoaderId){
            if (args == null) {
                LogUtils.w(TAG, "no arguments!");
                return null;
            }

            long dateInMills = mCalendar.getTimeInMillis();

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dateInMills);

            String pattern = "yyyy-MM-dd";
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            String date = sdf.format(cal.getTime());

            loader = new CursorLoader(getActivity(),
                    WeatherContract.AirDailyView.CONTENT_URI,
                    WeatherContract.AirDailyView.CONTENT_PROJECTION,
                    "date=?",
                    new String[]{date},
                    null);
        }

        // Stays null for an id that no branch matches.
        return loader;
    }

    /**
     * Fills the condition text and icon from a forecast only when its date is not today's
     * midnight; for today the current-conditions loader supplies them. The day or night variant is
     * chosen by the current clock hour: 06 through 17 picks day, so hour 18 or hour 5 picks night.
     */
    private void updateNow(WeatherDaily.Daily daily){
        if(daily != null){
            Calendar calendar = Calendar.getInstance();
            long time = CalendarDateUtils.toMidnightOfDay(calendar.getTimeInMillis());

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // The forecast date is parsed as local midnight so that it can be compared
                // directly with toMidnightOfDay's value.
                Date midnight = sdf.parse(daily.getDate());
                if(midnight != null && time != midnight.getTime()){
                    int hours = calendar.get(Calendar.HOUR_OF_DAY);
                    if(hours < 18 && hours >= 6){
                        mWeather.setText(daily.getTextDay());
                        mWeatherIcon.setImageResource(codeToResourceId(Integer.parseInt(daily.getCodeDay())));
                    } else {
                        mWeather.setText(daily.getTextNight());
                        mWeatherIcon.setImageResource(codeToResourceId(Integer.parseInt(daily.getCodeNight())));
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateWeahter(WeatherDaily.Daily daily){

    }

    /**
     * Looks up a drawable named "w" followed by the code, so code 4 resolves to w4; getIdentifier
     * returns 0 when no drawable has that name.
     */
    private int codeToResourceId(int code){
        return getResources().getIdentifier("w" + code, "drawable", getActivity().getPackageName());
    }

    /**
     * Counterpart of hideWeather; neither method changes mPm25's visibility.
     */
    private void showWeather(){
        mEmptyWeather.setVisibility(View.GONE);
        mWeatherIcon.setVisibility(View.VISIBLE);
        mWeather.setVisibility(View.VISIBLE);
        mTemperature.setVisibility(View.VISIBLE);
        mTemperatureRange.setVisibility(View.VISIBLE);
    }

    /**
     * The icon stays visible and shows w99 while the empty view replaces the text fields.
     */
    private void hideWeather(){
        mEmptyWeather.setVisibility(View.VISIBLE);
        mWeatherIcon.setImageResource(R.drawable.w99);
        mWeather.setVisibility(View.GONE);
        mTemperature.setVisibility(View.GONE);
        mTemperatureRange.setVisibility(View.GONE);
    }

    /**
     * A null or empty cursor returns early and leaves the views as they were. Each branch reads
     * only the first row, which the moveToFirst check below has already positioned.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader == null) {
            LogUtils.w(TAG, "loader is null");
            return;
        }
        if (data == null) {
            LogUtils.w(TAG, "load data is null");
            return;
        }
        if(data.getCount() == 0){
            return;
        }
        if (!data.moveToFirst()) {
            LogUtils.w(TAG, "no data!");
            return;
        }
        int id = loader.getId();
        if (id == mDailyLoaderId) {
            if (data.moveToFirst()) {
                WeatherDaily.Daily d = new WeatherDaily.Daily();
                d.restore(data);
                updateNow(d);
                showWeather();
                // Writes the range as low, a dash, high and ℃, so low 3 and high 12 show as 3-12℃.
                mTemperatureRange.setText(d.getLow() + "-" + d.getHigh() + "℃");
            }
        } else if (id == mNowLoaderID) {
            if (data.moveToFirst()) {
                WeatherNow.Now n = new WeatherNow.Now();
                n.restore(data);
                String text = n.getText();
                int code = n.getCode();
                String temperature = n.getTemperature();
                mWeather.setText(text);
                // The provider's temperature string gets ℃ appended, so 21 shows as 21℃.
                mTemperature.setText(temperature + "℃");
                LogUtils.w(TAG, mCalendar + ": " + code);
                mWeatherIcon.setImageResource(codeToResourceId(code));
                showWeather();
            }
        } else if(id == mAirQualityLoaderId){
            // The AQI is written only when it is non-empty, so an empty value keeps whatever mPm25
            // already showed.
            AirNowCity.Air.City city = new AirNowCity.Air.City();
            city.restore(data);
            if(!TextUtils.isEmpty(city.getAqi())){
                mPm25.setText(city.getAqi());
            }
            showWeather();
        } else if(id == mAirQualityDailyLoaderId){
            AirDaily.Daily daily = new AirDaily.Daily();
            daily.restore(data);
            if(!TextUtils.isEmpty(daily.getAqi())){
                mPm25.setText(daily.getAqi());
            }
            showWeather();
        }
    }

    /**
     * Views keep their last values when a loader is reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * The host activity implements this to receive the Uri that onButtonPressed forwards.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Builds the Lunar off the main thread from mCalendar's time at the moment it runs, then shows
     * the result through the lunar_prefix format string. On a festival day the display string is
     * appended after a space.
     */
    class LunarTask extends AsyncTask<Void, Void, Lunar>{

        @Override
        protected Lunar doInBackground(Void... params) {
            Lunar lunar = new Lunar(mCalendar.getTimeInMillis());
            return lunar;
        }

        @Override
        protected void onPostExecute(Lunar lunar) {
            super.onPostExecute(lunar);
            if (lunar.isFestival()) {
                mLunarDate.setText(String.format(getResources().getString(R.string.lunar_prefix), lunar.getLunarMonthString() + 
                		lunar.getLunarDayString() + " " + lunar.getDisplayLunarString()));
            } else {
                mLunarDate.setText(String.format(getResources().getString(R.string.lunar_prefix), lunar.getLunarMonthString() + 
                		lunar.getLunarDayString()));
            }
        }
    }
}
