/*
 * Names the weather tables and views for content provider code: each nested class gives a table
 * name, a URI path, directory and item MIME types and its column names. The column names are
 * listed in each CONTENT_PROJECTION (CONTENT_PROJECT in AirDaily) in the same order as the INDEX_
 * constants, so a cursor queried with that projection can be read by position instead of by name.
 * AirDaily, WeatherView and AirDailyView extend another contract class and inherit its column
 * names and indices, while declaring their own table name, path, MIME types and CONTENT_URI. Each
 * CONTENT_URI is a non-final static left unset here, so it stays null until assigned.
 */
package com.velberia.calendar.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class WeatherContract {
    public WeatherContract(
    ) {
    }

    /**
     * Columns of the now table; its projection has seventeen entries, so valid indices run from 0
     * to 16.
     */
    public static class Now implements BaseColumns {
        public static Uri CONTENT_URI;
        public static final String PATH = "now";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.calendar.now";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.calendar.now";

        public static final String TABLE_NAME = "now";
        public static final String COLUMN_TEXT = "text";
        public static final String COLUMN_CODE = "code";
        public static final String COLUMN_TEMPERATURE = "temperature";
        public static final String COLUMN_FEELS_LIKE = "feels_like";
        public static final String COLUMN_PRESSURE = "pressure";
        public static final String COLUMN_HUMIDITY = "humidity";
        public static final String COLUMN_VISIBILITY = "visibility";
        public static final String COLUMN_WIND_DIRECTION = "wind_direction";
        public static final String COLUMN_WIND_DIRECTION_DEGREE =
                "wind_direction_degree";
        public static final String COLUMN_WIND_SPEED = "wind_speed";
        public static final String COLUMN_WIND_SCALE = "wind_scale";
        public static final String COLUMN_CLOUDS = "clouds";
        public static final String COLUMN_DEW_POINT = "dew_point";
        public static final String COLUMN_LAST_UPDATE = "last_update";
        public static final String COLUMN_LOCATION_ID = "location_id";
        public static final String COLUMN_LAST_LOCAL_UPDATE = "last_local_update";
        /**
         * The order here fixes the INDEX_ values below: adding, removing or moving a column means
         * renumbering every following INDEX_ constant. For example, inserting a column after
         * COLUMN_CODE would shift INDEX_TEMPERATURE from 3 to 4.
         */
        public static String[] CONTENT_PROJECTION = {
                Now._ID,
                Now.COLUMN_TEXT,
                Now.COLUMN_CODE,
                Now.COLUMN_TEMPERATURE,
                Now.COLUMN_FEELS_LIKE,
                Now.COLUMN_PRESSURE,
                Now.COLUMN_HUMIDITY,
                Now.COLUMN_VISIBILITY,
                Now.COLUMN_WIND_DIRECTION,
                Now.COLUMN_WIND_DIRECTION_DEGREE,
                Now.COLUMN_WIND_SPEED,
                Now.COLUMN_WIND_SCALE,
                Now.COLUMN_CLOUDS,
                Now.COLUMN_DEW_POINT,
                Now.COLUMN_LAST_UPDATE,
                Now.COLUMN_LOCATION_ID,
                Now.COLUMN_LAST_LOCAL_UPDATE,
        };
        /**
         * Index 0 is the _id column from BaseColumns, and index 16, the last, is
         * COLUMN_LAST_LOCAL_UPDATE, matching the seventeen projection entries.
         */
        public static final int INDEX_ID = 0;
        public static final int INDEX_TEXT = 1;
        public static final int INDEX_CODE = 2;
        public static final int INDEX_TEMPERATURE = 3;
        public static final int INDEX_FEELS_LIKE = 4;
        public static final int INDEX_PRESSURE = 5;
        public static final int INDEX_HUMIDITY = 6;
        public static final int INDEX_VISIBILITY = 7;
        public static final int INDEX_WIND_DIRECTION = 8;
        public static final int INDEX_WIND_DIRECTION_DEGREE = 9;
        public static final int INDEX_WIND_SPEED = 10;
        public static final int INDEX_WIND_SCALE = 11;
        public static final int INDEX_CLOUDS = 12;
        public static final int INDEX_DEW_POINT = 13;
        /**
         * In Now, last_update comes before location_id and last_local_update. Daily lists the same
         * three names in another order, so index values cannot be shared between the two classes.
         */
        public static final int INDEX_LAST_UPDATE = 14;
        public static final int INDEX_LOCATION_ID = 15;
        public static final int INDEX_LAST_LOCAL_UPDATE = 16;


        public Now() {
        }
    }

    public static class Daily implements BaseColumns {
        public static Uri CONTENT_URI;
        public static final String PATH = "daily";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.calendar.daily";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.calendar.daily";
        /**
         * This array is declared above the COLUMN_ constants it names. That compiles and fills
         * correctly because they are referenced as Daily.COLUMN_..., and each is a static final
         * String set from a literal, a constant the compiler inlines, so no entry reads a
         * still-null field.
         */
        public static String [] CONTENT_PROJECTION = {
                Daily._ID,
                Daily.COLUMN_DATE,
                Daily.COLUMN_TEXT_DAY,
                Daily.COLUMN_CODE_DAY,
                Daily.COLUMN_TEXT_NIGHT,
                Daily.COLUMN_CODE_NIGHT,
                Daily.COLUMN_HIGH,
                Daily.COLUMN_LOW,
                Daily.COLUMN_PRECIP,
                Daily.COLUMN_WIND_DIRECTION,
                Daily.COLUMN_WIND_DEGREE,
                Daily.COLUMN_WIND_SPEED,
                Daily.COLUMN_WIND_SCALE,
                Daily.COLUMN_LOCATION_ID,
                Daily.COLUMN_LAST_LOCAL_UPDATE,
                Daily.COLUMN_LAST_UPDATE,
        };
        public static final String TABLE_NAME = "daily";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_TEXT_DAY = "text_day";
        public static final String COLUMN_CODE_DAY = "code_day";
        public static final String COLUMN_TEXT_NIGHT = "text_night";
        public static final String COLUMN_CODE_NIGHT = "code_night";
        public static final String COLUMN_HIGH = "high";
        public static final String COLUMN_LOW = "low";
        public static final String COLUMN_PRECIP = "precip";
        public static final String COLUMN_WIND_DIRECTION = "wind_direction";
        /**
         * Holds the same string as Now.COLUMN_WIND_DIRECTION_DEGREE although the Java name
         * differs, so both tables use the column name wind_direction_degree.
         */
        public static final String COLUMN_WIND_DEGREE = "wind_direction_degree";
        public static final String COLUMN_WIND_SPEED = "wind_speed";
        public static final String COLUMN_WIND_SCALE = "wind_scale";
        public static final String COLUMN_LOCATION_ID = "location_id";
        public static final String COLUMN_LAST_LOCAL_UPDATE =
                "last_local_update";
        public static final String COLUMN_LAST_UPDATE = "last_update";

        public static final int INDEX_ID = 0;
        public static final int INDEX_DATE = 1;
        public static final int INDEX_TEXT_DAY = 2;
        public static final int INDEX_CODE_DAY = 3;
        public static final int INDEX_TEXT_NIGHT = 4;
        public static final int INDEX_CODE_NIGHT = 5;
        public static final int INDEX_HIGH = 6;
        public static final int INDEX_LOW = 7;
        public static final int INDEX_PRECIP = 8;
        public static final int INDEX_WIND_DIRECTION = 9;
        public static final int INDEX_WIND_DEGREE = 10;
        public static final int INDEX_WIND_SPEED = 11;
        public static final int INDEX_WIND_SCALE = 12;
        /**
         * Here location_id is 13, last_local_update 14 and last_update 15, following this class's
         * projection order, which differs from Now's.
         */
        public static final int INDEX_LOCATION_ID = 13;
        public static final int INDEX_LAST_LOCAL_UPDATE = 14;
        public static final int INDEX_LAST_UPDATE = 15;
    }

    /**
     * Columns of the location table; its eight-entry projection maps to indices 0 through 7, with
     * location_id at 1 kept apart from the _id row key at 0.
     */
    public static class Location implements BaseColumns {
        public static Uri CONTENT_URI;
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.calendar.location";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.calendar.location";

        public static final String PATH = "location";
        public static final String TABLE_NAME = "location";

        public static final String[] CONTENT_PROJECTION = {
                Location._ID,
                Location.COLUMN_LOCATION_ID,
                Location.COLUMN_NAME,
                Location.COLUMN_COUNTRY,
                Location.COLUMN_PATH,
                Location.COLUMN_TIMEZONE,
                Location.COLUMN_TIMEZONE_OFFSET,
                Location.COLUMN_LAST_UPDATE,
        };

        public static final int INDEX_ID = 0;
        public static final int INDEX_LOCATION_ID = 1;
        public static final int INDEX_NAME = 2;
        public static final int INDEX_COUNTRY = 3;
        public static final int INDEX_PATH = 4;
        public static final int INDEX_TIMEZONE = 5;
        public static final int INDEX_TIMEZONE_OFFSET = 6;
        public static final int INDEX_LAST_UPDATE = 7;

        public static final String COLUMN_LOCATION_ID = "location_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_COUNTRY = "country";
        public static final String COLUMN_PATH = "path";
        public static final String COLUMN_TIMEZONE = "timezone";
        public static final String COLUMN_TIMEZONE_OFFSET =
                "timezone_offset";
        public static final String COLUMN_LAST_UPDATE = "last_update";

        public Location() {
        }
    }

    /**
     * Columns of the airNowCity table; AirDaily, and through it AirDailyView, inherit these column
     * names and the indices below.
     */
    public static class AirNowCity implements BaseColumns {
        public static Uri CONTENT_URI;
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.calendar.airNotCity";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.calendar.airNotCity";

        public static final String PATH = "airNowCity";
        public static final String TABLE_NAME = "airNowCity";

        public static final String COLUMN_AQI = "aqi";
        public static final String COLUMN_PM25 = "pm25";
        public static final String COLUMN_PM10 = "pm10";
        public static final String COLUMN_SO2 = "so2";
        public static final String COLUMN_NO2 = "no2";
        public static final String COLUMN_CO = "co";
        public static final String COLUMN_O3 = "o3";
        public static final String COLUMN_QUALITY = "quality";
        public static final String COLUMN_LAST_UPDATE = "last_update";
        public static final String COLUMN_LOCATION_ID = "location_id";

        public static final String[] CONTENT_PROJECTION = {
                AirNowCity._ID,
                AirNowCity.COLUMN_AQI,
                AirNowCity.COLUMN_PM25,
                AirNowCity.COLUMN_PM10,
                AirNowCity.COLUMN_SO2,
                AirNowCity.COLUMN_NO2,
                AirNowCity.COLUMN_CO,
                AirNowCity.COLUMN_O3,
                AirNowCity.COLUMN_QUALITY,
                AirNowCity.COLUMN_LAST_UPDATE,
                AirNowCity.COLUMN_LOCATION_ID,
        };
        public static final int INDEX_ID = 0;
        public static final int INDEX_AQI = 1;
        public static final int INDEX_PM25 = 2;
        public static final int INDEX_PM10 = 3;
        public static final int INDEX_SO2 = 4;
        public static final int INDEX_NO2 = 5;
        public static final int INDEX_CO = 6;
        public static final int INDEX_O3 = 7;
        public static final int INDEX_QUALITY = 8;
        public static final int INDEX_LAST_UPDATE = 9;
        public static final int INDEX_LOCATION_ID = 10;
        /**
         * Equals INDEX_LOCATION_ID, the last position in this class's eleven-entry projection;
         * AirDaily places its date column right after it, at 11.
         */
        public static final int INDEX_LAST = 10;

        public AirNowCity() {
        }
    }

    /**
     * Reuses the AirNowCity column names and indices 0 to 10 by inheritance and adds a date
     * column. Its own static CONTENT_URI, CONTENT_TYPE, CONTENT_ITEM_TYPE, PATH and TABLE_NAME
     * hide the parent's, so AirDaily.TABLE_NAME is airDaily while AirDaily.COLUMN_AQI still
     * resolves to the inherited aqi.
     */
    public static class AirDaily extends AirNowCity {
        public static Uri CONTENT_URI;
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.calendar.airDaily";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.calendar.airDaily";

        public static final String PATH = "airDaily";
        public static final String TABLE_NAME = "airDaily";

        public static final String COLUMN_DATE = "date";
        /**
         * The projection that includes date is named CONTENT_PROJECT. AirDaily.CONTENT_PROJECTION
         * resolves to the inherited eleven-entry AirNowCity array, which has no date column, so
         * reading INDEX_DATE needs a cursor built from this array.
         */
        public static final String[] CONTENT_PROJECT = {
                AirDaily._ID,
                AirDaily.COLUMN_AQI,
                AirDaily.COLUMN_PM25,
                AirDaily.COLUMN_PM10,
                AirDaily.COLUMN_SO2,
                AirDaily.COLUMN_NO2,
                AirDaily.COLUMN_CO,
                AirDaily.COLUMN_O3,
                AirDaily.COLUMN_QUALITY,
                AirDaily.COLUMN_LAST_UPDATE,
                AirDaily.COLUMN_LOCATION_ID,
                AirDaily.COLUMN_DATE,
        };
        /**
         * Position 11 in CONTENT_PROJECT, following the inherited INDEX_LOCATION_ID of 10.
         */
        public static final int INDEX_DATE = 11;

        public AirDaily() {
        }
    }

    /**
     * Inherits every Daily column name, the Daily projection and its indices, and declares only
     * its own table name, path, MIME types and URI. A cursor over weatherView is therefore read
     * with Daily's INDEX_ constants; for example, WeatherView.INDEX_HIGH is 6.
     */
    public static class WeatherView extends Daily {
        public static Uri CONTENT_URI;
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.calendar.weatherView";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.calendar.weatherView";

        public static final String PATH = "weatherView";
        public static final String TABLE_NAME = "weatherView";

        public WeatherView() {
        }

    }

    /**
     * Follows the same pattern as WeatherView, over AirDaily. Column names and CONTENT_PROJECT,
     * with date at INDEX_DATE 11, come from AirDaily and AirNowCity, while the table, path, MIME
     * types and URI are its own.
     */
    public static class AirDailyView extends AirDaily {
        public static Uri CONTENT_URI;
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.calendar.airDailyView";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.calendar.airDailyView";

        public static final String PATH = "airDailyView";
        public static final String TABLE_NAME = "airDailyView";

        public AirDailyView() {
        }
    }
}
