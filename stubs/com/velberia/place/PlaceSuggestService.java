// Stand-in for the map provider's place-suggestion web service (places whose name holds the typed
// words): it answers from the places that tests feed it.
package com.velberia.place;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PlaceSuggestService {

    public static final class Place {
        public final String name;
        public final String city;
        public final String district;
        public final String cityId;
        public final double lat;
        public final double lng;

        public Place(String name, String city, String district, String cityId, double lat, double lng) {
            this.name = name;
            this.city = city;
            this.district = district;
            this.cityId = cityId;
            this.lat = lat;
            this.lng = lng;
        }
    }

    private static final List<Place> PLACES = new CopyOnWriteArrayList<Place>();

    private PlaceSuggestService() {
    }

    public static void feed(Place... places) {
        for (Place place : places) {
            PLACES.add(place);
        }
    }

    public static void clear() {
        PLACES.clear();
    }

    /** The places whose name, city or district holds the query. */
    public static List<Place> suggest(String query) {
        List<Place> result = new ArrayList<Place>();
        for (Place place : PLACES) {
            if (contains(place.name, query) || contains(place.city, query) || contains(place.district, query)) {
                result.add(place);
            }
        }
        return result;
    }

    private static boolean contains(String text, String query) {
        return text != null && query != null && text.contains(query.trim());
    }
}
