/*
 * Worker thread that fetches the city list from the service URL set beforehand and posts it to the
 * Handler under the key "cityList". setServiceURL must be called before start().
 */
package kz.rallerel.android.infobus.threads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Serializable;
import java.util.List;

import kz.rallerel.android.infobus.entity.City;
import kz.rallerel.android.infobus.utils.ServerGateway;

public class LoadCitiesThread extends Thread {

	private Handler handler;
	
	private String serviceURL;
	
    public LoadCitiesThread(Handler handler) {
	    super();
	    this.handler = handler;
    }

	public void run() {
	    Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		List<City> cityList = ServerGateway.getCities(serviceURL);
		data.putSerializable("cityList", (Serializable) cityList);
		msg.setData(data);
        
        // An interrupted thread still makes the request but never sends the result.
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
}
