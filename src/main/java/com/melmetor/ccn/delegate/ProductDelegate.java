/*
 * Map host hooks: selecting and showing a bin, starting a route, clearing the badge.
 */
package com.melmetor.ccn.delegate;

import com.melmetor.ccn.vo.Bin;

public interface ProductDelegate {
    void selectedMarker(Bin bin);

    void showMarker(Bin bin);

    void setStartPoint();

    void removeBadge();
}
