// Stand-in for the Baidu map SDK's OverlayOptions: what BaiduMap.addOverlay makes an Overlay from (the SDK
// is not served).
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    OverlayOptions() {
    }

    abstract Overlay create(BaiduMap map);
}
