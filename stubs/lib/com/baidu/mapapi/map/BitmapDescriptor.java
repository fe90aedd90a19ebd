// Stand-in for the Baidu map SDK's BitmapDescriptor: an icon given as a drawable resource id or a bitmap
// (the SDK is not served).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    // The drawable resource id, or 0 for an icon made from a bitmap.
    public int getResourceId() {
        return resourceId;
    }

    // The bitmap, or null for an icon made from a resource.
    public Bitmap getBitmap() {
        return bitmap;
    }
}
