package com.melmetor.ccn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.melmetor.ccn.activity.map.BaiduMapsActivity;
import com.melmetor.ccn.request.AbstractJSONRequest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ApiServer;

/** The notification menu on the right of the map screen. */
public class NotificationTest extends AppTest {

    private BaiduMapsActivity map;
    private RecyclerView list;
    private RecyclerView.ViewHolder row;

    /** Logs in and waits for the unread badge of the first load. */
    private void start() {
        map = login();
        list = map.findViewById(R.id.frame_notification).findViewById(R.id.recycler_view);
        await(() -> actionBar(R.id.badge).getVisibility() == View.VISIBLE);
    }

    private View actionBar(int id) {
        return map.getSupportActionBar().getCustomView().findViewById(id);
    }

    /** Taps a control and waits until the list shows the expected rows. */
    private void tapAndWait(View view, List<String> rows) {
        view.performClick();
        await(() -> list.getAdapter().getItemCount() == rows.size() && shown(0).equals(rows.get(0))
                && shown(rows.size() - 1).equals(rows.get(rows.size() - 1)));
        assertEquals(rows, shownNames());
        layout();
    }

    private void layout() {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** Scrolls to the end of the list as a finger would and waits for the answer. */
    private void scrollToEndAndWait(int rows) {
        list.scrollBy(0, 1_000_000);
        await(() -> list.getAdapter().getItemCount() == rows);
        layout();
    }

    private String text(int position, int id) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is laid out", holder);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void openingListsTheFirstPageWithStatesClearsTheBadgeAndATapShowsTheBin() {
        start();
        assertEquals(48, server.unreadCount());

        tapAndWait(actionBar(R.id.btn_right), names().subList(0, 20));
        assertTrue(map.getSlidingMenu().isMenuShowing());
        assertEquals(View.GONE, actionBar(R.id.badge).getVisibility());
        assertEquals(28, server.unreadCount());

        // Rows come newest first: name, bin and resolved state as the server has them.
        List<ApiServer.Note> notes = server.notifications();
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 5; i++) {
            ApiServer.Note note = notes.get(i);
            assertEquals(server.settings().log(note.logIdx).name, text(i, R.id.text_name));
            assertEquals(bin(note.clientIdx).name, text(i, R.id.text_desc));
            View solved = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text_solved);
            if (note.occur == null) {
                assertEquals(View.GONE, solved.getVisibility());
                seen[0] = true;
            } else if (note.solve != null) {
                assertEquals(View.VISIBLE, solved.getVisibility());
                assertTrue(text(i, R.id.text_solved).startsWith(map.getString(R.string.Resolved_at) + " "));
                seen[1] = true;
            } else {
                assertEquals(View.VISIBLE, solved.getVisibility());
                assertEquals(map.getString(R.string.Not_Resolved), text(i, R.id.text_solved));
                seen[2] = true;
            }
        }
        assertTrue("the rows show all three states", seen[0] && seen[1] && seen[2]);

        // A tap on a row closes the menu and shows that bin's window on the map.
        ApiServer.Note third = notes.get(2);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertFalse(map.getSlidingMenu().isMenuShowing());
        BaiduMap baidu = ((MapView) map.findViewById(R.id.map)).getMap();
        assertNotNull(baidu.getInfoWindow());
        assertEquals(bin(third.clientIdx).name,
                ((TextView) baidu.getInfoWindow().getView().findViewById(R.id.text_name)).getText().toString());
    }

    @Test
    public void pagesLoadAtTheEndAndTypeFiltersNarrowTheListUntilReopened() {
        start();
        tapAndWait(actionBar(R.id.btn_right), names().subList(0, 20));

        // The end of the list loads the next page of 20, then the last 8, in order.
        scrollToEndAndWait(40);
        assertEquals(8, server.unreadCount());
        scrollToEndAndWait(48);
        assertEquals(0, server.unreadCount());
        assertEquals(names(), shownNames());

        // One type: only its rows, from the first page again.
        CheckBox servicing = map.findViewById(R.id.btn_servicing);
        CheckBox collection = map.findViewById(R.id.btn_collection);
        CheckBox event = map.findViewById(R.id.btn_event);
        tapAndWait(servicing, names("servicing"));

        // Two types: both, paged again.
        tapAndWait(collection, names("servicing", "collection").subList(0, 20));
        scrollToEndAndWait(names("servicing", "collection").size());
        assertEquals(names("servicing", "collection"), shownNames());

        // Unchecking both lists every type again.
        tapAndWait(servicing, names("collection"));
        tapAndWait(collection, names().subList(0, 20));

        // Reopening the menu clears the type boxes and lists every type from the first page.
        tapAndWait(event, names("event").subList(0, 20));
        tapAndWait(actionBar(R.id.btn_right), names().subList(0, 20));
        assertFalse(event.isChecked());
    }

    @Test
    public void aPageThatFailedToLoadIsAskedAgainOnTheNextScroll() {
        start();
        tapAndWait(actionBar(R.id.btn_right), names().subList(0, 20));

        // The request for the next page fails (the server answers 404 for its path).
        AbstractJSONRequest.baseUrl = server.baseUrl() + "gone/";
        list.scrollBy(0, 1_000_000);
        AbstractJSONRequest.baseUrl = server.baseUrl();

        // Scrolling away and back to the end until more rows come gets that page, not the one after.
        await(() -> {
            list.scrollBy(0, -300);
            list.scrollBy(0, 1_000_000);
            return list.getAdapter().getItemCount() > 20;
        });
        assertEquals(names().subList(0, 40), shownNames());
    }

    /** What rows of the server's notifications of the given types (all for none) show, newest first. */
    private List<String> names(String... types) {
        List<String> out = new ArrayList<>();
        for (ApiServer.Note note : server.notifications())
            if (types.length == 0 || Arrays.asList(types).contains(note.type))
                out.add(server.settings().log(note.logIdx).name + " / " + bin(note.clientIdx).name);
        return out;
    }

    /** What every row of the list shows. */
    private List<String> shownNames() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) out.add(shown(i));
        return out;
    }

    /** What a row shows, bound off screen so nothing scrolls. */
    @SuppressWarnings("unchecked")
    private String shown(int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        if (row == null) row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, position);
        return ((TextView) row.itemView.findViewById(R.id.text_name)).getText() + " / "
                + ((TextView) row.itemView.findViewById(R.id.text_desc)).getText();
    }

    private ApiServer.Bin bin(int idx) {
        for (ApiServer.Bin b : server.bins()) if (b.idx == idx) return b;
        throw new AssertionError("no bin " + idx);
    }
}
