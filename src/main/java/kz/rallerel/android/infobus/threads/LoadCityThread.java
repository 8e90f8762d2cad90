/*
 * Worker thread that loads a single City from ServerGateway and posts it to the Handler under the
 * key "city". Either pass the URL and city id to the three-argument constructor, or call both
 * setters before start().
 */
package kz.rallerel.android.infobus.threads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import kz.rallerel.android.infobus.entity.City;
import kz.rallerel.android.infobus.utils.ServerGateway;

public class LoadCityThread extends Thread {

	private Handler handler;
	
	private String serviceURL;
	
	private Long cityId;
	
	public LoadCityThread(Handler handler) {
	     super();
	     this.handler = handler;
	}
	
	/**
	 * Delegates to the one-argument constructor so the handler is stored in one place.
	 */
	public LoadCityThread(Handler handler, String serviceURL, Long cityId){
		this(handler);
		this.serviceURL = serviceURL;
		this.cityId = cityId;
	}

	public void run() {
	    Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		City city = ServerGateway.getCity(serviceURL, cityId);
		data.putSerializable("city", city);
		msg.setData(data);
        
        if (!isInterrupted()){
        	handler.sendMessage(msg);
        }
	}
	
	public String getServiceURL() {
		return serviceURL;
	}

	public void setServiceURL(String serviceURL) {
		this.serviceURL = serviceURL;
	}
	
	public Long getCityId() {
		return cityId;
	}

	public void setCityId(Long cityId) {
		this.cityId = cityId;
	}
}
