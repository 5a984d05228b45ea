/*
 * Location callback that turns each fix into a CalendarLocation holding only latitude and
 * longitude, then starts a weather sync for it through CommonUtil. The provider callbacks only
 * write to the log.
 */
package com.velberia.calendar.model;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.velberia.calendar.utils.CommonUtil;
import com.velberia.mail.utils.LogUtils;

public class CalendarLocationListener implements LocationListener {

	private final static String TAG = "LocationListener";
	
	/**
	 * Public thresholds that this class itself never reads; the interval is 5 minutes in
	 * milliseconds, which is 300000.
	 */
	public static final float LOCATION_MIN_DISTANCE = 1000;
	public static final long LOCATION_MIN_INTERVAL = 5 * 60 * 1000;
	
	private Context mContext;
	
	public CalendarLocationListener(Context context) {
		mContext = context;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// A null fix is logged and skipped, so no weather sync starts.
		if(location == null) {
			LogUtils.w(TAG, "can't get location!");
			return;
		}
		String provider = location.getProvider();
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		LogUtils.w(TAG, "provider: " + provider + " " + lat +":" + lng);
		CalendarLocation calendarLoc = new CalendarLocation();
		calendarLoc.setLat(lat);
		calendarLoc.setLng(lng);
		// Only latitude and longitude are copied; the provider and accuracy are dropped.
		CommonUtil.syncWeather(mContext, calendarLoc);
	}

	@Override
	public void onProviderDisabled(String provider) {
		LogUtils.e(TAG, "disabled: " + provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		LogUtils.e(TAG, "enabled: " + provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

		LogUtils.d(TAG, "provider changed: " + status);
	}

}
