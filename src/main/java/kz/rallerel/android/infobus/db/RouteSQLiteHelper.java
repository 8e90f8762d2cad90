/*
 * Holds the schema constants for the route table: its column names and the create and drop
 * statements for the table and its index, which DatabaseSQLiteOpenHelper runs.
 */
package kz.rallerel.android.infobus.db;

public class RouteSQLiteHelper {
	
	public static final String TABLE_NAME = "route";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_CITY_ID = "cid";
	public static final String COLUMN_ROUTE_ID = "rid";
	public static final String COLUMN_ROUTE_NAME = "rname";
	public static final String COLUMN_ROUTE_GEOMETRY = "rg";
	public static final String COLUMN_BUSSES_ON_ROUTE = "bor";
	public static final String COLUMN_HITS = "hits";
	public static final String COLUMN_UPDATE_TIME = "utime";
	
	/**
	 * hits defaults to 0, so new rows start with no hits unless the inserted values set the
	 * column.
	 */
	public static final String CREATE_TABLE_STATEMENT = 
		"create table if not exists " + TABLE_NAME + " (" +
			   COLUMN_ID + " integer primary key autoincrement, " +
			   COLUMN_CITY_ID + " integer, " +
			   COLUMN_ROUTE_ID + " integer, " +
			   COLUMN_ROUTE_NAME + " text, " +
			   COLUMN_ROUTE_GEOMETRY + " text, " +
			   COLUMN_BUSSES_ON_ROUTE + " integer, " +
			   COLUMN_HITS + " integer default 0, " +
			   COLUMN_UPDATE_TIME + " text " +
			   ")";
	
	/**
	 * This unique index makes an insert that repeats a (cid, rid) pair fail, which bulkInsert
	 * counts as not inserted. Lookups by city and route use this index.
	 */
	public static final String CREATE_INDEX_STATEMENT = 
			"create unique index if not exists idx_" + TABLE_NAME + " on " + TABLE_NAME + "(" + COLUMN_CITY_ID + " asc, " + COLUMN_ROUTE_ID + " asc)";
	
	public static final String DROP_TABLE_STATEMENT = 
			"drop table if exists " + TABLE_NAME + ";";
	
	public static final String DROP_INDEX_STATEMENT = 
			"drop index if exists idx_" + TABLE_NAME;
}
