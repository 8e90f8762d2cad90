package kz.rallerel.android.infobus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kz.rallerel.android.infobus.db.DatabaseManager;
import kz.rallerel.android.infobus.db.DatabaseSQLiteOpenHelper;
import kz.rallerel.android.infobus.entity.SyncData;
import kz.rallerel.android.infobus.threads.SyncTask;
import kz.rallerel.android.infobus.utils.Utils;
import transit.TransitServer;

/**
 * Shared set-up: the transit stand-in (one for the whole run) with the app's URL settings pointed
 * at it, a fresh database per test, and waiting on the app's background threads.
 */
public class TestSupport {

    public static final long ALMATY = 1L;

    private static TransitServer server;

    public static synchronized TransitServer server() throws Exception {
        if (server == null) {
            server = TransitServer.start();
        }
        System.setProperty(Utils.ENTRY_POINT_URL_PROPERTY, server.getEntryPointURL());
        System.setProperty(Utils.GEOCODER_URL_PROPERTY, server.getGeocoderURL());
        return server;
    }

    /**
     * The database singletons outlive a Robolectric test, whose files do not: each test starts
     * with a new database.
     */
    public static void resetDatabase() throws Exception {
        for (Class<?> type : new Class<?>[]{DatabaseSQLiteOpenHelper.class, DatabaseManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        DatabaseManager.initializeInstance(DatabaseSQLiteOpenHelper.getInstance(context()));
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds, while the app's threads work.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * The state that choosing a city leaves: the city in the preferences, its service URL
     * on the map screen and its tables synchronised by SyncTask.
     */
    public static void chooseAlmaty() throws Exception {
        TransitServer server = server();
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("prefCity", "1").putFloat("prefCityLat", 43.24f).putFloat("prefCityLng", 76.92f)
                .putString("prefCityName", "Almaty").commit();
        context().getSharedPreferences("BusNavigatorActivity", Context.MODE_PRIVATE).edit()
                .putString("serviceURL", server.getServiceURL()).commit();
        new SyncTask().execute(new SyncData(server.getServiceURL(), ALMATY, context(),
                PreferenceManager.getDefaultSharedPreferences(context()))).get(20, TimeUnit.SECONDS);
    }

    public static void exec(String sql, Object... args) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.execSQL(sql, args);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    public static long queryLong(String sql, String... args) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * The intents the activity started so far, oldest first; a permission request is one too.
     */
    public static List<Intent> started(Activity activity) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            intents.add(0, intent);
        }
        return intents;
    }

    public static Intent started(Activity activity, Class<?> type) {
        for (Intent intent : started(activity)) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        fail(type.getSimpleName() + " was not started");
        return null;
    }

    public static GoogleMap map(SupportMapFragment fragment) throws InterruptedException {
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        waitFor("the map", () -> map[0] != null);
        return map[0];
    }
}
