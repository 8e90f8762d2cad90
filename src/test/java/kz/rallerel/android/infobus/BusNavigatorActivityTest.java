/*
 * Robolectric tests of BusNavigatorActivity with native graphics. Before each test, server and
 * resetDatabase from TestSupport prepare the run, and most tests then choose Almaty and open the
 * screen. open keeps the controller, activity and map in fields for the helpers below. Loading
 * runs on background threads and timers, so most checks poll with waitFor instead of asserting at
 * once. Markers are found by their titles, and bus markers by having a bitmap icon. A few tests
 * bypass the user interface, calling a private method by reflection or the permission callback
 * directly.
 */
package kz.rallerel.android.infobus;

import static kz.rallerel.android.infobus.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.rallerel.android.infobus.db.DatabaseManager;
import kz.rallerel.android.infobus.entity.Prediction;
import kz.rallerel.android.infobus.entity.Route;
import kz.rallerel.android.infobus.entity.RoutePrediction;
import kz.rallerel.android.infobus.entity.Station;
import kz.rallerel.android.infobus.utils.SettingsManager;

/**
 * The map screen with a city chosen, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BusNavigatorActivityTest {

    /**
     * Set by open and read by the helpers; the first test builds its own activity and leaves these
     * untouched.
     */
    private ActivityController<BusNavigatorActivity> controller;
    private BusNavigatorActivity activity;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        server();
        resetDatabase();
    }

    @Test
    public void launchWithoutCityOpensSettings() {
        // With no city chosen, the screen still builds its map fragment and sliding panel, and the
        // final check expects SettingActivity to have been started.
        BusNavigatorActivity activity = Robolectric.buildActivity(BusNavigatorActivity.class).setup().get();

        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.map));
        assertTrue(activity.findViewById(R.id.sliding_layout) instanceof SlidingUpPanelLayout);
        started(activity, SettingActivity.class);
    }

    @Test
    public void selectedRoutesAndTheirMovingBusesAreDrawn() throws Exception {
        chooseAlmaty();
        // Routes 101 and 102 arrive in the intent, so the colours checked below follow their order
        // in that list, and the subtitle joins the numbers cut from their names.
        open(routesIntent(route(101, "12 - Abay Avenue"), route(102, "34 - Dostyk Avenue")));

        waitFor("both route lines", () -> map.getPolylines().size() == 2);
        // each route in the colour of its place in the selection
        assertEquals(Color.argb(255, 204, 0, 0), map.getPolylines().get(0).getColor());
        assertEquals(Color.argb(255, 102, 153, 0), map.getPolylines().get(1).getColor());
        // The first line is expected to carry six points built from the stored route geometry.
        assertEquals(6, map.getPolylines().get(0).getPoints().size());
        assertEquals("12, 34", activity.getSupportActionBar().getSubtitle());

        waitFor("three buses", () -> busMarkers().size() == 3);
        // A bus is looked up by the title the screen gives it, and its icon must be a drawn
        // bitmap.
        Marker bus = marker("A 101 AA, filling 25%");
        assertNotNull(bus.getIcon().getBitmap());
        LatLng before = bus.getPosition();
        // The same Marker object must change position, so a refresh moves existing buses instead
        // of adding new markers; the count check after it confirms none piled up.
        waitFor("the bus to move on a refresh", () -> !before.equals(bus.getPosition()));
        assertEquals(3, busMarkers().size());
    }

    @Test
    public void failedBusLoadShowsToast() throws Exception {
        chooseAlmaty();
        Route unknown = route(999, "9 - Nowhere");
        // The geometry is given here so the line can be drawn even though the bus load for this
        // unknown route fails.
        unknown.setGeometry("76.90 43.20, 76.91 43.21");
        open(routesIntent(unknown));

        waitFor("the error toast", () -> activity.getString(R.string.error_on_data_load).equals(ShadowToast.getTextOfLatestToast()));
        // The failure leaves the drawn route on the map.
        assertEquals(1, map.getPolylines().size());
    }

    @Test
    public void savedRoutesAreRestoredAfterTheRoutesResync() throws Exception {
        chooseAlmaty();
        Route saved = route(103, "5 - Tole Bi Street");
        // The saved route carries the local row id as it is now, which the reload below is
        // expected to replace.
        saved.setId(queryLong("select _id from route where rid=103"));
        SettingsManager.saveSelectedRoutes(Arrays.asList(saved));
        // the routes expire, so the map screen's load inserts their rows anew
        exec("update route set utime='2000-01-01 00:00:00.000'");
        // The expired rows and the removed last-update time together make the route loader run
        // again on open.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .remove("kz.rallerel.android.infobus.threads.LoadRoutesThread.lastUpdateTime1").commit();
        open(new Intent(context(), BusNavigatorActivity.class));

        waitFor("the saved route", () -> map.getPolylines().size() == 1);
        assertEquals("5", activity.getSupportActionBar().getSubtitle());
        // The row id changed, yet the route was restored, so restoring cannot depend on the saved
        // local id alone.
        assertNotEquals((long) saved.getId(), queryLong("select _id from route where rid=103"));
    }

    @Test
    public void stationsShowByZoomInsideTheVisibleBox() throws Exception {
        chooseAlmaty();
        // Station 4 becomes the one favourite, which the middle-zoom checks expect to see.
        exec("update station set hits=1 where sid=4");
        open(new Intent(context(), BusNavigatorActivity.class));

        // 62.5% of the zoom range: favourites only
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(43.24, 76.93), 12.5f));
        // Both markers exist at this zoom but only the favourite is visible, so the screen hides
        // markers instead of removing them.
        waitFor("stations in the box", () -> marker("Abay - Furmanov") != null && marker("Abay - Baitursynov") != null);
        assertTrue(marker("Abay - Furmanov").isVisible());
        assertEquals(R.drawable.favorite_busstop, marker("Abay - Furmanov").getIcon().getResourceId());
        assertFalse(marker("Abay - Baitursynov").isVisible());

        // 70%: all
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(43.24, 76.93), 14f));
        waitFor("all stations", () -> marker("Abay - Baitursynov").isVisible());
        assertEquals(R.drawable.busstop, marker("Abay - Baitursynov").getIcon().getResourceId());
        // A station outside the visible box gets no marker at all.
        assertNull(marker("Abay - Sayin"));

        // a station out of the box is removed
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(43.255, 76.88), 14f));
        // Waiting for the marker to disappear, not merely to hide, checks that leaving the box
        // removes it.
        waitFor("the box moved", () -> marker("Abay - Baitursynov") == null);
        assertTrue(marker("Tole Bi - Sayin").isVisible());
    }

    @Test
    public void stationPanelShowsPredictionsTogglesFavouriteAndShowsRoutes() throws Exception {
        chooseAlmaty();
        open(new Intent(context(), BusNavigatorActivity.class));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(43.24, 76.955), 15f));
        waitFor("the station", () -> marker("Abay - Dostyk") != null && marker("Abay - Dostyk").isVisible());

        // tap sends real touch events at the marker's screen point, so the panel opens through the
        // map's own click handling.
        tap(marker("Abay - Dostyk").getPosition());
        waitFor("the panel", () -> activity.findViewById(R.id.routes_at_station_list_view) != null);
        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
        waitFor("the panel anchored", () -> panel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED);
        ListView routes = activity.findViewById(R.id.routes_at_station_list_view);
        RoutePredictionAdapter adapter = (RoutePredictionAdapter) routes.getAdapter();
        assertEquals(6, adapter.getCount()); // routes 12, 34 and 12 express, each way
        // Predictions arrive after the list is shown, so the first row starts without them.
        waitFor("predictions", () -> adapter.getItem(0).getPredictions() != null);

        // the star: favourite in the database and on the marker
        activity.findViewById(R.id.station_add_to_favorite).performClick();
        // Station 5 is the one shown later by the display button; one press of the star sets its
        // hits to 1 and swaps its icon.
        assertEquals(1, queryLong("select hits from station where sid=5"));
        assertEquals(R.drawable.favorite_busstop, marker("Abay - Dostyk").getIcon().getResourceId());

        // a selected route shows on the map with the station centred
        shadowOf(routes).populateItems();
        routes.getChildAt(2).findViewById(R.id.check).performClick();
        activity.findViewById(R.id.station_display_on_map_btn).performClick();
        Intent shown = started(activity, BusNavigatorActivity.class);
        assertEquals(5L, (long) ((Station) shown.getSerializableExtra(BusNavigatorActivity.KEY_SELECTED_STATION)).getId());
        // The display button starts this same activity, and that intent is fed back through
        // newIntent to the running screen.
        controller.pause().newIntent(shown).resume();
        waitFor("the route", () -> map.getPolylines().size() == 1);
        assertEquals("34", activity.getSupportActionBar().getSubtitle());
        // Zoom 16 and the station's longitude show that the camera was centred on the station.
        assertEquals(16f, map.getCameraPosition().zoom, 0);
        assertEquals(76.955, map.getCameraPosition().target.longitude, 1e-9);
        waitFor("the station back on the map", () -> marker("Abay - Dostyk") != null && marker("Abay - Dostyk").isVisible());
    }

    @Test
    public void predictionsOfTheOtherDirectionAreDropped() {
        RoutePrediction forward = new RoutePrediction();
        forward.setId(7L);
        forward.setRouteId(101L);
        forward.setDirectionForward(true);
        RoutePredictionAdapter adapter = new RoutePredictionAdapter(context(), new ArrayList<>(Arrays.asList(forward)));
        // The route runs forward, so of the two predictions only the one that is not reversed, the
        // 300-second one, should remain.
        adapter.updatePredictions(Arrays.asList(prediction(101, true, 300), prediction(101, false, 120)));

        assertEquals(1, forward.getPredictions().size());
        assertFalse(forward.getPredictions().get(0).isReverse());
    }

    @Test
    public void voiceSearchShowsTheSpokenRoute() throws Exception {
        chooseAlmaty();
        open(new Intent(context(), BusNavigatorActivity.class));
        // No recogniser is registered yet, so the first click only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.voice_search_item);
        assertEquals(activity.getString(R.string.voice_recognition_not_present), ShadowToast.getTextOfLatestToast());

        ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = new ActivityInfo();
        recogniser.activityInfo.packageName = "recogniser";
        recogniser.activityInfo.name = "Recogniser";
        // Registering a resolver for the speech action makes the second click start a recognition
        // request.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        shadowOf(activity).clickMenuItem(R.id.voice_search_item);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());

        Intent spoken = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("route 34")));
        // The result is answered as if the phrase "route 34" was recognised, which the screen
        // turns into that route.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, spoken);
        waitFor("route 34", () -> map.getPolylines().size() == 1);
        assertEquals("34", activity.getSupportActionBar().getSubtitle());

        int[] errors = {RecognizerIntent.RESULT_AUDIO_ERROR, RecognizerIntent.RESULT_CLIENT_ERROR,
                RecognizerIntent.RESULT_NETWORK_ERROR, RecognizerIntent.RESULT_NO_MATCH, RecognizerIntent.RESULT_SERVER_ERROR};
        int[] messages = {R.string.voice_recognition_result_audio_error, R.string.voice_recognition_result_client_error,
                R.string.voice_recognition_result_network_error, R.string.voice_recognition_result_no_match,
                R.string.voice_recognition_result_server_error};
        // Each error code must give its own message; the two arrays are paired by index.
        for (int i = 0; i < errors.length; i++) {
            shadowOf(activity).receiveResult(request, errors[i], null);
            assertEquals(activity.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void myLocationFollowsThePermission() throws Exception {
        chooseAlmaty();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open(new Intent(context(), BusNavigatorActivity.class));
        // With the permission granted, my-location turns on after the screen resumes and off again
        // when it pauses.
        waitFor("my location", () -> map.isMyLocationEnabled());
        controller.pause();
        assertFalse(map.isMyLocationEnabled());

        // A denial delivered through the callback must show the denied toast.
        activity.onRequestPermissionsResult(12, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.access_to_location_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeniedLocationIsNotAskedForOnEachResume() throws Exception {
        chooseAlmaty();
        open(new Intent(context(), BusNavigatorActivity.class));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // the request's own dialog pauses and resumes the screen
        controller.pause().resume();
        // The same request object still being the last one means the resume asked for nothing new.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aClosedMapStopsItsRefreshTimer() throws Exception {
        chooseAlmaty();
        // Timer threads are counted before opening so the check is relative to them; destroying
        // the screen must bring the count back.
        int timers = timerThreads();
        open(new Intent(context(), BusNavigatorActivity.class));
        controller.pause().stop().destroy();
        waitFor("the timer to stop", () -> timerThreads() == timers);
    }

    @Test
    public void menuOpensPrivacyFeedbackAndHome() throws Exception {
        chooseAlmaty();
        open(new Intent(context(), BusNavigatorActivity.class));
        started(activity);

        shadowOf(activity).clickMenuItem(R.id.privacy_item);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://transit-service.example/policies/privacy/", privacy.getDataString());

        shadowOf(activity).clickMenuItem(R.id.feedback_item);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The feedback mail is wrapped in a chooser, and its subject names the chosen city.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Almaty"));

        shadowOf(activity).clickMenuItem(R.id.exit_item);
        Intent home = shadowOf(activity).getNextStartedActivity();
        // Exit sends the user to the home screen through a main intent with the home category.
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void busCapacityBuckets() throws Exception {
        open(new Intent(context(), BusNavigatorActivity.class));
        Method bucket = BusNavigatorActivity.class.getDeclaredMethod("getBusCapacityResourceId", int.class);
        bucket.setAccessible(true);
        // Expected buckets are 0–24, 25–49, 50–74, and 75 and above; a negative filling such as -1
        // lands in the top bucket.
        int[] fillings = {0, 24, 25, 49, 50, 74, 75, 100, -1};
        int[] icons = {R.drawable.capacity_25, R.drawable.capacity_25, R.drawable.capacity_50, R.drawable.capacity_50,
                R.drawable.capacity_75, R.drawable.capacity_75, R.drawable.capacity_100, R.drawable.capacity_100,
                R.drawable.capacity_100};
        for (int i = 0; i < fillings.length; i++) {
            // The private method is reached by reflection, so renaming it or changing its
            // parameter breaks this test.
            assertEquals("filling " + fillings[i], icons[i], (int) bucket.invoke(activity, fillings[i]));
        }
    }

    @Test
    public void aMessageShowsOnceAfterItIsAcknowledged() throws Exception {
        open(new Intent(context(), BusNavigatorActivity.class));
        int before = ShadowDialog.getShownDialogs().size();
        activity.displayAlertDialog("", "Road works");
        // nothing else while one is open
        activity.displayAlertDialog("", "Other");
        // Only one of the two calls shows a dialog, because one is already open.
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        // Pressing the neutral button acknowledges the message, and idling the main looper lets
        // the dismissal run before the next call.
        shadowOf(Looper.getMainLooper()).idle();

        activity.displayAlertDialog("", "Road works");
        // The acknowledged text is not shown again, while a different text still opens a new
        // dialog.
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
        activity.displayAlertDialog("", "Other");
        assertEquals(before + 2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void stationBoxQueryIsInclusive() throws Exception {
        chooseAlmaty();
        // The helper's query uses the manager's connection, so it is bracketed by openDatabase and
        // closeDatabase.
        DatabaseManager.getInstance().openDatabase();
        List<Station> inside = DatabaseManager.getInstance().getDatabaseHelper().getStationsNearby(ALMATY, 43.24, 43.255, 76.92, 76.955);
        DatabaseManager.getInstance().closeDatabase();
        List<String> names = new ArrayList<>();
        for (Station station : inside) {
            names.add(station.getName());
        }
        // Sorting makes the check independent of the order the query returns rows in.
        names.sort(null);
        assertEquals(Arrays.asList("Abay - Baitursynov", "Abay - Dostyk", "Abay - Furmanov", "Dostyk - Tole Bi",
                "Tole Bi - Furmanov"), names);
    }

    private void open(Intent intent) throws InterruptedException {
        // setup creates, starts and resumes the screen before its map fragment is looked up.
        controller = Robolectric.buildActivity(BusNavigatorActivity.class, intent).setup();
        activity = controller.get();
        map = map((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map));
    }

    private static int timerThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" plus a number, so these are counted as
            // timers.
            if (thread.getName().startsWith("Timer-")) {
                count++;
            }
        }
        return count;
    }

    private static Route route(long routeId, String name) {
        Route route = new Route();
        route.setCityId(ALMATY);
        route.setRouteId(routeId);
        route.setRouteName(name);
        return route;
    }

    private static Prediction prediction(long routeId, boolean reverse, long seconds) {
        Prediction prediction = new Prediction();
        prediction.setRouteId(routeId);
        prediction.setReverse(reverse);
        prediction.setPrediction(seconds);
        prediction.setGeneratedTime(System.currentTimeMillis());
        return prediction;
    }

    private static Intent routesIntent(Route... routes) {
        return new Intent(context(), BusNavigatorActivity.class)
                .putExtra(BusNavigatorActivity.KEY_SELECTED_ROUTE, (Serializable) new ArrayList<>(Arrays.asList(routes)));
    }

    /**
     * Returns null when no marker has the title, which waitFor conditions use to detect a removed
     * station.
     */
    private Marker marker(String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Collects markers whose icon has a bitmap, which is how these tests tell buses from stations.
     */
    private List<Marker> busMarkers() {
        List<Marker> buses = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) {
                buses.add(marker);
            }
        }
        return buses;
    }

    /**
     * A finger on the map view where the point shows.
     */
    private void tap(LatLng position) {
        // Projects the point to pixels on the map view, then sends a down and an up 50 ms apart at
        // that spot, short enough to count as a tap.
        Point p = map.getProjection().toScreenLocation(position);
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }
}
