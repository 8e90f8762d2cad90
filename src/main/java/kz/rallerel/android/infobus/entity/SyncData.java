/*
 * Groups what a sync needs: the server base URL, the city id, an Android Context and the app's
 * SharedPreferences. All four are set only by the constructor and then read through getters.
 */
package kz.rallerel.android.infobus.entity;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

public class SyncData implements Serializable {
	
	private String serviceURL;
	
	private Long cityId;
	
	private Context context;
	
	private SharedPreferences settings;
	
	public SyncData(String serviceURL, Long cityId, Context context, SharedPreferences settings) {
		this.serviceURL = serviceURL;
		this.cityId = cityId;
		this.context = context;
		this.settings = settings;
	}

	public String getServiceURL() {
		return serviceURL;
	}

	public Long getCityId() {
		return cityId;
	}

	public Context getContext() {
		return context;
	}

	public SharedPreferences getSettings() {
		return settings;
	}

}
