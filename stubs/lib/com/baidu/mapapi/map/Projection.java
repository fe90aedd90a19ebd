// Stand-in for the Baidu map SDK's Projection: maps linearly between degrees and pixels of the map view
// from the map status, 360/256 degrees per pixel at zoom 0, halved per zoom level, the target at the
// view's centre, y growing southwards (the SDK is not served). MapStatus.bound is the view's corners.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {
    static final double DEGREES_PER_PIXEL_AT_ZOOM_0 = 360.0 / 256;

    private final LatLng target;
    private final double degreesPerPixel;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.degreesPerPixel = DEGREES_PER_PIXEL_AT_ZOOM_0 / Math.pow(2, zoom);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng point) {
        return new Point((int) Math.round(width / 2.0 + (point.longitude - target.longitude) / degreesPerPixel),
                (int) Math.round(height / 2.0 - (point.latitude - target.latitude) / degreesPerPixel));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(target.latitude - (point.y - height / 2.0) * degreesPerPixel,
                target.longitude + (point.x - width / 2.0) * degreesPerPixel);
    }
}
