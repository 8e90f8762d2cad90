/*
 * Keeps the per-city station cache and its route-to-station links in the local SQLite "station"
 * and "route_station" tables fresh, then hands the city's stations to a Handler. The setters must
 * supply cityId, serviceURL, context and settings before start(). run() calls synchronize(), which
 * refetches both tables from ServerGateway inside one transaction when the recorded sync is over
 * three days old and the station rows are stale, missing or the language changed. It then reads
 * only stations linked to a route, sorted by name, and sends them under "stationList"; a failed
 * read falls back to a server fetch.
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
import kz.rallerel.android.infobus.entity.RouteStation;
import kz.rallerel.android.infobus.entity.Station;
import kz.rallerel.android.infobus.utils.ServerGateway;
import kz.rallerel.android.infobus.utils.Utils;

public class LoadStationsThread extends Thread {

    private static final String TAG = "LoadStationsThread";
    /**
     * Freshness window in days, applied to both the recorded sync time and the oldest station
     * utime.
     */
    private static final int DATA_EXPIRES_IN_DAYS = 3;
    /**
     * The city id is appended to this prefix, giving each city its own last sync time in
     * SharedPreferences.
     */
    private static final String LAST_UPDATE_TIME = LoadStationsThread.class
            .getName() + ".lastUpdateTime";

    /**
     * Used both to obtain and to deliver the message, so it must be non-null before run() starts.
     */
    private Handler handler;
    /**
     * run() has no null check here: with a null id the local query throws, and the catch falls
     * through to a server fetch.
     */
    private Long cityId;
    private String serviceURL;
    private Context context;
    private SharedPreferences settings;

    public LoadStationsThread(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();

        // synchronize local db with server
        synchronize();

        // load stations from local db first if any, if fails then load from server
        List<Station> stationList = new ArrayList<Station>();
        SQLiteDatabase db = null;
        // Declared outside the try so finally can close it when the read throws before the close
        // below.
        Cursor cursor = null;
        try {
            db = DatabaseManager.getInstance().openDatabase();

            long t1 = System.currentTimeMillis();
            // Only stations referenced by at least one route_station row of the same city are
            // returned, sorted by name; a cached station with no link is left out.
            cursor = db.rawQuery("select _id,cid,sid,name,sdesc,lat,lon,hits,utime from station s " +
                    "where s.cid=? " +
                    "and exists(select _id from route_station rs where rs.cid=s.cid and rs.sid=s.sid) " +
                    "order by name asc", new String[]{cityId.toString()}
            );

            Station station;
            while (cursor.moveToNext()) {
                station = new Station();
                // The Station id is the server sid, not the local _id, matching the key used for
                // hits in synchronize().
                station.setId(cursor.getLong(cursor.getColumnIndex("sid")));
                station.setCityId(cursor.getLong(cursor.getColumnIndex("cid")));
                station.setName(cursor.getString(cursor.getColumnIndex("name")));
                station.setDescription(cursor.getString(cursor.getColumnIndex("sdesc")));
                station.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
                station.setLon(cursor.getDouble(cursor.getColumnIndex("lon")));
                station.setUpdateTime(DatabaseSQLiteOpenHelper.convertToDate(cursor.getString(cursor.getColumnIndex("utime"))));
                station.setHits(cursor.getLong(cursor.getColumnIndex("hits")));
                stationList.add(station);
            }
            cursor.close();

            Log.i(TAG, "loaded stations from db size=" + stationList.size());
            Log.d(TAG, "load stations time " + (System.currentTimeMillis() - t1) + "ms");
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            // load stations from server if failed to load from local db
            stationList = ServerGateway.getStations(serviceURL, cityId);
        } finally {
            // On the normal path the cursor was already closed above; this close covers a throw
            // inside the loop.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        b.putSerializable("stationList", (Serializable) stationList);
        msg.setData(b);

        // An interrupted thread skips delivery, so the handler then receives nothing.
        if (!isInterrupted()) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Returns true only when both tables were refilled and the sync time recorded; a recent sync
     * time, fresh rows, an empty server list for either table or any exception give false.
     */
    private synchronized boolean synchronize() {
        // find out if it is necessary to invoke data synchronization
        Calendar expiredTime = Calendar.getInstance(TimeZone
                .getTimeZone("UTC"));
        // Calendar.add normalises across month ends, e.g. 10:00 on March 2 of a non-leap year
        // gives 10:00 on February 27.
        expiredTime.add(Calendar.DAY_OF_MONTH, -DATA_EXPIRES_IN_DAYS);

        Calendar lastUpdateTime = this.getLastSyncTime();
        if (lastUpdateTime != null && expiredTime.before(lastUpdateTime)) {
            return false;
        }

        long t1 = System.currentTimeMillis();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        boolean result = false;
        try {
            db = DatabaseManager.getInstance().openDatabase();
            db.beginTransaction();

            // Old hit counts keyed by sid are carried over onto the refetched station rows;
            // route_station rows keep no hits.
            Map<Long, Long> hitsById = new HashMap<Long, Long>();

            // find min utime in the local db for this city
            cursor = db.query("station", null, "cid=?", new String[]{this.cityId.toString()}, null, null, "_id");
            // Only station rows decide freshness; route_station utime values are never read here.
            Calendar cutime = null;
            while (cursor.moveToNext()) {
                hitsById.put(cursor.getLong(cursor.getColumnIndex("sid")), cursor.getLong(cursor.getColumnIndex("hits")));
                Date d = DatabaseSQLiteOpenHelper.convertToDate(cursor.getString(cursor.getColumnIndex("utime")));
                if (cutime == null) {
                    cutime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    cutime.setTime(d);
                }
                if (cutime.getTime().after(d)) {
                    cutime.setTime(d);
                }
            }
            cursor.close();

            // It means that there is no data about this city
            // If this date was expired or selected language was changed
            // then load the fresh server data to refill data tables
            if (cutime == null || expiredTime.after(cutime) || Utils.isLanguageChanged(Utils.getCurrentLanguageCode(context))) {
                Log.d("DEBUG", "expiredTime "
                        + expiredTime.getTime());

                // Load station data
                List<Station> stationList = ServerGateway.getStations(
                        this.serviceURL, this.cityId);
                // One timestamp is shared by all rows written to both tables and by the stored
                // sync time.
                Date cdate = new Date();
                Log.d("DEBUG", "loaded stations from server size="
                        + stationList.size());

                // number of tables refilled from the server
                int refilledTables = 0;
                // An empty station list leaves the cached stations untouched while route_station
                // may still be refilled below.
                if (!stationList.isEmpty()) {
                    refilledTables++;

                    // delete obsolete data
                    db.delete("station", "cid=?", new String[]{this.cityId.toString()});

                    // add to local database
                    ContentValues cv = new ContentValues();
                    DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "station");
                    long t2 = System.currentTimeMillis();
                    for (Station station : stationList) {
                        // insert in local db
                        cv.clear();
                        cv.put("cid", station.getCityId());
                        cv.put("sid", station.getId());
                        cv.put("name", station.getName());
                        cv.put("sdesc", station.getDescription());
                        cv.put("lat", station.getLat());
                        cv.put("lon", station.getLon());
                        // Stations new to this city start with 0 hits.
                        cv.put("hits", hitsById.containsKey(station.getId()) ? hitsById.get(station.getId()) : 0);
                        cv.put("utime", DatabaseSQLiteOpenHelper.convertToString(cdate));
                        ih.insert(cv);
                    }
                    // Closing the helper releases its compiled insert statement before the second
                    // helper is built on the same database.
                    ih.close();
                    long t3 = System.currentTimeMillis();
                    Log.d("DEBUG", "inserted station amount "
                            + stationList.size() + " time spent " + (t3 - t2) + "ms");
                }

                // Load routestation data
                List<RouteStation> routeStationList = ServerGateway
                        .getRouteStations(this.serviceURL, this.cityId);
                Log.d("DEBUG", "loaded route_stations from server size="
                        + routeStationList.size());

                // An empty link list keeps the old route_station rows for this city.
                if (!routeStationList.isEmpty()) {
                    refilledTables++;

                    // delete obsolete data
                    db.delete("route_station", "cid=?", new String[]{this.cityId.toString()});

                    // add to local database
                    long t4 = System.currentTimeMillis();
                    ContentValues cv = new ContentValues();
                    DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "route_station");
                    for (RouteStation routeStation : routeStationList) {
                        // insert in local db
                        cv.clear();
                        cv.put("cid", routeStation.getCityId());
                        cv.put("rid", routeStation.getRouteId());
                        cv.put("sid", routeStation.getStationId());
                        cv.put("sn", routeStation.getSequenceNumber());
                        cv.put("df", routeStation.getDirectionForward());
                        cv.put("utime", DatabaseSQLiteOpenHelper.convertToString(cdate));
                        ih.insert(cv);
                    }
                    ih.close();
                    long t5 = System.currentTimeMillis();
                    Log.d("DEBUG", "inserted routestation amount "
                            + routeStationList.size() + " time spent "
                            + (t5 - t4) + "ms");
                }

                // Marked successful only inside the refresh branch; when no refresh is needed the
                // transaction ends unmarked, which discards only reads, and an exception in either
                // refill skips this line so both tables roll back.
                db.setTransactionSuccessful();

                // With only one table refilled, its rows are still committed but no sync time is
                // saved, so the next run skips the early return and repeats the row-age check.
                if (refilledTables == 2) {
                    // set last update time
                    Calendar lastUpdate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    lastUpdate.setTime(cdate);
                    this.setLastSyncTime(lastUpdate);
                    result = true;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            // On the normal path the cursor was closed after the scan; this covers a throw during
            // it.
            if (cursor != null) {
                cursor.close();
            }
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
        // A missing key yields 0, and any value not above 0 is read as never synced, returning
        // null.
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
        // commit() writes synchronously; its boolean result is not checked.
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
