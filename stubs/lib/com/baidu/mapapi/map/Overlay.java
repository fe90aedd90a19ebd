// Stand-in for the Baidu map SDK's Overlay: something added to a BaiduMap (Marker, Polyline, Circle);
// remove() takes it off the map (the SDK is not served).
package com.baidu.mapapi.map;

public abstract class Overlay {
    private BaiduMap map;

    Overlay(BaiduMap map) {
        this.map = map;
    }

    public void remove() {
        if (map != null) {
            map.removeOverlay(this);
            map = null;
        }
    }
}
