/*
 * Uses the same cache-then-server scheme as for cities, but for the full country list in table
 * ep_country, with no filter. run reads every row and refreshes from ServerGateway.getEPCountries
 * when the oldest utime is over a day old, the table is empty or the language has changed. A
 * refresh replaces all rows inside one transaction, and the list is posted under "epcountryList".
 * setContext must be called before start().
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
import kz.rallerel.android.infobus.entity.EPCountry;
import kz.rallerel.android.infobus.utils.ServerGateway;
import kz.rallerel.android.infobus.utils.Utils;

public class LoadEPCountryThread extends Thread {

	private Handler handler;
	
	private Context context;
	
	private static final int DATA_EXPIRES_IN_DAYS = 1;
	
    public LoadEPCountryThread(Handler handler) {
	    super();
	    this.handler = handler;
    }

	public void run() {
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		List<EPCountry> epcountryList = new ArrayList<EPCountry>();
		
		SQLiteDatabase db = null;

		try {
			db = DatabaseManager.getInstance().openDatabase();
			db.beginTransaction();
	        
			Cursor fetchCountry = db.query("ep_country", null, null, null, null, null, "_id");
			
			// Tracks the minimum utime across the rows. It starts at now, so an empty table yields
			// now, but the size check below forces a refresh in that case.
			Calendar lastUpdateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")); 
			while (fetchCountry.moveToNext()) {
				EPCountry epc = new EPCountry();
				epc.setId(fetchCountry.getLong(fetchCountry.getColumnIndex("cid")));
				epc.setCode(fetchCountry.getString(fetchCountry.getColumnIndex("ccode")));
				epc.setName(fetchCountry.getString(fetchCountry.getColumnIndex("cname")));
				epc.setUpdateTime(DatabaseSQLiteOpenHelper.convertToDate(fetchCountry.getString(fetchCountry.getColumnIndex("utime"))));
				if (lastUpdateTime.getTime().after(epc.getUpdateTime())) {
					lastUpdateTime.setTime(epc.getUpdateTime());
				}
				epcountryList.add(epc);
			}
			
			fetchCountry.close();
			
			Log.i("INFO", "loaded epcountries from db size="+epcountryList.size());
					
			Calendar expiredTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Subtracting one day gives the cutoff: for a run at 09:00, a table whose oldest row
			// dates from 08:00 the previous day is stale.
			expiredTime.add(Calendar.DATE, -DATA_EXPIRES_IN_DAYS);
			
			Log.i("INFO", "expiredTime.getTime().after(lastUpdateTime) = "+expiredTime.after(lastUpdateTime));
			Log.i("INFO", "lastUpdateTime "+lastUpdateTime.getTime());
			Log.i("INFO", "expiredTime "+expiredTime.getTime());
							
			if (expiredTime.after(lastUpdateTime) 
					|| 
				epcountryList.size() == 0 
					|| 
				Utils.isLanguageChanged(Utils.getCurrentLanguageCode(context))) {
				
				epcountryList = ServerGateway.getEPCountries();
				
				Date updateTime = new Date();
				
				Log.i("INFO", "loaded epcountries from server size="+epcountryList.size());
				
				if (!epcountryList.isEmpty()) {
					
					// Deleting only after a non-empty answer keeps the old countries available
					// when the server returns nothing. Inside the transaction, the delete and the
					// inserts commit together.
					db.delete("ep_country", null, null);
					
					DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "ep_country");
					ContentValues cv = new ContentValues();
					long rowId; 
					for (EPCountry epc : epcountryList) {
						cv.clear();
						cv.put("cid", epc.getId());
						cv.put("ccode", epc.getCode());
						cv.put("cname", epc.getName());
						cv.put("utime", DatabaseSQLiteOpenHelper.convertToString(updateTime));
						// insert returns the new row id, or -1 on failure, and the value is only
						// logged.
						rowId = ih.insert(cv);
						Log.d("DEBUG", "inserted epcountry id:"+rowId);
					}
					Log.d("DEBUG", "inserted epcountry amount " + epcountryList.size());
				}
			}
					
			// Reached only if nothing threw. endTransaction in finally then commits; otherwise it
			// rolls back.
			db.setTransactionSuccessful();
		}
		catch(Exception ex) {
		    Log.e("LoadEPCountryThread.run()", ex.getMessage(), ex);
			// Fallback: a fresh server list is sent without touching the database.
			epcountryList = ServerGateway.getEPCountries();
		} 
		finally {
			if (db != null) {
				if (db.inTransaction()) {
					db.endTransaction();
				}
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		
		data.putSerializable("epcountryList", (Serializable) epcountryList);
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
	
}
