/*
 * Shows bins on a Baidu map as markers. Each marker's icon reflects the bin's shape, fill level
 * and selection, and the user can filter bins, pick them and plan a collection route through them.
 * Clients requests land in resultSuccess, which rebuilds the static Datas.collected and
 * Datas.notCollected lists through filter, redraws markers with setMarker, and schedules the next
 * poll 60 s later while the activity is resumed. For a route, setStartPoint places a start marker,
 * the update button sends the selected bins to RouteBaiduRequest, and resultRoute draws the path,
 * numbers the waypoints and starts a circle that CircleHandler steps along the path. Markers and
 * bins are linked both ways by two maps, and bin state lives in the shared Datas and Setting
 * statics.
 */
package com.melmetor.ccn.activity.map;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.melmetor.ccn.R;
import com.melmetor.ccn.activity.setting.SettingActivity;
import com.melmetor.ccn.delegate.ProductDelegate;
import com.melmetor.ccn.fragment.NotificationFragment;
import com.melmetor.ccn.fragment.ProductFragment;
import com.melmetor.ccn.process.Converter;
import com.melmetor.ccn.process.ViewProcess;
import com.melmetor.ccn.request.GetClientRequest;
import com.melmetor.ccn.request.GetClientsRequest;
import com.melmetor.ccn.request.GetUnreadNotiRequest;
import com.melmetor.ccn.request.RouteBaiduRequest;
import com.melmetor.ccn.result.ClientResult;
import com.melmetor.ccn.result.RouteBaiduResult;
import com.melmetor.ccn.result.SuccessResult;
import com.melmetor.ccn.result.UnreadResult;
import com.melmetor.ccn.view.dialog.AlertOkDialog;
import com.melmetor.ccn.view.dialog.FilterDialog;
import com.melmetor.ccn.vo.Bin;
import com.melmetor.ccn.vo.Datas;
import com.melmetor.ccn.vo.Setting;
import com.melmetor.ccn.vo.Tag;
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

public class BaiduMapsActivity extends SlidingActivity implements
        SuccessResult, ClientResult, ProductDelegate, RouteBaiduResult, UnreadResult {

    /**
     * Holds the activity weakly, so a delayed poll message cannot keep a finished activity alive.
     * The message's what value is ignored; onPause removes the pending message by its what value,
     * 100.
     */
    private static class ClientsHandler extends Handler {
        private final WeakReference<BaiduMapsActivity> reference;

        private ClientsHandler(BaiduMapsActivity activity) {
            this.reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaiduMapsActivity activity = reference.get();
            if (activity != null) {
                activity.handleMessageClients();
            }
        }
    }

    /**
     * Re-requests clients only while Setting.isRepeat is true, which is from onResume until
     * onPause. The request's success path in resultSuccess schedules the next message, which
     * closes the polling loop.
     */
    private void handleMessageClients() {
        if (Setting.isRepeat) {
            new GetClientsRequest(this).executePost();
        }
    }

    /**
     * Each message's what field carries the index into circlePositions for the next animation
     * step.
     */
    private static class CircleHandler extends Handler {
        private final WeakReference<BaiduMapsActivity> reference;

        private CircleHandler(BaiduMapsActivity activity) {
            this.reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaiduMapsActivity activity = reference.get();
            if (activity != null) {
                activity.handleMessageCircle(msg);
            }
        }
    }

    /**
     * Stays true until a successful load returns at least one bin. While true, resultSuccess
     * re-runs the filter and fits the camera. As a public static it keeps its value beyond this
     * activity instance.
     */
    public static boolean moveState = true;

    /**
     * Cubic ease-out, f(x) = (x-1)^3 + 1, so f(0)=0, f(0.5)=0.875 and f(1)=1. The menus slide in
     * fast and settle slowly.
     */
    private static Interpolator interpolator = new Interpolator() {
        @Override
        public float getInterpolation(float input) {
            return (input - 1.0f) * (input - 1.0f) * (input - 1.0f) + 1;
        }
    };

    /**
     * Spacing, in degrees, between interpolated circle positions on a path segment. A segment
     * 0.0012 degrees long gives round(2.4) = 2 points.
     */
    private static final double ds = 0.0005;

    private ClientsHandler handlerClients;
    private CircleHandler handlerCircle;

    private SlidingMenu menu;
    private View badge;

    private MapView mapView;
    private BaiduMap map;
    private LocationClient mLocationClient;
    private MyLocationListener myLocationListener = new MyLocationListener();
    private ImageButton btnLocation;
    /**
     * Each bin idx gets at most one marker, created the first time setMarker sees the bin and
     * reused on later redraws. markerToBin is the reverse lookup used by marker clicks and info
     * windows.
     */
    private HashMap<Integer, Marker> binToMarker = new HashMap<>();
    private HashMap<Marker, Integer> markerToBin = new HashMap<>();
    /**
     * Null until setStartPoint creates it. The clear button removes it and sets it back to null.
     */
    private Marker startMarker;
    /**
     * The bin marker whose info window is open, or null after a map tap. Selection changes and
     * client responses refresh the window only when they concern this marker.
     */
    private Marker showingMarker;
    /**
     * A single view inflated once and rebound by setInfoWindow for whichever marker is shown.
     */
    private View infoWindowView;
    private LinearLayout layoutRoute;
    private Button btnUpdate;
    private Button btnClear;
    private Polyline polyline;
    private Circle circle;
    /**
     * Bin idx values in the order the last route visits them; empty means no route. While it is
     * non-empty, bins not on the route are drawn as dot markers.
     */
    private List<Integer> waypoints = new ArrayList<>();
    /**
     * Points interpolated along the current polyline, which the circle steps through one by one.
     */
    private List<LatLng> circlePositions = new ArrayList<>();
    /**
     * Number of selected bins shown on the update button. setText, filterMarker and setStartPoint
     * recount it; selectedMarker adjusts it by one.
     */
    private int binCnt;
    private ProductFragment productFragment;
    private NotificationFragment notificationFragment;

    /**
     * Category mapped to the tags chosen in the filter dialog. An empty map selects every bin.
     */
    public HashMap<String, List<Tag>> selectedTag = new HashMap<>();

    /**
     * Bin idx passed in the starting intent, or -1. It is consumed by the first successful load
     * that contains that bin, so the marker is shown only once.
     */
    private int clientIdx = -1;

    /**
     * The init calls must finish before onResume runs, because setText uses btnUpdate and btnClear
     * from initRoute. On first start both this method and onResume send a clients request; the
     * loading view shown here is dismissed in resultSuccess.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_maps);

        if (getIntent() != null) {
            clientIdx = getIntent().getIntExtra("clientIdx", -1);
        }

        initActionBar();
        initSlidingMenu();
        initMap();
        initLocation();
        initTop();
        initRoute();
        initInfoWindow();
        ViewProcess.showLoading(this);
        new GetClientsRequest(this).executePost();
        new GetUnreadNotiRequest(this).executeGet();
    }

    @Override
    protected void onDestroy() {
        // Location updates are stopped and my-location is disabled before mapView.onDestroy, so no
        // further fixes are pushed to a map being torn down.
        mLocationClient.stop();
        map.setMyLocationEnabled(false);
        // A route animation step still queued would touch the destroyed map.
        handlerCircle.removeCallbacksAndMessages(null);
        mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * Recounts the selected bins, then re-arms polling. Setting.isRepeat and handlerClients must
     * both be set before the request's result arrives, or resultSuccess will not schedule the next
     * poll.
     */
    @Override
    protected void onResume() {
        setText();
        super.onResume();
        mapView.onResume();
        Setting.isRepeat = true;
        handlerClients = new ClientsHandler(this);
        new GetClientsRequest(this).executePost();
        new GetUnreadNotiRequest(this).executeGet();
    }

    /**
     * Counts the bins whose isSelected is set, for example 3 of 10 gives "(3)" after the localized
     * update label.
     */
    private void setText() {
        btnClear.setText(R.string.Clear_Route);
        binCnt = 0;
        for (Map.Entry<Integer, Bin> entry : Datas.bin.entrySet()) {
            Bin item = entry.getValue();
            if (item.isSelected) {
                binCnt++;
            }
        }
        btnUpdate.setText(ViewProcess.getString(R.string.Update_Route) + " (" + binCnt + ")");
    }

    /**
     * Stops polling in three steps. isRepeat=false makes any handler callback a no-op, the pending
     * message 100 is removed, and the handler is nulled so a result arriving later does not
     * schedule another poll.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        Setting.isRepeat = false;
        handlerClients.removeMessages(100);
        handlerClients = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 100 matches the request made by checkPermission. Following works only after a
        // single fine-location grant, and checkPermission confirms it again before the
        // configuration is reapplied.
        if (requestCode == 100) {
            if (permissions.length == 1 && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED && checkPermission()) {
                map.setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent only refreshes the unread badge.
        new GetUnreadNotiRequest(this).executeGet();
    }

    /**
     * The left button opens the product list and the right button opens notifications. For Arabic
     * or Hebrew the buttons open the opposite menus, because initSlidingMenu swaps which side
     * hosts each fragment.
     */
    private void initActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        getSupportActionBar().setCustomView(R.layout.actionbar_map);
        View actionbarView = getSupportActionBar().getCustomView();

        ImageButton btnLeft = actionbarView.findViewById(R.id.btn_left);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                productFragment.refresh();
                if (Setting.language.equals("ar") || Setting.language.equals("he")) {
                    menu.showSecondaryMenu();
                } else {
                    menu.showMenu();
                }
            }
        });

        ImageButton btnRight = actionbarView.findViewById(R.id.btn_right);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening notifications resets their type, reloads them and hides the unread badge
                // until resultUnread reports again.
                notificationFragment.resetType();
                notificationFragment.refresh();
                badge.setVisibility(View.GONE);

                if (Setting.language.equals("ar") || Setting.language.equals("he")) {
                    menu.showMenu();
                } else {
                    menu.showSecondaryMenu();
                }
            }
        });

        badge = actionbarView.findViewById(R.id.badge);

        ImageButton btnSetting = actionbarView.findViewById(R.id.btn_setting);
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BaiduMapsActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The primary (left) menu hosts the product list and the secondary (right) menu hosts
     * notifications, swapped for Arabic or Hebrew. The behind offset is 20% of the screen width
     * with integer division: 1080 px gives 1080/10*2 = 216 px.
     */
    private void initSlidingMenu() {
        if (menu == null) {
            menu = getSlidingMenu();
        }
        productFragment = ProductFragment.newInstance();
        productFragment.delegate = this;
        notificationFragment = NotificationFragment.newInstance();
        notificationFragment.delegate = this;
        if (Setting.language != null && (Setting.language.equals("ar") || Setting.language.equals("he"))) {
            setBehindContentView(R.layout.frame_sliding_notification);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_notification, notificationFragment).commit();
            menu.setSecondaryMenu(R.layout.frame_sliding_product);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_product, productFragment).commit();
        } else {
            setBehindContentView(R.layout.frame_sliding_product);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_product, productFragment).commit();
            menu.setSecondaryMenu(R.layout.frame_sliding_notification);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_notification, notificationFragment).commit();
        }
        menu.setMode(SlidingMenu.LEFT_RIGHT);
        menu.setBehindOffset(getResources().getDisplayMetrics().widthPixels / 10 * 2);

        // Each open listener installs a canvas transformer for its own side, so the shared behind
        // canvas slides in from the correct edge. It translates by -menuWidth*(1-f(p)). With a
        // 1080 px width, menuWidth is 864; at p=0.5, f=0.875, so the shift is -108 px.
        menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                menu.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
                    @Override
                    public void transformCanvas(Canvas canvas, float percentOpen) {

                        int menuWidth = getResources().getDisplayMetrics().widthPixels / 10 * 8;

                        canvas.translate(-menuWidth * (1.0f - interpolator
                                .getInterpolation(percentOpen)), 0);
                    }

                });

            }

        });

        // Same easing as the primary menu, with a positive shift so this menu enters from the
        // right.
        menu.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                menu.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
                    @Override
                    public void transformCanvas(Canvas canvas, float percentOpen) {

                        int menuWidth = getResources().getDisplayMetrics().widthPixels / 10 * 8;

                        canvas.translate(menuWidth * (1.0f - interpolator
                                        .getInterpolation(percentOpen)),
                                0);
                    }

                });

            }

        });

        menu.setFadeEnabled(true);
        menu.setFadeDegree(0.9f);

        // Menus cannot be swiped open over the map, which keeps map gestures free. They open only
        // through the action bar buttons or toggle.
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
    }

    private void initMap() {
        mapView = findViewById(R.id.map);
        mapView.showZoomControls(false);
        map = mapView.getMap();
        map.getUiSettings().setRotateGesturesEnabled(false);
        if (checkPermission()) {
            map.setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
        }
        // Initial view at the fixed base coordinate and minimum zoom, used until bins arrive and
        // setMarker fits the camera.
        LatLng base = new LatLng(37.485658, 126.894328);
        map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(base, map.getMinZoomLevel()));

        // Any touch on the map leaves follow mode, clearing the location button and returning to
        // NORMAL so the camera is not pulled back.
        map.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                btnLocation.setSelected(false);
                map.setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
            }
        });

        map.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {

            }

            // Keeps the animated circle sized to the visible area while the user zooms or pans:
            // radius is getRadius()/20 metres.
            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
                if (circle != null) {
                    circle.setRadius((int) (getRadius() / 20));
                }
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {

            }
        });

        // Forgetting showingMarker here also stops a later client response from reopening the
        // window.
        map.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                map.hideInfoWindow();
                showingMarker = null;
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });

        // Only bin markers react; the start marker and any other overlay are not in markerToBin.
        // The window opens at once with cached data, then fresh data is requested, and
        // resultClient re-centres and refreshes the window if it is still open. Returning false
        // leaves the map's default marker handling on.
        map.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (markerToBin.get(marker) != null) {
                    int idx = markerToBin.get(marker);
                    showInfoWindow(marker);
                    new GetClientRequest(BaiduMapsActivity.this, idx).executePost();
                }
                return false;
            }
        });
    }

    /**
     * Requests a fix every 1000 ms with GPS enabled. Each fix reaches MyLocationListener, which
     * pushes it to the map's my-location layer.
     */
    private void initLocation() {
        map.setMyLocationEnabled(true);
        map.setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));

        mLocationClient = new LocationClient(this);

        mLocationClient.registerLocationListener(myLocationListener);

        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setScanSpan(1000);
        mLocationClient.setLocOption(option);

        mLocationClient.start();
    }

    /**
     * Converts each location fix into my-location data, using its radius as accuracy and a fixed
     * direction of 100.
     */
    private class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if (bdLocation == null || mapView == null) {
                return;
            }
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(bdLocation.getRadius())
                    .direction(100).latitude(bdLocation.getLatitude())
                    .longitude(bdLocation.getLongitude()).build();
            map.setMyLocationData(locData);
        }

        @Override
        public void onConnectHotSpotMessage(String s, int i) {
        }
    }

    /**
     * Returns true when either fine or coarse location is granted. Otherwise it asks for fine
     * location with code 100 and returns false at once; the answer arrives later in
     * onRequestPermissionsResult.
     */
    private boolean checkPermission() {
        boolean isOk = false;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
        } else {
            isOk = true;
        }

        return isOk;
    }

    /**
     * The filter is applied when the dialog is cancelled, using the dialog's selectedTag. filter
     * runs before filterMarker because the markers and count read the isSelected flags and lists
     * that filter rebuilds.
     */
    private void initTop() {
        ImageButton btnFilter = findViewById(R.id.btn_filter);
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FilterDialog dialog = new FilterDialog(BaiduMapsActivity.this);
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
        // Toggles between FOLLOWING and NORMAL, but only once location permission is present;
        // otherwise the tap just triggers the permission request.
        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermission()) {
                    boolean selected = !btnLocation.isSelected();
                    btnLocation.setSelected(selected);
                    if (selected) {
                        map.setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.FOLLOWING, true, null));
                    } else {
                        map.setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
                    }
                }
            }
        });

    }

    /**
     * The update button accepts 1 to 100 selected bins; outside that range it shows an alert and
     * dismisses the loading view it just showed. The route starts from the start marker's current
     * position, which the user may have dragged.
     */
    private void initRoute() {
        layoutRoute = findViewById(R.id.layout_route);

        btnUpdate = findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewProcess.showLoading(BaiduMapsActivity.this);
                List<Bin> list = new ArrayList<>();
                for (Map.Entry<Integer, Bin> entry : Datas.bin.entrySet()) {
                    Bin bin = entry.getValue();
                    if (bin.isSelected) {
                        list.add(bin);
                    }
                }
                if (list.isEmpty()) {
                    new AlertOkDialog(BaiduMapsActivity.this, R.string.Select_more_than_1_bin).show();
                    ViewProcess.cancelLoading();
                } else if (list.size() > 100) {
                    new AlertOkDialog(BaiduMapsActivity.this, R.string.Select_up_to_100_bins).show();
                    ViewProcess.cancelLoading();
                } else {
                    // The old line, circle, animation points and queued animation step are
                    // dropped before the new request, so only the new route's animation runs.
                    handlerCircle.removeCallbacksAndMessages(null);
                    if (polyline != null) {
                        polyline.remove();
                    }
                    polyline = null;
                    if (circle != null) {
                        circle.remove();
                    }
                    circle = null;
                    circlePositions.clear();
                    new RouteBaiduRequest(BaiduMapsActivity.this, startMarker.getPosition(), list).executePost();
                }
            }
        });

        // Resets all route state. Because waypoints is now empty, setMarker restores the full
        // state icons, and it does so without moving the camera.
        btnClear = findViewById(R.id.btn_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutRoute.setVisibility(View.GONE);
                startMarker.remove();
                startMarker = null;
                waypoints.clear();
                if (polyline != null) {
                    polyline.remove();
                }
                polyline = null;
                if (circle != null) {
                    circle.remove();
                }
                circle = null;
                circlePositions.clear();
                setMarker(false, false);
            }
        });

        // Created here rather than in onCreate, so onDestroy and the update button depend on
        // initRoute having run.
        handlerCircle = new CircleHandler(this);

    }

    private void initInfoWindow() {
        infoWindowView = LayoutInflater.from(this).inflate(R.layout.map_infowindow, mapView, false);
    }

    /**
     * Rebinds the shared view to the marker's bin. The click listener is replaced on every call so
     * it captures the current bin; a click toggles selection, and selectedMarker updates the icon,
     * count and window.
     */
    private void setInfoWindow(Marker marker) {
        final Bin item = Datas.bin.get(getBinIndex(marker));

        CheckBox btnCheck = infoWindowView.findViewById(R.id.btn_check);
        btnCheck.setChecked(item.isSelected);

        TextView textName = infoWindowView.findViewById(R.id.text_name);
        textName.setText(item.name);

        TextView textSerial = infoWindowView.findViewById(R.id.text_serial);
        textSerial.setText(item.serial);

        TextView textVolume = infoWindowView.findViewById(R.id.text_volume);
        // A bin whose type is "00000" shows N/A instead of a percentage.
        if (item.type.equals("00000")) {
            textVolume.setText(R.string.NA);
        } else {
            textVolume.setText(item.volume + "%");
        }

        infoWindowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.isSelected = !item.isSelected;
                selectedMarker(item);
            }
        });
    }

    /**
     * Rebinds the shared view before building the window, so the window shows the bin's current
     * data. The window is offset vertically from the marker's position.
     */
    private void showInfoWindow(Marker marker) {
        setInfoWindow(marker);
        LatLng position = marker.getPosition();
        InfoWindow infoWindow = new InfoWindow(infoWindowView, position, -133);
        map.showInfoWindow(infoWindow);
        showingMarker = marker;
    }

    /**
     * Bin coordinates pass through Converter.bdFromWgs before use. Z-index orders the overlays:
     * gray 0, unselected 30, selected 50, route waypoints 95, start marker 99. The camera fits the
     * selected bins, or all bins when showAll is set; callers pass moveCamera only when bins
     * exist.
     */
    private void setMarker(boolean moveCamera, boolean showAll) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Map.Entry<Integer, Bin> entry : Datas.bin.entrySet()) {
            Bin bin = entry.getValue();
            LatLng position = new LatLng(bin.latitude, bin.longitude);
            position = Converter.bdFromWgs(position);
            Marker marker = binToMarker.get(bin.idx);
            if (marker == null) {
                MarkerOptions options = new MarkerOptions().position(position);
                String name = getMarkerIconName(bin, true);
                options.icon(BitmapDescriptorFactory.fromResource(getMarkerIconRes(name)));
                marker = (Marker) map.addOverlay(options);
                binToMarker.put(bin.idx, marker);
                markerToBin.put(marker, bin.idx);
            }

            // The label is the bin's 1-based position in the route, so the first waypoint shows
            // "1". Route icons always use the Default variant.
            if (waypoints.indexOf(bin.idx) > -1) {
                int idx = waypoints.indexOf(bin.idx);
                String icon = getMarkerIconName(bin, false);
                setRouteMarker(marker, getMarkerIconRes(icon), idx + 1);
            } else {
                String icon = getMarkerIconName(bin, true);
                marker.setIcon(BitmapDescriptorFactory.fromResource(getMarkerIconRes(icon)));
                if (icon.contains("Gray")) {
                    marker.setZIndex(0);
                } else if (bin.isSelected) {
                    marker.setZIndex(50);
                } else {
                    marker.setZIndex(30);
                }
            }
            if (bin.isSelected || showAll) {
                builder.include(position);
            }
        }
        if (moveCamera) {
            LatLngBounds bounds = builder.build();
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(bounds);
            map.setMapStatus(u);
        }
    }

    /**
     * Builds a name from shape, colour and state. Example with g2y=50 and y2r=80: a bin of type
     * "00001", volume 85, selected and not in notCollected, called with selected=true, gives
     * "CubeRedSelected". Bins in notCollected are gray whatever their volume. When a route exists,
     * bins not on it become "DotMarker".
     */
    private String getMarkerIconName(Bin item, boolean selected) {
        String icon = "";
        if (waypoints.isEmpty() || waypoints.contains(item.idx)) {
            if (item.type.equals("00001")) {
                icon += "Cube";
            } else {
                icon += "Cap";
            }
            if (Datas.notCollected.contains(item.idx)) {
                icon += "Gray";
            } else if (item.volume <= Setting.g2y) {
                icon += "Green";
            } else if (item.volume <= Setting.y2r) {
                icon += "Yellow";
            } else {
                icon += "Red";
            }
            if (item.isSelected && selected) {
                icon += "Selected";
            } else {
                icon += "Default";
            }
        } else {
            icon = "DotMarker";
        }
        return icon;
    }

    /**
     * Maps a built name to its drawable. Any name not listed, including "DotMarker", falls back to
     * marker_dot.
     */
    private int getMarkerIconRes(String title) {
        int icon;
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
            default:
                icon = R.drawable.marker_dot;
                break;
        }
        return icon;
    }

    /**
     * The info window is hidden because its check state may no longer match the refiltered
     * selection.
     */
    private void filterMarker() {
        map.hideInfoWindow();
        // With nothing collected, the camera fits all bins instead of the selection; with no bin at
        // all it stays.
        setMarker(!Datas.bin.isEmpty(), Datas.collected.isEmpty());
        binCnt = 0;
        for (Map.Entry<Integer, Bin> entry : Datas.bin.entrySet()) {
            Bin item = entry.getValue();
            if (item.isSelected) {
                binCnt++;
            }
        }
        btnUpdate.setText(ViewProcess.getString(R.string.Update_Route) + " (" + binCnt + ")");
    }

    /**
     * Rebuilds both lists from scratch and keeps each bin's isSelected equal to its membership in
     * Datas.collected. The fill stage also runs when no tags are chosen. Both lists end sorted by
     * Bin.BinComparator.
     */
    public void filter(HashMap<String, List<Tag>> tag) {
        selectedTag = tag;
        Datas.collected.clear();
        Datas.notCollected.clear();

        // Add all
        if (tag.isEmpty()) {
            for (Map.Entry<Integer, Bin> entry : Datas.bin.entrySet()) {
                Bin bin = entry.getValue();
                bin.isSelected = true;
                Datas.collected.add(bin.idx);
            }
        } else {
            // Add OR
            filterOR();

            // Remove AND
            filterAND();
        }

        // Remove FILL
        filterFill();

        Collections.sort(Datas.collected, new Bin.BinComparator());
        Collections.sort(Datas.notCollected, new Bin.BinComparator());
    }

    /**
     * A bin joins collected the first time any chosen tag, in any category, is among its tags. It
     * then leaves notCollected if an earlier pass had put it there. Example: with {color:[blue]},
     * a bin tagged red goes to notCollected and a bin tagged blue goes to collected.
     */
    private void filterOR() {
        for (Map.Entry<String, List<Tag>> entry : selectedTag.entrySet()) {
            String category = entry.getKey();
            for (Tag tag : selectedTag.get(category)) {
                for (Map.Entry<Integer, Bin> e : Datas.bin.entrySet()) {
                    Bin bin = e.getValue();
                    if (!Datas.collected.contains(bin.idx) && bin.tags.contains(tag)) {
                        bin.isSelected = true;
                        Datas.collected.add(bin.idx);
                        Datas.notCollected.remove(Integer.valueOf(bin.idx));
                    } else if (!Datas.collected.contains(bin.idx) && !Datas.notCollected.contains(bin.idx)) {
                        bin.isSelected = false;
                        Datas.notCollected.add(bin.idx);
                    }
                }
            }
        }
    }

    /**
     * Iterates with an explicit Iterator so bins can be removed from collected during the loop
     * without a ConcurrentModificationException.
     */
    private void filterAND() {
        Iterator<Integer> iterator = Datas.collected.iterator();
        while (iterator.hasNext()) {
            int idx = iterator.next();
            Bin bin = Datas.bin.get(idx);
            boolean isInFilter = false;
            // A bin stays only while every selected category finds a matching tag on it
            for (Map.Entry<String, List<Tag>> entry : selectedTag.entrySet()) {
                String category = entry.getKey();
                // Tags of other categories are skipped. A tag of this category ends the scan as
                // soon as it equals any chosen tag. Example with {color:[red], size:[big]}: a bin
                // tagged red and small passes color, fails size, and is removed.
                for (Tag temp : bin.tags) {
                    if (!temp.category.equals(category)) {
                        isInFilter = false;
                        continue;
                    }
                    int j = 0;
                    for (int i = 0; i < selectedTag.get(category).size(); i++) {
                        Tag tag = selectedTag.get(category).get(i);
                        if (temp.equals(tag)) {
                            isInFilter = true;
                            j = -1;
                            break;
                        }
                        j = i;
                    }
                    // No tag matched: drop a result carried over from the previous category
                    if (isInFilter && j == selectedTag.get(category).size() - 1) {
                        isInFilter = false;
                    }
                    if (isInFilter) {
                        break;
                    }
                }
                if (!isInFilter) {
                    break;
                }
            }
            if (!isInFilter) {
                bin.isSelected = false;
                iterator.remove();
                Datas.notCollected.add(idx);
            }
        }
    }

    /**
     * Three non-overlapping volume bands: above y2r, in (g2y, y2r], and at or below g2y. With
     * g2y=30 and y2r=70, volume 50 is in the middle band. Because the bands are disjoint,
     * iterator.remove runs at most once per bin; a second call would throw IllegalStateException.
     */
    private void filterFill() {
        Iterator<Integer> iterator = Datas.collected.iterator();
        while (iterator.hasNext()) {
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
     * Refilters only while moveState is true, so later polls keep the user's current selection.
     * moveState is cleared once bins exist, so polls do not move the camera. Loading is dismissed
     * and the next poll scheduled even when the request fails.
     */
    @Override
    public void resultSuccess(boolean isSuccess, String message) {
        if (isSuccess) {
            if (moveState) {
                filter(selectedTag);
            }
            // With no bin selected the camera fits all bins; with no bin at all it stays.
            setMarker(moveState && !Datas.bin.isEmpty(), Datas.collected.isEmpty());
            if (!Datas.bin.isEmpty()) {
                moveState = false;
            }
            if (clientIdx > -1) {
                if (Datas.bin.get(clientIdx) != null) {
                    Bin item = Datas.bin.get(clientIdx);
                    showMarker(item);
                    clientIdx = -1;
                }
            }
        }
        ViewProcess.cancelLoading();
        if (handlerClients != null) {
            handlerClients.sendEmptyMessageDelayed(100, 60000);
        }
    }

    /**
     * Acts only if the responding bin's marker is still the one showing. Zoom is at least 13 and
     * never reduced: at zoom 15 it stays 15, at 10 it goes to 13. Re-showing the window rebinds it
     * to the refreshed Datas.bin values.
     */
    @Override
    public void resultClient(boolean isSuccess, int idx) {
        if (isSuccess) {
            Marker marker = binToMarker.get(idx);
            if (marker == showingMarker) {
                float zoom = 13;
                if (zoom < map.getMapStatus().zoom) {
                    zoom = map.getMapStatus().zoom;
                }
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(marker.getPosition(), zoom);
                map.animateMapStatus(u);
                showInfoWindow(marker);
            }
        }
    }

    /**
     * Called from the product list. It closes the menu, centres on the bin with the same minimum
     * zoom of 13, and leaves follow mode so location updates do not pull the camera away. It then
     * requests fresh data for the bin.
     */
    @Override
    public void showMarker(Bin bin) {
        if (menu.isMenuShowing()) {
            toggle();
        }
        Marker marker = binToMarker.get(bin.idx);
        float zoom = 13;
        if (zoom < map.getMapStatus().zoom) {
            zoom = map.getMapStatus().zoom;
        }
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(marker.getPosition(), zoom);
        map.animateMapStatus(u);
        showInfoWindow(marker);
        btnLocation.setSelected(false);
        map.setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
        new GetClientRequest(this, bin.idx).executePost();
    }

    /**
     * Expects isSelected to have just been toggled once. binCnt moves by one instead of being
     * recounted, so calling this twice for one toggle would skew the count.
     */
    @Override
    public void selectedMarker(Bin bin) {
        Marker marker = binToMarker.get(bin.idx);
        String icon = getMarkerIconName(bin, true);
        marker.setIcon(BitmapDescriptorFactory.fromResource(getMarkerIconRes(icon)));
        if (marker == showingMarker) {
            showInfoWindow(marker);
        }
        if (bin.isSelected) {
            binCnt++;
        } else {
            binCnt--;
        }
        btnUpdate.setText(ViewProcess.getString(R.string.Update_Route) + " (" + binCnt + ")");
    }

    /**
     * The start marker is created once at the map centre, draggable and above route markers. Each
     * later call moves it back to the current centre, then shows the route panel and recounts.
     */
    @Override
    public void setStartPoint() {
        if (menu.isMenuShowing()) {
            toggle();
        }
        if (startMarker == null) {
            MarkerOptions options = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_start)).draggable(true).zIndex(99)
                    .position(map.getMapStatus().target);
            startMarker = (Marker) map.addOverlay(options);
        }
        layoutRoute.setVisibility(View.VISIBLE);
        startMarker.setPosition(map.getMapStatus().target);
        binCnt = 0;
        for (Map.Entry<Integer, Bin> entry : Datas.bin.entrySet()) {
            Bin item = entry.getValue();
            if (item.isSelected) {
                binCnt++;
            }
        }
        btnUpdate.setText(ViewProcess.getString(R.string.Update_Route) + " (" + binCnt + ")");
    }

    @Override
    public void removeBadge() {
        badge.setVisibility(View.GONE);
    }

    /**
     * Returns null for markers that do not belong to a bin, such as the start marker.
     */
    public Integer getBinIndex(Marker marker) {
        return markerToBin.get(marker);
    }

    /**
     * The polyline must be stored before getCirclePosition, which reads its points. The waypoints
     * are saved before setMarker, so setMarker numbers the route bins and turns the others into
     * dots. The animation then starts from index 0.
     */
    @Override
    public void resultRoute(boolean isSuccess, List<Integer> waypoints, List<LatLng> path) {
        ViewProcess.cancelLoading();
        if (isSuccess) {
            if (polyline != null) {
                polyline.remove();
            }
            // The ARGB colour has alpha 0x7F, so the route is drawn about half transparent, 3 dp
            // wide.
            PolylineOptions options = new PolylineOptions().points(path).color(Color.parseColor("#7F0000ff")).width(ViewProcess.dpToPixel(3));
            polyline = (Polyline) map.addOverlay(options);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng position : path) {
                builder.include(position);
            }
            LatLngBounds bounds = builder.build();
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(bounds);
            map.animateMapStatus(u);

            this.waypoints = waypoints;
            setMarker(false, false);

            getCirclePosition();
            circleAnimate(0);
        }
    }

    /**
     * IconGenerator draws the route number over the bin's state drawable and turns the result into
     * a bitmap icon.
     */
    private void setRouteMarker(Marker marker, int icon, int idx) {
        IconGenerator generator = new IconGenerator(this);
        Drawable drawable = ContextCompat.getDrawable(this, icon);
        generator.setBackground(drawable);
        generator.setTextAppearance(R.style.MarkerText);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(generator.makeIcon("" + idx)));
        marker.setZIndex(95);
    }

    /**
     * Each path segment is split into t = round(length / ds) steps, with points at fractions j/t
     * for j from 0 to t-1. Example: from (0,0) to (0,0.0015), t=3, giving longitudes 0, 0.0005 and
     * 0.001. A segment shorter than ds/2 gives t=0 and adds nothing, which also avoids dividing by
     * zero. The final path point itself is not added.
     */
    private void getCirclePosition() {
        circlePositions.clear();
        if (polyline != null) {
            List<LatLng> path = polyline.getPoints();
            for (int i = 0; i < path.size() - 1; i++) {
                LatLng point1 = path.get(i);
                LatLng point2 = path.get(i + 1);

                double t = Math.sqrt(Math.pow(point1.latitude - point2.latitude, 2) + Math.pow(point1.longitude - point2.longitude, 2));
                t = Math.round(t / ds);

                for (int j = 0; j < t; j++) {
                    double lat = (point1.latitude * (t - j) + point2.latitude * j) / t;
                    double lng = (point1.longitude * (t - j) + point2.longitude * j) / t;
                    LatLng position = new LatLng(lat, lng);
                    circlePositions.add(position);
                }
            }
        }
    }

    /**
     * Draws the circle at position i, then schedules index i+1. The delay is 5000/2^(maxZoom -
     * zoom) ms: 5000 ms at maximum zoom and 1250 ms two levels out, so the circle crosses the
     * screen at a similar pace at any zoom. The initial radius of 200 is replaced at once by the
     * zoom-based radius.
     */
    private void circleAnimate(int i) {
        // The clear button nulls the polyline and empties circlePositions, which stops any pending
        // animation step here. The update button also drops the queued step itself.
        if (polyline != null && !circlePositions.isEmpty()) {
            if (map != null && map.getMapStatus() != null) {
                LatLng position = circlePositions.get(i);
                if (circle == null) {
                    CircleOptions options = new CircleOptions().center(position).fillColor(Color.TRANSPARENT).stroke(new Stroke(ViewProcess.dpToPixel(7), 0x7F0000FF)).radius(200);
                    circle = (Circle) map.addOverlay(options);
                }
                circle.setCenter(position);
                circle.setRadius((int) (getRadius() / 20));

                // Wraps to the start so the animation loops: with 3 positions, i=2 schedules 0.
                int idx = i + 1 >= circlePositions.size() ? 0 : i + 1;
                long delay = (long) (5000 * (1 / Math.pow(2, map.getMaxZoomLevel() - map.getMapStatus().zoom)));
                handlerCircle.sendEmptyMessageDelayed(idx, delay);
            }
        }
    }

    private void handleMessageCircle(Message msg) {
        circleAnimate(msg.what);
    }

    private LatLng getCenter() {
        return map.getMapStatus().target;
    }

    /**
     * Projects the bounds corners to screen pixels. With the top edge at y=0, sw.y/2 is the
     * vertical middle, so the point is the middle of the right edge, converted back to map
     * coordinates.
     */
    private LatLng getRightCenter() {
        Projection projection = map.getProjection();
        LatLngBounds bounds = map.getMapStatus().bound;
        Point ne = projection.toScreenLocation(bounds.northeast);
        Point sw = projection.toScreenLocation(bounds.southwest);
        Point rightCenter = new Point(ne.x, sw.y / 2);
        return projection.fromScreenLocation(rightCenter);
    }

    /**
     * Distance in metres, from Location.distanceTo, between the map centre and the middle of the
     * right edge. For example, 2000 m gives a circle radius of 100 m.
     */
    private double getRadius() {
        LatLng center = getCenter();
        Location c = new Location("");
        c.setLatitude(center.latitude);
        c.setLongitude(center.longitude);
        LatLng rightCenter = getRightCenter();
        Location r = new Location("");
        r.setLatitude(rightCenter.latitude);
        r.setLongitude(rightCenter.longitude);
        return c.distanceTo(r);
    }

    @Override
    public void resultUnread(boolean isSuccess, boolean unread) {
        // A failed request leaves the badge as it was.
        if (isSuccess) {
            if (unread) {
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }
        }
    }

}
