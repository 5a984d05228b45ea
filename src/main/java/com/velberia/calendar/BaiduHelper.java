/*
 * Two lookups exposed as static calls. getSuggests runs PlaceSuggestService.suggest for the query
 * on one shared worker thread, copies each place into a SuggestItem with a Location, and hands the
 * whole list to the callback in a SuggestResult. getSafeCode builds a string from the SHA1 of the
 * app's first signing certificate followed by the package name. The nested Location, SuggestItem
 * and SuggestResult types are read-only holders with package-private constructors, so only code in
 * this package builds them.
 */
package com.velberia.calendar;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.velberia.place.PlaceSuggestService;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Place suggestions for a typed place name from the map service, and the app's safety code the
 * map service's static pictures are asked for with. Callbacks come on a background thread.
 */
public class BaiduHelper {
    /**
     * A single-thread executor runs lookups one at a time in submission order, so a slow lookup
     * delays the ones queued after it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public interface SuggestCallback {
        void onSuccess(SuggestResult result);

        void onFailure(Exception e);
    }

    public static class Location {
        private final double lat;
        private final double lng;

        /**
         * Latitude and longitude are copied unchanged from each place the service returns.
         */
        Location(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }

    public static class SuggestItem {
        private final String name;
        private final String city;
        private final String district;
        private final String cityid;
        private final Location location;

        SuggestItem(String name, String city, String district, String cityid, Location location) {
            this.name = name;
            this.city = city;
            this.district = district;
            this.cityid = cityid;
            this.location = location;
        }

        public String getName() {
            return name;
        }

        public String getCity() {
            return city;
        }

        public String getDistrict() {
            return district;
        }

        public String getCityid() {
            return cityid;
        }

        public Location getLocation() {
            return location;
        }
    }

    /** status 0 is a good answer. */
    public static class SuggestResult {
        private final int status;
        private final List<SuggestItem> result;

        SuggestResult(int status, List<SuggestItem> result) {
            this.status = status;
            this.result = result;
        }

        public int getStatus() {
            return status;
        }

        public List<SuggestItem> getResult() {
            return result;
        }
    }

    /**
     * Returns at once; the result arrives later through the callback, from the executor thread.
     */
    public static void getSuggests(Context context, final String query, final SuggestCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Items are gathered before any callback, so a failure partway through reports
                // only the error and never a partial list.
                List<SuggestItem> items = new ArrayList<SuggestItem>();
                try {
                    for (PlaceSuggestService.Place place : PlaceSuggestService.suggest(query)) {
                        items.add(new SuggestItem(place.name, place.city, place.district, place.cityId,
                                new Location(place.lat, place.lng)));
                    }
                } catch (RuntimeException e) {
                    // Only runtime exceptions are caught here; the return keeps onSuccess from
                    // also being called after onFailure.
                    callback.onFailure(e);
                    return;
                }
                // The status is 0 even for an empty list, since failures go to onFailure instead.
                callback.onSuccess(new SuggestResult(0, items));
            }
        });
    }

    /**
     * The SHA1 fingerprint of the app's signing certificate and the package name, "AB:CD:...;pkg".
     */
    public static String getSafeCode(Context context) {
        // Stays empty when there is no signature or any step throws, leaving only ';' and the
        // package name.
        StringBuilder code = new StringBuilder();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0) {
                // Only the first certificate is used, even when the package reports several.
                Signature signature = info.signatures[0];
                // SHA1 yields 20 bytes, so a full code has 20 hex pairs joined by 19 colons before
                // the semicolon.
                byte[] digest = MessageDigest.getInstance("SHA1").digest(signature.toByteArray());
                for (int i = 0; i < digest.length; i++) {
                    if (i > 0) {
                        code.append(':');
                    }
                    // & 0xff turns the signed byte into 0..255, so a negative byte prints as two
                    // digits; e.g. byte -1 becomes FF, not FFFFFFFF.
                    code.append(String.format(Locale.US, "%02X", digest[i] & 0xff));
                }
            }
        } catch (Exception e) {
            // no fingerprint: the package name alone
        }
        // The package name is appended in every case, after a single semicolon.
        return code.append(';').append(context.getPackageName()).toString();
    }
}
