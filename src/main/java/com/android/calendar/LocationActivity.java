/*
 * Lets the user choose an event location as text plus optional coordinates, and hands both back to
 * the caller through setResult as "edit_text" and "edit_geo_location", the latter in "lng,lat"
 * form. A WebView map page loaded from the app server reports the places it picks through
 * MapJsBridge. When "need_geo_location" is set, typing queries BaiduHelper for suggestions, shown
 * in a list that takes the map's place. The flags mapReady, locationSet, suppressSuggest and
 * ignoreNextTextChange coordinate these sources: the map accepts moves only after its page has
 * loaded, and a position chosen by the intent, a suggestion or the map keeps a later device fix
 * from moving it. Once the map is ready, a handler message starts the permission check and a
 * single network location request.
 */
package com.android.calendar;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.calendar.utils.PermissionHelper;
import com.velberia.util.ViewUtils;
import com.android.calendar.state.GeoDistance;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.calendar.BaiduHelper;
import com.velberia.calendar.BaiduHelper.SuggestItem;
import com.velberia.calendar.BaiduHelper.SuggestResult;
import com.velberia.calendar.R;
import com.velberia.calendar.widget.swipe.app.SwipeBaseActivity;
import com.velberia.crypto.AppConfig;
import com.velberia.crypto.StringUtils2;
import com.velberia.log.LogUtils;
import com.velberia.util.AppUtils;
import com.velberia.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class LocationActivity extends SwipeBaseActivity implements LocationListener,
        PermissionHelper.PermissionDeniedCallback, PermissionHelper.PermissionGrantedCallback {

    private static final String TAG = "LocationActivity";

    private WebView mapView;
    private EditText locationEdit;
    private ImageView mapIconView;
    private TextView navigatorTitle;
    private ImageView deleteButton;
    private ListView suggestList;
    private ImageView navigatorBackButton;
    private TextView rightButton;

    /**
     * This is the text passed in by the caller. The OK button returns a result only when the field
     * differs from it or a suggestion was picked.
     */
    private String originalText;
    /**
     * When false, no suggestion adapter is created and typing never starts a search.
     */
    private Boolean needGeoLocation = false;

    /**
     * An id above 0 selects the edit-event analytics events, otherwise the new-event ones; it is
     * -1 when the extra is absent.
     */
    private long eventLocalId;

    /**
     * This is the device position used for suggestion distances; a 0 in either coordinate is
     * treated as not known.
     */
    private double currentLatitude;
    private double currentLongitude;
    private LocationManager locationManager;

    /**
     * Becomes true 400 ms after the map page finishes loading; until then moveMapTo only logs.
     */
    private boolean mapReady;
    /**
     * Set when a suggestion is picked, so OK returns a result even if the picked name equals the
     * original text.
     */
    private boolean itemSelected = false;
    /**
     * True when a position has been chosen that a device fix must not override. moveMapTo clears
     * it after sending a move, so callers that want to keep it must set it again afterwards.
     */
    private boolean locationSet;
    /**
     * Set while a picked suggestion's name is written into the field, so that write does not start
     * a new search.
     */
    private boolean suppressSuggest = false;
    /**
     * Holds coordinates as "longitude,latitude", the same order used by the intent extra, the
     * bridge messages and a picked suggestion.
     */
    private String geoLocation;
    /**
     * This is the fallback map centre. It is replaced by coordinates from the intent and by every
     * device fix, and the map goes there once ready and when a search finds nothing.
     */
    private double defaultLatitude = 39.911014556884766;
    private double defaultLongitude = 116.4135513305664;

    /**
     * This is the backing list for SuggestAdapter, which replaces or clears it and then notifies
     * the list view.
     */
    private List<SuggestItem> suggestItems = new ArrayList<>();
    private LocationActivity.SuggestAdapter suggestAdapter;
    /**
     * Skips the suggestion search for the single text change made when the map page reports an
     * address.
     */
    private boolean ignoreNextTextChange = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        initNavigator();

        mapView = (WebView) findViewById(R.id.mapview);
        mapIconView = (ImageView) findViewById(R.id.mapview_icon_view);
        initMapView();

        suggestList = (ListView) findViewById(R.id.suggest_list);

        rightButton = (TextView) findViewById(R.id.right_button);
        rightButton.setText(R.string.dialog_ok);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventLocalId > 0) {
                    AnalyticsSender.sendEvent(LocationActivity.this, "EVENT-VIEW_EDIT_EVENT-20");
                } else {
                    AnalyticsSender.sendEvent(LocationActivity.this, "EVENT-NEW_EVENT-20");
                }
                String newLocation = locationEdit.getText().toString();
                // Without a change or a pick, the activity finishes with no result set.
                // originalText may be null: with no "edit_text" extra, "".equals(null) is false,
                // so even an empty field returns a result.
                if (!newLocation.equals(originalText) || itemSelected) {
                    Intent intent = new Intent();
                    intent.putExtra("edit_text", newLocation);
                    // An empty location text returns an empty geo location, whatever geoLocation
                    // holds.
                    intent.putExtra("edit_geo_location",
                            TextUtils.isEmpty(newLocation) ? "" : geoLocation);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });
        ViewUtils.applyStyle(rightButton);

        deleteButton = (ImageView) findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationEdit.setText("");
            }
        });

        locationEdit = (EditText) findViewById(R.id.edit_text);
        eventLocalId = getIntent().getLongExtra("event_local_id", -1);
        originalText = getIntent().getStringExtra("edit_text");

        geoLocation = getIntent().getStringExtra("edit_geo_location");
        if (!TextUtils.isEmpty(geoLocation)) {
            // The stored string is "lng,lat", so index 1 is the latitude: "116.4,39.9" gives
            // latitude 39.9 and longitude 116.4.
            String[] splitedLocation = TextUtils.split(geoLocation, ",");
            if (null != splitedLocation && splitedLocation.length == 2) {
                try {
                    locationSet = true;
                    defaultLatitude = Double.parseDouble(splitedLocation[1]);
                    defaultLongitude = Double.parseDouble(splitedLocation[0]);
                    // The map page has not loaded yet at this point, so moveMapTo only logs. The
                    // move happens in the page-ready step, which sees locationSet and the stored
                    // default coordinates.
                    moveMapTo(Double.parseDouble(splitedLocation[1]), Double.parseDouble(splitedLocation[0]));
                } catch (NumberFormatException e) {
                    LogUtils.warn(TAG, "parse lat or lng error!");
                }
            }
        }

        needGeoLocation = getIntent().getBooleanExtra("need_geo_location", false);
        // The field is filled before initEditListeners adds its TextWatcher, so this starting text
        // neither starts a search nor enables the OK button.
        locationEdit.setText(originalText);

        String tagText = getIntent().getStringExtra("tag_text");
        if (!TextUtils.isEmpty(tagText)) {
            setTitleText(tagText);
        }

        // OK stays disabled until the first edit after setup, when afterTextChanged enables it.
        rightButton.setEnabled(false);
        rightButton.setTextColor(getResources().getColor(R.color.save_btn_disable));
        initEditListeners();

        // Without a network, no suggestion adapter or item listener is installed, so
        // suggestAdapter can stay null.
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(this, R.string.network_unavailable);
        } else {
            if (needGeoLocation) {
                suggestAdapter = new LocationActivity.SuggestAdapter(this);
                suggestList.setAdapter(suggestAdapter);
                suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Blocks the search that onTextChanged would start for the setText below.
                        suppressSuggest = true;
                        final SuggestItem si = suggestAdapter.getSuggestItem(position);
                        // A suggestion without coordinates cannot be placed, so it only raises a
                        // toast. suppressSuggest is cleared in that case, so later typing still
                        // searches.
                        if (si.getLocation() != null) {
                            // Built in "lng,lat" order to match the intent format.
                            geoLocation = si.getLocation().getLng() + "," + si.getLocation().getLat();
                        } else {
                            geoLocation = "";
                        }
                        if (TextUtils.isEmpty(geoLocation)) {
                            AppUtils.showToast(context, R.string.no_place);
                            suppressSuggest = false;
                            return;
                        }
                        itemSelected = true;
                        locationEdit.setText(si.getName());
                        // Moves the cursor to the end of the inserted name.
                        locationEdit.setSelection(locationEdit.getText().length());
                        if (suggestAdapter != null) {
                            suggestAdapter.clearSuggestions();
                        }
                        suppressSuggest = false;
                        showMap();
                        // locationSet is set after moving, since moveMapTo clears it once the
                        // move has been sent, so that a device fix arriving later will not pull
                        // the map away.
                        moveMapTo(si.getLocation().getLat(), si.getLocation().getLng());
                        locationSet = true;
                        CommonUtil.hideKeyboard(locationEdit);
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity without setting a result; the analytics event
        // is sent after that.
        super.onBackPressed();
        if (eventLocalId > 0) {
            AnalyticsSender.sendEvent(LocationActivity.this, "EVENT-VIEW_EDIT_EVENT-31");
        } else {
            AnalyticsSender.sendEvent(LocationActivity.this, "EVENT-NEW_EVENT-31");
        }
    }

    private void initMapView() {
        // JavaScript must be on, both for the map page and for the "android" bridge object the
        // page calls.
        mapView.getSettings().setJavaScriptEnabled(true);
        mapView.getSettings().setAllowFileAccess(true);

        mapView.loadUrl(AppConfig.getServerUrl(this) + "/calendar-v2/geo/map.html");
        // The page reaches MapJsBridge through the global JavaScript object named "android".
        mapView.addJavascriptInterface(new LocationActivity.MapJsBridge(), "android");
        mapView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                StringBuilder sb = new StringBuilder();
                sb.append(consoleMessage.message())
                        .append(" ")
                        .append(consoleMessage.sourceId())
                        .append("(")
                        .append(consoleMessage.lineNumber())
                        .append(")");
                LogUtils.warn(TAG, sb.toString());
                return true;
            }
        });

        mapView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The map is marked ready only 400 ms after onPageFinished. A position stored
                // before then is applied now, and locationSet is restored because moveMapTo clears
                // it. Message 4 then starts the location permission check.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mapReady = true;
                        if (locationSet) {
                            moveMapTo(defaultLatitude, defaultLongitude);
                            locationSet = true;
                        }
                        handler.obtainMessage(4).sendToTarget();
                    }
                }, 400);
            }
        });
    }

    private int checkLocationPermission() {
        // Request code 6 ties this request to the switch cases in onPermissionGranted and
        // onPermissionDenied.
        return PermissionHelper.getInstance().requestPermissions(this, 6,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionHelper turns the system result into calls to this activity's granted and
        // denied callbacks.
        PermissionHelper.getInstance().onRequestPermissionsResult(this, requestCode, permissions,
                grantResults, this, this);
    }

    @Override
    public void onPermissionDenied(int requestCode, String permission) {
        switch (requestCode) {
            case 6:
                // A denied location permission only shows an explanation; the map stays at its
                // current centre.
                AppUtils.showToast(this, R.string.explanation_location_permission);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPermissionGranted(int requestCode, String permission) {
        switch (requestCode) {
            case 6:
                requestLocation();
                break;
            default:
                break;
        }
    }

    /**
     * Created while the activity is built on the main thread, so messages from the JavaScript
     * bridge and from the page-ready step are handled on the UI thread. Code 4 starts the
     * permission check; codes 1, 2 and 3 carry the map's address, longitude and latitude.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages can still arrive while the activity is closing, and they are dropped then.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (msg.what == 4) {
                // A return of 1 leads straight to requestLocation; otherwise the request for code
                // 6 continues through onPermissionGranted.
                if (checkLocationPermission() == 1) {
                    requestLocation();
                }
            } else {
                // Any map report marks the location as set, so a later device fix does not move
                // the map away from it.
                locationSet = true;
                if (msg.what == 1) {
                    // Setting the address text would otherwise start a suggestion search. Only
                    // onTextChanged is skipped, so afterTextChanged still enables the OK button.
                    ignoreNextTextChange = true;
                    locationEdit.setText(msg.obj.toString());
                } else if (msg.what == 2) {
                    geoLocation = String.valueOf(msg.obj);
                } else if (msg.what == 3) {
                    // The bridge queues messages 2 and 3 in that order, so the string becomes
                    // "lng,lat": longitude 116.4 and latitude 39.9 give "116.4,39.9".
                    geoLocation = geoLocation + "," + msg.obj;
                }
            }
        }
    };

    /**
     * Called from the map page's JavaScript. Such calls arrive on a WebView background thread, so
     * each value is posted to the handler instead of touching views here.
     */
    public class MapJsBridge {
        @JavascriptInterface
        public void getMapLocation(String address, double lng, double lat) {
            handler.obtainMessage(1, address).sendToTarget();
            handler.obtainMessage(2, lng).sendToTarget();
            handler.obtainMessage(3, lat).sendToTarget();
        }
    }

    private void moveMapTo(double latitude, double longitude) {
        if (!mapReady) {
            LogUtils.warn(TAG, "MapView is not ready");
            return;
        } else {
            locationSet = false;
            // The page function takes the longitude first, then the latitude, the reverse of this
            // method's parameters.
            mapView.loadUrl("javascript:positionTo(" + longitude + "," + latitude + ")");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Updates are removed only when a manager was obtained and a location permission is still
        // held.
        if (locationManager != null && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest
                .permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // With no starting text, the field gets focus and the keyboard is shown.
        if (TextUtils.isEmpty(originalText)) {
            locationEdit.requestFocus();
            CommonUtil.toggleKeyboard(this, locationEdit);
        }
    }

    private void requestLocation() {
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest
                .permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                // One network-based fix is requested. With a null Looper the callback runs on the
                // calling thread's looper, which here is the main thread.
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
            } catch (SecurityException | IllegalArgumentException e) {
                LogUtils.warn(TAG, e.getMessage());
            }
        } else {
            LogUtils.warn(TAG, "location permission deny!");
        }
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        CommonUtil.hideKeyboard(locationEdit);
        super.onPause();
    }

    private void initEditListeners() {
        // In plain-text mode the field shows no compound icons and a different hint.
        if (!needGeoLocation) {
            locationEdit.setCompoundDrawables(null, null, null, null);
            locationEdit.setHint(R.string.input_tips);
        }

        locationEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, or Enter from a hardware keyboard (IME_NULL), closes the screen without
                // setting a result.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    finish();
                    return true;
                }
                return false;
            }
        });
        locationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The skip flag is used up by one change: the map address set by the handler.
                if (ignoreNextTextChange) {
                    ignoreNextTextChange = false;
                } else if (!suppressSuggest && needGeoLocation) {
                    showSuggestions();
                    searchSuggestions(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The delete button is enabled only while there is text.
                deleteButton.setEnabled(s.length() != 0);
                rightButton.setEnabled(true);
                rightButton.setTextColor(getResources().getColor(R.color.btn_blue));
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes and fixes that arrive after the activity closes are ignored.
        if (null == location) {
            LogUtils.warn(TAG, "can't get location!");
            return;
        }

        if (isFinishing() || isDestroyed()) {
            LogUtils.warn(TAG, "activity is destroyed!");
            return;
        }
        // The fix becomes the fallback centre even when locationSet keeps the map where it is, so
        // a later empty search recentres on it.
        defaultLatitude = location.getLatitude();
        defaultLongitude = location.getLongitude();
        if (locationSet) {
            LogUtils.warn(TAG, "Location has been changed!");
            return;
        }

        // If the map is not ready, the move is only logged, and the position fields below are
        // still updated for the distance texts.
        moveMapTo(defaultLatitude, defaultLongitude);
        currentLatitude = location.getLatitude();
        currentLongitude = location.getLongitude();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        LogUtils.debug(TAG, "provider changed: " + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        LogUtils.error(TAG, "enabled: " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        LogUtils.error(TAG, "disabled: " + provider);
    }

    /**
     * The map with its centre icon and the suggestion list take turns in the same space;
     * showSuggestions does the reverse.
     */
    private void showMap() {
        mapView.setVisibility(View.VISIBLE);
        mapIconView.setVisibility(View.VISIBLE);
        suggestList.setVisibility(View.GONE);
    }

    private void showSuggestions() {
        mapView.setVisibility(View.GONE);
        mapIconView.setVisibility(View.GONE);
        suggestList.setVisibility(View.VISIBLE);
    }

    private void searchSuggestions(String text) {
        if (!needGeoLocation) {
            return;
        }
        // Empty text clears the list without sending a request.
        if (TextUtils.isEmpty(text)) {
            if (suggestAdapter != null) {
                suggestAdapter.clearSuggestions();
            }
        } else {
            try {
                // The callbacks may come on another thread, so both switch to the UI thread before
                // touching views or the adapter. The success path does nothing once the activity
                // is closing.
                BaiduHelper.getSuggests(context, text, new BaiduHelper.SuggestCallback() {

                    @Override
                    public void onSuccess(final SuggestResult result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing() || isDestroyed()) {
                                    return;
                                }
                                // Status 0 counts as success; any other status leaves the current
                                // list as it is.
                                if (result != null && result.getStatus() == 0 && suggestAdapter != null) {
                                    List<SuggestItem> resultList = result.getResult();
                                    // With no matches, the map is recentred on the fallback
                                    // position and shown again, and updateSuggestions then empties
                                    // the list.
                                    if ((resultList == null || resultList.isEmpty())) {
                                        moveMapTo(defaultLatitude, defaultLongitude);
                                        showMap();
                                        LogUtils.warn(TAG, "no location matched!");
                                    }
                                    suggestAdapter.updateSuggestions(result.getResult());
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // A failed request only empties the list.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.warn(TAG, "get location failed!");
                                if (suggestAdapter != null) {
                                    suggestAdapter.clearSuggestions();
                                }
                            }
                        });
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    public void setTitleText(String title) {
        // navigatorTitle is looked up in initNavigator; before that, this call does nothing.
        if (navigatorTitle != null) {
            navigatorTitle.setText(title);
        }
    }

    /**
     * Shows the shared suggestItems list. All rows use one view type, and ids are not stable.
     */
    private class SuggestAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public SuggestAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public Object getItem(int position) {
            return getSuggestItem(position);
        }

        public void updateSuggestions(List<SuggestItem> suggestResultList) {
            // The list is cleared first, so a null result leaves it empty.
            suggestItems.clear();
            if (suggestResultList != null) {
                suggestItems.addAll(suggestResultList);
            }
            notifyDataSetChanged();
        }

        public void clearSuggestions() {
            suggestItems.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return suggestItems.size();
        }

        public SuggestItem getSuggestItem(int position) {
            return suggestItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the item's city id converted to a long.
            return Long.valueOf(getSuggestItem(position).getCityid()).longValue();
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated, without a parent, only when no recycled view is given.
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.location_suggest_list_item, null);
            }
            TextView titleView = (TextView) convertView.findViewById(R.id.location_title);
            TextView detailView = (TextView) convertView.findViewById(R.id.location_details);

            SuggestItem item = getSuggestItem(position);
            titleView.setText(item.getName());

            // The details join distance, city and district with commas, each only when not blank:
            // distance d, city c and district x give "d,c,x", and a city alone gives "c,".
            StringBuilder details = new StringBuilder();
            if (item.getLocation() != null) {
                BaiduHelper.Location location = item.getLocation();
                String distanceText = getDistanceText(location.getLng(), location.getLat());
                if (StringUtils2.isNotBlank(distanceText)) {
                    details.append(distanceText).append(",");
                }
            }

            if (StringUtils2.isNotBlank(item.getCity())) {
                details.append(item.getCity()).append(",");
            }
            if (StringUtils2.isNotBlank(item.getDistrict())) {
                details.append(item.getDistrict());
            }

            // The detail line is hidden when no part was added.
            if (StringUtils2.isNotBlank(details.toString())) {
                detailView.setVisibility(View.VISIBLE);
                detailView.setText(details.toString());
            } else {
                detailView.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return suggestItems.isEmpty();
        }
    }

    /**
     * Returns the distance from the device to the given place as text from GeoDistance. It returns
     * null when no location permission is held, when neither the GPS nor the network provider is
     * enabled, or when no device position is known.
     */
    private String getDistanceText(double lng, double lat) {
        String distanceText = null;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest
                .permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // locationManager may not have been set by requestLocation yet, so it is obtained here
            // when needed.
            if (locationManager == null) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            }
            // Only enabled providers are listed, and GPS is preferred over network.
            List<String> providers = locationManager.getProviders(true);
            String locationProvider;
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                locationProvider = LocationManager.GPS_PROVIDER;
            } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                locationProvider = LocationManager.NETWORK_PROVIDER;
            } else {
                return null;
            }

            Location location = locationManager.getLastKnownLocation(locationProvider);
            // Without a last known fix, the previous position is kept, which may have come from
            // onLocationChanged.
            if (location != null) {
                currentLatitude = location.getLatitude();
                currentLongitude = location.getLongitude();
            }
            // A 0 in either coordinate counts as no position, so no distance is shown.
            if (currentLongitude != 0 && currentLatitude != 0) {
                distanceText = GeoDistance.getInstance().distanceBetween(currentLongitude,
                        currentLatitude, lng, lat);
            }
        } else {
            LogUtils.warn(TAG, "location permission deny!");
        }
        return distanceText;
    }

    private void initNavigator() {
        navigatorTitle = (TextView) findViewById(R.id.navigator_title);
        // The navigator shows a back image instead of the left button.
        findViewById(R.id.left_button).setVisibility(View.GONE);
        navigatorBackButton = (ImageView) findViewById(R.id.navigator_back_image);
        navigatorBackButton.setVisibility(View.VISIBLE);
        navigatorBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventLocalId > 0) {
                    AnalyticsSender.sendEvent(LocationActivity.this, "EVENT-VIEW_EDIT_EVENT-31");
                } else {
                    AnalyticsSender.sendEvent(LocationActivity.this, "EVENT-NEW_EVENT-31");
                }
                onBackPressed();
            }
        });
    }

}
