package kz.rallerel.android.infobus.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Shares one database connection between threads. Each openDatabase must be paired with a
 * closeDatabase; the connection closes when the last user closes it.
 */
public class DatabaseManager {

	private static DatabaseManager instance;
	private static DatabaseSQLiteOpenHelper databaseHelper;

	private int openCounter = 0;
	private SQLiteDatabase database;

	/**
	 * Only the first call sets the helper; later calls keep it.
	 */
	public static synchronized void initializeInstance(DatabaseSQLiteOpenHelper helper) {
		if (instance == null) {
			instance = new DatabaseManager();
			databaseHelper = helper;
		}
	}

	/**
	 * Throws IllegalStateException before initializeInstance.
	 */
	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DatabaseManager.class.getSimpleName()
					+ " is not initialized, call initializeInstance(..) first.");
		}
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		openCounter++;
		if (openCounter == 1) {
			database = databaseHelper.getWritableDatabase();
		}
		return database;
	}

	public synchronized void closeDatabase() {
		openCounter--;
		if (openCounter == 0) {
			database.close();
		}
	}

	public DatabaseSQLiteOpenHelper getDatabaseHelper() {
		return databaseHelper;
	}
}
