/*
 * Keeps a per-city cache of bus routes in the local SQLite "route" table fresh and hands the
 * cached routes to a Handler. The setters must supply cityId, serviceURL, context and settings
 * before start(), because run() reads all of them. run() first calls synchronize(), which
 * refetches routes from ServerGateway when the recorded sync time is over an hour old and the rows
 * are stale, missing or the language changed. It then reads the table into Route objects and sends
 * them under "routeList". The per-city sync time lives in SharedPreferences under a key built from
 * LAST_UPDATE_TIME and cityId.
 */
package kz.rallerel.android.infobus.threads;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kz.rallerel.android.infobus.db.DatabaseManager;
import kz.rallerel.android.infobus.db.DatabaseSQLiteOpenHelper;
import kz.rallerel.android.infobus.entity.Route;
import kz.rallerel.android.infobus.utils.ServerGateway;
import kz.rallerel.android.infobus.utils.Utils;

public class LoadRoutesThread extends Thread {

    private static final String TAG = "LoadRoutesThread";
    /**
     * Freshness window in hours, used both for the recorded sync time and for the oldest row utime
     * in synchronize().
     */
    private static final int DATA_EXPIRES_IN_HOURS = 1;
    /**
     * Prefix of the SharedPreferences key; the city id is appended, so each city keeps its own
     * last sync time, e.g. city 5 uses this prefix followed by 5.
     */
    private static final String LAST_UPDATE_TIME = LoadRoutesThread.class
            .getName() + ".lastUpdateTime";

    /**
     * Used both to obtain the message and to deliver it, so it must be non-null before run()
     * starts.
     */
    private Handler handler;
    /**
     * May be null: run() then skips both the sync and the local read and sends an empty list.
     */
    private Long cityId;
    private String serviceURL;
    private Context context;
    private SharedPreferences settings;

    public LoadRoutesThread(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();

        // synchronize local db with server
        synchronize();

        // load routes from local db first if any, if fails then load from server
        List<Route> routeList = new ArrayList<Route>();

        if (cityId != null) {
            SQLiteDatabase db = null;
            try {
                db = DatabaseManager.getInstance().openDatabase();

                long t1 = System.currentTimeMillis();
                // Rows for this city only, ordered by _id.
                Cursor cursor = db.query("route", null, "cid=?", new String[]{
                                cityId.toString()}, null, null, "_id"
                );
                Route route;
                while (cursor.moveToNext()) {
                    route = new Route();
                    route.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                    route.setCityId(cursor.getLong(cursor.getColumnIndex("cid")));
                    route.setRouteId(cursor.getLong(cursor.getColumnIndex("rid")));
                    route.setRouteName(cursor.getString(cursor.getColumnIndex("rname")));
                    route.setBussesOnRoute(cursor.getLong(cursor.getColumnIndex("bor")));
                    route.setUpdateTime(DatabaseSQLiteOpenHelper.convertToDate(cursor.getString(cursor.getColumnIndex("utime"))));
                    route.setGeometry(cursor.getString(cursor.getColumnIndex("rg")));
                    route.setHits(cursor.getLong(cursor.getColumnIndex("hits")));
                    // Points are parsed from the stored geometry string for each row, so every
                    // cached route is decoded again on every run.
                    route.setPoints(ServerGateway.parseStringLocation(route.getGeometry()));
                    routeList.add(route);
                }

                Log.i(TAG, "loaded routes from db size=" + routeList.size());
                cursor.close();
                Log.d(TAG, "load routes time " + (System.currentTimeMillis() - t1) + "ms");
            } catch (Exception ex) {
                Log.e(TAG + ".run()", ex.getMessage(), ex);
                // load routes from server if failed to load from local db
                routeList = ServerGateway.getRoutes(serviceURL, cityId);
            } finally {
                // Closing only when openDatabase() returned keeps each close paired with one open.
                if (db != null) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }

        // The cast relies on the list being Serializable; the local path builds an ArrayList,
        // which is.
        bundle.putSerializable("routeList", (Serializable) routeList);
        msg.setData(bundle);

        // An interrupted thread skips delivery, so a caller that interrupts it receives no message
        // at all.
        if (!isInterrupted()) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Returns true only when server routes were fetched, written and the sync time recorded; it
     * returns false for a null city, a recent sync time, fresh rows, an empty server list or any
     * exception.
     */
    private synchronized boolean synchronize() {
        if (cityId == null) {
            return false;
        }

        // find out if it is necessary to invoke data synchronization
        Calendar expiredTime = Calendar.getInstance(TimeZone
                .getTimeZone("UTC"));
        // At 11:00 UTC this gives 10:00; a sync recorded at 10:30 is after it, so the method
        // returns at once, while one at 09:50 lets it go on.
        expiredTime.add(Calendar.HOUR_OF_DAY, -DATA_EXPIRES_IN_HOURS);

        Calendar lastUpdateTime = this.getLastSyncTime();
        if (lastUpdateTime != null && expiredTime.before(lastUpdateTime)) {
            return false;
        }

        long t1 = System.currentTimeMillis();
        SQLiteDatabase db = null;

        boolean result = false;

        try {
            db = DatabaseManager.getInstance().openDatabase();
            db.beginTransaction();

            // Old hit counts keyed by rid are carried over onto the refetched rows so a refresh
            // does not reset them; if two local rows share a rid, the later one's count wins.
            Map<Long, Long> hitsById = new HashMap<Long, Long>();
            // find min utime in the local db for this city
            Cursor cursor = db.query("route", null, "cid=?", new String[]{this.cityId.toString()}, null, null, "_id");
            Calendar cutime = null;
            while (cursor.moveToNext()) {
                hitsById.put(cursor.getLong(cursor.getColumnIndex("rid")), cursor.getLong(cursor.getColumnIndex("hits")));
                Date d = DatabaseSQLiteOpenHelper.convertToDate(cursor.getString(cursor.getColumnIndex("utime")));
                if (cutime == null) {
                    cutime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    cutime.setTime(d);
                }
                // cutime ends as the oldest utime of the city's rows, e.g. rows at 09:00 and 10:40
                // leave 09:00.
                if (cutime.getTime().after(d)) {
                    cutime.setTime(d);
                }
            }
            cursor.close();

            // It means that there is no data about this city
            // If this date was expired or selected language was changed
            // then load the fresh server data to refill data tables
            if (cutime == null || expiredTime.after(cutime) || Utils.isLanguageChanged(Utils.getCurrentLanguageCode(context))) {
                // If the sync time is stale but every row is newer than an hour and the language
                // is unchanged, nothing is refetched and no sync time is written, so this row scan
                // repeats on each run until the rows age.
                Log.d(TAG, "expiredTime "
                        + expiredTime.getTime());

                // load routes from server
                List<Route> routeList = ServerGateway.getRoutes(serviceURL, this.cityId);
                // One timestamp is shared by every inserted row and the stored sync time, so both
                // checks age together.
                Date cdate = new Date();
                Log.d(TAG, "loaded routes from server size=" + routeList.size());


                // An empty server list leaves the old rows in place and records no sync time, so
                // the next run tries again.
                if (!routeList.isEmpty()) {

                    // delete obsolete data
                    db.delete("route", "cid=?", new String[]{this.cityId.toString()});

                    ContentValues cv = new ContentValues();
                    DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "route");

                    // add to local database
                    long t2 = System.currentTimeMillis();
                    for (Route route : routeList) {
                        // insert in local db
                        cv.clear();
                        cv.put("cid", route.getCityId());
                        cv.put("rid", route.getRouteId());
                        cv.put("rname", route.getRouteName());
                        cv.put("rg", route.getGeometry());
                        cv.put("bor", route.getBussesOnRoute());
                        // Routes new to this city start with 0 hits.
                        cv.put("hits", hitsById.containsKey(route.getRouteId()) ? hitsById.get(route.getRouteId()) : 0);
                        cv.put("utime", DatabaseSQLiteOpenHelper.convertToString(cdate));
                        ih.insert(cv);
                    }
                    long t3 = System.currentTimeMillis();
                    Log.d(TAG, "inserted route amount "
                            + routeList.size() + " time spent " + (t3 - t2) + "ms");

                    // set last update time
                    Calendar lastUpdate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    lastUpdate.setTime(cdate);
                    // Written before the transaction is marked successful; the preference commit
                    // does not wait on the database commit.
                    this.setLastSyncTime(lastUpdate);
                    result = true;
                }

            }
            // Reached only without an exception; endTransaction() in finally then commits,
            // otherwise it rolls back the delete and inserts.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            // inTransaction() covers the case where openDatabase() or beginTransaction() threw
            // before a transaction existed.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
            if (db != null) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        Log.d(TAG, "synchronize time "
                + (System.currentTimeMillis() - t1) + "ms");

        return result;
    }

    public Calendar getLastSyncTime() {
        Calendar c = null;
        // 0 is the default for a missing key, and any value not above 0 is read as never synced,
        // which returns null and forces the sync check.
        long t = settings.getLong(LAST_UPDATE_TIME + cityId, 0);
        if (t > 0) {
            c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(t);
        }
        return c;
    }

    public void setLastSyncTime(Calendar c) {
        SharedPreferences.Editor edit = settings.edit();
        edit.putLong(LAST_UPDATE_TIME + cityId, c.getTimeInMillis());
        // commit() writes synchronously on the calling thread; its boolean result is not checked.
        edit.commit();
    }

    public Long getCityId() {
        return cityId;
    }

    public void setCityId(Long cityId) {
        this.cityId = cityId;
    }

    public String getServiceURL() {
        return serviceURL;
    }

    public void setServiceURL(String serviceURL) {
        this.serviceURL = serviceURL;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public SharedPreferences getSettings() {
        return settings;
    }

    public void setSettings(SharedPreferences settings) {
        this.settings = settings;
    }

}
