/*
 * Callback delivering success, integer status codes and a Google Maps LatLng list.
 */
package com.melmetor.ccn.result;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface RouteResult {
	// Direction API 결과
	void resultRoute(boolean isSuccess, List<Integer> status, List<LatLng> direction);
}
