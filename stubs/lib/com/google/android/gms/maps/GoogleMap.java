// Stand-in for the Google Maps SDK's GoogleMap: keeps markers, polylines, circles, the camera, UI
// settings, the info window and the listeners as plain state, draws nothing (the real one needs Google
// Play services). Camera updates apply at once. Tests act as the user through clickMarker,
// clickInfoWindow, dragMarker and moveCameraByGesture, and look at the map through getMarkers,
// getPolylines, getCircles and getInfoWindowMarker/getInfoWindowView.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final SupportMapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private float maxZoomPreference = MAX_ZOOM;
    private boolean myLocationEnabled;

    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindowView;

    private OnCameraMoveListener cameraMoveListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    private final Marker.Owner markerOwner = new Marker.Owner() {
        @Override
        public void showInfoWindow(Marker marker) {
            // Only one window at a time: showing this one replaces any other.
            View view = null;
            if (infoWindowAdapter != null) {
                view = infoWindowAdapter.getInfoWindow(marker);
                if (view == null) view = infoWindowAdapter.getInfoContents(marker);
            }
            infoWindowMarker = marker;
            infoWindowView = view;
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (infoWindowMarker == marker) {
                infoWindowMarker = null;
                infoWindowView = null;
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }
    };

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) throw new IllegalArgumentException("no position in marker options");
        Marker marker = new Marker(options, markerOwner);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMaxZoomPreference(float maxZoom) {
        maxZoomPreference = maxZoom;
        if (camera.zoom > getMaxZoomLevel()) moveCamera(CameraUpdateFactory.newLatLng(camera.target));
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    /** The largest zoom the camera may take: 21, or less after setMaxZoomPreference. */
    public float getMaxZoomLevel() {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, maxZoomPreference));
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public void animateCamera(CameraUpdate update) {
        changeCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public Projection getProjection() {
        return new Projection(camera, viewWidth(), viewHeight(), density());
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    // ---- Entry points for the touches the map's host would deliver (for tests) ----

    /**
     * A tap on the marker: the click listener first; unless it returns true, the camera centres on
     * the marker and its info window opens. Returns what the listener returned.
     */
    public boolean clickMarker(Marker marker) {
        checkOnMap(marker);
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!consumed) {
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
        }
        return consumed;
    }

    /** A tap on the shown info window of the marker; IllegalStateException if it is not shown. */
    public void clickInfoWindow(Marker marker) {
        checkOnMap(marker);
        if (infoWindowMarker != marker) throw new IllegalStateException("the marker's info window is not shown");
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }

    /** A long-press drag of a draggable marker to the position: drag start, drag, drag end. */
    public void dragMarker(Marker marker, LatLng position) {
        checkOnMap(marker);
        if (!marker.isDraggable()) throw new IllegalStateException("the marker is not draggable");
        if (markerDragListener != null) markerDragListener.onMarkerDragStart(marker);
        marker.setPosition(position);
        if (markerDragListener != null) markerDragListener.onMarkerDrag(marker);
        if (markerDragListener != null) markerDragListener.onMarkerDragEnd(marker);
    }

    /** A pan or pinch by the user: move-started with REASON_GESTURE, then the move. */
    public void moveCameraByGesture(CameraUpdate update) {
        changeCamera(update, OnCameraMoveStartedListener.REASON_GESTURE);
    }

    // ---- What is on the map (for tests) ----

    /** The markers not removed, in the order added. */
    public List<Marker> getMarkers() {
        List<Marker> list = new ArrayList<>();
        for (Marker marker : markers) if (!marker.isRemoved()) list.add(marker);
        return Collections.unmodifiableList(list);
    }

    public List<Polyline> getPolylines() {
        List<Polyline> list = new ArrayList<>();
        for (Polyline polyline : polylines) if (!polyline.isRemoved()) list.add(polyline);
        return Collections.unmodifiableList(list);
    }

    public List<Circle> getCircles() {
        List<Circle> list = new ArrayList<>();
        for (Circle circle : circles) if (!circle.isRemoved()) list.add(circle);
        return Collections.unmodifiableList(list);
    }

    /** The marker whose info window is shown, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** The view the adapter gave for the shown info window (null for none or the default window). */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    // ---- Internals ----

    private void checkOnMap(Marker marker) {
        if (marker.isRemoved() || !markers.contains(marker)) throw new IllegalStateException("the marker is not on this map");
    }

    private void changeCamera(CameraUpdate update, int reason) {
        if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(reason);
        camera = resolve(update);
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
    }

    private CameraPosition resolve(CameraUpdate update) {
        LatLng target = update.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            double west = Projection.x(b.southwest.longitude);
            double east = Projection.x(b.northeast.longitude);
            if (east < west) east += 1; // bounds across the 180th meridian
            double north = Projection.y(b.northeast.latitude);
            double south = Projection.y(b.southwest.latitude);
            target = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));

            double tile = Projection.worldSize(density(), 0);
            double width = Math.max(1, viewWidth() - 2 * update.padding);
            double height = Math.max(1, viewHeight() - 2 * update.padding);
            double fit = getMaxZoomLevel();
            if (east > west) fit = Math.min(fit, log2(width / ((east - west) * tile)));
            if (south > north) fit = Math.min(fit, log2(height / ((south - north) * tile)));
            zoom = (float) fit;
        }
        double latitude = Math.max(-Projection.MAX_LATITUDE, Math.min(Projection.MAX_LATITUDE, target.latitude));
        zoom = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), zoom));
        return new CameraPosition(new LatLng(latitude, target.longitude), zoom);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    // The map view's size; the screen's before the view is laid out.
    private int viewWidth() {
        View view = fragment.getView();
        return view != null && view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels;
    }

    private int viewHeight() {
        View view = fragment.getView();
        return view != null && view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels;
    }

    private float density() {
        return metrics().density;
    }

    private DisplayMetrics metrics() {
        View view = fragment.getView();
        return view != null ? view.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }
}
