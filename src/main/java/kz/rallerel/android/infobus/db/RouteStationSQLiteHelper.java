/*
 * Holds the schema constants for route_station, the link table that joins routes to stations
 * within a city. Route and station queries join through it on cid with rid or sid.
 */
package kz.rallerel.android.infobus.db;

public class RouteStationSQLiteHelper {
	
	public static final String TABLE_NAME = "route_station";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_CITY_ID = "cid";
	public static final String COLUMN_ROUTE_ID = "rid";
	public static final String COLUMN_STATION_ID = "sid";
	public static final String COLUMN_SEQUENCE_NUMBER = "sn";
	public static final String COLUMN_DIRECTION_FORWARD = "df";
	public static final String COLUMN_UPDATE_TIME = "utime";
	
	/**
	 * df may be NULL. getRoutesByStationId then leaves the route's direction unset.
	 */
	public static final String CREATE_TABLE_STATEMENT = 
		"create table if not exists " + TABLE_NAME + " (" +
			   COLUMN_ID + " integer primary key autoincrement, " +
			   COLUMN_CITY_ID + " integer, " +
			   COLUMN_ROUTE_ID + " integer, " +
			   COLUMN_STATION_ID + " integer, " +
			   COLUMN_SEQUENCE_NUMBER + " integer, " +
			   COLUMN_DIRECTION_FORWARD + " integer null, " +
			   COLUMN_UPDATE_TIME + " text " +
			   ")";
	
	/**
	 * This index is not unique, so a route can link to the same station more than once, for
	 * example once per direction. That is why the route queries select distinct values.
	 */
	public static final String CREATE_INDEX_STATEMENT = 
			"create index if not exists idx_" + TABLE_NAME + " on " + TABLE_NAME + 
			"(" + COLUMN_CITY_ID + " asc, " + COLUMN_ROUTE_ID + " asc, " + COLUMN_STATION_ID + " asc)";
	
	public static final String DROP_TABLE_STATEMENT = 
			"drop table if exists " + TABLE_NAME;
	
	public static final String DROP_INDEX_STATEMENT = 
			"drop index if exists idx_" + TABLE_NAME;
}
