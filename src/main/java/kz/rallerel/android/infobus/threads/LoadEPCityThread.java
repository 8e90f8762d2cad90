/*
 * Loads the cities of one country, preferring a local SQLite cache in table ep_city and refreshing
 * it from ServerGateway when the cache is stale, empty or the language has changed. run opens the
 * shared database through DatabaseManager, reads the rows, decides whether to refresh, and
 * rewrites that country's rows inside one transaction. It then closes the database and posts the
 * list to the Handler under "epcityList". countryId and context must be set before start().
 */
package kz.rallerel.android.infobus.threads;

import android.content.ContentValues;
import android.content.Context;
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
import java.util.List;
import java.util.TimeZone;

import kz.rallerel.android.infobus.db.DatabaseManager;
import kz.rallerel.android.infobus.db.DatabaseSQLiteOpenHelper;
import kz.rallerel.android.infobus.entity.EPCity;
import kz.rallerel.android.infobus.utils.ServerGateway;
import kz.rallerel.android.infobus.utils.Utils;

public class LoadEPCityThread extends Thread {

	private Handler handler;
	
	private Context context;
	
	private Long countryId;
	
	/**
	 * Cache lifetime: a refresh is triggered once the oldest row's utime is more than this many
	 * days old.
	 */
	private static final int DATA_EXPIRES_IN_DAYS = 1;
	
    public LoadEPCityThread(Handler handler) {
	    super();
	    this.handler = handler;
    }

	public void run() {
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		List<EPCity> epcityList = new ArrayList<EPCity>();
		
		SQLiteDatabase db = null;

		try {
			db = DatabaseManager.getInstance().openDatabase();
			// The reads and the delete-and-insert refresh share this transaction, so a failure
			// midway rolls the table back instead of leaving it half rewritten.
			db.beginTransaction();
	        
			Cursor fetchCity = db.query("ep_city", null, "country_id=?", new String[]{countryId.toString()}, null, null, "_id");
			
			// Starts at now and is lowered to the oldest row's utime, so one stale row marks the
			// whole country stale. With no rows it stays at now.
			Calendar lastUpdateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")); 
			while (fetchCity.moveToNext()) {
				EPCity epc = new EPCity();
				epc.setId(fetchCity.getLong(fetchCity.getColumnIndex("city_id")));
				epc.setCountryId(fetchCity.getLong(fetchCity.getColumnIndex("country_id")));
				epc.setName(fetchCity.getString(fetchCity.getColumnIndex("cname")));
				epc.setServiceURL(fetchCity.getString(fetchCity.getColumnIndex("service_url")));
				epc.setUpdateTime(DatabaseSQLiteOpenHelper.convertToDate(fetchCity.getString(fetchCity.getColumnIndex("utime"))));
				if (lastUpdateTime.getTime().after(epc.getUpdateTime())) {
					lastUpdateTime.setTime(epc.getUpdateTime());
				}
				epcityList.add(epc);
			}
			
			fetchCity.close();
			
			Log.i("INFO", "loaded epcities from db size="+epcityList.size());
					
			Calendar expiredTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			expiredTime.add(Calendar.DATE, -DATA_EXPIRES_IN_DAYS);
			
			Log.i("INFO", "expiredTime.getTime().after(lastUpdateTime) = "+expiredTime.after(lastUpdateTime));
			Log.i("INFO", "lastUpdateTime "+lastUpdateTime.getTime());
			Log.i("INFO", "expiredTime "+expiredTime.getTime());
							
			// Example: if now is noon and the oldest row was written 30 hours ago, expiredTime is
			// noon yesterday, which is after that row, so the server is asked again.
			if (expiredTime.after(lastUpdateTime) 
					|| 
				epcityList.size() == 0 
					|| 
				Utils.isLanguageChanged(Utils.getCurrentLanguageCode(context))) {
				
				epcityList = ServerGateway.getEPCities(countryId);
				
				Date updateTime = new Date();
				
				Log.i("INFO", "loaded epcities from server size="+epcityList.size());
				
				// An empty server answer leaves the stored rows untouched rather than wiping the
				// cache.
				if (!epcityList.isEmpty()) {
					
					db.delete("ep_city", "country_id=?", new String[]{ countryId.toString() });
					
					DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "ep_city");
					ContentValues cv = new ContentValues();
					for (EPCity epc : epcityList) {
						cv.clear();
						cv.put("country_id", epc.getCountryId());
						cv.put("city_id", epc.getId());
						cv.put("cname", epc.getName());
						cv.put("service_url", epc.getServiceURL());
						// Every inserted row gets the same fetch time, which becomes
						// lastUpdateTime on the next run.
						cv.put("utime", DatabaseSQLiteOpenHelper.convertToString(updateTime));
						ih.insert(cv);
					}
					Log.d("DEBUG", "inserted epcity amount " + epcityList.size());
				}
			}
			
			db.setTransactionSuccessful();
		}
		catch(Exception ex) {
		    Log.e("LoadEPCityThread.run()", ex.getMessage(), ex);
		    epcityList = ServerGateway.getEPCities(countryId);
		} 
		finally {
			if (db != null) {
				if (db.inTransaction()) {
					db.endTransaction();
				}
				DatabaseManager.getInstance().closeDatabase();
			}
		}
			
		data.putSerializable("epcityList", (Serializable) epcityList);
		msg.setData(data);
        
        if (!isInterrupted()){
        	handler.sendMessage(msg);
        }
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Long getCountryId() {
		return countryId;
	}

	public void setCountryId(Long countryId) {
		this.countryId = countryId;
	}
	
}
