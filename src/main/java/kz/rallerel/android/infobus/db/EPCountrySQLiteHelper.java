/*
 * Holds the schema constants for the ep_country table, used by DatabaseSQLiteOpenHelper in
 * onCreate and onUpgrade. Here the country id column is named cid, while ep_city names its country
 * id column country_id.
 */
package kz.rallerel.android.infobus.db;

public class EPCountrySQLiteHelper {
	
	public static final String TABLE_NAME = "ep_country";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_COUNTRY_ID = "cid";
	public static final String COLUMN_CODE = "ccode";
	public static final String COLUMN_NAME = "cname";
	public static final String COLUMN_UPDATE_TIME = "utime";
	
	public static final String CREATE_TABLE_STATEMENT = 
		"create table if not exists " + TABLE_NAME + " (" +
			   COLUMN_ID + " integer primary key autoincrement, " +
			   COLUMN_COUNTRY_ID + " integer, " +
			   COLUMN_CODE + " text, " +
			   COLUMN_NAME + " text, " +
			   COLUMN_UPDATE_TIME + " text " +
			   ");";

	public static final String DROP_TABLE_STATEMENT = 
		"drop table if exists " + TABLE_NAME + ";";
}
