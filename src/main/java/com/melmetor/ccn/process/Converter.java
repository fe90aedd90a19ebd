/*
 * Every conversion goes through offset(), which gives the GCJ-02 shift at a point: forward methods
 * add it, reverse methods subtract it. BD-09 is reached from GCJ-02 by a polar step: the radius
 * and the angle about the origin get small sine and cosine terms, then a fixed shift of 0.006 in
 * latitude and 0.0065 in longitude is added. wgsFromBd undoes these in reverse order before
 * removing the GCJ-02 shift. Since each reverse step is a single pass, a round trip lands close to
 * the start point but not exactly on it.
 */
package com.melmetor.ccn.process;

import com.google.android.gms.maps.model.LatLng;

/**
 * Coordinate systems: WGS-84 (GPS and the server), GCJ-02 (the Google map in China) and BD-09
 * (the Baidu map), by the published GCJ-02 offset and BD-09 rotation formulas. Points outside
 * China get no GCJ-02 offset. The reverse steps remove the offset computed at the given point.
 */
public class Converter {
    /**
     * A and EE turn the series values into degrees in offset(): A is the radius term and EE the
     * squared-eccentricity term.
     */
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    /**
     * Pi scaled by 3000/180; it sets the frequency of the small BD-09 sine and cosine terms.
     */
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    public static LatLng gcjFromWgs(LatLng wgs) {
        double[] d = offset(wgs.latitude, wgs.longitude);
        return new LatLng(wgs.latitude + d[0], wgs.longitude + d[1]);
    }

    /**
     * The offset is evaluated at the GCJ-02 point rather than at the unknown WGS-84 one, so the
     * result is off by the offset's change over that short distance.
     */
    public static LatLng wgsFromGcj(LatLng gcj) {
        double[] d = offset(gcj.latitude, gcj.longitude);
        return new LatLng(gcj.latitude - d[0], gcj.longitude - d[1]);
    }

    public static com.baidu.mapapi.model.LatLng bdFromWgs(com.baidu.mapapi.model.LatLng wgs) {
        double[] d = offset(wgs.latitude, wgs.longitude);
        // x and y are the GCJ-02 longitude and latitude, treated as plane coordinates for the
        // polar step.
        double x = wgs.longitude + d[1], y = wgs.latitude + d[0];
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        // sin(theta) gives the latitude and cos(theta) the longitude; the fixed shift is added
        // last.
        return new com.baidu.mapapi.model.LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }

    public static com.baidu.mapapi.model.LatLng wgsFromBd(com.baidu.mapapi.model.LatLng bd) {
        // The fixed shift is removed first, the reverse of the forward order.
        double x = bd.longitude - 0.0065, y = bd.latitude - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        double lat = z * Math.sin(theta), lng = z * Math.cos(theta);
        double[] d = offset(lat, lng);
        return new com.baidu.mapapi.model.LatLng(lat - d[0], lng - d[1]);
    }

    /**
     * GCJ-02 minus WGS-84 at a point, {dLat, dLng} in degrees; zero outside China's box.
     */
    private static double[] offset(double lat, double lng) {
        // Outside this box the shift is zero. For example, a point at longitude 140 passes
        // gcjFromWgs unchanged, and bdFromWgs applies only the BD-09 step.
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) return new double[] {0, 0};
        // The series is built around the centre 35° N, 105° E, using offsets from that point.
        double x = lng - 105.0, y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        // Divides by the meridian's radius of curvature at this latitude to get degrees of
        // latitude; the next line divides by A/sqrtMagic·cos(lat), the parallel's radius, to get
        // degrees of longitude.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[] {dLat, dLng};
    }
}
