package kz.rallerel.android.infobus;

import static kz.rallerel.android.infobus.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import kz.rallerel.android.infobus.db.DatabaseManager;
import kz.rallerel.android.infobus.entity.Station;
import kz.rallerel.android.infobus.threads.LoadRoutesThread;
import kz.rallerel.android.infobus.threads.LoadStationsThread;
import transit.TransitServer;

/**
 * The station list from the map's menu, and the synchronisation rules of the lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StationListActivityTest {

    private TransitServer server;

    @Before
    public void setUp() throws Exception {
        server = server();
        resetDatabase();
        // Must follow resetDatabase, because SyncTask writes Almaty's tables into the new
        // database.
        chooseAlmaty();
    }

    @Test
    public void stationsFromTheMenuFilterStarAndOpenTheirRoutes() throws Exception {
        StationListActivity activity = openList(0);
        ListView list = activity.getListView();
        // stations that some route stops at, by name
        waitFor("the stations", () -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
        assertEquals("Abay - Auezov", ((Station) list.getAdapter().getItem(0)).getName());

        ((EditText) activity.findViewById(R.id.search_box)).setText("dostyk");
        waitFor("the filtered stations", () -> list.getAdapter().getCount() == 5);

        // Lays out the rows so that getChildAt(0) exists and its star button can be clicked.
        shadowOf(list).populateItems();
        Station first = (Station) list.getAdapter().getItem(0);
        list.getChildAt(0).findViewById(R.id.station_list_item_add_to_favorite).performClick();
        // Starring sets the station's hits to 1; opening it below raises them to 2.
        assertEquals(1, queryLong("select hits from station where sid=?", first.getId().toString()));

        // The count before the click is where the new statistic will land in the list.
        int statistics = server.getStatistics().size();
        shadowOf(list).performItemClick(0);
        assertEquals(2, queryLong("select hits from station where sid=?", first.getId().toString()));
        Intent routes = started(activity, RouteListActivity.class);
        // The route list receives filter code 3 and the selected station.
        assertEquals(3, routes.getIntExtra(FilterListActivity.KEY_FILTER_CODE, 0));
        assertEquals(first, routes.getSerializableExtra(BusNavigatorActivity.KEY_SELECTED_STATION));
        // The statistic is sent from a background thread, so the test waits until it reaches the
        // server.
        waitFor("the statistic", () -> server.getStatistics().size() == statistics + 1);
        Map<String, String> statistic = server.getStatistics().get(statistics);
        assertEquals(first.getId().toString(), statistic.get("sid"));
        assertEquals("1", statistic.get("cid"));
    }

    @Test
    public void favouritesLoseUnstarredStationsAndCanBeCleared() throws Exception {
        // Stations with hits above zero count as favourites, so sids 2 and 3 give two entries.
        exec("update station set hits=1 where sid in (2, 3)");
        StationListActivity activity = openList(1);
        ListView list = activity.getListView();
        waitFor("the favourites", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        shadowOf(list).populateItems();
        // Unstarring a favourite removes it from the list at once, without a reload.
        list.getChildAt(0).findViewById(R.id.station_list_item_add_to_favorite).performClick();
        assertEquals(1, list.getAdapter().getCount());

        // Remove-all empties the list and resets every hit for the city to zero.
        activity.onContextItemSelected(new RoboMenuItem(R.id.station_cm_remove_all));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, queryLong("select sum(hits) from station where cid=1"));
    }

    @Test
    public void aListClosedWhileLoadingLeavesNoDialog() {
        Intent intent = new Intent(context(), StationListActivity.class)
                .putExtra(BusNavigatorActivity.KEY_SELECTED_CITY, ALMATY)
                .putExtra(BusNavigatorActivity.KEY_SERVICE_URL, server.getServiceURL());
        // the stations cannot be read while the test holds the database
        synchronized (DatabaseManager.getInstance()) {
            // setup shows the progress dialog and starts a load that blocks on the held lock;
            // destroying the activity while that load waits must dismiss the dialog.
            ActivityController<StationListActivity> controller = Robolectric.buildActivity(StationListActivity.class, intent).setup();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            controller.pause().stop().destroy();
            assertFalse(progress.isShowing());
        }
    }

    @Test
    public void stationsResyncAfterThreeDaysKeepingHits() throws Exception {
        exec("update station set hits=5, name='cached' where sid=3");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context());
        // The preference key under which LoadStationsThread records its last update, as used for
        // this test's city.
        String lastUpdate = LoadStationsThread.class.getName() + ".lastUpdateTime1";

        // Two days is within the three-day window, so the renamed cached row survives the load.
        settings.edit().putLong(lastUpdate, System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
        loadStations();
        assertEquals(1, queryLong("select count(*) from station where name='cached'"));

        // Four days passes the window, and the backdated utime marks every row as stale, so the
        // name is fetched again while hits stay at 5.
        settings.edit().putLong(lastUpdate, System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        exec("update station set utime='2000-01-01 00:00:00.000'");
        loadStations();
        assertEquals(0, queryLong("select count(*) from station where name='cached'"));
        assertEquals(5, queryLong("select hits from station where sid=3"));
    }

    @Test
    public void routesResyncAfterAnHourKeepingHits() throws Exception {
        exec("update route set hits=2, rname='cached' where rid=101");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context());
        String lastUpdate = LoadRoutesThread.class.getName() + ".lastUpdateTime1";

        // Thirty minutes is within the hour, so the cached route name stays.
        settings.edit().putLong(lastUpdate, System.currentTimeMillis() - 30 * 60 * 1000L).commit();
        loadRoutes();
        assertEquals(1, queryLong("select count(*) from route where rname='cached'"));

        // Two hours plus stale utime force the refresh; hits of 2 must survive it.
        settings.edit().putLong(lastUpdate, System.currentTimeMillis() - 2 * 3600 * 1000L).commit();
        exec("update route set utime='2000-01-01 00:00:00.000'");
        loadRoutes();
        assertEquals(0, queryLong("select count(*) from route where rname='cached'"));
        assertEquals(2, queryLong("select hits from route where rid=101"));
    }

    /**
     * Menu Stations, then the filter at the given position.
     */
    private StationListActivity openList(int filter) throws Exception {
        // A new map screen reads the city and service URL that chooseAlmaty stored.
        BusNavigatorActivity map = Robolectric.buildActivity(BusNavigatorActivity.class).setup().get();
        shadowOf(map).clickMenuItem(R.id.stations_item);
        FilterListActivity filters = Robolectric.buildActivity(FilterListActivity.class, started(map, FilterListActivity.class)).setup().get();
        ListView filterList = filters.findViewById(android.R.id.list);
        // Position 0 is all stations and position 1 is favourites; the chosen position travels on
        // as the filter code.
        assertEquals(2, filterList.getAdapter().getCount());
        shadowOf(filterList).performItemClick(filter);
        Intent intent = started(filters, StationListActivity.class);
        assertEquals(filter, intent.getIntExtra(FilterListActivity.KEY_FILTER_CODE, -1));
        assertEquals(server.getServiceURL(), intent.getStringExtra(BusNavigatorActivity.KEY_SERVICE_URL));
        return Robolectric.buildActivity(StationListActivity.class, intent).setup().get();
    }

    /**
     * Every setter must run before start; done is raised by the handler when the thread reports
     * back.
     */
    private void loadStations() throws InterruptedException {
        final boolean[] done = new boolean[1];
        LoadStationsThread thread = new LoadStationsThread(handler(done));
        thread.setCityId(ALMATY);
        thread.setServiceURL(server.getServiceURL());
        thread.setContext(context());
        thread.setSettings(PreferenceManager.getDefaultSharedPreferences(context()));
        thread.start();
        waitFor("the stations", () -> done[0]);
    }

    private void loadRoutes() throws InterruptedException {
        final boolean[] done = new boolean[1];
        LoadRoutesThread thread = new LoadRoutesThread(handler(done));
        thread.setCityId(ALMATY);
        thread.setServiceURL(server.getServiceURL());
        thread.setContext(context());
        thread.setSettings(PreferenceManager.getDefaultSharedPreferences(context()));
        thread.start();
        waitFor("the routes", () -> done[0]);
    }

    /**
     * Any message sets the flag; the handler runs on the main looper, so it fires only while
     * waitFor idles that looper.
     */
    private static Handler handler(final boolean[] done) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                done[0] = true;
            }
        };
    }
}
