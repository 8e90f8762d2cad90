/*
 * Robolectric tests for RouteListActivity, each starting from a fresh server and database with
 * Almaty chosen. They cover four things. Checking routes and tapping the display item saves their
 * ids, raises their hit counts, reports one statistic per route and opens the map with them. A
 * list opened for a station passes that station on. The favourites filter drops routes that are
 * unstarred or cleared. The route adapter refuses a sixth selection.
 */
package kz.rallerel.android.infobus;

import static kz.rallerel.android.infobus.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kz.rallerel.android.infobus.db.DatabaseManager;
import kz.rallerel.android.infobus.entity.Route;
import kz.rallerel.android.infobus.entity.Station;
import kz.rallerel.android.infobus.utils.SettingsManager;
import transit.TransitServer;

/**
 * The route list from the map's menu or from a station, and its selection rules.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteListActivityTest {

    /**
     * Kept so a test can count the statistics the server holds before an action and read only the
     * entries that action added.
     */
    private TransitServer server;

    @Before
    public void setUp() throws Exception {
        server = server();
        resetDatabase();
        chooseAlmaty();
    }

    @Test
    public void selectedRoutesAreSavedCountedReportedAndShown() throws Exception {
        BusNavigatorActivity map = Robolectric.buildActivity(BusNavigatorActivity.class).setup().get();
        shadowOf(map).clickMenuItem(R.id.routes_item);
        // The filter screen is built from the intent the map actually started, so it gets the same
        // extras as in real navigation; clicking row 0 picks the first filter.
        FilterListActivity filters = Robolectric.buildActivity(FilterListActivity.class, started(map, FilterListActivity.class)).setup().get();
        shadowOf((ListView) filters.findViewById(android.R.id.list)).performItemClick(0);
        RouteListActivity activity = Robolectric.buildActivity(RouteListActivity.class, started(filters, RouteListActivity.class)).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Routes load asynchronously, so the test waits until the adapter holds all four rows
        // before touching them.
        waitFor("the routes", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);

        // Lays out the rows so getChildAt returns views; before this the ListView has no children
        // to click.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.check).performClick();
        list.getChildAt(2).findViewById(R.id.check).performClick();
        // The server's statistics list only grows, so this count marks where the entries for this
        // action begin.
        int statistics = server.getStatistics().size();
        shadowOf(activity).clickMenuItem(R.id.routes_display_on_map);

        // Rows 0 and 2 hold routes 101 and 103, so those ids are saved in that order; route 102 in
        // row 1 stays unchecked and keeps 0 hits.
        assertEquals(Arrays.asList(101L, 103L), SettingsManager.getSelectedRouteIds());
        assertEquals(1, queryLong("select hits from route where rid=101"));
        assertEquals(1, queryLong("select hits from route where rid=103"));
        assertEquals(0, queryLong("select hits from route where rid=102"));
        Intent shown = started(activity, BusNavigatorActivity.class);
        List<Route> routes = (List<Route>) shown.getSerializableExtra(BusNavigatorActivity.KEY_SELECTED_ROUTE);
        assertEquals("12 - Abay Avenue", routes.get(0).getRouteName());
        assertEquals("5 - Tole Bi Street", routes.get(1).getRouteName());
        // Statistics are sent in the background, so the test waits for exactly two new entries.
        waitFor("a statistic per route", () -> server.getStatistics().size() == statistics + 2);
        List<String> reported = new ArrayList<>();
        for (Map<String, String> statistic : server.getStatistics().subList(statistics, statistics + 2)) {
            reported.add(statistic.get("rid"));
        }
        // The two reports may arrive in either order, so the ids are sorted (natural order) before
        // comparing.
        reported.sort(null);
        assertEquals(Arrays.asList("101", "103"), reported);
    }

    @Test
    public void routesThroughAStationCarryItToTheStatisticAndTheMap() throws Exception {
        Station station = new Station();
        station.setId(5L);
        station.setCityId(ALMATY);
        station.setName("Abay - Dostyk");
        // Filter code 3 together with station 5 gives the three routes through that station.
        RouteListActivity activity = open(3, station);
        ListView list = activity.findViewById(android.R.id.list);
        waitFor("the routes", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("34 - Dostyk Avenue", list.getAdapter().getItem(1).toString());

        shadowOf(list).populateItems();
        // Row 1 is route 102, the id the statistic below must carry.
        list.getChildAt(1).findViewById(R.id.check).performClick();
        int statistics = server.getStatistics().size();
        shadowOf(activity).clickMenuItem(R.id.routes_display_on_map);
        assertEquals(station, started(activity, BusNavigatorActivity.class).getSerializableExtra(BusNavigatorActivity.KEY_SELECTED_STATION));
        waitFor("the statistic", () -> server.getStatistics().size() == statistics + 1);
        // The statistic carries the station's id 5 as "sid" next to the route's "rid".
        assertEquals("5", server.getStatistics().get(statistics).get("sid"));
        assertEquals("102", server.getStatistics().get(statistics).get("rid"));
    }

    @Test
    public void favouritesLoseUnstarredRoutesAndCanBeCleared() throws Exception {
        // Giving routes 101 and 102 one hit each makes exactly those two appear under the
        // favourites filter, code 1.
        exec("update route set hits=1 where rid in (101, 102)");
        RouteListActivity activity = open(1, null);
        ListView list = activity.findViewById(android.R.id.list);
        waitFor("the favourites", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        shadowOf(list).populateItems();
        // Tapping the star on row 0 removes route 101 from the list and sets its hits back to 0.
        list.getChildAt(0).findViewById(R.id.route_add_to_favorite).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, queryLong("select hits from route where rid=101"));

        // The context menu item is delivered directly, so no long press is needed.
        activity.onContextItemSelected(new RoboMenuItem(R.id.route_cm_remove_all));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, queryLong("select sum(hits) from route where cid=1"));
    }

    @Test
    public void aListClosedWhileLoadingLeavesNoDialog() {
        // the routes cannot be read while the test holds the database
        synchronized (DatabaseManager.getInstance()) {
            ActivityController<RouteListActivity> controller = Robolectric.buildActivity(RouteListActivity.class, intent(0, null)).setup();
            // The newest dialog is the progress dialog shown while the blocked load is still
            // waiting.
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            // Destroying the screen before the load finishes must leave that dialog dismissed.
            controller.pause().stop().destroy();
            assertFalse(progress.isShowing());
        }
    }

    @Test
    public void atMostFiveRoutesAreSelected() {
        // Six routes, one more than the adapter lets the user select.
        List<Route> routes = new ArrayList<>();
        for (long i = 1; i <= 6; i++) {
            Route route = new Route();
            route.setRouteId(i);
            route.setRouteName(i + " - Route");
            routes.add(route);
        }
        RouteAdapter adapter = new RouteAdapter(context(), routes);
        for (int i = 0; i < 6; i++) {
            CheckBox check = adapter.getView(i, null, null).findViewById(R.id.check);
            check.performClick();
            // Clicks one to five check their boxes; the sixth click is refused and its box stays
            // unchecked.
            assertEquals("route " + (i + 1), i < 5, check.isChecked());
        }
        assertEquals(5, adapter.getSelectedRoutes().size());
    }

    /**
     * setup() runs create, start and resume, so the returned activity has already begun loading.
     */
    private RouteListActivity open(int filter, Station station) {
        return Robolectric.buildActivity(RouteListActivity.class, intent(filter, station)).setup().get();
    }

    private Intent intent(int filter, Station station) {
        Intent intent = new Intent(context(), RouteListActivity.class)
                .putExtra(BusNavigatorActivity.KEY_SELECTED_CITY, ALMATY)
                .putExtra(BusNavigatorActivity.KEY_SERVICE_URL, server.getServiceURL())
                .putExtra(FilterListActivity.KEY_FILTER_CODE, filter);
        // A null station leaves the extra out, so the list is not tied to any station.
        if (station != null) {
            intent.putExtra(BusNavigatorActivity.KEY_SELECTED_STATION, station);
        }
        return intent;
    }
}
