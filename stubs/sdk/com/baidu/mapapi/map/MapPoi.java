// Stand-in for the Baidu map SDK's MapPoi: a labelled place on the map; the app reads nothing from it.
package com.baidu.mapapi.map;

public class MapPoi {
}
