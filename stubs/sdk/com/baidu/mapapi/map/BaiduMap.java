// Stand-in for the Baidu map SDK's BaiduMap: keeps the overlays, camera and location layer state; nothing is drawn.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private LatLng center;
    private float zoom;
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    /**
     * Both listeners are only stored for read-back and nothing here calls them, whereas the Baidu
     * SDK calls them when the user taps a marker or the map.
     */
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;

    BaiduMap() {
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        overlays.add(overlay);
        return overlay;
    }

    public void clear() {
        overlays.clear();
    }

    /** Moves the map at once; a null zoom in the update keeps the current zoom. */
    public void animateMapStatus(MapStatusUpdate update) {
        center = update.target;
        if (update.zoom != null) {
            zoom = update.zoom;
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    // Read-back of the map's state.

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    public OnMapClickListener getOnMapClickListener() {
        return onMapClickListener;
    }
}
