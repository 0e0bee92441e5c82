/*
 * Checks the job list screen, which has three pager tabs. Tab 0 holds available jobs plus a second
 * list of the driver's own unconfirmed jobs, tab 1 holds the driver's jobs and tab 2 holds
 * completed ones. open logs in, moves the default time zone so that its computed now falls at
 * 00:30, and starts the activity. The helpers find tabs by their pager fragment tags and read job
 * ids and row views from the lists. The cases cover ordering, row texts and date headers, paging
 * on scroll, refresh, replies for detached tabs, empty views and error dialogs. The default zone
 * is a JVM-wide setting, so restoreZone puts it back after every test.
 */
package com.zalverix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalverix.app.api.TokenService;
import com.zalverix.app.model.JobEntity;
import com.zalverix.app.ui.activity.JobActivity;
import com.zalverix.app.ui.activity.JobListActivity;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class JobListTest extends FleetTestCase {

    /**
     * The default zone as it was when the test was constructed. restoreZone restores it after each
     * test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private JobListActivity activity;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void availableTabShowsOwnUnconfirmedAboveUnallocatedAndOpensTappedJob() throws Exception {
        open();
        ListView main = list(0), mine = mine();
        // Own unconfirmed jobs J1014 to J1016 sit in their own list, and the main list starts from
        // J1001.
        assertEquals("J1014 J1015 J1016", ids(mine));
        assertTrue(ids(main).startsWith("J1001 J1002 J1003 J1004 J1005"));
        // The first row carries a date header and all of its texts, with the pickup at 01:30 given
        // the zone set by open.
        row(main, 0, true, "01:30", "Sydney Airport T1, Mascot NSW", "14 Wattlebird Lane, Surry Hills NSW", "QF12", "$85", null);
        // Row 1 has no date header, and it has no flight, so its flight text reads as null.
        row(main, 1, false, "02:30", "220 Harbour Crescent, Barangaroo NSW", "Sydney Airport T3, Mascot NSW", null, "$72", null);
        // Row 4 of the main list shows a date header again.
        assertEquals(View.VISIBLE, main.getAdapter().getView(4, null, main).findViewById(R.id.date).getVisibility());
        // Own unconfirmed rows carry the Action required flash message.
        row(mine, 0, true, "03:30", "Sydney Airport T3, Mascot NSW", "48 Cockatoo Terrace, Balmain NSW", "QF431", "$81", "Action required");
        assertEquals(View.GONE, tab(0).getView().findViewById(R.id.empty_view).getVisibility());
        main.performItemClick(null, 1, 0);
        assertEquals("J1002", assertStarted(JobActivity.class).getStringExtra("key_job_id"));
        // Position 2 in the own list opens J1016, the third id in that list.
        mine.performItemClick(null, 2, 0);
        assertEquals("J1016", assertStarted(JobActivity.class).getStringExtra("key_job_id"));
    }

    @Test
    public void myJobsAndCompletedTabsListTheirStatusesInOrder() throws Exception {
        open();
        ListView my = list(1), done = list(2);
        await(() -> my.getAdapter() != null && done.getAdapter() != null);
        // The driver's jobs are not in id order: J1020 comes first, then J1019, J1017, J1018 and
        // J1021.
        assertEquals("J1020 J1019 J1017 J1018 J1021", ids(my));
        assertEquals("J1022 J1023 J1024 J1025", ids(done));
        // Row 1 is J1019, which has no date header and no flight.
        row(my, 1, false, "01:00", "4 Quokka Street, Darlinghurst NSW", "Sydney Airport T3, Mascot NSW", null, "$62", null);
        // same day as the confirmed row above it, but a cancelled row keeps its header
        row(my, 4, true, "09:50", "13 Platypus Place, Drummoyne NSW", "Central Station, Haymarket NSW", null, "$45", "Cancelled");
    }

    @Test
    public void nextPageKeepsOwnUnconfirmedJobsAndRefreshReloadsBothLists() throws Exception {
        open();
        ListView main = list(0);
        await(() -> main.getCount() == 10);
        // First visible 5 plus 5 visible reaches the total of 10, which is the end of the list.
        // That triggers the next page, J1010 to J1013.
        shadowOf(main).getOnScrollListener().onScroll(main, 5, 5, 10);
        await(() -> ids(main).endsWith("J1010 J1011 J1012 J1013"));
        settle();
        // Paging extends the main list but leaves the own unconfirmed list as it was.
        assertEquals("J1014 J1015 J1016", ids(mine()));

        // Declines J1014 on the server directly with the stored token. The screen does not know
        // about this change until a refresh.
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://localhost:" + server.port() + "/job/J1014/decline").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", TokenService.getInstance().getAccessToken(app));
        assertEquals(200, c.getResponseCode());
        ((SwipeRefreshLayout.OnRefreshListener) tab(0)).onRefresh();
        // The refresh reloads both lists. J1014 leaves the own list and reappears in the main list
        // between J1002 and J1003.
        await(() -> ids(mine()).equals("J1015 J1016") && ids(main).startsWith("J1001 J1002 J1014 J1003 J1004"));
        // Once both reloads are done, the refresh indicator must be off.
        assertFalse(swipe(0).isRefreshing());
    }

    @Test
    public void listEmptiedByRefreshAsksForNoNextPage() throws Exception {
        open();
        ListView main = list(0);
        await(() -> main.getCount() == 10);
        settle();
        AbsListView.OnScrollListener listener = shadowOf(main).getOnScrollListener();
        // First 0 plus 3 visible is short of 10, so this scroll is not at the end. The request
        // count taken afterwards is the baseline.
        listener.onScroll(main, 0, 3, 10);
        int sent = server.requests().size();
        // With zero items, 0 + 0 equals the total of 0, which would look like the end of the list.
        // No page request may follow.
        listener.onScroll(main, 0, 0, 0);
        settle();
        assertEquals(sent, server.requests().size());
    }

    @Test
    public void replyForTabWhoseViewIsGoneIsDropped() throws Exception {
        open();
        settle();
        ListFragment available = tab(0);
        ((SwipeRefreshLayout.OnRefreshListener) available).onRefresh();
        activity.getSupportFragmentManager().beginTransaction().detach(available).commitNow();
        settle();
        assertNull(available.getView());
        assertNotNull(available.getActivity());
    }

    @Test
    public void emptyViewShowsForTabWithoutJobs() {
        // The second driver has jobs in tab 1 but none in tab 2, so only tab 2 shows its empty
        // view.
        logIn("second@fleet.example", "secret456");
        activity = Robolectric.setupActivity(JobListActivity.class);
        await(() -> list(1).getAdapter() != null && list(2).getAdapter() != null);
        assertEquals(View.GONE, tab(1).getView().findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.VISIBLE, tab(2).getView().findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void failureShowsServerDetail() {
        // A stale token written straight into preferences makes the first list request fail. The
        // server's detail becomes the dialog message.
        app.getSharedPreferences("auth", 0).edit().putString("access_token", "Bearer stale").commit();
        activity = Robolectric.setupActivity(JobListActivity.class);
        assertEquals("Invalid access token", awaitDialogMessage());
    }

    @Test
    public void conflictIsQuiet() throws Exception {
        // A local server answers every /job request with 409 and a detail body, and the base URL
        // property points the app at it.
        HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        h.createContext("/job", x -> {
            byte[] b = "{\"detail\":\"Busy\"}".getBytes();
            x.sendResponseHeaders(409, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        h.start();
        System.setProperty("zalverix.api.base", "http://localhost:" + h.getAddress().getPort());
        app.getSharedPreferences("auth", 0).edit().putString("access_token", "Bearer x").commit();
        activity = Robolectric.setupActivity(JobListActivity.class);
        await(() -> !swipe(0).isRefreshing());
        settle();
        h.stop(0);
        // A 409 reply shows no dialog at all, unlike the failure in failureShowsServerDetail.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Logs in, sets the clock's zone so that now is 00:30 there, and opens the lists. */
    private void open() throws Exception {
        logIn();
        // now is one hour before J1001's pickup. The zone offset is 30 minutes minus now's
        // milliseconds into the UTC day. For example, if now falls at 10:00 UTC (36,000,000 ms),
        // the offset is 1,800,000 − 36,000,000 = −34,200,000 ms (−9:30), so local now is 00:30 and
        // J1001 shows 01:30.
        long now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .parse((String) server.job("J1001").get("pickup_time")).getTime() - 3600000;
        TimeZone.setDefault(new SimpleTimeZone((int) (1800000 - now % 86400000), "T"));
        activity = Robolectric.setupActivity(JobListActivity.class);
        await(() -> list(0).getAdapter() != null && mine().getAdapter() != null);
    }

    private ListFragment tab(int i) {
        // A FragmentPagerAdapter tags each page fragment as android:switcher:, then the pager id,
        // a colon and the position.
        return (ListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
    }

    private ListView list(int i) {
        return tab(i).getListView();
    }

    private ListView mine() {
        return tab(0).getView().findViewById(R.id.my_available_jobs);
    }

    private SwipeRefreshLayout swipe(int i) {
        return tab(i).getView().findViewById(R.id.swipe_container);
    }

    private static String ids(ListView list) {
        StringBuilder s = new StringBuilder();
        // The result is an empty string while the list has no adapter, so await conditions can
        // call it before loading finishes.
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            s.append(((JobEntity) list.getItemAtPosition(i)).getJobId()).append(' ');
        }
        return s.toString().trim();
    }

    /** Row texts: time, from, to, flight, cost, flash; null where that view is hidden. */
    private static void row(ListView list, int position, boolean date, String... texts) {
        View v = list.getAdapter().getView(position, null, list);
        assertEquals(date, v.findViewById(R.id.date).getVisibility() == View.VISIBLE);
        int[] ids = {R.id.time, R.id.from, R.id.to, R.id.flight_details, R.id.cost, R.id.flash_message};
        for (int i = 0; i < ids.length; i++) {
            TextView t = v.findViewById(ids[i]);
            // The flight text is hidden through its parent view, so for index 3 visibility is read
            // from the parent.
            View shown = i == 3 ? (View) t.getParent() : t;
            assertEquals(texts[i], shown.getVisibility() == View.VISIBLE ? t.getText().toString() : null);
        }
    }
}
