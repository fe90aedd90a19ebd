// Stand-in for the Baidu map SDK's BaiduMap: keeps overlays, map status, the shown info window,
// my-location state and listeners (the SDK is not served). Status updates apply at once. The bound and
// the projection are linear in degrees (Projection), from the MapView's size, or the screen's before
// layout. In FOLLOWING mode a new location moves the map centre to it. The SDK delivers taps; here
// clickMarker, clickMap, clickMapPoi, dragMarker and touch stand for them.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final float MIN_ZOOM = 3;
    private static final float MAX_ZOOM = 21;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Overlay> overlays = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private InfoWindow infoWindow;
    private boolean myLocationEnabled;
    private MyLocationConfiguration myLocationConfiguration;
    private MyLocationData myLocationData;
    private OnMapTouchListener touchListener;
    private OnMapStatusChangeListener statusListener;
    private OnMapClickListener clickListener;
    private OnMarkerClickListener markerClickListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        follow();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        myLocationConfiguration = configuration;
        follow();
    }

    public MyLocationConfiguration getMyLocationConfiguration() {
        return myLocationConfiguration;
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        follow();
    }

    public MyLocationData getMyLocationData() {
        return myLocationData;
    }

    private void follow() {
        if (myLocationEnabled && myLocationData != null && myLocationConfiguration != null
                && myLocationConfiguration.locationMode == MyLocationConfiguration.LocationMode.FOLLOWING) {
            LatLng here = new LatLng(myLocationData.latitude, myLocationData.longitude);
            if (!here.equals(target)) {
                animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(here, zoom));
            }
        }
    }

    public void setMapStatus(MapStatusUpdate update) {
        apply(update);
    }

    // No animation: the new status applies at once.
    public void animateMapStatus(MapStatusUpdate update) {
        apply(update);
    }

    private void apply(MapStatusUpdate update) {
        if (statusListener != null) {
            statusListener.onMapStatusChangeStart(getMapStatus());
        }
        float newZoom;
        if (update.bounds != null) {
            LatLng ne = update.bounds.northeast;
            LatLng sw = update.bounds.southwest;
            target = new LatLng((ne.latitude + sw.latitude) / 2, (ne.longitude + sw.longitude) / 2);
            newZoom = Math.min(fitZoom(ne.longitude - sw.longitude, width()), fitZoom(ne.latitude - sw.latitude, height()));
        } else {
            target = update.target;
            newZoom = update.zoom;
        }
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        if (statusListener != null) {
            MapStatus status = getMapStatus();
            statusListener.onMapStatusChange(status);
            statusListener.onMapStatusChangeFinish(status);
        }
    }

    // The largest zoom at which span degrees fit in the given pixels.
    private static float fitZoom(double span, int pixels) {
        if (span <= 0) {
            return MAX_ZOOM;
        }
        return (float) (Math.log(pixels * Projection.DEGREES_PER_PIXEL_AT_ZOOM_0 / span) / Math.log(2));
    }

    public MapStatus getMapStatus() {
        Projection projection = getProjection();
        LatLngBounds bound = new LatLngBounds.Builder()
                .include(projection.fromScreenLocation(new Point(0, height())))
                .include(projection.fromScreenLocation(new Point(width(), 0)))
                .build();
        return new MapStatus(zoom, target, bound);
    }

    public Projection getProjection() {
        return new Projection(target, zoom, width(), height());
    }

    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    // The window's view is put into the MapView, so it is really in the window (not placed at its point).
    public void showInfoWindow(InfoWindow window) {
        hideInfoWindow();
        View content = window.getView();
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        view.addView(content);
        infoWindow = window;
    }

    public void hideInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow.getView());
            infoWindow = null;
        }
    }

    public InfoWindow getInfoWindow() {
        return infoWindow;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.create(this);
        overlays.add(overlay);
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
    }

    // The overlays now on the map, in the order they were added.
    public List<Overlay> getOverlays() {
        return new ArrayList<>(overlays);
    }

    // A user's tap on a marker of this map; returns what the listener returns.
    public boolean clickMarker(Marker marker) {
        if (!overlays.contains(marker)) {
            throw new IllegalArgumentException("marker is not on this map");
        }
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    // A user's drag of a marker to a point; only draggable markers move. Returns whether it moved.
    public boolean dragMarker(Marker marker, LatLng point) {
        if (!overlays.contains(marker)) {
            throw new IllegalArgumentException("marker is not on this map");
        }
        if (marker.isDraggable()) {
            marker.setPosition(point);
        }
        return marker.isDraggable();
    }

    // A user's tap on the map away from markers and points of interest.
    public void clickMap(LatLng point) {
        if (clickListener != null) {
            clickListener.onMapClick(point);
        }
    }

    // A user's tap on a point of interest; returns what the listener returns.
    public boolean clickMapPoi(MapPoi poi) {
        return clickListener != null && clickListener.onMapPoiClick(poi);
    }

    // A touch on the map (MapView.onTouchEvent also sends its touches here).
    public void touch(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouch(event);
        }
    }
}
