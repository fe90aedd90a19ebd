// Stand-in for the Baidu map SDK's MapPoi: a point of interest tapped on the map, only a parameter type
// here (the SDK is not served).
package com.baidu.mapapi.map;

public class MapPoi {
}
