/*
 * Holds the schema constants for the station table, which holds each city's stops with their
 * coordinates and hit counts, and the create and drop statements that DatabaseSQLiteOpenHelper
 * runs.
 */
package kz.rallerel.android.infobus.db;

public class StationSQLiteHelper {
	
	public static final String TABLE_NAME = "station";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_CITY_ID = "cid";
	public static final String COLUMN_STATION_ID = "sid";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_DESCRIPTION = "sdesc";
	public static final String COLUMN_LATITUDE = "lat";
	public static final String COLUMN_LONGITUDE = "lon";
	public static final String COLUMN_HITS = "hits";
	public static final String COLUMN_UPDATE_TIME = "utime";
	
	/**
	 * lat and lon are real, so the bounding-box queries compare them as numbers. sdesc may be
	 * NULL, and hits starts at 0 by default.
	 */
	public static final String CREATE_TABLE_STATEMENT = 
		"create table if not exists " + TABLE_NAME + " (" +
			   COLUMN_ID + " integer primary key autoincrement, " +
			   COLUMN_CITY_ID + " integer, " +
			   COLUMN_STATION_ID + " integer, " +
			   COLUMN_NAME + " text, " +
			   COLUMN_DESCRIPTION + " text null, " +
			   COLUMN_LATITUDE + " real, " +
			   COLUMN_LONGITUDE + " real, " +
			   COLUMN_HITS + " integer default 0, " +
			   COLUMN_UPDATE_TIME + " text " +
			   ");";
	
	/**
	 * Station ids are unique only together with the city id, so two cities may share a sid. This
	 * is why joins and lookups always match on both cid and sid.
	 */
	public static final String CREATE_INDEX_STATEMENT = 
			"create unique index if not exists idx_" + TABLE_NAME + " on " + TABLE_NAME + "(" + COLUMN_CITY_ID + " asc, " + COLUMN_STATION_ID + " asc)";
	
	public static final String DROP_TABLE_STATEMENT = 
			"drop table if exists " + TABLE_NAME + ";";
	
	public static final String DROP_INDEX_STATEMENT = 
			"drop index if exists idx_" + TABLE_NAME;
}
