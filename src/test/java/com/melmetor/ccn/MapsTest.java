/*
 * Drives MapsActivity on Robolectric with the GoogleMap handed over by its map fragment. The tests
 * check marker icons, info windows, the filter dialog, the sliding bin list, route drawing and
 * location following. Each test calls open, which installs the Google services package so that
 * login lands on the Google map, then waits for getMapAsync to deliver the map. Marker icons are
 * compared by drawable entry name, and a bitmap icon, whose resource id is 0, reads as bitmap.
 * Time-driven behaviour, namely the one-minute poll, the route circle's movement and GPS fixes,
 * advances by idling the main looper for set durations.
 */
package com.melmetor.ccn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.melmetor.ccn.activity.map.MapsActivity;
import com.melmetor.ccn.process.Converter;
import com.melmetor.ccn.vo.Datas;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import server.ApiServer;

/** The Google map screen (MapsActivity). */
public class MapsTest extends AppTest {
    /**
     * Set by open: the activity returned by login and the map delivered by getMapAsync. Every
     * helper below reads these two fields.
     */
    private MapsActivity map;
    private GoogleMap gmap;

    // ---- overview

    @Test
    public void overviewShowsEveryBinByTypeFillAndSelection_pollsEveryMinute_andShowsTheBadge() {
        // Fill colour thresholds: a volume up to g2y is green, up to y2r is yellow, and above y2r
        // is red. With 50 and 90, a volume of 88 is yellow, 45 is green, and 92 or 100 is red.
        server.settings().g2y = 50;
        server.settings().y2r = 90;
        open();
        // Each server position is converted with Converter.gcjFromWgs before placement, so markers
        // are compared with the converted points, not the raw ones.
        assertEquals(12, gmap.getMarkers().size());
        for (ApiServer.Bin b : server.bins())
            assertEquals(Converter.gcjFromWgs(new LatLng(b.latitude, b.longitude)), marker(b.idx).getPosition());
        // The first load selects the bins above y2r (90): 101 (cube, 92) and 104 (cube, 100).
        assertIcon(101, R.drawable.marker_cube_red_selected);
        // Only selected bins are coloured by fill level. Unselected bins such as 111 and 107 stay
        // gray, whatever their volume.
        assertIcon(104, R.drawable.marker_cube_red_selected);
        assertIcon(111, R.drawable.marker_cap_gray_default);   // type 00002, 88
        assertIcon(105, R.drawable.marker_cap_gray_default);   // type 00000
        assertIcon(107, R.drawable.marker_cube_gray_default);
        assertEquals(View.VISIBLE, actionBar(R.id.badge).getVisibility());

        // The server's volumes change; the poll a minute later colours them by g2y 50 / y2r 90.
        bin(101).volume = 88;
        bin(104).volume = 45;
        // Idling for 61 seconds fires the one-minute poll. The selection made by the first load
        // stays, and only the colours change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The poll's reply arrives asynchronously, so the test waits for the new icon instead of
        // checking at once.
        await(() -> icon(101) == R.drawable.marker_cube_yellow_selected);
        assertIcon(104, R.drawable.marker_cube_green_selected);
    }

    // ---- bin details

    @Test
    public void markerTapShowsTheRefreshedDetails_andWindowTapTogglesTheSelection() {
        open();
        // The server is edited after open, so seeing the new name and 95% proves that a tap
        // fetches the bin again.
        bin(101).volume = 95;
        bin(101).name = "Guro Digital Complex Stn. Exit 2 (east)";
        Marker m = marker(101);
        gmap.clickMarker(m);
        // Waits until the window exists and already shows the refreshed volume.
        await(() -> gmap.getInfoWindowView() != null && "95%".equals(text(gmap.getInfoWindowView(), R.id.text_volume)));
        assertSame(m, gmap.getInfoWindowMarker());
        assertEquals("Guro Digital Complex Stn. Exit 2 (east)", text(gmap.getInfoWindowView(), R.id.text_name));
        assertEquals(bin(101).serial, text(gmap.getInfoWindowView(), R.id.text_serial));
        assertTrue(((CheckBox) gmap.getInfoWindowView().findViewById(R.id.btn_check)).isChecked());
        // The tap also centres the camera on the tapped marker.
        assertEquals(m.getPosition(), gmap.getCameraPosition().target);

        // Each tap on the window toggles the selection, switching both the icon and the window's
        // checkbox between selected and default.
        gmap.clickInfoWindow(m);
        assertIcon(101, R.drawable.marker_cube_red_default);
        assertFalse(((CheckBox) gmap.getInfoWindowView().findViewById(R.id.btn_check)).isChecked());
        gmap.clickInfoWindow(m);
        assertIcon(101, R.drawable.marker_cube_red_selected);
        assertTrue(((CheckBox) gmap.getInfoWindowView().findViewById(R.id.btn_check)).isChecked());

        // A bin without a sensor (type 00000) has neither serial nor volume.
        gmap.clickMarker(marker(105));
        assertEquals("N/A", text(gmap.getInfoWindowView(), R.id.text_serial));
        assertEquals("N/A", text(gmap.getInfoWindowView(), R.id.text_volume));
        // The camera reaches the second marker only after a wait, so this is awaited rather than
        // asserted directly.
        await(() -> gmap.getCameraPosition().target.equals(marker(105).getPosition()));
    }

    // ---- filter

    @Test
    public void filterNarrowsTheSelectionOnApply_andCancelChangesNothing() {
        open();
        Dialog d = openFilter();
        // Changes made in the dialog and then cancelled leave Datas.highFill, the icons and the
        // selection exactly as they were.
        d.findViewById(R.id.btn_high).performClick();
        check(d, "Food");
        d.findViewById(R.id.btn_cancel).performClick();
        assertFalse(d.isShowing());
        assertFalse(Datas.highFill);
        assertIcon(105, R.drawable.marker_cap_gray_default);
        assertIcon(101, R.drawable.marker_cube_red_selected);

        // Every fill level and Waste Type "Food": 105 (45), 110 (70), 108 (81).
        d = openFilter();
        d.findViewById(R.id.btn_high).performClick();
        d.findViewById(R.id.btn_middle).performClick();
        check(d, "Food");
        // Apply selects only bins that match both the fill levels and the tag. The route button
        // shows the count, three here.
        apply(d);
        assertFalse(d.isShowing());
        assertEquals("Update Route (3)", text(map, R.id.btn_update));
        assertIcon(105, R.drawable.marker_cap_green_selected);
        assertIcon(110, R.drawable.marker_cap_yellow_selected);
        assertIcon(108, R.drawable.marker_cap_red_selected);
        // A bin outside the new filter loses its selection and turns gray.
        assertIcon(101, R.drawable.marker_cube_gray_default);

        // All clears the tags; then North Team's member Kim Minjun: 101 (92) and 107 (12).
        d = openFilter();
        d.findViewById(R.id.btn_check).performClick();
        // Tapping a team row expands it, so its members appear as rows below it.
        row(d, "North Team").performClick();
        check(d, "Kim Minjun");
        apply(d);
        // The member's two bins are coloured by their own volumes: 92 is red and 12 is green.
        assertEquals("Update Route (2)", text(map, R.id.btn_update));
        assertIcon(101, R.drawable.marker_cube_red_selected);
        assertIcon(107, R.drawable.marker_cube_green_selected);
        assertIcon(108, R.drawable.marker_cap_gray_default);
    }

    // ---- bin list

    @Test
    public void binListShowsSelectedThenOtherBins_selectsShowsAndSetsTheStartPoint() {
        open();
        // The left action bar button opens the sliding bin list.
        actionBar(R.id.btn_left).performClick();
        assertTrue(map.getSlidingMenu().isMenuShowing());
        List<ApiServer.Bin> expected = new ArrayList<>(server.bins());
        // Expected order: bins above 80 come first, because false sorts before true, and each
        // group is ordered by volume from highest to lowest.
        expected.sort(Comparator.comparing((ApiServer.Bin b) -> b.volume <= 80).thenComparing(b -> -b.volume));
        List<View> rows = rows(productList());
        assertEquals(12, rows.size());
        for (int i = 0; i < 12; i++) {
            ApiServer.Bin b = expected.get(i);
            assertEquals(b.name, text(rows.get(i), R.id.text_title));
            assertEquals(b.type.equals("00000") ? "N/A" : b.volume + "%", text(rows.get(i), R.id.text_volume));
            // The first four rows are the bins above 80, and these are the ones the first load
            // selected.
            assertEquals(i < 4, ((CheckBox) rows.get(i).findViewById(R.id.btn_check)).isChecked());
        }

        // Checking a row selects a bin even when it is outside the filter. It gets the selected
        // icon but stays gray.
        rows.get(4).findViewById(R.id.btn_check).performClick();       // 102, not in the filter
        assertIcon(102, R.drawable.marker_cube_gray_selected);

        // Tapping the row body closes the list, opens the bin's info window and centres the camera
        // on it at zoom 13 or more.
        rows(productList()).get(5).performClick();                      // 110
        assertFalse(map.getSlidingMenu().isMenuShowing());
        assertSame(marker(110), gmap.getInfoWindowMarker());
        assertEquals(marker(110).getPosition(), gmap.getCameraPosition().target);
        assertTrue(gmap.getCameraPosition().zoom >= 13);

        // The start point is placed at the camera centre, and the route panel appears. The count
        // is 5: the four bins from the first load plus 102.
        startPoint();
        assertFalse(map.getSlidingMenu().isMenuShowing());
        assertEquals(View.VISIBLE, map.findViewById(R.id.layout_route).getVisibility());
        assertEquals(gmap.getCameraPosition().target, startMarker().getPosition());
        assertEquals("Update Route (5)", text(map, R.id.btn_update));
    }

    // ---- route

    @Test
    public void routeShowsLineNumberedMarkersAndAMovingCircle_untilCleared() {
        open();
        startPoint();
        LatLng start = startMarker().getPosition();
        map.findViewById(R.id.btn_update).performClick();
        await(() -> !gmap.getPolylines().isEmpty() && !isLoading());

        // The line has five points, the start plus the four selected bins 101, 104, 108 and 111.
        List<LatLng> line = gmap.getPolylines().get(0).getPoints();
        assertEquals(5, line.size());
        assertClose(start, line.get(0));
        for (int idx : new int[]{101, 104, 108, 111}) {
            assertTrue(line.contains(marker(idx).getPosition()));
            // Each route stop gets a numbered bitmap icon, with resource id 0, raised to z-index
            // 95. A bin outside the route, such as 102, shrinks to a dot.
            assertEquals(0, marker(idx).getIcon().getResourceId());        // numbered bitmap
            assertNotNull(marker(idx).getIcon().getBitmap());
            assertEquals(95f, marker(idx).getZIndex(), 0);
        }
        assertIcon(102, R.drawable.marker_dot);
        // One circle moves along the route. Stepping the looper up to 600 times by 100 ms, a
        // minute in all, must move its centre.
        assertEquals(1, gmap.getCircles().size());
        LatLng first = gmap.getCircles().get(0).getCenter();
        for (int i = 0; i < 600 && gmap.getCircles().get(0).getCenter().equals(first); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(gmap.getCircles().get(0).getCenter().equals(first));

        // Clear removes the line, the circle and the start marker, hides the panel, and restores
        // icons by volume and selection.
        map.findViewById(R.id.btn_clear).performClick();
        assertTrue(gmap.getPolylines().isEmpty());
        assertTrue(gmap.getCircles().isEmpty());
        assertNull(startMarker());
        assertEquals(View.GONE, map.findViewById(R.id.layout_route).getVisibility());
        assertIcon(101, R.drawable.marker_cube_red_selected);
        assertIcon(102, R.drawable.marker_cube_gray_default);
    }

    @Test
    public void updatingAShownRouteLeavesOneCircleStepQueued() {
        open();
        startPoint();
        map.findViewById(R.id.btn_update).performClick();
        await(() -> !gmap.getPolylines().isEmpty() && !isLoading());
        // A second update while a route is showing is expected to leave exactly one pending
        // CircleHandler step, not one for each update.
        map.findViewById(R.id.btn_update).performClick();
        await(() -> !gmap.getPolylines().isEmpty() && !isLoading());
        assertEquals(1, queued("CircleHandler"));
    }

    // ---- my location

    @Test
    public void locationButtonFollowsTheDevice_untilTheUserMovesTheMap() {
        // Following needs the fine location permission granted and the GPS provider enabled before
        // the screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open();
        // The button stays selected while following, and each fix moves the camera to the device
        // position.
        map.findViewById(R.id.btn_location).performClick();
        assertTrue(map.findViewById(R.id.btn_location).isSelected());
        fix(lm, 37.51, 126.95);
        assertEquals(new LatLng(37.51, 126.95), gmap.getCameraPosition().target);

        // A gesture ends following: the button deselects, and a later fix leaves the camera where
        // the gesture put it.
        gmap.moveCameraByGesture(CameraUpdateFactory.newLatLng(new LatLng(37.40, 126.80)));
        assertFalse(map.findViewById(R.id.btn_location).isSelected());
        fix(lm, 37.55, 127.00);
        assertEquals(new LatLng(37.40, 126.80), gmap.getCameraPosition().target);
    }

    // ---- loading, filter and camera

    /** No bin above y2r, so the default fill filter selects none; the camera fits all bins. */
    @Test
    public void firstLoadWithNoBinSelectedFitsAllBins_andTheRouteAsksForBins() {
        // Capping every volume at 80 leaves no bin for the first load to select, so the camera
        // fits all bins instead.
        for (ApiServer.Bin b : server.bins()) b.volume = Math.min(b.volume, 80);
        open();
        assertEquals(12, gmap.getMarkers().size());
        assertIcon(101, R.drawable.marker_cube_gray_default);
        assertTrue(gmap.getCameraPosition().zoom > 10);
        // Every marker must fall inside the visible bounds.
        LatLngBounds seen = gmap.getProjection().getVisibleRegion().latLngBounds;
        for (Marker m : gmap.getMarkers()) {
            LatLng p = m.getPosition();
            assertTrue(p + " off screen", p.latitude >= seen.southwest.latitude && p.latitude <= seen.northeast.latitude
                    && p.longitude >= seen.southwest.longitude && p.longitude <= seen.northeast.longitude);
        }

        startPoint();
        map.findViewById(R.id.btn_update).performClick();
        // With nothing selected, update shows an alert and draws no route.
        assertEquals(map.getString(R.string.Select_more_than_1_bin), alert());
        assertTrue(gmap.getPolylines().isEmpty());
    }

    /** The dialog works on copies of the Users children, so Cancel keeps Datas.tag as it was. */
    @Test
    public void cancelAfterCheckingAUsersChildLeavesItUnchecked() {
        open();
        Dialog d = openFilter();
        row(d, "North Team").performClick();
        check(d, "Kim Minjun");
        d.findViewById(R.id.btn_cancel).performClick();
        // The dialog changed only copies, so the first member of the first team in Datas.tag is
        // still unselected.
        assertFalse(Datas.tag.get("Users").get(0).child.get(0).isSelected);

        d = openFilter();
        row(d, "North Team").performClick();
        assertFalse(((CheckBox) row(d, "Kim Minjun").findViewById(R.id.btn_check)).isChecked());
    }

    /** With Users before Custom, the children of the last team go before Custom's header. */
    @Test
    public void expandingTheLastTeamKeepsTheNextCategoryHeaderAfterItsMembers() {
        open();
        // Moves Users to just before Custom in the category order, so the last team's members
        // border Custom's header.
        Datas.category.remove("Users");
        Datas.category.add(Datas.category.indexOf("Custom"), "Users");
        Dialog d = openFilter();
        row(d, "Night Shift").performClick();
        List<String> titles = new ArrayList<>();
        for (View row : rows(dialogList(d))) titles.add(text(row, R.id.text_title));
        // A team's title carries its member count in parentheses, and the lookup starts from that
        // row.
        int at = titles.indexOf("Night Shift (2)");
        assertEquals(Arrays.asList("Night Shift (2)", "Kang Dohyun", "Yoon Jiwoo", map.getString(R.string.Custom), "Priority"),
                titles.subList(at, at + 5));
    }

    /** With no bins at all, applying a filter leaves the camera where it is. */
    @Test
    public void aFilterWithNoBinsLeavesTheCamera() {
        // Empties the server's bin list, so the map has no bounds to fit when the filter is
        // applied.
        server.bins().clear();
        open();
        CameraPosition before = gmap.getCameraPosition();
        apply(openFilter());
        assertEquals(before, gmap.getCameraPosition());
    }

    /** A member of two teams: collapsing one team keeps the member under the other. */
    @Test
    public void collapsingATeamKeepsAMemberThatAnotherTeamShows() {
        // Adds the first team's first member to the second team as well, so one member belongs to
        // two teams.
        server.userTree().get(1).nodes.add(server.userTree().get(0).nodes.get(0));   // Kim Minjun
        open();
        Dialog d = openFilter();
        row(d, "North Team").performClick();
        row(d, "South Team").performClick();
        // Collapsing the first team must keep the shared member's row, because the still-expanded
        // second team shows it.
        row(d, "North Team").performClick();
        List<String> titles = new ArrayList<>();
        for (View row : rows(dialogList(d))) titles.add(text(row, R.id.text_title));
        int at = titles.indexOf("North Team (2)");
        assertEquals(Arrays.asList("North Team (2)", "South Team (4)", "Park Jihoon", "Choi Yuna", "Jung Hana", "Kim Minjun",
                "Night Shift (2)"), titles.subList(at, at + 7));
    }

    // ---- helpers

    private void open() {
        // Installing the Google services package makes login open MapsActivity. The map is
        // delivered by a callback, so open waits for it.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        map = login();
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> gmap = m);
        await(() -> gmap != null);
    }

    /**
     * Returns the fake server's live bin record, so edits to it change what later requests return.
     * Fails the test if the idx is absent.
     */
    private ApiServer.Bin bin(int idx) {
        for (ApiServer.Bin b : server.bins()) if (b.idx == idx) return b;
        throw new AssertionError("no bin " + idx);
    }

    /**
     * Matches a marker to a bin through the activity's getBinIndex. Integer.equals handles the
     * start marker's null index without throwing.
     */
    private Marker marker(int idx) {
        for (Marker m : gmap.getMarkers()) if (Integer.valueOf(idx).equals(map.getBinIndex(m))) return m;
        throw new AssertionError("no marker for bin " + idx);
    }

    private Marker startMarker() {
        // The start marker is the marker with no bin index. Returns null when no start marker has
        // been placed.
        for (Marker m : gmap.getMarkers()) if (map.getBinIndex(m) == null) return m;
        return null;
    }

    /**
     * Returns the resource id of the marker's icon, which is 0 for a bitmap icon.
     */
    private int icon(int idx) {
        return marker(idx).getIcon().getResourceId();
    }

    /**
     * Compares drawable entry names rather than ids, so a failure reads as names. A bitmap icon
     * appears as bitmap in the message.
     */
    private void assertIcon(int idx, int drawable) {
        assertEquals("icon of bin " + idx, map.getResources().getResourceEntryName(drawable),
                icon(idx) == 0 ? "bitmap" : map.getResources().getResourceEntryName(icon(idx)));
    }

    private static void assertClose(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-6);
        assertEquals(expected.longitude, actual.longitude, 1e-6);
    }

    /**
     * The action bar controls sit in its custom view, not in the activity's content view.
     */
    private View actionBar(int id) {
        return map.getSupportActionBar().getCustomView().findViewById(id);
    }

    /**
     * The bin list's RecyclerView sits inside frame_product, the panel that btn_left opens.
     */
    private RecyclerView productList() {
        return map.findViewById(R.id.frame_product).findViewById(R.id.recycler_view);
    }

    /**
     * Opens the sliding list and taps its start button, which drops the start marker at the camera
     * centre.
     */
    private void startPoint() {
        actionBar(R.id.btn_left).performClick();
        map.findViewById(R.id.frame_product).findViewById(R.id.btn_start).performClick();
    }

    /**
     * Returns the latest dialog Robolectric recorded and asserts that it is showing.
     */
    private Dialog openFilter() {
        map.findViewById(R.id.btn_filter).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static RecyclerView dialogList(Dialog d) {
        return d.findViewById(R.id.recycler_view);
    }

    /** The filter dialog's row whose title starts with the text. */
    private static View row(Dialog d, String title) {
        // Uses a prefix match because team titles end in a member count.
        for (View row : rows(dialogList(d))) if (text(row, R.id.text_title).startsWith(title)) return row;
        throw new AssertionError("no row " + title);
    }

    /** Apply; the dialog's cancel listener, which filters, runs from the main looper. */
    private static void apply(Dialog d) {
        // Returns only after the idle, so the selection and icons already reflect the filter.
        d.findViewById(R.id.btn_apply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void check(Dialog d, String title) {
        row(d, title).findViewById(R.id.btn_check).performClick();
    }

    /** Lays the list out tall enough for every row and returns the rows in adapter order. */
    private static List<View> rows(RecyclerView list) {
        // Idles first so that pending adapter changes land. It then lays the list out at 480 by
        // 20000 so that each position has a bound holder.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        return rows;
    }

    private static String text(Object parent, int id) {
        // Accepts either a view or an activity as the parent to search.
        View v = parent instanceof View ? ((View) parent).findViewById(id) : ((android.app.Activity) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** A GPS fix two seconds after the last one. */
    private static void fix(LocationManager lm, double latitude, double longitude) {
        // Advances the clock two seconds before each fix so that successive fixes are apart in
        // time. The final idle delivers the update to the listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        // Stamps the fix with both the wall clock and the elapsed clock, taken after the idle.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
