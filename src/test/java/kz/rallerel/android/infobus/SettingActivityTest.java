package kz.rallerel.android.infobus;

import static kz.rallerel.android.infobus.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import kz.rallerel.android.infobus.entity.EPCountry;
import kz.rallerel.android.infobus.threads.LoadEPCountryThread;
import kz.rallerel.android.infobus.utils.ServerGateway;
import kz.rallerel.android.infobus.utils.SettingsManager;
import kz.rallerel.android.infobus.utils.Utils;
import transit.TransitServer;

/**
 * Choosing country and city, and the entry-point cache it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Set in setUp; the chosen city's result must carry this server's service URL.
     */
    private TransitServer server;

    @Before
    public void setUp() throws Exception {
        server = server();
        // Each test needs its own database, so counts such as the two cached countries do not
        // include rows left by an earlier test.
        resetDatabase();
    }

    @After
    public void tearDown() throws Exception {
        // server() sets the entry-point and geocoder properties again; errorAndEmptyAnswers points
        // the entry point at a dead port, and this puts it back for later tests.
        server();
    }

    @Test
    public void chooseCountryAndCityFromFirstLaunch() throws Exception {
        ActivityController<BusNavigatorActivity> controller = Robolectric.buildActivity(BusNavigatorActivity.class).setup();
        BusNavigatorActivity map = controller.get();
        // Fails unless the map screen opened SettingActivity, which it does when no city has been
        // chosen yet.
        Intent settingsIntent = started(map, SettingActivity.class);
        // Stopped as Android would while settings cover it; it is restarted after the result is
        // delivered.
        controller.pause().stop();

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, settingsIntent).setup().get();
        final ListPreference country = (ListPreference) settings.findPreference("prefCountry");
        final ListPreference city = (ListPreference) settings.findPreference("prefCity");
        // Cities stay disabled until a country is chosen.
        assertFalse(city.isEnabled());
        // Countries arrive from a background thread, so the main looper is idled until both show;
        // the count then shows they were also cached.
        waitFor("countries", () -> country.getEntries() != null && country.getEntries().length == 2);
        assertEquals("Kazakhstan", country.getEntries()[0]);
        assertEquals(2, queryLong("select count(*) from ep_country"));

        choose(country, "1");
        assertTrue(city.isEnabled());
        waitFor("cities", () -> city.getEntries() != null && city.getEntries().length == 2);
        assertEquals("Almaty", city.getEntries()[0]);
        assertEquals(2, queryLong("select count(*) from ep_city where country_id=1"));

        // Choosing a city ends the chooser with RESULT_OK and the city id and service URL as
        // extras.
        choose(city, "1");
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        Intent result = shadowOf(settings).getResultIntent();
        assertEquals(1L, result.getLongExtra("selectedCityId", 0));
        assertEquals(server.getServiceURL(), result.getStringExtra("selectedCityServiceURL"));
        // SyncTask fills the city's tables
        waitFor("synchronisation", () -> queryLong("select count(*) from route_station where cid=1") == 34);
        assertEquals(4, queryLong("select count(*) from route where cid=1"));
        assertEquals(13, queryLong("select count(*) from station where cid=1"));

        // The result is delivered before restart and resume, in the order Android uses.
        shadowOf(map).receiveResult(settingsIntent, Activity.RESULT_OK, result);
        controller.restart().resume();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(map);
        waitFor("the city stored", () -> "Almaty".equals(prefs.getString("prefCityName", "")));
        assertEquals(43.24f, prefs.getFloat("prefCityLat", 0), 1e-4);
        assertEquals(76.92f, prefs.getFloat("prefCityLng", 0), 1e-4);
        final GoogleMap googleMap = map((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map));
        // The camera moves asynchronously, so the test waits until the latitude matches within
        // 1e-6 before it checks the zoom.
        waitFor("the map centred on the city", () -> Math.abs(googleMap.getCameraPosition().target.latitude - 43.24) < 1e-6);
        assertEquals(12f, googleMap.getCameraPosition().zoom, 0);

        // the city's message shows once
        waitFor("the city message", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog message = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) message).getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        // The sleep after pause and resume is the real window for a second message to appear;
        // waitFor then passes at once if the number of shown dialogs is unchanged.
        int shown = ShadowDialog.getShownDialogs().size();
        controller.pause().resume();
        Thread.sleep(1000);
        waitFor("no second message", () -> ShadowDialog.getShownDialogs().size() == shown);
    }

    @Test
    public void countryCacheServesUntilExpiredOrLanguageChanged() throws Exception {
        // The first load fills ep_country from the server.
        assertEquals("Kazakhstan", loadCountries().get(0).getName());
        // a fresh cache in the synchronised language is served without the server
        SettingsManager.saveLastSyncLanguage(Utils.getCurrentLanguageCode(context()));
        // Renaming the cached row tells a served cache apart from a fresh server answer, which
        // says Kazakhstan.
        exec("update ep_country set cname='cached'");
        assertEquals("cached", loadCountries().get(0).getName());
        // another language refreshes it
        SettingsManager.saveLastSyncLanguage("xx");
        assertEquals("Kazakhstan", loadCountries().get(0).getName());
        // so does a row older than a day
        SettingsManager.saveLastSyncLanguage(Utils.getCurrentLanguageCode(context()));
        // A utime far in the past makes the row older than a day, even though the language
        // matches.
        exec("update ep_country set cname='cached', utime='2000-01-01 00:00:00.000'");
        assertEquals("Kazakhstan", loadCountries().get(0).getName());
        // The refresh replaces the rows rather than adding to them.
        assertEquals(2, queryLong("select count(*) from ep_country"));
    }

    @Test
    public void errorAndEmptyAnswers() throws Exception {
        String service = server.getServiceURL();
        // Unknown id 99 gives null for routes and stations, while a null city or city 3 gives an
        // empty list; getCity(99) still returns an object, only its name is null.
        assertTrue(ServerGateway.getEPCities(99L).isEmpty());
        assertNull(ServerGateway.getRoutes(service, 99L));
        assertTrue(ServerGateway.getRoutes(service, null).isEmpty());
        assertNull(ServerGateway.getStations(service, 99L));
        assertTrue(ServerGateway.getStations(service, 3L).isEmpty());
        assertEquals("Almaty", ServerGateway.getCity(service, 1L).getName());
        assertNull(ServerGateway.getCity(service, 99L).getName());
        // nothing answers: no station list, no countries
        System.setProperty(Utils.ENTRY_POINT_URL_PROPERTY, "http://127.0.0.1:1/ep");
        assertTrue(ServerGateway.getEPCountries().isEmpty());
        assertNull(ServerGateway.getStations("http://127.0.0.1:1/service", 1L));
    }

    /**
     * What picking an entry of the list does.
     */
    private static void choose(ListPreference preference, String value) {
        // Mirrors a ListPreference click: the value is stored only if the listener accepts it,
        // which is also what triggers the activity's reaction.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            preference.setValue(value);
        }
    }

    /**
     * The one-element array lets the handler pass the list out; the handler is on the main looper,
     * so waitFor's idling delivers the "epcountryList" message.
     */
    private List<EPCountry> loadCountries() throws InterruptedException {
        final List<?>[] result = new List<?>[1];
        LoadEPCountryThread thread = new LoadEPCountryThread(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result[0] = (List<?>) msg.getData().getSerializable("epcountryList");
            }
        });
        thread.setContext(context());
        thread.start();
        waitFor("countries", () -> result[0] != null);
        return (List<EPCountry>) result[0];
    }
}
