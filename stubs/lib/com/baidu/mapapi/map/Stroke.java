// Stand-in for the Baidu map SDK's Stroke: an outline's width and colour (the SDK is not served).
package com.baidu.mapapi.map;

public final class Stroke {
    public final int width;
    public final int color;

    public Stroke(int width, int color) {
        this.width = width;
        this.color = color;
    }
}
