/*
 * Robolectric tests, run with native graphics, for RouteSearchActivity opened from the map's menu.
 * The main test fills the start point from a geocoder suggestion and the end point from a tap in
 * LocationSelectorActivity. It then pages through the results, recreates the screen and opens the
 * shown path on the map, counting its polylines and marker icons. Other tests cover an incomplete
 * search, an empty answer that arrives while the screen is stopped, when filter suggestions become
 * visible, recreation without a city, and how geocoder coordinates are read. The controller is
 * kept between steps so a test can drive the lifecycle.
 */
package kz.rallerel.android.infobus;

import static kz.rallerel.android.infobus.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.List;

import kz.rallerel.android.infobus.entity.Place;
import kz.rallerel.android.infobus.entity.Route;
import kz.rallerel.android.infobus.entity.RoutePath;
import kz.rallerel.android.infobus.utils.ServerGateway;

/**
 * Route search from the map's menu, with the geocoder and map stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteSearchActivityTest {

    /**
     * Kept so tests can pause, stop, restart and recreate the screen; recreate creates a new
     * activity instance, so the activity field must be read again afterwards.
     */
    private ActivityController<RouteSearchActivity> controller;
    private RouteSearchActivity activity;

    @Before
    public void setUp() throws Exception {
        server();
        resetDatabase();
        chooseAlmaty();
        BusNavigatorActivity map = Robolectric.buildActivity(BusNavigatorActivity.class).setup().get();
        shadowOf(map).clickMenuItem(R.id.search_item);
        // Built from the intent the map started, so the search screen receives the map's own
        // extras.
        controller = Robolectric.buildActivity(RouteSearchActivity.class, started(map, RouteSearchActivity.class)).setup();
        activity = controller.get();
    }

    @Test
    public void searchFromAPlaceToAPointOnTheMapAndShowThePath() throws Exception {
        // from: a suggestion of the geocoder
        AutoCompleteTextView from = activity.findViewById(R.id.fromPointText);
        PlacesAutoCompleteAdapter places = (PlacesAutoCompleteAdapter) from.getAdapter();
        // Filtering runs off the main thread, hence the wait for the single suggestion.
        places.getFilter().filter("opera");
        waitFor("suggestions", () -> places.getCount() == 1);
        // The dropdown is never shown here, so a ListView backed by the same adapter is passed as
        // the parent of the clicked row.
        ListView popup = new ListView(activity);
        popup.setAdapter(places);
        from.getOnItemClickListener().onItemClick(popup, null, 0, 0);
        assertEquals("Opera House", from.getText().toString());

        // to: a point picked on the map, near the south end of Dostyk Avenue
        activity.chooseToPoint(null);
        Intent pick = started(activity, LocationSelectorActivity.class);
        LocationSelectorActivity selector = Robolectric.buildActivity(LocationSelectorActivity.class, pick).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) selector.getSupportFragmentManager().findFragmentById(R.id.location_selector_map);
        GoogleMap map = map(fragment);
        // Centring the camera on the target keeps it inside the view, so the projection turns it
        // into a usable pixel.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(43.221, 76.955), 15f));
        tap(fragment.getView(), map, new LatLng(43.221, 76.955));
        // The tap places exactly one marker at the picked point.
        assertEquals(1, map.getMarkers().size());
        selector.choose(null);
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        // The two activities are built separately, so the selector's result is handed back to the
        // search screen by hand.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        // The field shows the picked coordinates, latitude first (43.221 starts with "43.22").
        assertTrue(((TextView) activity.findViewById(R.id.toPointText)).getText().toString().startsWith("43.22"));

        // the paths, one at a time
        activity.search(null);
        // Results arrive asynchronously; the option label is empty until they are drawn.
        waitFor("the results", () -> option() != null && option().getText().length() > 0);
        assertEquals("Option 1", option().getText().toString());
        assertEquals(2, transits().getChildCount());
        assertEquals("12 - Abay Avenue", ((TextView) transits().getChildAt(0).findViewById(R.id.route_search_route_name)).getText());
        // The back button is disabled on the first option. After one swipe the forward button is
        // disabled, so there are exactly two options.
        assertFalse(activity.findViewById(R.id.prev).isEnabled());
        swipeLeft(transits());
        assertEquals("Option 2", option().getText().toString());
        assertFalse(activity.findViewById(R.id.next).isEnabled());
        activity.findViewById(R.id.prev).performClick();
        // Going back and then forward lands on option 2 again, which recreation must keep.
        activity.findViewById(R.id.next).performClick();

        // the shown path survives recreation
        controller.recreate();
        activity = controller.get();
        // Runs the work posted on the main thread during recreation so the restored option is
        // drawn.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Option 2", option().getText().toString());

        // and shows on the map with its routes, stops and points
        activity.findViewById(R.id.displayOnMap).performClick();
        Intent shown = started(activity, BusNavigatorActivity.class);
        List<Route> routes = (List<Route>) shown.getSerializableExtra(BusNavigatorActivity.KEY_SELECTED_ROUTE);
        assertEquals(2, routes.size());
        assertEquals(2, ((RoutePath) shown.getSerializableExtra(BusNavigatorActivity.KEY_ROUTE_PATH)).getTransits().size());
        BusNavigatorActivity pathMap = Robolectric.buildActivity(BusNavigatorActivity.class, shown).setup().get();
        GoogleMap drawn = map((SupportMapFragment) pathMap.getSupportFragmentManager().findFragmentById(R.id.map));
        // The path draws one polyline per transit (two here), three blue markers, one green and
        // one red; the subtitle lists both route numbers.
        waitFor("the path", () -> drawn.getPolylines().size() == 2 && icons(drawn, R.drawable.ic_marker_blue) == 3);
        assertEquals(1, icons(drawn, R.drawable.ic_marker_green));
        assertEquals(1, icons(drawn, R.drawable.ic_marker_red));
        assertEquals("12, 34", pathMap.getSupportActionBar().getSubtitle());
    }

    @Test
    public void pointsNearTheSameStopFindNothing() throws Exception {
        // a missing point: nothing happens
        activity.search(null);
        // With no points chosen, no result view appears.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(option());

        // The two points lie 0.0002° apart in each coordinate, close enough to fall near the same
        // stop.
        pick(R.id.fromPointText, new LatLng(43.2401, 76.9201));
        pick(R.id.toPointText, new LatLng(43.2399, 76.9199));
        activity.search(null);
        // the answer comes after the user has left the screen
        controller.pause().stop();
        // The progress dialog closing shows the answer arrived while the screen was stopped.
        waitFor("the answer", () -> !ShadowDialog.getLatestDialog().isShowing());
        controller.restart().resume();
        assertNotNull(option());
        assertEquals(activity.getString(R.string.route_search_no_results), option().getText().toString());
        // The empty answer is shown after the restart, and with no path the map button stays
        // disabled.
        assertFalse(activity.findViewById(R.id.displayOnMap).isEnabled());
    }

    @Test
    public void suggestionsReachTheListOnlyWhenPublished() throws Exception {
        PlacesAutoCompleteAdapter places = (PlacesAutoCompleteAdapter) ((AutoCompleteTextView) activity.findViewById(R.id.toPointText)).getAdapter();
        Filter filter = places.getFilter();
        // performFiltering and publishResults are protected, so reflection calls them one at a
        // time; the second is looked up with the first one's return type, FilterResults.
        Method perform = filter.getClass().getDeclaredMethod("performFiltering", CharSequence.class);
        Method publish = filter.getClass().getDeclaredMethod("publishResults", CharSequence.class, perform.getReturnType());
        perform.setAccessible(true);
        publish.setAccessible(true);
        // the search on the filter's worker thread leaves the rows that the list reads alone
        Object results = perform.invoke(filter, "opera");
        assertEquals(0, places.getCount());
        // Only publishing hands the found place to the adapter, raising its count from 0 to 1.
        publish.invoke(filter, "opera", results);
        assertEquals(1, places.getCount());
    }

    @Test
    public void aSearchOpenedWithoutACitySurvivesRecreation() {
        // Only a city location is supplied, with no city id, before the screen is recreated.
        Intent intent = new Intent(context(), RouteSearchActivity.class)
                .putExtra(BusNavigatorActivity.KEY_SELECTED_CITY_LOCATION, new LatLng(43.24, 76.92));
        assertNotNull(Robolectric.buildActivity(RouteSearchActivity.class, intent).setup().recreate().get());
    }

    @Test
    public void geocoderPositionsAreLongitudeFirst() {
        // The query is biased toward 43.24, 76.92; the asserts check that the returned pair lands
        // in the latitude and longitude fields the right way round.
        List<Place> places = ServerGateway.searchPlaces("bazaar", 43.24, 76.92);
        assertEquals("Green Bazaar", places.get(0).getName());
        assertEquals(43.2615, places.get(0).getLat(), 1e-9);
        assertEquals(76.9530, places.get(0).getLng(), 1e-9);
    }

    /**
     * A point returned by the location selector.
     */
    private void pick(int field, LatLng point) {
        // Opens the chooser for the given field; the result intent then carries the point under
        // the "point" extra.
        if (field == R.id.fromPointText) {
            activity.chooseFromPoint(null);
        } else {
            activity.chooseToPoint(null);
        }
        Intent pick = started(activity, LocationSelectorActivity.class);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("point", point));
    }

    private TextView option() {
        return activity.findViewById(R.id.searchResultOptionNumber);
    }

    private LinearLayout transits() {
        return activity.findViewById(R.id.transits);
    }

    /**
     * Counts markers whose icon comes from the given drawable; markers without an icon are
     * skipped.
     */
    private static int icons(GoogleMap map, int icon) {
        int count = 0;
        for (Marker marker : map.getMarkers()) {
            if (marker.getIcon() != null && marker.getIcon().getResourceId() == icon) {
                count++;
            }
        }
        return count;
    }

    /**
     * A press and release at the same pixel 50 ms apart, with no movement between them, registers
     * as a tap.
     */
    private static void tap(View view, GoogleMap map, LatLng position) {
        Point p = map.getProjection().toScreenLocation(position);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    /**
     * Drags from x 300 to x 40 at y 50 within 60 ms, a right-to-left fling that moves to the next
     * option.
     */
    private static void swipeLeft(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_MOVE, 200, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 40, 50, 0));
    }
}
