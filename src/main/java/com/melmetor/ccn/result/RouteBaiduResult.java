/*
 * Callback delivering success, integer status codes and a Baidu LatLng point list.
 */
package com.melmetor.ccn.result;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public interface RouteBaiduResult {
	// Direction API 결과
	void resultRoute(boolean isSuccess, List<Integer> status, List<LatLng> direction);
}
