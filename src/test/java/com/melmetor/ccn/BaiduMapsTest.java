/*
 * Tests the Baidu map screen against the test ApiServer: open() logs in and keeps the activity and
 * its BaiduMap in fields, then each test changes server data, clicks views and checks markers,
 * overlays, the info window and the camera. Bin markers are told apart from the start marker by
 * the activity's getBinIndex, which is null only for the start marker. Marker icons are compared
 * by drawable entry name. Timers, polls and dialog listeners run only when a test idles the main
 * looper or waits with await.
 */
package com.melmetor.ccn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.melmetor.ccn.activity.map.BaiduMapsActivity;
import com.melmetor.ccn.process.Converter;
import com.melmetor.ccn.request.AbstractJSONRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import server.ApiServer;

/** The Baidu map screen (BaiduMapsActivity). */
public class BaiduMapsTest extends AppTest {
    /**
     * Set by open(); every test calls open() before using map or bmap.
     */
    private BaiduMapsActivity map;
    private BaiduMap bmap;

    // ---- overview

    @Test
    public void overviewShowsEveryBinByTypeFillAndSelection_pollsEveryMinute_andShowsTheBadge() {
        // Thresholds are set on the server before open() so the first load already uses them:
        // below g2y is green, g2y to y2r is yellow, above y2r is red.
        server.settings().g2y = 50;
        server.settings().y2r = 90;
        open();
        // The server's seed data is expected to hold twelve bins, each with one marker.
        assertEquals(12, markers().size());
        // Markers sit at the server's WGS coordinates converted by Converter.bdFromWgs, so
        // positions are compared after the same conversion.
        for (ApiServer.Bin b : server.bins())
            assertEquals(Converter.bdFromWgs(new LatLng(b.latitude, b.longitude)), marker(b.idx).getPosition());
        // The first load selects the bins above y2r (90): 101 (cube, 92) and 104 (cube, 100).
        assertIcon(101, R.drawable.marker_cube_red_selected);
        assertIcon(104, R.drawable.marker_cube_red_selected);
        assertIcon(111, R.drawable.marker_cap_gray_default);   // type 00002, 88
        assertIcon(105, R.drawable.marker_cap_gray_default);   // type 00000
        assertIcon(107, R.drawable.marker_cube_gray_default);
        assertEquals(View.VISIBLE, actionBar(R.id.badge).getVisibility());

        // The server's volumes change; the poll a minute later colours them by g2y 50 / y2r 90.
        bin(101).volume = 88;
        bin(104).volume = 45;
        // Moving the looper clock 61 seconds fires the one-minute poll; its answer arrives
        // asynchronously, hence the await on the new icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        await(() -> icon(101) == R.drawable.marker_cube_yellow_selected);
        // 101 at 88 is between g2y 50 and y2r 90, so yellow; 104 at 45 is below 50, so green. Both
        // stay selected.
        assertIcon(104, R.drawable.marker_cube_green_selected);
    }

    // ---- bin details

    @Test
    public void markerTapShowsTheRefreshedDetails_andWindowTapTogglesTheSelection() {
        open();
        // The server is changed after the first load, so the window's text can only match if the
        // tap fetched the bin again.
        bin(101).volume = 95;
        bin(101).name = "Guro Digital Complex Stn. Exit 2 (east)";
        Marker m = marker(101);
        bmap.clickMarker(m);
        // Both the window and its refreshed volume are awaited, because the window can appear
        // before the new answer arrives.
        await(() -> bmap.getInfoWindow() != null && "95%".equals(text(window(), R.id.text_volume)));
        assertEquals(m.getPosition(), bmap.getInfoWindow().getPosition());
        assertEquals("Guro Digital Complex Stn. Exit 2 (east)", text(window(), R.id.text_name));
        assertEquals(bin(101).serial, text(window(), R.id.text_serial));
        assertTrue(((CheckBox) window().findViewById(R.id.btn_check)).isChecked());
        // The tap also centres the camera on the marker.
        assertEquals(m.getPosition(), bmap.getMapStatus().target);

        // Tapping the info window toggles the bin's selection; the marker icon and the window's
        // checkbox change together.
        window().performClick();
        assertIcon(101, R.drawable.marker_cube_red_default);
        assertFalse(((CheckBox) window().findViewById(R.id.btn_check)).isChecked());
        window().performClick();
        assertIcon(101, R.drawable.marker_cube_red_selected);
        assertTrue(((CheckBox) window().findViewById(R.id.btn_check)).isChecked());

        // A bin without a sensor (type 00000) has neither serial nor volume.
        bmap.clickMarker(marker(105));
        assertEquals(marker(105).getPosition(), bmap.getInfoWindow().getPosition());
        assertEquals("N/A", text(window(), R.id.text_serial));
        assertEquals("N/A", text(window(), R.id.text_volume));
        // The camera target is checked with await instead of asserted directly.
        await(() -> bmap.getMapStatus().target.equals(marker(105).getPosition()));
    }

    // ---- filter

    @Test
    public void filterNarrowsTheSelectionOnApply_andCancelChangesNothing() {
        open();
        Dialog d = openFilter();
        d.findViewById(R.id.btn_high).performClick();
        check(d, "Food");
        // Cancel discards the picks made in the dialog, so the icons below are still those of the
        // first load.
        d.findViewById(R.id.btn_cancel).performClick();
        assertFalse(d.isShowing());
        assertIcon(105, R.drawable.marker_cap_gray_default);
        assertIcon(101, R.drawable.marker_cube_red_selected);

        // Every fill level and Waste Type "Food": 105 (45), 110 (70), 108 (81).
        d = openFilter();
        d.findViewById(R.id.btn_high).performClick();
        // High and middle are switched on here, so with low all three fill levels pass and only
        // Waste Type narrows the selection.
        d.findViewById(R.id.btn_middle).performClick();
        check(d, "Food");
        apply(d);
        assertFalse(d.isShowing());
        // The button counts the selected bins: the three Food bins.
        assertEquals("Update Route (3)", text(map, R.id.btn_update));
        assertIcon(105, R.drawable.marker_cap_green_selected);
        assertIcon(110, R.drawable.marker_cap_yellow_selected);
        assertIcon(108, R.drawable.marker_cap_red_selected);
        // 101 is not a Food bin, so it leaves the selection and turns gray.
        assertIcon(101, R.drawable.marker_cube_gray_default);

        // All clears the tags; then North Team's member Kim Minjun: 101 (92) and 107 (12).
        d = openFilter();
        d.findViewById(R.id.btn_check).performClick();
        // The team row is tapped before its member row is looked up by title.
        row(d, "North Team").performClick();
        check(d, "Kim Minjun");
        apply(d);
        // Only Kim Minjun's two bins, 101 and 107, are selected now.
        assertEquals("Update Route (2)", text(map, R.id.btn_update));
        assertIcon(101, R.drawable.marker_cube_red_selected);
        assertIcon(107, R.drawable.marker_cube_green_selected);
        assertIcon(108, R.drawable.marker_cap_gray_default);
    }

    // ---- bin list

    @Test
    public void binListShowsSelectedThenOtherBins_selectsShowsAndSetsTheStartPoint() {
        open();
        actionBar(R.id.btn_left).performClick();
        assertTrue(map.getSlidingMenu().isMenuShowing());
        List<ApiServer.Bin> expected = new ArrayList<>(server.bins());
        // false sorts before true, so bins above 80 come first, each group by falling volume. For
        // example 104 (100) and 101 (92) head the list.
        expected.sort(Comparator.comparing((ApiServer.Bin b) -> b.volume <= 80).thenComparing(b -> -b.volume));
        List<View> rows = rows(productList());
        assertEquals(12, rows.size());
        for (int i = 0; i < 12; i++) {
            ApiServer.Bin b = expected.get(i);
            assertEquals(b.name, text(rows.get(i), R.id.text_title));
            assertEquals(b.type.equals("00000") ? "N/A" : b.volume + "%", text(rows.get(i), R.id.text_volume));
            // Only the first four rows, the bins above 80, are expected checked.
            assertEquals(i < 4, ((CheckBox) rows.get(i).findViewById(R.id.btn_check)).isChecked());
        }

        // Row 4 is the first unchecked bin; ticking it selects 102 without it passing the filter,
        // which shows as a gray selected icon.
        rows.get(4).findViewById(R.id.btn_check).performClick();       // 102, not in the filter
        assertIcon(102, R.drawable.marker_cube_gray_selected);

        // The rows are fetched again because the tick can rebind the list.
        rows(productList()).get(5).performClick();                      // 110
        assertFalse(map.getSlidingMenu().isMenuShowing());
        assertEquals(marker(110).getPosition(), bmap.getInfoWindow().getPosition());
        assertEquals(marker(110).getPosition(), bmap.getMapStatus().target);
        assertTrue(bmap.getMapStatus().zoom >= 13);

        // Setting the start point closes the menu and drops a start marker at the camera centre.
        // The count becomes 5: four filtered bins plus 102.
        startPoint();
        assertFalse(map.getSlidingMenu().isMenuShowing());
        assertEquals(View.VISIBLE, map.findViewById(R.id.layout_route).getVisibility());
        assertEquals(bmap.getMapStatus().target, startMarker().getPosition());
        assertEquals("Update Route (5)", text(map, R.id.btn_update));
    }

    // ---- route

    @Test
    public void routeShowsLineNumberedMarkersAndAMovingCircle_untilCleared() {
        open();
        startPoint();
        LatLng start = startMarker().getPosition();
        map.findViewById(R.id.btn_update).performClick();
        // Waits for the route's line and for the loading dialog to close.
        await(() -> !overlays(Polyline.class).isEmpty() && !isLoading());

        List<LatLng> line = overlays(Polyline.class).get(0).getPoints();
        // Five points: the start point followed by the four selected bins 101, 104, 108 and 111.
        assertEquals(5, line.size());
        // A tolerance is used because the start point is compared by value rather than by the
        // marker's own LatLng.
        assertEquals(start.latitude, line.get(0).latitude, 1e-6);
        assertEquals(start.longitude, line.get(0).longitude, 1e-6);
        for (int idx : new int[]{101, 104, 108, 111}) {
            assertTrue(line.contains(marker(idx).getPosition()));
            // A route marker shows a numbered bitmap, which has no resource id, so 0 is expected
            // here.
            assertEquals(0, marker(idx).getIcon().getResourceId());        // numbered bitmap
            assertNotNull(marker(idx).getIcon().getBitmap());
            assertEquals(95, marker(idx).getZIndex());
        }
        // Bins left out of the route become plain dots.
        assertIcon(102, R.drawable.marker_dot);
        assertEquals(1, overlays(Circle.class).size());
        LatLng first = overlays(Circle.class).get(0).getCenter();
        // Idles in 100 ms steps, at most 600 times (one minute of looper time), until the circle
        // has moved off its first centre.
        for (int i = 0; i < 600 && overlays(Circle.class).get(0).getCenter().equals(first); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(overlays(Circle.class).get(0).getCenter().equals(first));

        // Clear removes the line, the circle and the start marker, hides the route bar and gives
        // bins their filter icons back.
        map.findViewById(R.id.btn_clear).performClick();
        assertTrue(overlays(Polyline.class).isEmpty());
        assertTrue(overlays(Circle.class).isEmpty());
        assertNull(startMarker());
        assertEquals(View.GONE, map.findViewById(R.id.layout_route).getVisibility());
        assertIcon(101, R.drawable.marker_cube_red_selected);
        assertIcon(102, R.drawable.marker_cube_gray_default);
    }

    /**
     * Two updates in a row should leave exactly one CircleHandler message queued, not one per
     * route drawn.
     */
    @Test
    public void updatingAShownRouteLeavesOneCircleStepQueued() {
        open();
        startPoint();
        map.findViewById(R.id.btn_update).performClick();
        await(() -> !overlays(Polyline.class).isEmpty() && !isLoading());
        map.findViewById(R.id.btn_update).performClick();
        await(() -> !overlays(Polyline.class).isEmpty() && !isLoading());
        assertEquals(1, queued("CircleHandler"));
    }

    // ---- my location

    @Test
    public void locationButtonFollowsTheDevice_untilTheUserTouchesTheMap() {
        // Permission and the GPS provider are set before open() so the screen can ask for fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open();
        map.findViewById(R.id.btn_location).performClick();
        // Selected means the map follows the device.
        assertTrue(map.findViewById(R.id.btn_location).isSelected());
        fix(lm, 37.51, 126.95);
        assertEquals(37.51, bmap.getMyLocationData().latitude, 0);
        assertEquals(new LatLng(37.51, 126.95), bmap.getMapStatus().target);

        // Any touch down on the map stops the following; later fixes still update the location
        // data but no longer move the camera.
        bmap.touch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(map.findViewById(R.id.btn_location).isSelected());
        fix(lm, 37.55, 127.00);
        assertEquals(37.55, bmap.getMyLocationData().latitude, 0);
        assertEquals(new LatLng(37.51, 126.95), bmap.getMapStatus().target);
    }

    // ---- loading, filter and camera

    /** A getClients answer the app can't parse still ends the map's loading dialog. */
    @Test
    public void unparsableBinListStillEndsTheLoading() throws Exception {
        login();
        // A second server on loopback, port 0 for a free port, answers every path with a client
        // list whose client_idx is not a number.
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bad.createContext("/", ex -> {
            byte[] body = "{\"clients\":[{\"client_idx\":\"x\"}]}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        bad.start();
        try {
            AbstractJSONRequest.baseUrl = "http://127.0.0.1:" + bad.getAddress().getPort() + "/";
            // The activity is built directly after login so its first load goes to the bad server.
            Robolectric.buildActivity(BaiduMapsActivity.class).setup();
            // The loading dialog must be showing right after setup, before await idles the looper.
            assertEquals("LoadingDialog", ShadowDialog.getLatestDialog().getClass().getSimpleName());
            await(() -> !isLoading());
        } finally {
            // Stopped with no delay, even when the test fails.
            bad.stop(0);
        }
    }

    /** No bin above y2r, so the default fill filter selects none; the camera fits all bins. */
    @Test
    public void firstLoadWithNoBinSelectedFitsAllBins_andTheRouteAsksForBins() {
        // Volumes are capped at 80, so no bin ends up above 80.
        for (ApiServer.Bin b : server.bins()) b.volume = Math.min(b.volume, 80);
        open();
        assertEquals(12, markers().size());
        assertIcon(101, R.drawable.marker_cube_gray_default);
        // Requires a zoom above 10 and every marker inside the visible bounds.
        assertTrue(bmap.getMapStatus().zoom > 10);
        LatLngBounds seen = bmap.getMapStatus().bound;
        for (Marker m : markers()) {
            LatLng p = m.getPosition();
            assertTrue(p + " off screen", p.latitude >= seen.southwest.latitude && p.latitude <= seen.northeast.latitude
                    && p.longitude >= seen.southwest.longitude && p.longitude <= seen.northeast.longitude);
        }

        startPoint();
        map.findViewById(R.id.btn_update).performClick();
        // With no selected bins the update shows an alert and draws no route.
        assertEquals(map.getString(R.string.Select_more_than_1_bin), alert());
        assertTrue(overlays(Polyline.class).isEmpty());
    }

    /** With no bins at all, applying a filter leaves the camera where it is. */
    @Test
    public void aFilterWithNoBinsLeavesTheCamera() {
        // The server's list is emptied before open(), so the map loads no bins.
        server.bins().clear();
        open();
        LatLng before = bmap.getMapStatus().target;
        apply(openFilter());
        assertEquals(before, bmap.getMapStatus().target);
    }

    // ---- helpers

    private void open() {
        // login() returns once the first load has filled Datas.bin and the loading dialog has
        // closed.
        map = login();
        bmap = ((MapView) map.findViewById(R.id.map)).getMap();
    }

    /**
     * Returns the server's own object, so changing it changes the next answer the app receives.
     */
    private ApiServer.Bin bin(int idx) {
        for (ApiServer.Bin b : server.bins()) if (b.idx == idx) return b;
        throw new AssertionError("no bin " + idx);
    }

    private <T extends Overlay> List<T> overlays(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Overlay o : bmap.getOverlays()) if (type.isInstance(o)) list.add(type.cast(o));
        return list;
    }

    private List<Marker> markers() {
        List<Marker> list = new ArrayList<>();
        // Only markers that have a bin index count; this drops the start marker.
        for (Marker m : overlays(Marker.class)) if (map.getBinIndex(m) != null) list.add(m);
        return list;
    }

    private Marker marker(int idx) {
        // markers() has already dropped null indexes, so the comparison unboxes a non-null value.
        for (Marker m : markers()) if (map.getBinIndex(m) == idx) return m;
        throw new AssertionError("no marker for bin " + idx);
    }

    private Marker startMarker() {
        // The start marker is the one marker with no bin index; null when none is placed.
        for (Marker m : overlays(Marker.class)) if (map.getBinIndex(m) == null) return m;
        return null;
    }

    private View window() {
        return bmap.getInfoWindow().getView();
    }

    private int icon(int idx) {
        return marker(idx).getIcon().getResourceId();
    }

    private void assertIcon(int idx, int drawable) {
        // Compared by entry name so a failure names both drawables; a bitmap icon, whose id is 0,
        // is shown as "bitmap".
        assertEquals("icon of bin " + idx, map.getResources().getResourceEntryName(drawable),
                icon(idx) == 0 ? "bitmap" : map.getResources().getResourceEntryName(icon(idx)));
    }

    private View actionBar(int id) {
        return map.getSupportActionBar().getCustomView().findViewById(id);
    }

    private RecyclerView productList() {
        return map.findViewById(R.id.frame_product).findViewById(R.id.recycler_view);
    }

    private void startPoint() {
        actionBar(R.id.btn_left).performClick();
        // The start button lives in the sliding menu, so the menu is opened first.
        map.findViewById(R.id.frame_product).findViewById(R.id.btn_start).performClick();
    }

    private Dialog openFilter() {
        map.findViewById(R.id.btn_filter).performClick();
        // Relies on the filter dialog being the latest dialog created.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /** The filter dialog's row whose title starts with the text. */
    private static View row(Dialog d, String title) {
        // Matched by prefix, so a row's title may carry more text after the name.
        for (View row : rows(d.findViewById(R.id.recycler_view))) if (text(row, R.id.text_title).startsWith(title)) return row;
        throw new AssertionError("no row " + title);
    }

    /** Apply; the dialog's cancel listener, which filters, runs from the main looper. */
    private static void apply(Dialog d) {
        d.findViewById(R.id.btn_apply).performClick();
        // The cancel listener that applies the filter is posted, so the looper is idled before the
        // caller looks at the map.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void check(Dialog d, String title) {
        row(d, title).findViewById(R.id.btn_check).performClick();
    }

    /** Lays the list out tall enough for every row and returns the rows in adapter order. */
    private static List<View> rows(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        // A 20000 px tall layout lets the RecyclerView bind every row; off-screen rows would have
        // no view holder and findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        return rows;
    }

    private static String text(Object parent, int id) {
        // Accepts either a View or an Activity as the parent.
        View v = parent instanceof View ? ((View) parent).findViewById(id) : ((android.app.Activity) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** A GPS fix two seconds after the last one. */
    private static void fix(LocationManager lm, double latitude, double longitude) {
        // The clock moves two seconds before the fix is stamped, so each fix is later than the one
        // before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        // Idles so the location listener's callbacks run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
