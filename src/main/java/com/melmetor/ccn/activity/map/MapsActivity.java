/*
 * Shows bins from Datas.bin as map markers, lets the user filter and select them, and draws a
 * route with an animated circle moving along it. onCreate builds the action bar, two sliding
 * menus, the map and the location client. onResume starts a bin request; its resultSuccess
 * callback filters bins, redraws markers and schedules the next request 60 seconds later through
 * ClientsHandler. The chain filter, filterOR, filterAND, filterFill rewrites Datas.collected,
 * Datas.notCollected and each bin's isSelected flag, and setMarker turns these into icons and
 * z-order. Choosing a start point and pressing Update Route sends the selected bins to
 * RouteRequest; resultRoute then draws the polyline, numbers the waypoint markers and starts
 * CircleHandler stepping the circle.
 */
package com.melmetor.ccn.activity.map;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.melmetor.ccn.R;
import com.melmetor.ccn.activity.setting.SettingActivity;
import com.melmetor.ccn.adapter.BinInfoAdapter;
import com.melmetor.ccn.delegate.ProductDelegate;
import com.melmetor.ccn.fragment.NotificationFragment;
import com.melmetor.ccn.fragment.ProductFragment;
import com.melmetor.ccn.process.Converter;
import com.melmetor.ccn.process.ViewProcess;
import com.melmetor.ccn.request.GetClientRequest;
import com.melmetor.ccn.request.GetClientsRequest;
import com.melmetor.ccn.request.GetUnreadNotiRequest;
import com.melmetor.ccn.request.RouteRequest;
import com.melmetor.ccn.result.ClientResult;
import com.melmetor.ccn.result.RouteResult;
import com.melmetor.ccn.result.SuccessResult;
import com.melmetor.ccn.result.UnreadResult;
import com.melmetor.ccn.view.dialog.AlertOkDialog;
import com.melmetor.ccn.view.dialog.FilterDialog;
import com.melmetor.ccn.vo.Bin;
import com.melmetor.ccn.vo.Datas;
import com.melmetor.ccn.vo.Setting;
import com.melmetor.ccn.vo.Tag;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapsActivity extends SlidingActivity implements OnMapReadyCallback, SuccessResult, ClientResult, ProductDelegate, RouteResult, UnreadResult, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Polls for bin data every 60 seconds. It is created in onResume and nulled in onPause, so a
     * response that arrives while paused schedules nothing.
     */
    private ClientsHandler hClient;
    /**
     * Drives the circle animation; each message's what field is the index into circlePositions of
     * the next step.
     */
    private CircleHandler hCircle;

    private SlidingMenu menu;
    private ProductFragment pFragment;
    private NotificationFragment nFragment;
    private LinearLayout layoutRoute;
    private ImageButton btnLocation;
    private Button btnUpdate, btnClear;
    private View badge;

    private GoogleMap map;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * setMarker fills binToMarker and markerToBin together, one marker per bin index, so each
     * lookup inverts the other; the start marker is in neither.
     */
    private HashMap<Integer, Marker> binToMarker = new HashMap<>();
    private HashMap<Marker, Integer> markerToBin = new HashMap<>();
    /**
     * Maps a category name to the tags chosen in FilterDialog. An empty map means no tag filter,
     * and filter replaces this field with the map it is given.
     */
    public HashMap<String, List<Tag>> selectedTag = new HashMap<>();
    private Polyline polyline;
    private Marker startMarker;
    /**
     * Bin indices in route order from the last route result. Empty means no route, which gives
     * every marker its normal icon instead of numbers and dots.
     */
    private List<Integer> waypoints = new ArrayList<>();
    /**
     * Points along the current polyline that the circle visits in order; getCirclePosition builds
     * them.
     */
    private List<LatLng> circlePositions = new ArrayList<>();
    private Circle circle;


    /**
     * Static, so it survives new instances of this activity. While true, the next successful bin
     * load re-filters and moves the camera; it turns false after a load that returned at least one
     * bin.
     */
    public static boolean moveState = true;
    /**
     * Step length in degrees between circle positions; a segment 0.0012 degrees long gives
     * round(2.4) = 2 positions.
     */
    private static final double ds = 0.0005;

    /**
     * binCnt is the selected-bin count shown on the Update Route button. clientIdx is the bin to
     * focus after the next load, taken from the clientIdx intent extra; -1 means none.
     */
    private int binCnt, clientIdx = -1;

    /**
     * Order matters here: initRoute creates btnUpdate, btnClear and hCircle, which onResume and
     * later callbacks use. The loading view shown last is closed in resultSuccess.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        if (getIntent() != null)
            clientIdx = getIntent().getIntExtra("clientIdx", -1);

        initActionBar();
        initSlidingMenu();
        initMap();
        initLocation();
        initTop();
        initRoute();
        ViewProcess.showLoading(this);
    }

    /**
     * Each resume refreshes the button texts, re-enables polling, creates a fresh ClientsHandler
     * and asks for bins and the unread-notification state. setText runs before super.onResume and
     * relies on the buttons that initRoute created in onCreate.
     */
    @Override
    protected void onResume() {
        setText();
        super.onResume();
        Setting.isRepeat = true;
        hClient = new ClientsHandler(this);
        new GetClientsRequest(this).executePost();
        new GetUnreadNotiRequest(this).executeGet();
    }

    /**
     * Stops the 60-second cycle in two ways: with isRepeat false a pending poll does nothing, and
     * removing message 100 drops the queued one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Setting.isRepeat = false;
        hClient.removeMessages(100);
        hClient = null;
    }

    /**
     * A new intent to the running activity only refreshes the notification badge; clientIdx is not
     * read again here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        new GetUnreadNotiRequest(this).executeGet();
    }

    /**
     * Recounts the selected bins from scratch and closes any open info window, so the button shows
     * the current count on return from another screen.
     */
    private void setText() {
        btnClear.setText(R.string.Clear_Route);

        binCnt = 0;
        for (Map.Entry<Integer, Bin> entry : Datas.bin.entrySet()) {
            Bin bin = entry.getValue();
            Marker marker = binToMarker.get(bin.idx);
            if (marker != null) marker.hideInfoWindow();

            if (bin.isSelected) binCnt++;
        }

        btnUpdate.setText(ViewProcess.getString(R.string.Update_Route) + " (" + binCnt + ")");
    }

    /**
     * The location client stays connected only while the activity is visible; the
     * requestLocationUpdates and removeLocationUpdates calls elsewhere use this client.
     */
    @Override
    protected void onStart() {
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Request code 100 matches the one checkPermission sends. Once fine location is granted, the
     * map's my-location layer is turned on while its built-in button stays hidden, because
     * btnLocation takes its place.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 100 && permissions.length == 1 && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (checkPermission()) {
                map.setMyLocationEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(false);
            }
        }
    }

    /**
     * Wires the custom action bar. The left button refreshes the product list and opens its menu,
     * the right one refreshes notifications, hides the badge and opens the other menu, and the
     * settings button opens SettingActivity.
     */
    private void initActionBar() {
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_map);

        View actionbarView = getSupportActionBar().getCustomView();

        ImageButton btnLeft = actionbarView.findViewById(R.id.btn_left);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pFragment.refresh();

                // Right-to-left languages have the product menu on the right side
                if (Setting.language != null && (Setting.language.equals("ar") || Setting.language.equals("he"))) menu.showSecondaryMenu();
                else menu.showMenu();
            }
        });

        ImageButton btnRight = actionbarView.findViewById(R.id.btn_right);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nFragment.resetType();
                nFragment.refresh();
                badge.setVisibility(View.GONE);

                // Mirrors the left button: for ar and he the notification menu is the primary one,
                // so showMenu opens it.
                if (Setting.language != null && (Setting.language.equals("ar") || Setting.language.equals("he"))) menu.showMenu();
                else menu.showSecondaryMenu();
            }
        });

        badge = actionbarView.findViewById(R.id.badge);

        ImageButton btnSetting = actionbarView.findViewById(R.id.btn_setting);
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MapsActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The behind view is the primary menu and the secondary menu sits on the other side. For ar
     * and he the two fragments swap sides, which puts the product list on the right.
     */
    private void initSlidingMenu() {
        if (menu == null) menu = getSlidingMenu();

        pFragment = ProductFragment.newInstance();
        pFragment.delegate = this;

        nFragment = new NotificationFragment();
        nFragment.delegate = this;

        if (Setting.language != null && (Setting.language.equals("ar") || Setting.language.equals("he"))) {
            setBehindContentView(R.layout.frame_sliding_notification);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_notification, nFragment).commit();

            menu.setSecondaryMenu(R.layout.frame_sliding_product);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_product, pFragment).commit();
        } else {
            setBehindContentView(R.layout.frame_sliding_product);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_product, pFragment).commit();

            menu.setSecondaryMenu(R.layout.frame_sliding_notification);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_notification, nFragment).commit();
        }

        menu.setMode(SlidingMenu.LEFT_RIGHT);
        // Integer math leaves part of the main view visible: on a screen 1080 pixels wide the
        // offset is 1080 / 10 * 2 = 216 pixels.
        menu.setBehindOffset(getResources().getDisplayMetrics().widthPixels / 10 * 2);
        menu.setFadeDegree(0.9f);
        menu.setFadeEnabled(true);
        // With TOUCHMODE_NONE, swipes on the map do not open the menus, so they open only through
        // the action bar buttons and toggle.
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
    }

    /**
     * onMapReady runs asynchronously once the map is ready; until then map is null.
     */
    private void initMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Builds the client but does not connect it, because onStart does that. Updates are asked for
     * every 500 ms at high accuracy, and only while follow mode is on.
     */
    protected synchronized void initLocation() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(500);
        mLocationRequest.setFastestInterval(500);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * Follow mode: each fix recenters the camera without changing the zoom. A user gesture turns
     * it off through the camera-move-started listener.
     */
    @Override
    public void onLocationChanged(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }


    /**
     * The filter dialog applies its tag choice when cancelled: filter rewrites the collected
     * lists, then filterMarker redraws the markers and fits the camera.
     */
    private void initTop() {
        ImageButton btnFilter = findViewById(R.id.btn_filter);
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FilterDialog dialog = new FilterDialog(MapsActivity.this);
                dialog.show();
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        filter(dialog.selectedTag);
                        filterMarker();
                    }
                });
            }
        });

        btnLocation = findViewById(R.id.btn_location);
        // btnLocation's selected state is the follow-mode flag. When permission is missing,
        // checkPermission asks for it and the toggle stays unchanged.
        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermission()) {
                    boolean state = !btnLocation.isSelected();
                    btnLocation.setSelected(state);

                    if (state) LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, MapsActivity.this);
                    else LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, MapsActivity.this);
                }
            }
        });
    }

    /**
     * The route controls live in layoutRoute, which setStartPoint shows and Clear hides.
     */
    private void initRoute() {
        layoutRoute = findViewById(R.id.layout_route);

        btnUpdate = findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewProcess.showLoading(MapsActivity.this);
                // Selected bins are gathered in Datas.bin iteration order and sent with the start
                // marker's position.
                final List<Bin> list = new ArrayList<>();
                for (Map.Entry<Integer, Bin> entry : Datas.bin.entrySet()) {
                    Bin bin = entry.getValue();
                    if (bin.isSelected) list.add(bin);
                }

                if (list.isEmpty()) {
                    new AlertOkDialog(MapsActivity.this, R.string.Select_more_than_1_bin).show();
                    ViewProcess.cancelLoading();
                    return;
                }

                // The code allows at most 100 selected bins.
                if (list.size() > 100) {
                    new AlertOkDialog(MapsActivity.this, R.string.Select_up_to_100_bins).show();
                    ViewProcess.cancelLoading();
                    return;
                }

                // The old route, circle and queued animation step are cleared before the request,
                // so only the new route's animation runs.
                hCircle.removeCallbacksAndMessages(null);
                if (polyline != null) polyline.remove();
                polyline = null;
                if (circle != null) circle.remove();
                circle = null;
                circlePositions.clear();
                Log.d("aaaaa", "aaaaa " + startMarker.getPosition());
                new RouteRequest(MapsActivity.this, startMarker.getPosition(), list).executePost();
            }
        });

        // Clear removes the start point, route and circle. setMarker with empty waypoints then
        // restores every bin's normal icon without moving the camera.
        btnClear = findViewById(R.id.btn_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutRoute.setVisibility(View.GONE);
                startMarker.remove();
                startMarker = null;
                waypoints.clear();
                if (polyline != null) polyline.remove();
                polyline = null;
                if (circle != null) circle.remove();
                circle = null;
                circlePositions.clear();
                setMarker(false, false);
            }
        });

        hCircle = new CircleHandler(this);
    }

    /**
     * Returns true when either fine or coarse location is granted. Otherwise it asks for fine
     * location with code 100 and returns false, so the caller does nothing now and
     * onRequestPermissionsResult finishes the work.
     */
    private boolean checkPermission() {
        boolean isChecked = false;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 100);
        } else {
            isChecked = true;
        }

        return isChecked;
    }

    /**
     * Configures the map: custom info windows, no rotation, zoom capped at 18, a fixed starting
     * camera at minimum zoom, and listeners for camera, marker and info-window events.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setInfoWindowAdapter(new BinInfoAdapter(this));

        if (checkPermission()) {
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);
        }

        map.getUiSettings().setRotateGesturesEnabled(false);
        map.setMaxZoomPreference(18f);

        LatLng latLng = new LatLng(37.485658, 126.894328);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, map.getMinZoomLevel()));

        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                // Keeps the circle at one twentieth of the center-to-edge distance, so its
                // on-screen size stays similar while zooming.
                if (circle != null) circle.setRadius(getRadius() / 20);
            }
        });

        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // Only user gestures end follow mode; camera moves made by code, such as following
                // a fix, leave it on.
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, MapsActivity.this);
                    btnLocation.setSelected(false);
                }
            }
        });

        // Returning true stops the default marker behaviour. For bin markers the info window opens
        // at once and GetClientRequest fetches fresh details, after which resultClient zooms in.
        // Taps on the start marker find no index and do nothing.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Integer index = markerToBin.get(marker);
                if (index != null) {
                    marker.showInfoWindow();
                    new GetClientRequest(MapsActivity.this, index).executePost();
                }
                return true;
            }
        });

        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
            }
        });

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // The start marker has no entry in markerToBin, so unboxing its missing index
                // would throw; it is skipped first.
                if (marker == startMarker) return;

                int index = markerToBin.get(marker);
                Bin bin = Datas.bin.get(index);
                // Tapping the info window toggles the bin's selection; selectedMarker then updates
                // its icon and the count.
                bin.isSelected = !bin.isSelected;
                selectedMarker(bin);
            }
        });
    }

    /**
     * Creates missing markers, sets each bin's icon and z-order, and can fit the camera. Waypoint
     * bins get a numbered icon at z 95. Other bins use getMarkerIconName, with gray at 0, selected
     * at 50 and the rest at 30, so selected bins draw over unselected ones. The bounds take in
     * selected bins, or every bin when showAll is set.
     */
    private void setMarker(boolean moveCamera, boolean showAll) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Map.Entry<Integer, Bin> entry : Datas.bin.entrySet()) {
            Bin bin = entry.getValue();
            LatLng latLng = new LatLng(bin.latitude, bin.longitude);
            // Coordinates pass through Converter.gcjFromWgs; the converted value is used both for
            // a new marker and for the bounds.
            latLng = Converter.gcjFromWgs(latLng);

            Marker marker = binToMarker.get(bin.idx);
            // A marker is created once per bin index and then reused. Later calls change its icon
            // and z-order but not its position.
            if (marker == null) {
                MarkerOptions markerOptions = new MarkerOptions().position(latLng).infoWindowAnchor(0.5f, -0.1f);
                marker = map.addMarker(markerOptions);

                binToMarker.put(bin.idx, marker);
                markerToBin.put(marker, bin.idx);
            }

            if (waypoints.indexOf(bin.idx) > -1) {
                int index = waypoints.indexOf(bin.idx);
                String title = getMarkerIconName(bin, false);
                // Route numbers start at 1, so the first waypoint shows 1. Passing false forces
                // the Default variant of the icon.
                setRouteMarker(marker, getMarkerIconRes(title), index + 1);

            } else {
                String title = getMarkerIconName(bin, true);
                marker.setIcon(BitmapDescriptorFactory.fromResource(getMarkerIconRes(title)));
                if (title.contains("Gray")) marker.setZIndex(0);
                else if (bin.isSelected) marker.setZIndex(50);
                else marker.setZIndex(30);
            }

            if (bin.isSelected || showAll) builder.include(latLng);
        }

        if (moveCamera) {
            // Uses 50 pixels of padding. The builder needs at least one included point, which
            // callers provide by moving the camera only when bins exist and by setting showAll
            // when none is collected.
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
            map.moveCamera(update);
        }
    }

    /**
     * Builds a key from shape, fill colour and state, which getMarkerIconRes maps to a drawable.
     * For example, type 00001, a volume above Setting.g2y but at most Setting.y2r, and a selected
     * bin with isSelected true give CubeYellowSelected. While a route exists, bins outside it get
     * DotMarker.
     */
    private String getMarkerIconName(Bin bin, boolean isSelected) {
        String title = "";
        if (waypoints.isEmpty() || waypoints.contains(bin.idx)) {
            if (bin.type.equals("00001")) title += "Cube";
            else title += "Cap";

            // Bins that were filtered out into Datas.notCollected are gray whatever their volume.
            if (Datas.notCollected.contains(bin.idx)) title += "Gray";
            else if (bin.volume <= Setting.g2y) title += "Green";
            else if (bin.volume <= Setting.y2r) title += "Yellow";
            else title += "Red";

            if (bin.isSelected && isSelected) title += "Selected";
            else title += "Default";

        } else {
            title = "DotMarker";
        }

        return title;
    }

    /**
     * Any key not listed, including DotMarker, falls back to marker_dot.
     */
    private int getMarkerIconRes(String title) {
        int icon = R.drawable.marker_dot;
        switch (title) {
            case "CubeGrayDefault":
                icon = R.drawable.marker_cube_gray_default;
                break;
            case "CubeGraySelected":
                icon = R.drawable.marker_cube_gray_selected;
                break;
            case "CapGrayDefault":
                icon = R.drawable.marker_cap_gray_default;
                break;
            case "CapGraySelected":
                icon = R.drawable.marker_cap_gray_selected;
                break;
            case "CubeGreenDefault":
                icon = R.drawable.marker_cube_green_default;
                break;
            case "CubeGreenSelected":
                icon = R.drawable.marker_cube_green_selected;
                break;
            case "CapGreenDefault":
                icon = R.drawable.marker_cap_green_default;
                break;
            case "CapGreenSelected":
                icon = R.drawable.marker_cap_green_selected;
                break;
            case "CubeYellowDefault":
                icon = R.drawable.marker_cube_yellow_default;
                break;
            case "CubeYellowSelected":
                icon = R.drawable.marker_cube_yellow_selected;
                break;
            case "CapYellowDefault":
                icon = R.drawable.marker_cap_yellow_default;
                break;
            case "CapYellowSelected":
                icon = R.drawable.marker_cap_yellow_selected;
                break;
            case "CubeRedDefault":
                icon = R.drawable.marker_cube_red_default;
                break;
            case "CubeRedSelected":
                icon = R.drawable.marker_cube_red_selected;
                break;
            case "CapRedDefault":
                icon = R.drawable.marker_cap_red_default;
                break;
            case "CapRedSelected":
                icon = R.drawable.marker_cap_red_selected;
                break;
        }

        return icon;
    }

    /**
     * Redraws after a filter change, then recounts the selected bins and closes open info windows,
     * so the button count matches the new selection.
     */
    private void filterMarker() {
        // When nothing is collected the camera fits all bins; with no bin at all it stays.
        setMarker(!Datas.bin.isEmpty(), Datas.collected.isEmpty());

        binCnt = 0;
        for (Map.Entry<Integer, Bin> entry : Datas.bin.entrySet()) {
            Bin bin = entry.getValue();
            Marker marker = binToMarker.get(bin.idx);
            if (marker != null) marker.hideInfoWindow();

            if (bin.isSelected) binCnt++;
        }

        btnUpdate.setText(ViewProcess.getString(R.string.Update_Route) + " (" + binCnt + ")");
    }

    /**
     * Rebuilds Datas.collected and Datas.notCollected from scratch. With no tags every bin is
     * selected; otherwise filterOR keeps bins that have any chosen tag and filterAND narrows them.
     * filterFill then drops bins by fill level, and both lists are sorted with Bin.BinComparator.
     */
    public void filter(HashMap<String, List<Tag>> tag) {
        selectedTag = tag;

        Datas.collected.clear();
        Datas.notCollected.clear();

        if (tag.isEmpty()) {
            for (Map.Entry<Integer, Bin> entry : Datas.bin.entrySet()) {
                Bin bin = entry.getValue();
                bin.isSelected = true;
                Datas.collected.add(bin.idx);
            }
        } else {
            filterOR();
            filterAND();
        }

        filterFill();

        Collections.sort(Datas.collected, new Bin.BinComparator());
        Collections.sort(Datas.notCollected, new Bin.BinComparator());
    }

    /**
     * For every chosen tag in every category, bins carrying that tag move into collected and out
     * of notCollected. A bin not yet collected is listed once in notCollected with isSelected
     * false. The result is a union over all chosen tags, at a cost of categories times tags times
     * bins list lookups.
     */
    private void filterOR() {
        for (Map.Entry<String, List<Tag>> entry : selectedTag.entrySet()) {
            String category = entry.getKey();
            for (Tag tag : selectedTag.get(category)) {
                for (Map.Entry<Integer, Bin> binEntry : Datas.bin.entrySet()) {
                    Bin bin = binEntry.getValue();
                    if (!Datas.collected.contains(bin.idx) && bin.tags.contains(tag)) {
                        bin.isSelected = true;
                        Datas.collected.add(bin.idx);
                        Datas.notCollected.remove((Integer) bin.idx);
                    } else if (!Datas.collected.contains(bin.idx) && !Datas.notCollected.contains(bin.idx)) {
                        bin.isSelected = false;
                        Datas.notCollected.add(bin.idx);
                    }
                }
            }
        }
    }

    /**
     * Walks collected with an explicit iterator so bins can be removed during the walk. Each
     * dropped bin is unselected and appended to notCollected.
     */
    private void filterAND() {
        // Drop collected bins that lack a matching tag in some selected category
        for (Iterator<Integer> iter = Datas.collected.iterator(); iter.hasNext(); ) {
            int idx = iter.next();
            Bin bin = Datas.bin.get(idx);

            boolean result = false;
            for (Map.Entry<String, List<Tag>> entry : selectedTag.entrySet()) {
                String currCategory = entry.getKey();
                for (Tag currTag : bin.tags) {
                    if (!currTag.category.equals(currCategory)) {
                        result = false;
                        continue;
                    }
                    int pos = 0;
                    for (int i = 0; i < selectedTag.get(currCategory).size(); i++) {
                        Tag tag = selectedTag.get(currCategory).get(i);
                        if (currTag.equals(tag)) {
                            result = true;
                            pos = -1;
                            break;
                        }
                        pos = i;
                    }

                    if (result && pos == selectedTag.get(currCategory).size() - 1) {
                        result = false;
                    }

                    if (result) break;
                }

                if (!result) break;
            }

            if (!result) {
                bin.isSelected = false;
                iter.remove();
                Datas.notCollected.add(idx);
            }
        }
    }

    /**
     * Applies the three fill-level switches to the bins still collected, using the same thresholds
     * as the marker colours. If Datas.lowFill is false, bins above Setting.y2r are dropped; if
     * Datas.middleFill is false, bins above Setting.g2y up to Setting.y2r are dropped; if
     * Datas.highFill is false, bins at or below Setting.g2y are dropped.
     */
    private void filterFill() {
        for (Iterator<Integer> iterator = Datas.collected.iterator(); iterator.hasNext(); ) {
            int idx = iterator.next();
            Bin bin = Datas.bin.get(idx);

            if (!Datas.lowFill && bin.volume > Setting.y2r) {
                bin.isSelected = false;
                iterator.remove();
                Datas.notCollected.add(idx);
            }

            if (!Datas.middleFill && bin.volume > Setting.g2y && bin.volume <= Setting.y2r) {
                bin.isSelected = false;
                iterator.remove();
                Datas.notCollected.add(idx);
            }

            if (!Datas.highFill && bin.volume <= Setting.g2y) {
                bin.isSelected = false;
                iterator.remove();
                Datas.notCollected.add(idx);
            }
        }
    }


    /**
     * Called after each bin load. The first load that returns bins filters them and fits the
     * camera; later polls only refresh the icons from the new data. The bin named by clientIdx is
     * focused once and then forgotten. Whether or not the load succeeded, the loading view is
     * closed and the next poll is queued as message 100.
     */
    @Override
    public void resultSuccess(boolean isSuccess, String msg) {
        if (isSuccess) {
            if (moveState) filter(selectedTag);
            // With no bin selected the camera fits all bins; with no bin at all it stays.
            setMarker(moveState && !Datas.bin.isEmpty(), Datas.collected.isEmpty());
            if (!Datas.bin.isEmpty()) moveState = false;

            if (clientIdx > -1 && Datas.bin.get(clientIdx) != null) {
                Bin bin = Datas.bin.get(clientIdx);
                showMarker(bin);
                clientIdx = -1;
            }
        }

        ViewProcess.cancelLoading();

        if (hClient != null) hClient.sendEmptyMessageDelayed(100, 60000);
    }

    /**
     * Holds the activity weakly so a queued poll does not keep a finished activity alive; a
     * message that arrives after the activity is gone is dropped.
     */
    private static class ClientsHandler extends Handler {
        private final WeakReference<MapsActivity> reference;

        private ClientsHandler(MapsActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MapsActivity activity = reference.get();
            if (activity != null) activity.handleMessageClients();
        }
    }

    /**
     * onPause clears isRepeat, so a message that slips through after pausing sends no request.
     */
    private void handleMessageClients() {
        if (Setting.isRepeat) new GetClientsRequest(this).executePost();
    }

    /**
     * Acts only while the bin's info window is still open, so a user who closed it is not pulled
     * back. The zoom is at least 13 and is never reduced: at zoom 15 the camera stays at 15, at 10
     * it moves to 13. Calling showInfoWindow again refreshes the window's contents.
     */
    @Override
    public void resultClient(boolean isSuccess, int index) {
        if (isSuccess) {
            Marker marker = binToMarker.get(index);
            if (marker.isInfoWindowShown()) {
                float zoom = 13f;
                if (zoom < map.getCameraPosition().zoom) zoom = map.getCameraPosition().zoom;
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom);
                map.animateCamera(update);
                marker.showInfoWindow();
            }
        }
    }

    /**
     * Closes an open menu, zooms to the bin by the same rule as resultClient, stops location
     * updates so the camera is not pulled away, and requests the bin's details. resultSuccess also
     * uses it to focus the bin named by clientIdx.
     */
    @Override
    public void showMarker(Bin bin) {
        if (menu.isMenuShowing()) toggle();

        Marker marker = binToMarker.get(bin.idx);

        float zoom = 13f;
        if (zoom < map.getCameraPosition().zoom) zoom = map.getCameraPosition().zoom;
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom);
        map.animateCamera(update);

        marker.showInfoWindow();

        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        new GetClientRequest(this, bin.idx).executePost();
    }

    /**
     * Adjusts binCnt by one instead of recounting, so it relies on binCnt already matching the
     * selection set by setText, filterMarker or setStartPoint.
     */
    @Override
    public void selectedMarker(Bin bin) {
        Marker marker = binToMarker.get(bin.idx);
        String title = getMarkerIconName(bin, true);
        marker.setIcon(BitmapDescriptorFactory.fromResource(getMarkerIconRes(title)));

        if (marker.isInfoWindowShown()) marker.showInfoWindow();

        if (bin.isSelected) binCnt++;
        else binCnt--;

        btnUpdate.setText(ViewProcess.getString(R.string.Update_Route) + " (" + binCnt + ")");
    }

    /**
     * Creates the start marker only once, draggable and at z 99 above every bin marker. Each call
     * moves it to the current camera center, shows the route bar and rebuilds the selected count.
     */
    @Override
    public void setStartPoint() {
        if (menu.isMenuShowing()) toggle();

        if (startMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_start)).draggable(true).zIndex(99f).position(map.getCameraPosition().target);
            startMarker = map.addMarker(markerOptions);
        }

        layoutRoute.setVisibility(View.VISIBLE);
        startMarker.setPosition(map.getCameraPosition().target);

        binCnt = 0;
        for (Map.Entry<Integer, Bin> entry : Datas.bin.entrySet()) {
            Bin bin = entry.getValue();
            if (bin.isSelected) binCnt++;
        }

        btnUpdate.setText(ViewProcess.getString(R.string.Update_Route) + " (" + binCnt + ")");
    }

    @Override
    public void removeBadge() {
        badge.setVisibility(View.GONE);
    }


    /**
     * Returns null for markers with no bin, such as the start marker.
     */
    public Integer getBinIndex(Marker marker) {
        return markerToBin.get(marker);
    }


    /**
     * Receives the bin order and path points of the route. The path replaces any old polyline, and
     * the camera animates to fit it with 50 pixels of padding. Waypoints are stored before
     * setMarker, so route bins show their order number and the rest show dots. The circle
     * positions are then rebuilt from the new polyline and the animation starts at index 0.
     */
    @Override
    public void resultRoute(boolean isSuccess, List<Integer> waypoints, List<LatLng> latlng) {

        ViewProcess.cancelLoading();

        if (isSuccess) {

            if (polyline != null) polyline.remove();

            PolylineOptions polylineOptions = new PolylineOptions().addAll(latlng).color(Color.parseColor("#7F0000ff")).width(ViewProcess.dpToPixel(3));
            polyline = map.addPolyline(polylineOptions);

            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (LatLng l : latlng) {
                builder.include(l);
            }

            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
            map.animateCamera(update);

            this.waypoints = waypoints;
            setMarker(false, false);
            getCirclePosition();
            circleAnimate(0);
        }
    }


    /**
     * Draws the bin's normal icon as the background with the order number as text, so a route
     * marker keeps its colour. Its z of 95 puts it above ordinary markers and below the start
     * marker.
     */
    private void setRouteMarker(Marker marker, int drawableId, int index) {
        IconGenerator generator = new IconGenerator(this);
        Drawable d = ContextCompat.getDrawable(this, drawableId);
        generator.setBackground(d);
        generator.setTextAppearance(R.style.MarkerText);
        Bitmap bm = generator.makeIcon("" + index);

        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
        marker.setZIndex(95f);
    }


    // Splits each route segment into points about ds degrees apart for the moving circle
    private void getCirclePosition() {
        circlePositions.clear();
        if (polyline != null) {
            List<LatLng> temp = polyline.getPoints();
            for (int i = 0; i < temp.size() - 1; i++) {
                LatLng pos1 = temp.get(i);
                LatLng pos2 = temp.get(i + 1);
                // Length is a plain distance in degrees, not metres. A segment 0.0012 degrees long
                // gives count round(2.4) = 2, so its start point and midpoint are added. Each
                // segment's end point is left to the next segment, the route's final point is
                // never added, and segments under 0.00025 degrees add nothing.
                double l = Math.sqrt(Math.pow(pos1.latitude - pos2.latitude, 2.0) + Math.pow(pos1.longitude - pos2.longitude, 2.0));
                double count = l / ds;
                count = Math.round(count);
                for (int j = 0; j < count; j++) {
                    double latitude = (pos1.latitude * (count - j) + pos2.latitude * j) / count;
                    double longitude = (pos1.longitude * (count - j) + pos2.longitude * j) / count;

                    circlePositions.add(new LatLng(latitude, longitude));
                }
            }
        }
    }

    /**
     * Moves the circle to position i, creating it on first use, and queues the next index; after
     * the last position the index wraps to 0, so the circle loops along the route. The delay
     * halves for each zoom level below the map's maximum: one level below gives 20000 / 2 = 10000
     * ms, four levels below give 20000 / 16 = 1250 ms.
     */
    private void circleAnimate(int i) {
        // Clearing polyline or circlePositions ends the loop at its next tick, because no further
        // message is sent. Update Route also drops the queued step, before a new route arrives.
        if (polyline == null || circlePositions.isEmpty()) return;
        LatLng latLng = circlePositions.get(i);

        if (circle == null) {
            CircleOptions circleOptions = new CircleOptions().center(latLng).strokeColor(Color.parseColor("#7F0000ff")).strokeWidth(ViewProcess.dpToPixel(7)).radius(200);
            circle = map.addCircle(circleOptions);
        }

        circle.setCenter(latLng);
        circle.setRadius(getRadius() / 20);

        int idx = i + 1 >= circlePositions.size() ? 0 : i + 1;

        // Step faster when zoomed out so the circle keeps a similar on-screen speed
        long delay = (long) ((1 / Math.pow(2.0, map.getMaxZoomLevel() - map.getCameraPosition().zoom)) * 20000);
        hCircle.sendEmptyMessageDelayed(idx, delay);
    }

    /**
     * Holds the activity weakly, like ClientsHandler; msg.what carries the position index on to
     * circleAnimate.
     */
    private static class CircleHandler extends Handler {
        private final WeakReference<MapsActivity> reference;

        private CircleHandler(MapsActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MapsActivity activity = reference.get();
            if (activity != null) activity.handleMessageCircle(msg);
        }
    }

    private void handleMessageCircle(Message msg) {
        circleAnimate(msg.what);
    }

    private LatLng getCenter() {
        return map.getCameraPosition().target;
    }

    /**
     * Takes the screen x of the visible region's east edge and half the screen y of its south
     * edge, which is the vertical middle of the map view, and converts that point back to a
     * coordinate.
     */
    private LatLng getRightCenter() {
        Projection projection = map.getProjection();
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;

        Point ne = projection.toScreenLocation(bounds.northeast);
        Point sw = projection.toScreenLocation(bounds.southwest);

        Point temp = new Point(ne.x, sw.y / 2);
        return projection.fromScreenLocation(temp);
    }

    /**
     * Returns the distance in metres from the camera center to the middle of the right edge, about
     * half the visible width. Callers divide it by 20, so a half-width of 2000 m gives a 100 m
     * circle.
     */
    private double getRadius() {
        Location location1 = new Location("");
        LatLng center = getCenter();
        location1.setLatitude(center.latitude);
        location1.setLongitude(center.longitude);

        Location location2 = new Location("");
        LatLng rightCenter = getRightCenter();
        location2.setLatitude(rightCenter.latitude);
        location2.setLongitude(rightCenter.longitude);

        return location1.distanceTo(location2);
    }


    /**
     * On failure the badge keeps its current state; otherwise it shows only when unread
     * notifications exist.
     */
    @Override
    public void resultUnread(boolean isSuccess, boolean isUnread) {
        if (isSuccess) {
            if (isUnread) badge.setVisibility(View.VISIBLE);
            else badge.setVisibility(View.GONE);
        }
    }

}
