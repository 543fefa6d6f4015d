package com.midevio.travel.utils;

/**
 * Distances and midpoints between two lon/lat points (degrees).
 */
public class GeoUtils {

    private static final double EARTH_RADIUS = 6378137;

    /** Great-circle (haversine) distance in metres. */
    public static double getDistance(double lon1, double lat1, double lon2, double lat2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double dLat = radLat2 - radLat1;
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The midpoint {lon, lat} of the two points. */
    public static double[] interpolate(double lon1, double lat1, double lon2, double lat2) {
        return new double[]{(lon1 + lon2) / 2, (lat1 + lat2) / 2};
    }
}
