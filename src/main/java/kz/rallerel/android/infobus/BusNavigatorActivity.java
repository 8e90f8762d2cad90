/*
 * Runs the main map screen of a bus tracking app: selected routes appear as colored polylines,
 * live buses as drawn arrow markers, and nearby stops as markers read from the local database.
 * Routes come from a serialized list in the launching Intent, from saved route IDs, or from a
 * spoken route number. Each of these ends in displayRoute and onRouteChanged, which clear the map
 * and redraw it. A Timer ticking every five seconds posts to the UI thread, where refreshData
 * starts one LoadBusThread per selected route and addBusOverlay updates markers keyed by IMEI.
 * Background threads report back through Handlers created on the UI thread, and camera-idle events
 * decide whether stop markers are shown and loaded.
 */
package kz.rallerel.android.infobus;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import kz.rallerel.android.infobus.db.DatabaseManager;
import kz.rallerel.android.infobus.db.DatabaseSQLiteOpenHelper;
import kz.rallerel.android.infobus.entity.Bus;
import kz.rallerel.android.infobus.entity.City;
import kz.rallerel.android.infobus.entity.Route;
import kz.rallerel.android.infobus.entity.RoutePath;
import kz.rallerel.android.infobus.entity.Station;
import kz.rallerel.android.infobus.entity.Transit;
import kz.rallerel.android.infobus.threads.LoadBusThread;
import kz.rallerel.android.infobus.threads.LoadCityThread;
import kz.rallerel.android.infobus.threads.LoadRoutesThread;
import kz.rallerel.android.infobus.utils.ServerGateway;
import kz.rallerel.android.infobus.utils.SettingsManager;
import kz.rallerel.android.infobus.utils.Utils;

/**
 * Display activity for bus navigator
 */
public class BusNavigatorActivity extends AppCompatActivity implements GoogleMap.OnInfoWindowClickListener {

    private static final String TAG = "BusNavigatorActivity";

    /**
     * Request codes for startActivityForResult; of these, only ACTION_SET_SETTINGS is started and
     * handled in this class.
     */
    public static final int ACTION_SET_SETTINGS = 1; //Код запроса для настройки
    public static final int ACTION_VIEW_ROUTES = 4; //Код запроса для просмотра маршрутов
    public static final int ACTION_VIEW_STATIONS = 5; //Код запроса для просмотра остановок
    public static final int ACTION_SELECT_ROUTE_FILTER = 2; //код запроса для фильтра выбора маршрутов
    public static final int ACTION_SELECT_STATION_FILTER = 3; //код запроса для фильтра выбора остановок

    /**
     * Intent extra keys; KEY_SELECTED_ROUTE carries a serialized List<Route>, KEY_SELECTED_STATION
     * a Station, KEY_ROUTE_PATH a RoutePath, and the two point keys LatLng parcelables, while
     * KEY_NEXT_INTENT names the screen class to open after the filter.
     */
    public static final String KEY_SELECTED_ROUTE = "kz.rallerel.android.infobus.selectedRoute";
    public static final String KEY_SELECTED_STATION = "kz.rallerel.android.infobus.selectedStation";
    public static final String KEY_SELECTED_CITY = "kz.rallerel.android.infobus.selectedCity";
    public static final String KEY_SELECTED_CITY_LOCATION = "kz.rallerel.android.infobus.selectedCityLocation";
    public static final String KEY_SERVICE_URL = "kz.rallerel.android.infobus.serviceURL";
    public static final String KEY_NEXT_INTENT = "kz.rallerel.android.infobus.nextIntent";
    public static final String KEY_ROUTE_PATH = "kz.rallerel.android.infobus.routePath";
    public static final String KEY_ROUTE_PATH_FROM_POINT = "kz.rallerel.android.infobus.routePathFromPoint";
    public static final String KEY_ROUTE_PATH_TO_POINT = "kz.rallerel.android.infobus.routePathToPoint";

    /**
     * Request codes for the Play services error dialog, speech recognition and the two location
     * permission requests; onRequestPermissionsResult handles only the fine-location code, so the
     * coarse one reaches its default branch.
     */
    static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 10;
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 11;
    private static final int REQUEST_CODE_ACCESS_FINE_LOCATION_ASK_PERMISSIONS = 12;
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION_ASK_PERMISSIONS = 13;
    /**
     * Period of the bus refresh timer; because the first run has no delay, buses reload right
     * after start and then every five seconds.
     */
    private static final int REFRESH_TIMER_INTERVAL = 5000; // 5 sec in ms

    private Tracker mTracker;
    /**
     * Stays null until onMapReady delivers the map, so the null checks skip map work before that
     * point.
     */
    private GoogleMap mMap = null;

    /**
     * Last city loaded by a LoadCityThread; it is replaced on each checkCity and after a city
     * change in settings.
     */
    private City city;
    private List<City> cities = null;
    private Map<Long, Route> routes = new HashMap<>();              //map of routes with route ID as key
    /**
     * Latest list from any LoadBusThread; each route's response overwrites it, so it holds only
     * the most recently answered route's buses.
     */
    private List<Bus> buses = null;
    /**
     * Order matters: a route's position in this list picks its entry in colors and is the index
     * passed to loadBus and addBusOverlay.
     */
    private List<Route> selectedRoutes = new ArrayList<>(); //выбранный маршрут

    /**
     * Set to false in onPause and back to true in onResume; refreshData does nothing while it is
     * false, so a paused screen sends no bus requests.
     */
    private boolean isActive = true;

    private Timer refreshTimer;
    /**
     * True while a displayAlertDialog dialog is showing, so a second message is not stacked on top
     * and can only appear on a later call.
     */
    private boolean alertDialogOpen;
    // set when the user denies location, so that resuming does not ask again
    private boolean locationPermissionDenied = false;

    private String serviceURL = null;                                       //to use for http requests

    /**
     * Hashes of messages the user confirmed with OK; the list lives only in memory, so it starts
     * empty again when the activity is recreated.
     */
    private List<String> displayedMessages = new ArrayList<>();             //list of disaplyed messages (hashes)

    //key is IMEI of the bus
    private Map<String, Marker> busMarkers = new HashMap<>();

    //key is marker of the station
    private Map<Marker, Station> stationMarkers = new HashMap<>();
    /**
     * Both flags are recomputed on each zoom change in the camera idle listener, and they also set
     * the starting visibility of stop markers added later.
     */
    private boolean stationMarkerVisible = false;                           //are station markers are visible
    private boolean favoriteStationMarkerVisible = false;                   //visibility for station markers, but only for favorites
    /**
     * Starts at -1, which no real zoom level equals, so the first camera idle always computes the
     * visibility flags.
     */
    private float previousZoomLevel = -1;

    private Bitmap arrow;

    private LocationListener locationListener;

    /**
     * Sliding panel that hosts StationFragment; it is hidden on each resume and anchored when a
     * stop marker is tapped.
     */
    private SlidingUpPanelLayout mSlidingUpPanelLayout;

    /**
     * This listener is triggered when the camera has stopped moving.
     * Updates station marker visibility by zoom level and fetches stations of the visible region.
     */
    private GoogleMap.OnCameraIdleListener mCameraIdleListener = new GoogleMap.OnCameraIdleListener() {

        @Override
        public void onCameraIdle() {

            if (mMap != null) {
                float newZoomLevel = mMap.getCameraPosition().zoom;

                // Visibility is recomputed only when the zoom changed; a pure pan keeps the flags
                // and only reloads stops below.
                if (previousZoomLevel != newZoomLevel) {

                    // Zoom is divided by the number of zoom levels. For example, with min 2 and
                    // max 21 the divisor is 20, so zoom 14 gives 0.7 and shows all stops, while
                    // zoom 12 gives 0.6 and shows favorites only.
                    stationMarkerVisible = newZoomLevel / (mMap.getMaxZoomLevel() - mMap.getMinZoomLevel() + 1) >= 0.7f; //at least 70% should be zoomed in

                    favoriteStationMarkerVisible = newZoomLevel / (mMap.getMaxZoomLevel() - mMap.getMinZoomLevel() + 1) >= 0.6f; //at least 60% should be zoomed in, shows only favorite stations

                    // Update visibility of station markers
                    for (Map.Entry<Marker, Station> entry : stationMarkers.entrySet()) {
                        // Favorites use the lower threshold, so they appear before ordinary stops
                        // when zooming in and vanish after them when zooming out.
                        if (entry.getValue().isFavorite()) {
                            entry.getKey().setVisible(favoriteStationMarkerVisible);
                        } else {
                            entry.getKey().setVisible(stationMarkerVisible);
                        }
                    }
                }

                previousZoomLevel = newZoomLevel;

            }

            // Runs after every camera stop, whether or not the zoom changed, so panning loads the
            // stops of the new area and drops those that left it.
            fetchStations(mMap.getProjection().getVisibleRegion().latLngBounds);
        }
    };

    /**
     * Route colors by position in selectedRoutes, used for the polyline and the bus arrow outline;
     * the array has five entries.
     */
    private int[] colors = new int[]{
            Color.argb(255, 204, 0, 0), Color.argb(255, 102, 153, 0),
            Color.argb(255, 102, 51, 204), Color.argb(255, 0, 102, 204),
            Color.argb(255, 255, 136, 0)
    };

    /**
     * Marker drawables in the same color order as colors; getBusIconResourceId picks from this
     * array.
     */
    private int[] navigationIcons = new int[]{
            R.drawable.navigation_drop_red,
            R.drawable.navigation_drop_green,
            R.drawable.navigation_drop_purple,
            R.drawable.navigation_drop_blue,
            R.drawable.navigation_drop_yellow
    };

    /**
     * Variants of navigationIcons kept in the same color order.
     */
    private int[] invalidAdaptedNavigationIcons = new int[]{
            R.drawable.navigation_drop_red_invalid,
            R.drawable.navigation_drop_green_invalid,
            R.drawable.navigation_drop_purple_invalid,
            R.drawable.navigation_drop_blue_invalid,
            R.drawable.navigation_drop_yellow_invalid
    };

    GoogleMap.OnMarkerClickListener mMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(final Marker marker) {
            // Only stop markers open the panel; bus and route path markers are not keys of
            // stationMarkers, so for them the map's default handling runs alone.
            if (marker != null && stationMarkers.containsKey(marker)) {
                Station station = stationMarkers.get(marker);

                final StationFragment stationFragment = new StationFragment();
                // The close button hides the panel and calls onPause on the fragment itself; the
                // fragment stays in the container.
                stationFragment.setOnCloseButtonClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        mSlidingUpPanelLayout.setPanelState(PanelState.HIDDEN);
                        stationFragment.onPause();
                    }
                });

                stationFragment.setOnStationHitsChangeListener(new StationFragment.OnStationHitsChangeListener() {
                    @Override
                    public void onHitsChange(long cityId, long stationId, long hits) {
                        // Finds the changed stop by station and city ID, stores the new hit count
                        // on its Station and picks the icon from isFavorite again; only the first
                        // match is updated.
                        for (Map.Entry<Marker, Station> entry : stationMarkers.entrySet()) {
                            if (entry.getValue().getId() == stationId && entry.getValue().getCityId() == cityId) {

                                entry.getValue().setHits(hits);
                                entry.getKey().setIcon(BitmapDescriptorFactory.fromResource(entry.getValue().isFavorite() ? R.drawable.favorite_busstop : R.drawable.busstop));
                                break;
                            }
                        }
                    }
                });

                // Arguments for StationFragment: the stop's fields, the selected city, the service
                // URL and the whole Station as a Serializable.
                Bundle args = new Bundle();
                args.putLong("stationId", station.getId());
                args.putString("stationName", station.getName());
                args.putString("stationDescription", station.getDescription());
                args.putLong(KEY_SELECTED_CITY, getSelectedCity());
                args.putString(KEY_SERVICE_URL, serviceURL);
                args.putSerializable(KEY_SELECTED_STATION, station);

                stationFragment.setArguments(args);

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                // Replaces whatever fragment the panel held and records this on the back stack, so
                // Back returns to the previous panel content.
                transaction.replace(R.id.sliding_fragment_container, stationFragment);
                transaction.addToBackStack(null);
                transaction.commit();

                // The anchor point is set first, so that the panel anchors there and does not
                // slide to the previous anchor (at first the top).
                mSlidingUpPanelLayout.setAnchorPoint(0.4f);
                mSlidingUpPanelLayout.setPanelState(PanelState.ANCHORED);

            }

            // Returning false lets the map run its default marker handling as well, moving the
            // camera and opening the info window.
            return false;
        }
    };

    /**
     * onTimerTick posts this to the UI thread, so refreshData and every map call it leads to run
     * there.
     */
    private Runnable Timer_Tick = new Runnable() {
        @Override
        public void run() {
            //This method runs in the same thread as the UI.
            refreshData();
        }
    };

    /**
     * The layout must be set before the panel and the map fragment are looked up. The timer's
     * first tick is queued on the UI thread, so it runs only after onCreate returns.
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        mSlidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        // Only starts the asynchronous map request here; onMapReady completes the setup later.
        setUpMapIfNeeded();

        // The DatabaseManager singleton must exist before any stop or geometry query, such as
        // those from the camera idle listener and onRouteChanged.
        DatabaseManager.initializeInstance(DatabaseSQLiteOpenHelper.getInstance(getApplicationContext()));

        // The service URL lives in this activity's private preferences, a separate file from the
        // default shared preferences that hold city data; onActivityResult writes it after a city
        // change.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        serviceURL = settings.getString("serviceURL", "https://transit-service.example");

        Log.i(TAG, "selectedCity " + getSelectedCity());

        startTimer();

        // Fills routes for the city stored now; when no city is chosen yet, getSelectedCity passes
        // null.
        loadRoutes();

        // The tracker is fetched here, before onResume sends the first screen view with it.
        mTracker = Application.getInstance().getDefaultTracker();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The refresh timer runs from onCreate on and goes with the activity.
        refreshTimer.cancel();
    }

    /**
     * Reads the city ID from the default shared preferences, where it is stored as a string; the
     * default "0" and a stored 0 both map to null, meaning no city chosen.
     */
    private Long getSelectedCity() {

        Long selectedCity = Long.valueOf(PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .getString("prefCity", "0"));

        if (selectedCity == 0) {
            selectedCity = null;
        }

        return selectedCity;
    }

    /**
     * Defaults to true when the setting was never written, so saved routes are restored unless the
     * user turned this off.
     */
    private boolean getSaveSelectedRoutes() {
        return PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .getBoolean("prefSaveSelectedRoutes", true);
    }

    /**
     * Defaults to true; when on, addBusOverlay widens the label and adds the invalid_adapted icon
     * for buses flagged isInvalidAdapted.
     */
    private boolean getDisplayInvalidAdapted() {
        return PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .getBoolean("prefDisplayInvalidAdapted", true);
    }

    /**
     * Zooms to level 12 over the stored city location; it does nothing until both the map exists
     * and a location has been saved.
     */
    private void moveMapCenterToSelectedCity() {
        LatLng cityLatLng = getSelectedCityLocation();

        if (cityLatLng != null && mMap != null) {
            mapAnimateCamera(CameraUpdateFactory.newLatLngZoom(cityLatLng, 12f));
        }
    }

    /**
     * onActivityResult stores the coordinates as floats. A zero in either one counts as unset, so
     * a stored latitude of 43.2 with longitude 0 also returns null.
     */
    private LatLng getSelectedCityLocation() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        double lat = prefs.getFloat("prefCityLat", 0);
        double lng = prefs.getFloat("prefCityLng", 0);

        if (lat != 0 && lng != 0) {
            return new LatLng(lat, lng);
        } else {
            return null;
        }
    }

    /**
     * Loads the selected city in the background; on the UI thread it shows the city's message once
     * and fills prefCityName if that is still empty. displayRoute calls this, so it repeats each
     * time routes are displayed.
     */
    private void checkCity() {
        final Long cityId = getSelectedCity();

        if (cityId == null) {
            return;
        }

        // The no-argument Handler binds to the Looper of the thread that creates it, here the UI
        // thread, so handleMessage can show dialogs and write preferences.
        LoadCityThread loadCityThread = new LoadCityThread(new Handler() {

            public void handleMessage(Message msg) {

                city = (City) msg.getData().getSerializable("city");

                if (city != null && city.isDisplayMessage()) {

                    Log.i(TAG, "cityId:" + String.valueOf(cityId) + ", message:" + city.getMessage());

                    displayAlertDialog("", city.getMessage());
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

                // Only fills in a missing name, so a name saved after a city change is kept.
                if (city != null && TextUtils.isEmpty(prefs.getString("prefCityName", ""))) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("prefCityName", city.getName());
                    editor.commit();
                }

            }
        });

        loadCityThread.setServiceURL(serviceURL);

        loadCityThread.setCityId(cityId);

        loadCityThread.start();
    }

    /**
     * Replaces the routes map with the city's full route list once LoadRoutesThread posts it; the
     * thread is given the city, service URL, context and settings before it starts.
     */
    private void loadRoutes() {

        LoadRoutesThread loadRoutesThread = new LoadRoutesThread(new Handler() {

            public void handleMessage(Message msg) {

                routes.clear();

                List<Route> routeList = (List<Route>) msg.getData().getSerializable("routeList");

                for (Route route : routeList) {
                    routes.put(route.getRouteId(), route);
                }
            }
        });

        loadRoutesThread.setCityId(getSelectedCity());
        loadRoutesThread.setServiceURL(serviceURL);
        loadRoutesThread.setContext(this);

        loadRoutesThread.setSettings(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

        loadRoutesThread.start();
    }

    /**
     * Shows a dialog with a neutral OK button at most once per distinct message per activity
     * instance. The message is hashed by Utils.sha512, or by String.hashCode if that throws, and
     * the hash is recorded only when OK is pressed.
     */
    public void displayAlertDialog(String title, String message) {
        String messageHash;

        try {
            messageHash = Utils.sha512(message);
        } catch (Exception e) {
            messageHash = String.valueOf(message.hashCode());
        }

        //пока нет других активных диалоговых окон и текущее сообщение еще не отображалось
        if (!alertDialogOpen && !displayedMessages.contains(messageHash)) {
            // Set before show, so any call made while this dialog is up does not show its message.
            alertDialogOpen = true;

            final String finalMessageHash = messageHash;
            new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNeutralButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            alertDialogOpen = false;

                            // Only the OK path records the hash, so a message confirmed with OK
                            // never shows again in this instance.
                            displayedMessages.add(finalMessageHash);
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface d) {
                            // Back or a tap outside closes it without recording the message.
                            alertDialogOpen = false;
                        }
                    }).show();
        }
    }

    /**
     * Stores the new intent so the next onResume reads its route, station and route path extras
     * through setUpMapIfNeeded and displayRoute; without setIntent, getIntent would keep returning
     * the launch intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
    }

    /**
     * When the map already exists, the intent's routes are displayed at once. Otherwise the
     * fragment is asked for the map, and the listener setup, styling, centering and route display
     * happen in onMapReady.
     */
    private synchronized void setUpMapIfNeeded() {

        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);

            // Instantiate a map.
            if (mapFragment != null)
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        mMap = googleMap;

                        if (mMap != null) {
                            Log.d(TAG, "mMap initialized");

                            // Listeners are attached before the first camera move, so the idle
                            // event after centering already loads stops.
                            mMap.setOnInfoWindowClickListener(BusNavigatorActivity.this);

                            mMap.setOnMarkerClickListener(mMarkerClickListener);

                            mMap.setOnCameraIdleListener(mCameraIdleListener);

                            //styling
                            boolean success = mMap.setMapStyle(new MapStyleOptions(getString(R.string.map_style_json)));

                            // setMapStyle returns false when the JSON from the string resource
                            // cannot be parsed; the map then keeps its default look and only a log
                            // entry records it.
                            if (!success) {
                                Log.e(TAG, "Style parsing failed.");
                            }
                            //end styling

                            moveMapCenterToSelectedCity();

                            if (isLocationPermissionAvailable()) {
                                enableMyLocation();
                            }

                            // Route display waits for the map here because onRouteChanged and the
                            // overlays need mMap to draw.
                            displayRoute(getIntent());
                        }
                    }

                });
        } else {
            // Reached on each resume once the map exists, so routes from a new intent are drawn
            // again here.
            displayRoute(getIntent());
        }
    }

    /**
     * Play services are checked first, since a failure can finish the activity. With no city
     * stored, the settings screen opens and its result arrives in onActivityResult. When the map
     * already exists, setUpMapIfNeeded sets the intent's routes before
     * displaySelectedRoutesIfNeeded runs, and the restore then sees a non-empty selection and
     * stays out.
     */
    @Override
    protected void onResume() {
        super.onResume();

        checkPlayServices();

        Log.i(TAG, "Setting screen name: " + BusNavigatorActivity.class.getSimpleName());
        mTracker.setScreenName(BusNavigatorActivity.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        //перейти на экран настройки
        if (getSelectedCity() == null) {
            startActivityForResult(new Intent(this, SettingActivity.class), ACTION_SET_SETTINGS);
        }

        isActive = true;

        setUpMapIfNeeded();

        if (isLocationPermissionAvailable()) {
            enableMyLocation();
        }

        displaySelectedRoutesIfNeeded();

        // The stop panel starts hidden whenever the screen returns, even if it was open before the
        // pause.
        mSlidingUpPanelLayout.setPanelState(PanelState.HIDDEN);

        Log.i(TAG, "Activity started");
    }

    /**
     * Pausing stops timer-driven bus requests through isActive and turns off the location layer;
     * the Timer itself keeps ticking until onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();

        isActive = false;

        if (isLocationPermissionAvailable()) {
            disableMyLocation();
        }

        Log.i(TAG, "Activity paused");
    }

    /**
     * This check is not passive. When permission is missing it shows a rationale or starts the
     * request and returns false; the answer arrives later in onRequestPermissionsResult. Both
     * onResume and onPause call it, so once the user has denied it, it is not asked again.
     */
    private boolean isLocationPermissionAvailable() {
        boolean result = false;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED && locationPermissionDenied) {
            return false;
        }

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
                showMessageOKCancel(getString(R.string.allow_to_access_location),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(BusNavigatorActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        REQUEST_CODE_ACCESS_FINE_LOCATION_ASK_PERMISSIONS);
                            }
                        });
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_ACCESS_FINE_LOCATION_ASK_PERMISSIONS);
            }

        } else {

            result = true;
        }

        return result;
    }

    /**
     * Only the fine location request is handled here; a denial sets locationPermissionDenied, so
     * later resumes stop asking. Other codes, the coarse location one included, go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ACCESS_FINE_LOCATION_ASK_PERMISSIONS: {
                // An empty result array means the request was interrupted, and it counts as a
                // denial here.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    enableMyLocation();

                } else {

                    locationPermissionDenied = true;
                    Toast.makeText(BusNavigatorActivity.this, getString(R.string.access_to_location_denied), Toast.LENGTH_SHORT)
                            .show();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Does nothing until the map is ready; callers check the permission first, since
     * setMyLocationEnabled needs it.
     */
    private void enableMyLocation() {
        if (mMap != null) {
            mMap.setMyLocationEnabled(true);
        }
    }

    private void disableMyLocation() {
        if (mMap != null) {
            mMap.setMyLocationEnabled(false);
        }
    }

    /**
     * Cancel has no listener and just closes the dialog, so the permission stays unrequested until
     * the next check.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new androidx.appcompat.app.AlertDialog.Builder(BusNavigatorActivity.this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), okListener)
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show();
    }

    /**
     * Check that Google Play services is available
     */
    private boolean checkPlayServices() {
        // A recoverable error shows the Play services dialog, whose result comes back under
        // REQUEST_CODE_RECOVER_PLAY_SERVICES; any other error ends the activity. Returns true only
        // on SUCCESS.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                showErrorDialog(resultCode);
            } else {
                Toast.makeText(this, getText(R.string.device_is_not_supported), Toast.LENGTH_LONG)
                        .show();
                finish();
            }
            return false;
        }
        return true;
    }

    void showErrorDialog(int code) {
        GooglePlayServicesUtil.getErrorDialog(code, this, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
    }

    /**
     * When the intent carries a route list, it replaces the current selection and the map is
     * redrawn; checkCity runs in either case. The restore and voice paths also call this, with
     * Intents they build themselves.
     */
    private void displayRoute(Intent intent) {

        if (intent != null && intent.hasExtra(KEY_SELECTED_ROUTE)) {
            selectedRoutes = (List<Route>) intent.getSerializableExtra(KEY_SELECTED_ROUTE);

            onRouteChanged();
        }

        checkCity();
    }

    /**
     * Reloads the city's routes, keeps those whose IDs were saved through SettingsManager, and
     * passes them to displayRoute in a new Intent. That intent carries only the routes;
     * addRouteOverlay and addRoutePathOverlay still read the activity's own intent.
     */
    private void displaySelectedRoutesIfNeeded() {

        if (!getSaveSelectedRoutes()) {
            return;
        }

        final List<Long> selectedRoutesIds = SettingsManager.getSelectedRouteIds();

        // Restores saved routes only when nothing is selected yet, so a selection from the intent
        // is kept.
        if (!selectedRoutesIds.isEmpty() && selectedRoutes.isEmpty()) {

            LoadRoutesThread loadRoutesThread = new LoadRoutesThread(new Handler() {

                public void handleMessage(Message msg) {

                    List<Route> routeList = (List<Route>) msg.getData().getSerializable("routeList");

                    // The result keeps the order of routeList, not of the saved IDs, and that
                    // order decides each route's color.
                    List<Route> selectedRouteList = new ArrayList<>();

                    for (Route route : routeList) {
                        if (selectedRoutesIds.contains(route.getRouteId())) {
                            selectedRouteList.add(route);
                        }
                    }

                    if (!selectedRouteList.isEmpty()) {

                        Intent intent = new Intent();

                        intent.putExtra(KEY_SELECTED_ROUTE, (Serializable) selectedRouteList);

                        displayRoute(intent);
                    }
                }
            });

            loadRoutesThread.setCityId(getSelectedCity());
            loadRoutesThread.setServiceURL(serviceURL);
            loadRoutesThread.setContext(this);

            loadRoutesThread.setSettings(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

            loadRoutesThread.start();
        }
    }

    /**
     * Selects every route whose number equals the given text exactly, so two routes with the same
     * number are both shown. A null or empty number, or an empty route list, leaves the current
     * selection as it is.
     */
    private void displayRouteByVoiceInput(final String routeNumber) {

        LoadRoutesThread loadRoutesThread = new LoadRoutesThread(new Handler() {

            public void handleMessage(Message msg) {

                List<Route> routeList = (List<Route>) msg.getData().getSerializable("routeList");

                if (routeNumber != null && !routeNumber.isEmpty() && routeList != null && !routeList.isEmpty()) {

                    List<Route> selectedRouteList = new ArrayList<>();

                    for (Route route : routeList) {
                        if (route.getRouteNumber() != null && route.getRouteNumber().equals(routeNumber)) {
                            selectedRouteList.add(route);
                        }
                    }

                    if (!selectedRouteList.isEmpty()) {

                        Intent intent = new Intent();

                        intent.putExtra(KEY_SELECTED_ROUTE, (Serializable) selectedRouteList);

                        displayRoute(intent);
                    }
                }
            }
        });

        loadRoutesThread.setCityId(getSelectedCity());
        loadRoutesThread.setServiceURL(serviceURL);
        loadRoutesThread.setContext(this);

        loadRoutesThread.setSettings(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

        loadRoutesThread.start();
    }

    /**
     * Initiate the app's main menu
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.general_menu, menu);

        return true; //после true пункты меню показываются.
    }

    /**
     * Process menu selection on created menu
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        // Each handled item returns true to consume the event; unknown items go to the superclass.
        switch (item.getItemId()) {

            case R.id.stations_item:
                Log.i(TAG, "stations menu selected");

                //Задействуем сначала фильтр
                intent = new Intent(this, FilterListActivity.class);
                // Both stops and routes open FilterListActivity first; KEY_NEXT_INTENT passes the
                // list screen to go to next as a Class, which is Serializable.
                intent.putExtra(KEY_SELECTED_CITY, getSelectedCity());
                intent.putExtra(KEY_SERVICE_URL, serviceURL);
                intent.putExtra(KEY_NEXT_INTENT, StationListActivity.class);

                startActivity(intent);

                return true;

            case R.id.routes_item:

                Log.i(TAG, "routes menu selected");

                //Задействуем сначала фильтр
                intent = new Intent(this, FilterListActivity.class);
                intent.putExtra(KEY_SELECTED_CITY, getSelectedCity());
                intent.putExtra(KEY_SERVICE_URL, serviceURL);
                intent.putExtra(KEY_NEXT_INTENT, RouteListActivity.class);

                startActivity(intent);

                return true;

            case R.id.search_item:

                Log.i(TAG, "search menu selected");

                // Route search receives the city location only when one has been saved, so the
                // receiving screen has to cope without it.
                Intent searchIntent = new Intent(this, RouteSearchActivity.class);

                searchIntent.putExtra(KEY_SELECTED_CITY, getSelectedCity());

                LatLng cityLatLng = getSelectedCityLocation();

                if (cityLatLng != null) {

                    searchIntent.putExtra(KEY_SELECTED_CITY_LOCATION, cityLatLng);

                }

                searchIntent.putExtra(KEY_SERVICE_URL, serviceURL);

                startActivity(searchIntent);

                return true;

            case R.id.settings_item:

                Log.i(TAG, "settings menu selected");

                startActivityForResult(new Intent(this, SettingActivity.class), ACTION_SET_SETTINGS);

                return true;
            case R.id.exit_item:
                Log.i(TAG, "exit menu selected");

                // Exit opens the home screen instead of finishing, so this activity stays in its
                // task.
                Intent exitIntent = new Intent(Intent.ACTION_MAIN);
                exitIntent.addCategory(Intent.CATEGORY_HOME);
                exitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(exitIntent);

                return true;
            case R.id.voice_search_item:

                actionVoiceSearch();

                return true;
            case R.id.privacy_item:

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://transit-service.example/policies/privacy/"));
                startActivity(i);

                return true;

            case R.id.feedback_item:

                // The subject's city name comes from prefCityName, saved by checkCity or after a
                // city change; it is empty if neither has run.
                String city = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                        .getString("prefCityName", "");

                final String email = getString(R.string.feedback_email);

                String subject = getString(R.string.feedback_subject, city);

                String chooserTitle = getString(R.string.feedback_chooser_title);

                // The address is set in the mailto URI with its query parameters and again in the
                // EXTRA_EMAIL and EXTRA_SUBJECT extras, so mail apps that read either source get
                // it.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("mailto:" + email).buildUpon()
                                .appendQueryParameter("mailto" , email)
                                .appendQueryParameter("to", email)
                                .appendQueryParameter("email", email)
                                .appendQueryParameter("subject", subject)
                                .build());

                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                // The chooser lists only apps that handle ACTION_SENDTO with a mailto URI.
                startActivity(Intent.createChooser(emailIntent, chooserTitle));

                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Executes after action selection on settings
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles the results of settings, Play services recovery and voice recognition; other
        // codes go to the default branch.
        super.onActivityResult(requestCode, resultCode, intent);

        Log.d(TAG, "onActivityResult() requestCode=" + requestCode + ", resultCode=" + resultCode);

        switch (requestCode) {

            case ACTION_SET_SETTINGS:

                // A cancelled settings screen changes nothing; the old city and routes stay.
                if (resultCode != RESULT_OK) {
                    return;
                }

                //Занесем в настройки значения
                if (resultCode == RESULT_OK && intent.hasExtra("selectedCityId")) { //Если выбран город

                    final Long selectedCityId = intent.getLongExtra("selectedCityId", 0);
                    Log.d(TAG, "onActivityResult() selectedCityId " + selectedCityId);

                    // The LoadCityThread below uses the new service URL at once, and it is saved
                    // for the next onCreate.
                    if (intent.hasExtra("selectedCityServiceURL")) {
                        serviceURL = intent.getStringExtra("selectedCityServiceURL");
                        Log.d(TAG, "onActivityResult() selectedCityURL " + serviceURL);

                        //Save to preferences
                        SharedPreferences settings = getPreferences(MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();

                        editor.putString("serviceURL", serviceURL);

                        // Commit the edits!
                        editor.commit();
                    }

                    // Switching city drops all route state: the selection, the route extra on the
                    // current intent so the next resume does not redraw it, the subtitle, the
                    // saved IDs, the map overlays and both marker maps.
                    if (selectedCityId != null && selectedCityId != 0) {

                        selectedRoutes.clear();

                        Intent currentIntent = getIntent();

                        if (currentIntent != null) {
                            if (currentIntent.hasExtra(KEY_SELECTED_ROUTE)) {
                                currentIntent.removeExtra(KEY_SELECTED_ROUTE);
                            }
                        }

                        setSelectedRouteNameText("");

                        SettingsManager.saveSelectedRouteIds(new ArrayList<Long>());

                        if (mMap != null) {
                            mMap.clear();
                        }

                        busMarkers.clear();

                        stationMarkers.clear();

                        LoadCityThread loadCityThread = new LoadCityThread(new Handler() {

                            public void handleMessage(Message msg) {

                                city = (City) msg.getData().getSerializable("city");

                                // The city is stored only when its coordinates and name are all
                                // present; getSelectedCityLocation reads these float values back.
                                if (city != null && city.getLat() != null && city.getLon() != null && city.getName() != null) {

                                    Log.d(TAG, "onActivityResult() selectedCityId " + selectedCityId + " locate map to city");

                                    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                    SharedPreferences.Editor ed = mPrefs.edit();
                                    ed.putFloat("prefCityLat", city.getLat().floatValue());
                                    ed.putFloat("prefCityLng", city.getLon().floatValue());
                                    ed.putString("prefCityName", city.getName());
                                    ed.commit();

                                    if (mMap != null) {

                                        final Double cityLat = city.getLat();
                                        final Double cityLon = city.getLon();

                                        // The camera moves twice: right away, and again once the
                                        // map has finished loading, in case the first move comes
                                        // before the map can show it.
                                        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                                            @Override
                                            public void onMapLoaded() {

                                                mapAnimateCamera(CameraUpdateFactory
                                                        .newLatLngZoom(ServerGateway.getGeoPoint(cityLat, cityLon), 12f));
                                            }
                                        });


                                        try {

                                            mapAnimateCamera(CameraUpdateFactory
                                                    .newLatLngZoom(ServerGateway.getGeoPoint(cityLat, cityLon), 12f));

                                        } catch (Exception e) {

                                            Log.w(TAG, e.getMessage());
                                        }


                                    }
                                }
                            }
                        });

                        loadCityThread.setServiceURL(serviceURL);

                        loadCityThread.setCityId(selectedCityId);

                        loadCityThread.start();
                    }

                } //if selectedCity

                break;

            case REQUEST_CODE_RECOVER_PLAY_SERVICES:

                // Only a cancelled recovery dialog ends the activity; for other results the next
                // onResume checks Play services again.
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, getString(R.string.google_play_services_must_be_installed), Toast.LENGTH_SHORT).show();
                    finish();
                }

                break;
            // On success the first recognized phrase is passed on; each RecognizerIntent error
            // code gets its own toast, and a cancel or any code not listed shows nothing.
            case VOICE_RECOGNITION_REQUEST_CODE:

                //Если голосовой ввод завершен успешно
                if (resultCode == RESULT_OK) {
                    // The first phrase is the recognizer's most confident one; only that phrase,
                    // passed through Utils.getOnlyNumerics, is matched against route numbers.
                    ArrayList<String> textMatchList = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    if (!textMatchList.isEmpty()) {

                        Log.i(TAG, "match items: " + Arrays.toString(textMatchList.toArray()));

                        String routeNumber = Utils.getOnlyNumerics(textMatchList.get(0));

                        Log.i(TAG, "matched route number:" + routeNumber);

                        displayRouteByVoiceInput(routeNumber);
                    }
                }
                //если есть ошибки нужно их вывести
                else if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR) {
                    showToastMessage(getString(R.string.voice_recognition_result_audio_error));
                } else if (resultCode == RecognizerIntent.RESULT_CLIENT_ERROR) {
                    showToastMessage(getString(R.string.voice_recognition_result_client_error));
                } else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR) {
                    showToastMessage(getString(R.string.voice_recognition_result_network_error));
                } else if (resultCode == RecognizerIntent.RESULT_NO_MATCH) {
                    showToastMessage(getString(R.string.voice_recognition_result_no_match));
                } else if (resultCode == RecognizerIntent.RESULT_SERVER_ERROR) {
                    showToastMessage(getString(R.string.voice_recognition_result_server_error));
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        } //switch
    }

    void showToastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Animates the map camera; if that fails, moves the camera after the map view has been laid out
     */
    private void mapAnimateCamera(final CameraUpdate cameraUpdate) {

        if (mMap != null) {

            try {
                // animateCamera can throw IllegalStateException for a bounds update made before
                // the map view has a size; the catch below handles that case.
                mMap.animateCamera(cameraUpdate);
            } catch (Exception e) {

                Log.w(TAG, e.getMessage());

                //if map not loaded wait when loaded
                final View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();

                // The listener removes itself on its first call, so the camera moves once after
                // layout and later layouts leave the user's camera alone; the SDK check picks the
                // removal method that exists on older releases.
                if (mapView.getViewTreeObserver().isAlive()) {
                    mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {

                                @Override
                                public void onGlobalLayout() {

                                    // Remove the listener to prevent
                                    // position reset on camera move.

                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    } else {
                                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    }

                                    mMap.moveCamera(cameraUpdate);

                                }
                            });
                }
            }

        }
    }

    /**
     * Object Refresh timer initialization
     */
    private void startTimer() {
        // Timer runs the task on its own background thread, first at once and then every
        // REFRESH_TIMER_INTERVAL ms; one Timer is created per activity and cancelled in onDestroy.
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                onTimerTick(); // method to call in specific intervals...
            }
        }, 0, REFRESH_TIMER_INTERVAL);

    }

    /**
     * Processing handling on timer
     */
    private void onTimerTick() {
        // Moves from the Timer thread to the UI thread, since GoogleMap and its markers must be
        // used there.
        runOnUiThread(Timer_Tick);
    }

    /**
     * On each tick one LoadBusThread starts per selected route, with the list position as the
     * color index; with two routes that makes two requests every five seconds.
     */
    private void refreshData() {

        //Если активность на паузе или не выбран город, то не обновляем данные об автобусах
        if (!isActive || getSelectedCity() == null || selectedRoutes == null || selectedRoutes.isEmpty()) {
            return;
        }

        for (int i = 0; i < selectedRoutes.size(); i++) {

            Route route = selectedRoutes.get(i);

            loadBus(getSelectedCity(), route.getRouteId(), i, route.getRouteNumber());
        }
    }

    /**
     * Writes the action bar subtitle; does nothing when the activity has no action bar.
     */
    private void setSelectedRouteNameText(String routeName) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            getSupportActionBar().setSubtitle(routeName);
        }

    }

    /**
     * Redraws everything for selectedRoutes: it clears the map and marker maps, draws each route's
     * polyline, loads its buses at once instead of waiting for the timer, and sets the subtitle to
     * the joined route numbers, such as "12, 45" for two routes. Route path markers from the
     * intent are added at the end in every case.
     */
    public void onRouteChanged() {

        Log.d(TAG, "BusNavigatorActivity.onRouteChanged() " + "selectedRoute=" + selectedRoutes);

        //if route changed setSubtitle(routeName);
        boolean routeSelected = selectedRoutes != null;
        routeSelected &= !selectedRoutes.isEmpty();
        if (routeSelected) {

            if (mMap != null) {
                // clear() removes every overlay, including station and route path markers; the
                // route path markers are re-added at the end, the stations on the next camera idle.
                mMap.clear();
            }

            // The marker maps are cleared with the map, because clear() removes the markers they
            // point to.
            busMarkers.clear();
            stationMarkers.clear();

            StringBuilder selectedRouteNames = new StringBuilder();

            for (int i = 0; i < selectedRoutes.size(); i++) {

                final Route route = selectedRoutes.get(i);

                // Geometry comes from the Route when it carries one, otherwise from the local
                // database; the parsed points are stored back on the Route.
                String routeGeometry = route.getGeometry() != null ? route.getGeometry() : getRouteGeometry(getSelectedCity(), route.getRouteId());

                // A route without geometry gets no polyline, no bus load here and no subtitle
                // entry, but it keeps its index and its color.
                if (routeGeometry != null) {

                    route.setPoints(ServerGateway.parseStringLocation(routeGeometry));
                    addRouteOverlay(route.getPoints(), i);

                    loadBus(getSelectedCity(), route.getRouteId(), i, route.getRouteNumber());

                    selectedRouteNames.append(route.getRouteNumber());

                    if ((i + 1) < selectedRoutes.size()) {
                        selectedRouteNames.append(", ");
                    }
                } else {
                    Log.w(TAG, "geometry is null for route id=" + route.getRouteId());
                }

            }//for

            setSelectedRouteNameText(selectedRouteNames.toString());

        } else { //Если маршрут не выбран
            // Without routes the map is still cleared, so only the route path markers remain after
            // addRoutePathOverlay.
            if (mMap != null) {
                mMap.clear();
            }
            busMarkers.clear();
            stationMarkers.clear();

        }

        addRoutePathOverlay();
    }

    /**
     * Возвращает последнюю известную позицию
     */
    private Location getLastKnownLocation() {

        // Prefers the GPS provider when fine location is granted and falls back to the network
        // provider when coarse location is granted. Each missing permission starts a request
        // instead, and the result can be null, for example when neither provider has a cached
        // location.
        Location locationGPS = null;
        Location locationNetwork = null;

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        //По возможности ориентируемся на GPS-данные, чтобы узнать какие автобусы для нас ближайшие
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Log.d(TAG, "GPS_PROVIDER " + "loc=" + locationGPS);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_CODE_ACCESS_FINE_LOCATION_ASK_PERMISSIONS);
        }

        //Если локация GPS по неизвестным причинам отсутствует, используем локация Google-сервиса
        if (locationGPS == null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                Log.d(TAG, "NETWORK_PROVIDER " + "loc=" + locationNetwork);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_CODE_ACCESS_COARSE_LOCATION_ASK_PERMISSIONS);
            }
        }

        return locationGPS != null ? locationGPS : locationNetwork;
    }

    /**
     * Draws one route as a 5 px polyline in colors[index], then moves the camera: to the intent's
     * selected station at zoom 16 when there is one, otherwise to fit the route with 24 px
     * padding. Each call animates again, so with several routes the last route drawn sets the
     * final view.
     */
    private void addRouteOverlay(List<LatLng> geoPoints, int index) {

        if (geoPoints == null) {
            return;
        }

        if (mMap != null) {

            mMap.addPolyline(new PolylineOptions().addAll(geoPoints)
                    .width(5).color(colors[index]));
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // builder.build throws IllegalStateException when no point was included, so an empty list
        // must not reach it.
        boolean hasPoints = false;
        for (LatLng geoPoint : geoPoints) {
            builder = builder.include(geoPoint);
            hasPoints = true;
        }

        Intent intent = getIntent();

        if (intent != null && intent.hasExtra(KEY_SELECTED_STATION)) {
            Station station = (Station) intent.getSerializableExtra(KEY_SELECTED_STATION);

            mapAnimateCamera(CameraUpdateFactory.newLatLngZoom(
                    ServerGateway.getGeoPoint(station.getLat(), station.getLon()), 16f));

        } else if (hasPoints) { //only if there are points
            mapAnimateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 24)); //24 - padding (otherwise goes to the edge to device)
        }

    }

    /**
     * Adds a marker for each stop not yet on the map; duplicates are skipped through
     * containsValue, which scans all entries and compares with Station.equals. New markers take
     * the current visibility flags, so they match the zoom at once.
     */
    private void addStationOverlay(List<Station> stations) {
        if (stations == null || stations.size() <= 0) return;

        if (mMap != null) {

            for (Station station : stations) {

                if (stationMarkers.containsValue(station)) continue;

                LatLng position = ServerGateway.getGeoPoint(station.getLat(), station.getLon());

                final Marker marker = mMap.addMarker(new MarkerOptions()
                        .position(position)
                        .title(station.getName())
                        .snippet(station.getDescription())
                        .alpha(0.8f)
                        .visible(station.isFavorite() ? favoriteStationMarkerVisible : stationMarkerVisible)
                        .icon(BitmapDescriptorFactory.fromResource(station.isFavorite() ? R.drawable.favorite_busstop : R.drawable.busstop)));

                stationMarkers.put(marker, station);
            }
        }

    }

    /**
     * Draws the planned trip from the intent: each departure and arrival stop once, deduplicated
     * by station ID, in blue, plus a green start and a red destination marker. For transits A to B
     * and B to C, only A, B and C get markers. These markers are not in stationMarkers, so
     * fetchStations never removes them and tapping them opens no panel.
     */
    private void addRoutePathOverlay() {

        if (getIntent() != null && getIntent().hasExtra(KEY_ROUTE_PATH)) {

            RoutePath routePath = (RoutePath) getIntent().getSerializableExtra(KEY_ROUTE_PATH);

            Set<Long> stations = new HashSet<>();

            for (Transit transit : routePath.getTransits()) {

                Station departureStation = transit.getDepartureStation();

                if (!stations.contains(departureStation.getId())) {

                    addRoutePathStation(departureStation);

                    stations.add(departureStation.getId());
                }

                Station arrivalStation = transit.getArrivalStation();

                if (!stations.contains(arrivalStation.getId())) {

                    addRoutePathStation(arrivalStation);

                    stations.add(arrivalStation.getId());
                }
            }

        }

        if (getIntent() != null && getIntent().hasExtra(KEY_ROUTE_PATH_FROM_POINT)) {
            LatLng fromPoint = getIntent().getParcelableExtra(KEY_ROUTE_PATH_FROM_POINT);

            mMap.addMarker(new MarkerOptions()
                    .position(ServerGateway.getGeoPoint(fromPoint.latitude, fromPoint.longitude))
                    .title(getText(R.string.departure_point).toString())
                    .alpha(0.8f)
                    .visible(true)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_green)));
        }

        if (getIntent() != null && getIntent().hasExtra(KEY_ROUTE_PATH_TO_POINT)) {
            LatLng toPoint = getIntent().getParcelableExtra(KEY_ROUTE_PATH_TO_POINT);

            mMap.addMarker(new MarkerOptions()
                    .position(ServerGateway.getGeoPoint(toPoint.latitude, toPoint.longitude))
                    .title(getText(R.string.destination_point).toString())
                    .alpha(0.8f)
                    .visible(true)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_red)));
        }

    }

    private void addRoutePathStation(Station station) {
        mMap.addMarker(new MarkerOptions()
                .position(ServerGateway.getGeoPoint(station.getLat(), station.getLon()))
                .title(station.getName())
                .snippet(station.getDescription())
                .alpha(0.8f)
                .visible(true)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_blue)));
    }

    /**
     * Opens the shared database around a single query and closes it again; onCreate sets up the
     * DatabaseManager instance.
     */
    private List<Station> getStations(Long cityId, Long routeId) {

        List<Station> result = new ArrayList<>();

        DatabaseManager.getInstance().openDatabase();

        result = DatabaseManager.getInstance().getDatabaseHelper().getStations(cityId, routeId);

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    /**
     * Returns the stored geometry string of the route in that city, which onRouteChanged parses
     * with ServerGateway.parseStringLocation.
     */
    public String getRouteGeometry(Long cityId, Long routeId) {

        String geometry = null;

        DatabaseManager.getInstance().openDatabase();

        geometry = DatabaseManager.getInstance().getDatabaseHelper().getRouteGeometry(cityId, routeId);

        DatabaseManager.getInstance().closeDatabase();

        return geometry;
    }

    /**
     * Fetches one route's buses in the background and draws them with that route's index and
     * number. IDs that are null or 0 stop here; 0 is also the value getSelectedCity treats as no
     * city. The progress dialog is built without being shown, tied to the thread through
     * setThread, and hidden when the Handler runs.
     */
    private void loadBus(Long cityId, Long routeId, final int index, final String routeNumber) {

        Log.i(TAG, "loadBus() cityId:" + cityId + " routeId:" + routeId);

        //Предохранение от выполнения неумных задач
        if ((cityId == null) || (routeId == null) || (cityId == 0) || (routeId == 0)) {
            return;
        }

        final ThreadProgressDialog pDialog = showProgressDialog(false);

        // This Handler is made on the UI thread, so addBusOverlay runs there and can use mMap.
        LoadBusThread myThread = new LoadBusThread(new Handler() {

            public void handleMessage(Message msg) {

                // Разбор списка автобусов
                buses = (List<Bus>) msg.getData().getSerializable("busList");

                // A null list counts as a load error: a toast appears and the existing bus markers
                // stay where they were.
                if (buses == null) {

                    Log.i(TAG, "no bus data");

                    showMessage(getString(R.string.error_on_data_load));

                    pDialog.hide(); // Убираем контрол прогресс

                    return;
                }

                // Заносим автобусы на карту
                addBusOverlay(buses, index, routeNumber);

                // Скрываем диалог
                pDialog.hide();
            }
        });

        // Привязываем поток к диалогу
        pDialog.setThread(myThread);

        // Передаем в поток параметры
        myThread.setCityId(cityId);
        myThread.setRouteId(routeId);
        myThread.setServiceURL(serviceURL);

        // Запускаем поток
        myThread.start();
        Log.i(TAG, "start load bus thread");

    }

    /**
     * Loads the stops inside the visible bounds from the local database, removes markers that left
     * the bounds, then adds the new ones. Nothing happens when neither stop flag is set, so at low
     * zoom existing markers are only hidden, not removed.
     */
    public void fetchStations(LatLngBounds bounds) {

        if (mMap != null && bounds != null && (stationMarkerVisible || favoriteStationMarkerVisible)) {

            Log.i(TAG, "fetch Stations northeast=" + bounds.northeast.latitude + " " + bounds.northeast.longitude + ", southwest=" + bounds.southwest.latitude + " " + bounds.southwest.longitude);

            DatabaseManager.getInstance().openDatabase();

            // Passed as south latitude, north latitude, west longitude, east longitude.
            List<Station> stations = DatabaseManager.getInstance().getDatabaseHelper().getStationsNearby(getSelectedCity(), bounds.southwest.latitude, bounds.northeast.latitude, bounds.southwest.longitude, bounds.northeast.longitude);

            DatabaseManager.getInstance().closeDatabase();

            //удаление станций за пределами границ карты
            for (Iterator<Map.Entry<Marker, Station>> it = stationMarkers.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Marker, Station> entry = it.next();
                Station station = entry.getValue();

                if (!isStationInsideBounds(station, bounds)) {
                    entry.getKey().remove();

                    // Removing through the iterator keeps the iteration valid; removing through
                    // the map during the loop would throw ConcurrentModificationException.
                    it.remove();
                }
            }

            // Markers kept above are skipped by addStationOverlay, so only stops that just came
            // into view get new markers.
            addStationOverlay(stations);
        }
    }

    /**
     * Inclusive on both axes: a stop exactly on an edge counts as inside.
     */
    private boolean isStationInsideBounds(Station station, LatLngBounds bounds) {

        return station.getLat() <= bounds.northeast.latitude && station.getLat() >= bounds.southwest.latitude && station.getLon() >= bounds.southwest.longitude && station.getLon() <= bounds.northeast.longitude;

    }

    /**
     * Draws one bitmap per bus: a circle with an arrow pointing along the bus course, and a
     * rounded label with the route number plus, when enabled, the invalid-adapted icon. The marker
     * of a known IMEI is updated; otherwise a new one is added. The paints and the invalid_adapted
     * bitmap are made once per call and shared by all buses in the list.
     */
    private void addBusOverlay(List<Bus> buses, int routeIndex, final String routeNumber) {

        Paint routeNumberPaint = new Paint();
        routeNumberPaint.setColor(Color.BLACK);
        // Text size in pixels: 14 scaled by the display density.
        routeNumberPaint.setTextSize(14 * getResources().getDisplayMetrics().density); //14sp
        routeNumberPaint.setTypeface(Typeface.DEFAULT_BOLD);
        routeNumberPaint.setTextAlign(Align.CENTER);
        routeNumberPaint.setAntiAlias(true);
        routeNumberPaint.setStyle(Paint.Style.FILL);
        routeNumberPaint.setStrokeWidth(3);

        // Set arrow paint style
        Paint arrowPaint = new Paint();
        arrowPaint.setColor(Color.BLACK);
        arrowPaint.setAntiAlias(true);
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density); //4dp

        Paint strokePaint = new Paint();
        strokePaint.setColor(Color.BLACK);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4);

        Paint debugPaint = new Paint();
        debugPaint.setColor(Color.RED);
        debugPaint.setAntiAlias(true);
        debugPaint.setStyle(Paint.Style.STROKE);
        debugPaint.setStrokeWidth(10);

        Paint fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        Bitmap invalidAdaptedBitmap;

        invalidAdaptedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.invalid_adapted);

        boolean displayInvalidAdapted = getDisplayInvalidAdapted();

        for (Bus bus : buses) {

            Bitmap fillingBitmap = null;

            String routeNumberText;

            // A separator follows the number, and the invalid-adapted icon is drawn to the right
            // of it.
            if (displayInvalidAdapted && bus.isInvalidAdapted()) {
                routeNumberText = routeNumber + " | ";
            } else {
                routeNumberText = routeNumber;
            }

            // The width is the larger of the first character's advance and the bounds of the whole
            // text.
            float routeNumberWidth = routeNumberPaint.measureText(routeNumberText, 0, 1);    //Ширина 1 буквы

            Rect bounds = new Rect();
            routeNumberPaint.getTextBounds(routeNumberText, 0, routeNumberText.length(), bounds);
            int routeNumberHeight = bounds.height();

            routeNumberWidth = Math.max(routeNumberWidth, bounds.width());       //Ширина слова

            // The circle radius equals the text height h, and the arrow tip lies at hypotenuse = h
            // / 0.6 from the center. anglePadding = acos(0.6), about 53.13 degrees, is where a
            // line from the tip touches the circle, so the arrow's sides are tangents. For h = 20:
            // hypotenuse ≈ 33.3, overheadPadding = 50, and the circle center is at (43.3, 43.3).
            float radius = routeNumberHeight;
            float hypotenuse = radius / 0.6f;
            double anglePadding = Math.acos(radius / hypotenuse);

            float overheadPadding = hypotenuse * 1.5f;

            // Label width: overheadPadding to clear the circle and arrow, the text width, and 10
            // px on each side; an invalid-adapted bus adds 1.3·h for its icon.
            float routeNumberRectWidth = overheadPadding + routeNumberWidth + 10 + 10;

            if (displayInvalidAdapted && bus.isInvalidAdapted()) {
                routeNumberRectWidth += 1.3f * routeNumberHeight;
            }

            // Canvas angles start on the positive x axis and grow clockwise, while course 0 means
            // north, hence the -90; subtracting the camera bearing keeps the arrow right on a
            // rotated map. Example: course 90 with bearing 0 gives 0 radians, an arrow pointing
            // right.
            float radians = (float) Math.toRadians(bus.getCourse() - mMap.getCameraPosition().bearing - 90); //-90 since it is orthogonal for map

            float centerX = hypotenuse;
            float centerY = hypotenuse;

            centerX += 10;
            centerY += 10;

            // Width is centerX + label + 20 and height is 2·centerY, so the circle center sits at
            // mid height. The anchors below use centerX / totalWidth and 0.5 to put that center on
            // the bus position; for h = 20 and a 30 px text, totalWidth ≈ 163.3 and the x anchor ≈
            // 0.265.
            float width = centerX + routeNumberRectWidth + 10;

            float totalWidth = width + 10;
            float totalHeight = centerY + centerY;

            // With filling data, the title gets text such as "40%" and a capacity icon is chosen
            // from the percentage; without it the text is "-" and no icon is drawn.
            String filling = "";
            if (bus.getFilling() != null) {
                filling = String.valueOf(bus.getFilling().getPercentage()) + "%";

                fillingBitmap = BitmapFactory.decodeResource(getResources(), getBusCapacityResourceId(bus.getFilling().getPercentage()));
            } else {
                filling = "-";
            }

            // Create the bitmap, with the title of the marker drawn on it.
            Bitmap bitmap = Bitmap.createBitmap((int) totalWidth, (int) totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap); //canvas for drawing bitmap

            Path path = new Path();

            float x = centerX - radius;
            float y = centerY - radius;

            // Open path from the circle's top (A) right to B, down to C and back left to D;
            // CornerPathEffect rounds the corners, and because the fill is drawn after the stroke,
            // only the stroke's outer half stays visible.
            path.moveTo(centerX, centerY - radius); //A
            path.lineTo(centerX + routeNumberRectWidth, centerY - radius);//B
            path.lineTo(centerX + routeNumberRectWidth, centerY + radius); //C
            path.lineTo(centerX, centerY + radius);  //D
            strokePaint.setPathEffect(new CornerPathEffect(25));
            fillPaint.setPathEffect(new CornerPathEffect(25));
            canvas.drawPath(path, strokePaint);
            canvas.drawPath(path, fillPaint);
            // Corner rounding is reset so the arrow drawn next keeps a sharp tip.
            strokePaint.setPathEffect(new CornerPathEffect(0));
            fillPaint.setPathEffect(new CornerPathEffect(0));

            Path arrow = new Path();
            // Arrow outline: from the tip to the tangent point at +anglePadding, then an arc round
            // the back of the circle to the tangent point at -anglePadding, then closed back to
            // the tip.
            arrow.moveTo((float) (centerX + hypotenuse * Math.cos(radians)), (float) (centerY + hypotenuse * Math.sin(radians))); //tip of the arrow

            double paddedRadians = radians + anglePadding;

            //Нижняя точка от центра
            arrow.lineTo((float) (centerX + radius * Math.cos(paddedRadians)), (float) (centerY + radius * Math.sin(paddedRadians)));

            // obtain start arc
            float startAngle = (float) Math.toDegrees(paddedRadians);

            // obtain sweep arc
            float sweepStartAngle = (float) Math.toDegrees(radians - anglePadding);
            // The sweep runs from +padding to -padding; its raw value is -2·anglePadding, about
            // -106.3 degrees, so the loop adds 360 to reach about 253.7 degrees, the long way
            // round the back of the circle.
            float sweepAngleAmount = sweepStartAngle - startAngle;

            // ensure its a positive sweep
            while (sweepAngleAmount < 0) {
                sweepAngleAmount = sweepAngleAmount + 360;
            }

            RectF rectF = new RectF(x, y, x + radius + radius, y + radius + radius);

            arrow.arcTo(rectF, startAngle, sweepAngleAmount);

            arrow.close();

            // The arrow outline takes the route color, or gray when the bus reports offline; the
            // white fill goes first, so the arrow covers the left end of the label.
            arrowPaint.setColor(colors[routeIndex]);

            if (bus.isOffline()) {
                arrowPaint.setColor(Color.GRAY);
            }

            canvas.drawPath(arrow, fillPaint);
            canvas.drawPath(arrow, arrowPaint);

            // The text is centered in its slot after overheadPadding; shifting the baseline down
            // by 0.4·h roughly centers it vertically on the circle's center.
            canvas.drawText(routeNumberText, centerX + overheadPadding + routeNumberWidth / 2, centerY + (float) (routeNumberHeight * 0.4), routeNumberPaint);

            String markerTitle = bus.getBusName();
            // With filling data, the title gets the filling text and the capacity icon, scaled to
            // 1.3·h, is drawn over the circle's center.
            if (fillingBitmap != null) {
                markerTitle = String.format(getText(R.string.route_number_format).toString(), bus.getBusName(), filling);
                fillingBitmap = Bitmap.createScaledBitmap(fillingBitmap, (int) (1.3f * routeNumberHeight), (int) (1.3f * routeNumberHeight), false);
                canvas.drawBitmap(fillingBitmap, centerX - fillingBitmap.getWidth() / 2, centerX - fillingBitmap.getHeight() / 2, null);
            }

            // display invalid adapted icon
            if (displayInvalidAdapted && bus.isInvalidAdapted()) {
                Bitmap scaledInvalidAdaptedBitmap = Bitmap.createScaledBitmap(invalidAdaptedBitmap, routeNumberHeight, routeNumberHeight, false);
                canvas.drawBitmap(scaledInvalidAdaptedBitmap, centerX + overheadPadding + routeNumberWidth + 10, centerX - scaledInvalidAdaptedBitmap.getHeight() / 2, null);
            }

            canvas.save();

            // A known bus keeps its marker: the title, position, anchors and icon are updated in
            // place.
            if (busMarkers.containsKey(bus.getIMEI())) {

                busMarkers.get(bus.getIMEI()).setTitle(markerTitle);

                busMarkers.get(bus.getIMEI()).setPosition(bus.getLocation());

                final Marker marker = busMarkers.get(bus.getIMEI());

                marker.setInfoWindowAnchor( centerX / totalWidth, 0.5f);
                busMarkers.get(bus.getIMEI()).setAnchor( centerX / totalWidth, 0.5f);
                busMarkers.get(bus.getIMEI()).setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));

            } else {

                Marker marker = mMap.addMarker(new MarkerOptions()
                        .position(bus.getLocation())
                        .title(markerTitle)
                        .infoWindowAnchor( centerX / totalWidth, 0.5f)
                        .anchor( centerX / totalWidth, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

                // Stored by IMEI so the next refresh of this route moves this marker instead of
                // adding another.
                busMarkers.put(bus.getIMEI(), marker);
            }
        }
    }

    /**
     * Maps a route index to its icon in navigationIcons; an index outside 0 to 4 falls back to the
     * first icon.
     */
    private int getBusIconResourceId(Bus bus, int index) {

        int result = navigationIcons[0];

        if (index < 0 || index >= navigationIcons.length) {
            result = navigationIcons[0];
        } else {
            result = navigationIcons[index];
        }

        return result;
    }

    /**
     * Additional utilities
     */
    private ThreadProgressDialog showProgressDialog(boolean isShow) {
        // Creates a cancelable spinner dialog and shows it only when isShow is true; the caller
        // has to hide it.
        ThreadProgressDialog pDialog = new ThreadProgressDialog(this);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(true);

        if (isShow) {
            pDialog.show();
        }

        return pDialog;
    }

    /**
     * Toast on the application context; showToastMessage does the same with the activity as
     * context.
     */
    public void showMessage(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Info window taps only log, and only for stop markers.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {

        if (marker != null && stationMarkers.containsKey(marker)) {
            Station station = stationMarkers.get(marker);

            Log.d(TAG, "clicked on info window, station " + station.getName());
        }

    }

    /**
     * Asks for speech input with the web search model and at most one result; the answer comes
     * back through onActivityResult under VOICE_RECOGNITION_REQUEST_CODE. Without a recognizer on
     * the device, a toast appears instead.
     */
    public void actionVoiceSearch() {

        // Check if voice recognition is present
        boolean voiceRecognitionAvailable = isVoiceRecognitionAvailable();
        if (!voiceRecognitionAvailable) {
            showMessage(getString(R.string.voice_recognition_not_present));
        } else {
            Log.i(TAG, "voiceRecognitionAvailable=" + voiceRecognitionAvailable);

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                    getClass().getPackage().getName());
            // Message to user
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                    getString(R.string.say_the_route_number));
            // setting recognition model, optimized for short phrases - search queries
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            // Specify how many results you want to receive. The results will be
            // sorted
            // where the first result is the one with higher confidence.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1); //вернем только 1 результат

            startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
        }
    }

    /**
     * Check whether the activity is able to process recognition
     */
    public boolean isVoiceRecognitionAvailable() {
        // If voice recognizer is absent
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Recognition counts as available when any activity handles ACTION_RECOGNIZE_SPEECH.
        List<ResolveInfo> localActivities = getPackageManager().queryIntentActivities(
                intent, 0);
        if (localActivities.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Buckets the fill percentage in steps of 25: 0 to 24 gives capacity_25, 25 to 49 capacity_50,
     * 50 to 74 capacity_75, and anything else, including 75 and above and negative values,
     * capacity_100. Example: 30 gives capacity_50.
     */
    private int getBusCapacityResourceId(int fillPercentage) {

        if (fillPercentage >= 0 && fillPercentage < 25) {
            return R.drawable.capacity_25;
        } else if (fillPercentage >= 25 && fillPercentage < 50) {
            return R.drawable.capacity_50;
        } else if (fillPercentage >= 50 && fillPercentage < 75) {
            return R.drawable.capacity_75;
        } else {
            return R.drawable.capacity_100;
        }

    }
}
