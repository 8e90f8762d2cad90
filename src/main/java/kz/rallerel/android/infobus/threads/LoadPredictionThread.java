/*
 * Worker thread that fetches arrival predictions for one station from ServerGateway and posts them
 * to the Handler under "predictionList". serviceURL, cityId and stationId must be set before
 * start(), since run reads them once.
 */
package kz.rallerel.android.infobus.threads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Serializable;
import java.util.List;

import kz.rallerel.android.infobus.entity.Prediction;
import kz.rallerel.android.infobus.utils.ServerGateway;

public class LoadPredictionThread extends Thread {
	
	private Handler handler;
	
	private String serviceURL;
	
	private Long cityId;
	
	private Long stationId;

	public LoadPredictionThread(Handler handler) {
		super();
		this.handler = handler;
	}
	
	public void run() {
	    Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		List<Prediction> predictionList = ServerGateway.getPredictions(serviceURL, cityId, stationId);
		data.putSerializable("predictionList", (Serializable) predictionList);
		msg.setData(data);
		
		// Skips delivery when the thread was interrupted during the request.
		if (!isInterrupted()){
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Takes a primitive long, so the station id is boxed into the Long field on assignment.
	 */
	public void setStationId(long station) {
		this.stationId = station;
	}

	public long getStationId() {
		return stationId;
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
