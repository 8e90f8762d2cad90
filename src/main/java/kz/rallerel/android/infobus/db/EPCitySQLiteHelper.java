/*
 * Holds the schema constants for the ep_city table: its column names and the create and drop
 * statements that DatabaseSQLiteOpenHelper runs in onCreate and onUpgrade. The table has no index,
 * so nothing stops two rows with the same country and city ids.
 */
package kz.rallerel.android.infobus.db;

public class EPCitySQLiteHelper {
	
	public static final String TABLE_NAME = "ep_city";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_COUNTRY_ID = "country_id";
	public static final String COLUMN_CITY_ID = "city_id";
	public static final String COLUMN_NAME = "cname";
	public static final String COLUMN_SERVICE_URL = "service_url";
	public static final String COLUMN_UPDATE_TIME = "utime";
	
	public static final String CREATE_TABLE_STATEMENT = 
		"create table if not exists " + TABLE_NAME + " (" +
			   COLUMN_ID + " integer primary key autoincrement, " +
			   COLUMN_COUNTRY_ID + " integer, " +
			   COLUMN_CITY_ID + " integer, " +
			   COLUMN_NAME + " text, " +
			   COLUMN_SERVICE_URL + " text, " +
			   COLUMN_UPDATE_TIME + " text " +
			   ");";

	public static final String DROP_TABLE_STATEMENT = 
		"drop table if exists " + TABLE_NAME + ";";
}
