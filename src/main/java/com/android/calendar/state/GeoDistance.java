/*
 * Works out the great-circle distance between two points given as longitude and latitude in
 * degrees, using the spherical law of cosines. It returns the distance as text with two decimals
 * and a unit. It is held as a single lazily created instance whose fields are constants.
 */
package com.android.calendar.state;

import java.text.DecimalFormat;

/**
 * 计算两点的距离
 */

public class GeoDistance {
    private static GeoDistance instance;
    private double pi = 3.14159265359;
    private double twoPi = 6.28318530712;
    private double degToRad = 0.01745329252;
    private double earthRadius = 6.3706935E06; // 地球半径

    private GeoDistance() {
    }

    public static synchronized GeoDistance getInstance() {
        if (instance == null)
            instance = new GeoDistance();
        return instance;
    }

    /**
     * 求点(lng1,lat1)到点(lng2,lat2)的球面距离
     */
    public String distanceBetween(double lng1, double lat1, double lng2, double lat2) {
        double LngRad1 = lng1 * degToRad;
        double LatRad1 = lat1 * degToRad;
        double LngRad2 = lng2 * degToRad;
        double LatRad2 = lat2 * degToRad;

        // The sum a + b is the cosine of the central angle: sin φ1·sin φ2 + cos φ1·cos φ2·cos Δλ.
        double a = Math.sin(LatRad1) * Math.sin(LatRad2);
        double b = Math.cos(LatRad1) * Math.cos(LatRad2) * (Math.cos(LngRad1 - LngRad2));
        double distance = a + b;

        // caused by float calculator : distance > 1 or distance < -1
        if (distance > 1) {
            distance = 1;
        } else if (distance < -1) {
            distance = -1;
        }

        // Radius in metres times the angle in radians gives the arc length in metres.
        return formatDistance(earthRadius * Math.acos(distance));
    }

    private String formatDistance(double distance) {
        boolean km = false;
        // From 1000 m up, the value is divided by 1000 and the first suffix is used: 1534.2
        // becomes "1.53" with that suffix, and 850.456 becomes "850.46" with the metre suffix.
        if (distance >= 1000) {
            distance = distance / 1000;
            km = true;
        }
        // The ".00" pattern has no leading integer digit, so 0.5 is formatted as ".50";
        // DecimalFormat rounds half-even by default.
        DecimalFormat decimalFormat = new DecimalFormat(".00");
        return decimalFormat.format(distance) + (km ? "千米" : "米");
    }
}
