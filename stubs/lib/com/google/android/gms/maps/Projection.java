// Stand-in for the Google Maps SDK's Projection: Web-Mercator between LatLng and screen pixels for one
// camera (target at the view's centre, 256 dp world width at zoom 0) and view size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    static final double MAX_LATITUDE = 85.05112878;

    private final double scale;
    private final double centerX, centerY;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height, float density) {
        scale = worldSize(density, camera.zoom);
        centerX = x(camera.target.longitude) * scale;
        centerY = y(camera.target.latitude) * scale;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) * scale - centerX;
        // The copy of the world nearest the centre
        dx -= Math.round(dx / scale) * scale;
        double dy = y(location.latitude) * scale - centerY;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double wx = (centerX + point.x - width / 2.0) / scale;
        double wy = (centerY + point.y - height / 2.0) / scale;
        return new LatLng(latitude(Math.max(0, Math.min(1, wy))), longitude(wx));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng sw = fromScreenLocation(new Point(0, height));
        LatLng ne = fromScreenLocation(new Point(width, 0));
        if (width >= scale) {
            // The whole width of the world is in view
            sw = new LatLng(sw.latitude, -180);
            ne = new LatLng(ne.latitude, 179.999999);
        }
        return new VisibleRegion(new LatLngBounds(sw, ne));
    }

    static double worldSize(float density, float zoom) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /** Longitude to world x in [0, 1] (beyond for longitudes past 180). */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to world y in [0, 1], north at 0. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
