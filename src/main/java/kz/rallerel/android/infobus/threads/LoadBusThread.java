/*
 * Worker thread that asks ServerGateway for the buses of one route in one city and hands the list
 * back through a Handler message under the key "busList". Set serviceURL, cityId and routeId
 * before start(), because run reads them once and the fields start as null.
 */
package kz.rallerel.android.infobus.threads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Serializable;
import java.util.List;

import kz.rallerel.android.infobus.entity.Bus;
import kz.rallerel.android.infobus.utils.ServerGateway;

public class LoadBusThread extends Thread {
    private Handler handler;
 
    private String serviceURL;
    
    private Long cityId;
    
    private Long routeId;

    public LoadBusThread(Handler handler){
        super();
        this.handler = handler;
    }

    public void run() {
        Message msg = handler.obtainMessage();
        Bundle data = new Bundle();
        List<Bus> busList = ServerGateway.getBus(serviceURL, cityId, routeId); 
        data.putSerializable("busList", (Serializable) busList);
        msg.setData(data);
        // Checking for interruption after the network call lets a caller that interrupted the
        // thread drop a stale result instead of having it delivered.
        if (!isInterrupted()){
        	handler.sendMessage(msg);
        }
    }

	public void setRouteId(long route) {
		this.routeId = route;
	}

	public long getRouteId() {
		return routeId;
	}

	public Long getCityId() {
		return cityId;
	}

	public void setCityId(Long cityId) {
		this.cityId = cityId;
	}

	public String getServiceURL() {
		return serviceURL;
	}

	public void setServiceURL(String serviceURL) {
		this.serviceURL = serviceURL;
	}
}
