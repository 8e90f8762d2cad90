/*
 * Runs one route search on a background thread. The setters fill in the city service, the city and
 * the two points. run then asks ServerGateway for the paths and hands the list back to the
 * handler's thread inside a Bundle. The setters are plain field writes, so they must all happen
 * before start, which makes them visible to run.
 */
package kz.rallerel.android.infobus.threads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Serializable;
import java.util.List;

import kz.rallerel.android.infobus.entity.RoutePath;
import kz.rallerel.android.infobus.utils.ServerGateway;

/**
 * Searches route paths between two points off the main thread and posts them under the key
 * "routePathList". Call the setters before start().
 */
public class RouteSearchThread extends Thread {

	private Handler handler;

	private String serviceURL;

	private Long cityId;

	private double sourceLatitude;

	private double sourceLongitude;

	private double targetLatitude;

	private double targetLongitude;

	public RouteSearchThread(Handler handler) {
		super();
		this.handler = handler;
	}

	public void run() {
		// The message is taken from the handler, so the handler is already its target when it is
		// sent.
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		// This call blocks on the network, which is why it runs on this thread and not the
		// caller's.
		List<RoutePath> routePathList = ServerGateway.searchRoute(serviceURL, cityId,
				sourceLatitude, sourceLongitude, targetLatitude, targetLongitude);
		data.putSerializable("routePathList", (Serializable) routePathList);
		msg.setData(data);

		// An interrupted (cancelled) search never reaches the handler.
		if (!isInterrupted()) {
			handler.sendMessage(msg);
		}
	}

	public void setServiceURL(String serviceURL) {
		this.serviceURL = serviceURL;
	}

	public void setCityId(Long cityId) {
		this.cityId = cityId;
	}

	public void setSourceLatitude(double sourceLatitude) {
		this.sourceLatitude = sourceLatitude;
	}

	public void setSourceLongitude(double sourceLongitude) {
		this.sourceLongitude = sourceLongitude;
	}

	public void setTargetLatitude(double targetLatitude) {
		this.targetLatitude = targetLatitude;
	}

	public void setTargetLongitude(double targetLongitude) {
		this.targetLongitude = targetLongitude;
	}
}
