/*
 * Owns the app's single SQLite database: it creates the route, country, city, station and
 * route_station tables and their indexes from the schema constant classes, rebuilds them when the
 * version changes, and runs the reads and writes that other code needs. getInstance hands out one
 * process-wide instance, and each method opens the writable database itself. Station reads map
 * cursor rows into Station objects, and update times stored as UTC text are parsed back through
 * convertToDate. Route and station lookups join route_station to route or station on both the city
 * id and the route or station id.
 */
package kz.rallerel.android.infobus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kz.rallerel.android.infobus.entity.RoutePrediction;
import kz.rallerel.android.infobus.entity.Station;

public class DatabaseSQLiteOpenHelper extends SQLiteOpenHelper {

	private static final String TAG = DatabaseSQLiteOpenHelper.class.getSimpleName();
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which drops every table, so all stored
	 * rows are lost.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "infobus.db";
	/**
	 * Update times are stored as text in this fixed-width form and read as UTC. Because every
	 * field has a fixed width, sorting these strings as text gives the same order as sorting by
	 * time.
	 */
	public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
	/**
	 * volatile makes the double-checked locking in getInstance work: another thread can't see the
	 * field set before the object is fully built.
	 */
	private static volatile DatabaseSQLiteOpenHelper instance = null;
	
	/**
	 * Only the context passed on the first call is used. Later calls return the same instance and
	 * ignore their argument.
	 */
	public static DatabaseSQLiteOpenHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (DatabaseSQLiteOpenHelper.class) {
				if (instance == null) {
					instance = new DatabaseSQLiteOpenHelper(context);
				}
			}
		}
		return instance;
	}

	private DatabaseSQLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Each table is created before its index, because the index statement refers to the table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(RouteSQLiteHelper.CREATE_TABLE_STATEMENT);
		db.execSQL(RouteSQLiteHelper.CREATE_INDEX_STATEMENT);
		
		db.execSQL(EPCountrySQLiteHelper.CREATE_TABLE_STATEMENT);
		db.execSQL(EPCitySQLiteHelper.CREATE_TABLE_STATEMENT);
		
		db.execSQL(StationSQLiteHelper.CREATE_TABLE_STATEMENT);
		db.execSQL(StationSQLiteHelper.CREATE_INDEX_STATEMENT);
		
		db.execSQL(RouteStationSQLiteHelper.CREATE_TABLE_STATEMENT);
		db.execSQL(RouteStationSQLiteHelper.CREATE_INDEX_STATEMENT);
	}

	/**
	 * The old and new version numbers are ignored. Everything is dropped and recreated empty, so
	 * any cached routes, stations and hit counts must be loaded again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(RouteSQLiteHelper.DROP_INDEX_STATEMENT);
		db.execSQL(RouteSQLiteHelper.DROP_TABLE_STATEMENT);
		
		db.execSQL(EPCountrySQLiteHelper.DROP_TABLE_STATEMENT);
		db.execSQL(EPCitySQLiteHelper.DROP_TABLE_STATEMENT);
		
		db.execSQL(RouteStationSQLiteHelper.DROP_INDEX_STATEMENT);
		db.execSQL(RouteStationSQLiteHelper.DROP_TABLE_STATEMENT);
		
		db.execSQL(StationSQLiteHelper.DROP_INDEX_STATEMENT);
		db.execSQL(StationSQLiteHelper.DROP_TABLE_STATEMENT);
		
		onCreate(db);
	}
	
	/**
	 * A new formatter is made on each call, so calls from several threads share no parser state.
	 */
	public static Date convertToDate(String dateUTC) {
		Date ret = null;
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_PATTERN);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			ret = sdf.parse(dateUTC);
		} catch (ParseException e) {
			// If parsing fails, the error is logged and null is returned, so callers get a null
			// update time instead of an exception.
			Log.e("parse date string error", e.getMessage(), e);
		}  
		return ret;
	}
	
	/**
	 * Formats in UTC with the same pattern, so convertToDate reads the text back as the same
	 * instant.
	 */
	public static String convertToString(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_PATTERN);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date);
	}
	
	/**
	 * All rows go into one transaction, which is committed only if the loop finishes.
	 * SQLiteDatabase.insert returns -1 instead of throwing when a row fails. For example, of three
	 * station rows where one repeats an existing (cid, sid) pair, two are committed and the method
	 * returns 2.
	 */
	public int bulkInsert(String table, ContentValues[] valuesSet) {
		int rowsAffected = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			for (ContentValues values : valuesSet) {
				if (db.insert(table, null, values) > 0)
					rowsAffected++;
			}
			db.setTransactionSuccessful();
		} finally {
			// endTransaction commits if setTransactionSuccessful was reached and otherwise rolls
			// back, as it does when an exception leaves the loop.
			if (db.inTransaction())
				db.endTransaction();
		}
		return rowsAffected;
	}
	
	/**
	 * Wraps the single row in an array, so the result is 1 if the row was inserted and 0 if it was
	 * not.
	 */
	public int insert(String table, ContentValues values) {
		return bulkInsert(table, new ContentValues[]{values});
	}
	
	/**
	 * A null whereClause deletes every row of the table. The result is the number of rows removed.
	 */
	public int deleteTableRows(String table, String whereClause, String [] whereArgs) {
		SQLiteDatabase db = this.getWritableDatabase();
		int rowsAffected = 0;
		db.beginTransaction();
		try {
			rowsAffected = db.delete(table, whereClause, whereArgs);
			db.setTransactionSuccessful();
		} finally {
			if (db.inTransaction())
				db.endTransaction();
		}
		return rowsAffected;
	}
	
	/**
	 * Returns an empty list without touching the database if either id is null. Without an order
	 * by clause, rows come back in no fixed order. A station listed more than once for the route
	 * in route_station appears once for each of those rows.
	 */
	public List<Station> getStations(Long cityId, Long routeId) {
		List<Station> stations = new ArrayList<Station>();
		if (cityId != null && routeId != null) {
			SQLiteDatabase db = this.getWritableDatabase();
			long start = System.currentTimeMillis();
			Cursor cursor = null;
			try {
				// The join matches on both cid and sid, because station ids are unique only within
				// one city.
				cursor = db.rawQuery("select s.sid, s.cid,s.name, s.sdesc,s.lat, s.lon, s.utime, s.hits from station s "
						+ "inner join route_station rs on s.cid=rs.cid and s.sid=rs.sid where rs.cid=? and rs.rid=?", 
						new String[]{cityId.toString(), routeId.toString()});
					while (cursor.moveToNext()) {
						Station station = new Station();
						
						station.setId(cursor.getLong(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_STATION_ID)));
						station.setCityId(cursor.getLong(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_CITY_ID)));
						station.setName(cursor.getString(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_NAME)));
						station.setDescription(cursor.getString(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_DESCRIPTION)));
						station.setLat(cursor.getDouble(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_LATITUDE)));
						station.setLon(cursor.getDouble(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_LONGITUDE)));
						// An unparseable or malformed utime gives a null update time, not an
						// error.
						station.setUpdateTime(convertToDate(cursor.getString(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_UPDATE_TIME))));
						station.setHits(cursor.getLong(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_HITS)));
						
						stations.add(station);
					}
			} finally {
				if (cursor != null)
					cursor.close();
			}
			Log.i(TAG, "loaded stations from db size=" + stations.size());
			long finish = System.currentTimeMillis();
			Log.d(TAG, "load stations time " + (finish-start) + "ms");
		}
		return stations;
	}

	/**
	 * The caller supplies the LIKE wildcards. Both the pattern and the stored name are lowercased,
	 * so "%Central%" and "%central%" find the same stations.
	 */
	public List<Station> getStations(Long cityId, String nameQueryPattern) {
		List<Station> stations = new ArrayList<Station>();
		if (cityId != null && nameQueryPattern != null) {
			SQLiteDatabase db = this.getWritableDatabase();
			long start = System.currentTimeMillis();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select s.sid, s.cid, s.name, s.sdesc, s.lat, s.lon, s.utime, s.hits from station s "
						+ "where s.cid=? and lower(s.name) like ?",
						new String[]{cityId.toString(), nameQueryPattern.toLowerCase()});
					while (cursor.moveToNext()) {
						Station station = new Station();
						
						station.setId(cursor.getLong(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_STATION_ID)));
						station.setCityId(cursor.getLong(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_CITY_ID)));
						station.setName(cursor.getString(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_NAME)));
						station.setDescription(cursor.getString(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_DESCRIPTION)));
						station.setLat(cursor.getDouble(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_LATITUDE)));
						station.setLon(cursor.getDouble(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_LONGITUDE)));
						station.setUpdateTime(convertToDate(cursor.getString(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_UPDATE_TIME))));
						station.setHits(cursor.getLong(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_HITS)));
						
						stations.add(station);
					}
			} finally {
				if (cursor != null)
					cursor.close();
			}
			Log.i(TAG, "loaded stations from db size=" + stations.size());
			long finish = System.currentTimeMillis();
			Log.d(TAG, "load stations time " + (finish-start) + "ms");
		}
		return stations;
	}

	/**
	 * Returns an empty list for a null city. The bounds are inclusive and assume the bottom-left
	 * corner is below and left of the top-right one. With latitude 43.2 to 43.3 and longitude 76.9
	 * to 77.0, a station at (43.25, 76.95) matches, and a box whose corners are swapped matches
	 * nothing.
	 */
	public List<Station> getStationsNearby(Long cityId, double leftBottomLatitude, double rightTopLatitude, double leftBottomLongitude, double rightTopLongitude) {
		List<Station> stations = new ArrayList<Station>();
		if (cityId == null)
			return stations;
		
		SQLiteDatabase db = this.getWritableDatabase();
		long start = System.currentTimeMillis();
		Cursor cursor = null;
		try {
			// The bounds are passed as strings, and the real-typed lat and lon columns make SQLite
			// compare them as numbers.
			cursor = db.rawQuery("select s.sid, s.cid, s.name, s.sdesc, s.lat, s.lon, s.utime, s.hits from station s "
					+ "where s.cid=? and s.lat <= ? and s.lat >= ? and s.lon >= ? and s.lon <= ?",
					new String[]{cityId.toString(), 
							Double.toString(rightTopLatitude), 
							Double.toString(leftBottomLatitude), 
							Double.toString(leftBottomLongitude),
							Double.toString(rightTopLongitude)});
				while (cursor.moveToNext()) {
					Station station = new Station();
					
					station.setId(cursor.getLong(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_STATION_ID)));
					station.setCityId(cursor.getLong(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_CITY_ID)));
					station.setName(cursor.getString(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_NAME)));
					station.setDescription(cursor.getString(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_DESCRIPTION)));
					station.setLat(cursor.getDouble(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_LATITUDE)));
					station.setLon(cursor.getDouble(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_LONGITUDE)));
					station.setUpdateTime(convertToDate(cursor.getString(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_UPDATE_TIME))));
					station.setHits(cursor.getLong(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_HITS)));
					
					stations.add(station);
				}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		Log.i(TAG, "loaded stations nearby from db size=" + stations.size());
		long finish = System.currentTimeMillis();
		Log.d(TAG, "load stations nearby time " + (finish-start) + "ms");
		return stations;
	}
	
	/**
	 * Returns null when either id is null or no row exists. The unique index on (cid, rid) allows
	 * at most one row.
	 */
	public String getRouteGeometry(Long cityId, Long routeId) {
		String geometry = null;
		if (cityId == null || routeId == null)
			return geometry;
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(RouteSQLiteHelper.TABLE_NAME, 
					new String[]{RouteSQLiteHelper.COLUMN_ROUTE_GEOMETRY}, 
					RouteSQLiteHelper.COLUMN_CITY_ID + "=? and " + RouteSQLiteHelper.COLUMN_ROUTE_ID + "=?",
					new String[]{cityId.toString(), routeId.toString()},
					null, null, null);
			if (cursor.moveToNext()) {
				geometry = cursor.getString(cursor.getColumnIndex(RouteSQLiteHelper.COLUMN_ROUTE_GEOMETRY));
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return geometry;
	}
	
	/**
	 * Lists each route that has at least one station inside the inclusive box once. This method
	 * has no null check, so a null cityId throws NullPointerException.
	 */
	public List<Long> getRouteIdsNearby(Long cityId, double leftBottomLatitude, double rightTopLatitude, double leftBottomLongitude, double rightTopLongitude) {
		List<Long> routeIds = new ArrayList<Long>();
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery("select distinct rs.rid from route_station rs "
					+ "inner join station s on rs.cid=s.cid and rs.sid=s.sid "
					+ "where s.cid=? and s.lat <= ? and s.lat >= ? and s.lon >= ? and s.lon <= ?",
					new String[]{cityId.toString(), 
							Double.toString(rightTopLatitude), 
							Double.toString(leftBottomLatitude), 
							Double.toString(leftBottomLongitude), 
							Double.toString(rightTopLongitude)});
			while (cursor.moveToNext()) {
				routeIds.add(cursor.getLong(0));
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return routeIds;
	}
	
	/**
	 * Each route through the station is listed once, even if route_station holds several rows for
	 * it.
	 */
	public List<Long> getRouteIdsByStationId(Long cityId, Long stationId) {
		List<Long> routeIds = new ArrayList<Long>();
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery("select distinct rid from route_station "
					+ "where cid=? and sid=?",
					new String[]{cityId.toString(), stationId.toString()});
			while (cursor.moveToNext()) {
				routeIds.add(cursor.getLong(0));
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return routeIds;
	}
	
	/**
	 * distinct covers all five selected columns, so a route that passes the station in both
	 * directions appears twice, once with df true and once with df false. Rows are ordered by
	 * route _id.
	 */
	public List<RoutePrediction> getRoutesByStationId(Long cityId, Long stationId) {
		List<RoutePrediction> routes = new ArrayList<RoutePrediction>();
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery("select distinct r." + RouteSQLiteHelper.COLUMN_ID 
					+ ", r." + RouteSQLiteHelper.COLUMN_CITY_ID
					+ ", r." + RouteSQLiteHelper.COLUMN_ROUTE_ID
					+ ", r." + RouteSQLiteHelper.COLUMN_ROUTE_NAME
					+ ", rs." + RouteStationSQLiteHelper.COLUMN_DIRECTION_FORWARD
					+ " from route_station rs "
					+ "inner join route r on rs.cid=r.cid and rs.rid=r.rid "
					+ "where rs.cid=? and rs.sid=? "
					+ "order by r._id",
					new String[]{cityId.toString(), stationId.toString()});
			while (cursor.moveToNext()) {
				RoutePrediction route = new RoutePrediction();
				
				route.setId(cursor.getLong(cursor.getColumnIndex(RouteSQLiteHelper.COLUMN_ID)));
				route.setCityId(cursor.getLong(cursor.getColumnIndex(RouteSQLiteHelper.COLUMN_CITY_ID)));
				route.setRouteId(cursor.getLong(cursor.getColumnIndex(RouteSQLiteHelper.COLUMN_ROUTE_ID)));
				route.setRouteName(cursor.getString(cursor.getColumnIndex(RouteSQLiteHelper.COLUMN_ROUTE_NAME)));
				// When df is NULL the direction is left unset. Otherwise any positive value means
				// forward: 1 gives true and 0 gives false.
				if (!cursor.isNull(cursor.getColumnIndex(RouteStationSQLiteHelper.COLUMN_DIRECTION_FORWARD))) {
					route.setDirectionForward(cursor.getInt(cursor.getColumnIndex(RouteStationSQLiteHelper.COLUMN_DIRECTION_FORWARD)) > 0);
				}
				
				routes.add(route);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return routes;
	}
	
	/**
	 * Sets the same hit count on every route of the city, for example to reset all routes to 0.
	 * Returns the number of rows changed.
	 */
	public int updateRouteHits(Long cityId, Long hits) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(RouteSQLiteHelper.COLUMN_HITS, hits);
		return db.update(RouteSQLiteHelper.TABLE_NAME, values, 
				RouteSQLiteHelper.COLUMN_CITY_ID + "=?", new String[]{Long.toString(cityId.longValue())});
	}
	
	/**
	 * Changes at most one row, because (cid, rid) is unique in the route table. The result is 0
	 * when no such route exists.
	 */
	public int updateRouteHits(Long cityId, Long routeId, Long hits) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(RouteSQLiteHelper.COLUMN_HITS, hits);
		return db.update(RouteSQLiteHelper.TABLE_NAME, values, 
				RouteSQLiteHelper.COLUMN_CITY_ID + "=? and " + RouteSQLiteHelper.COLUMN_ROUTE_ID + "=?", 
				new String[]{Long.toString(cityId.longValue()), Long.toString(routeId.longValue())});
	}
	
	/**
	 * Sets the same hit count on every station of the city and returns the number of rows changed.
	 */
	public int updateStationHits(Long cityId, Long hits) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(StationSQLiteHelper.COLUMN_HITS, hits);
		return db.update(StationSQLiteHelper.TABLE_NAME, values, 
				StationSQLiteHelper.COLUMN_CITY_ID + "=?", new String[]{Long.toString(cityId.longValue())});
	}
	
	/**
	 * Matches by city and station id, which the unique index makes at most one row.
	 */
	public int updateStationHits(Long cityId, Long stationId, Long hits) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(StationSQLiteHelper.COLUMN_HITS, hits);
		return db.update(StationSQLiteHelper.TABLE_NAME, values, 
				StationSQLiteHelper.COLUMN_CITY_ID + "=? and " + StationSQLiteHelper.COLUMN_STATION_ID + "=?", 
				new String[]{Long.toString(cityId.longValue()), Long.toString(stationId.longValue())});
	}
	
	/**
	 * Returns 0 when no row matches, so a missing station looks the same as one with no hits.
	 */
	public long getStationHits(Long cityId, Long stationId) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(StationSQLiteHelper.TABLE_NAME, 
					new String[]{StationSQLiteHelper.COLUMN_HITS},
					StationSQLiteHelper.COLUMN_CITY_ID + "=? and " + StationSQLiteHelper.COLUMN_STATION_ID + "=?",
					new String[]{cityId.toString(), stationId.toString()},
					null, null, null);
			if (cursor.moveToNext()) {
				return cursor.getLong(cursor.getColumnIndex(StationSQLiteHelper.COLUMN_HITS));
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return 0;
	}
	
}
