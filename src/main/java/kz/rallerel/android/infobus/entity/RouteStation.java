package kz.rallerel.android.infobus.entity;

import java.io.Serializable;

/**
 * A stop of a route: the station, its place in the route's sequence and the direction it is
 * served in.
 */
public class RouteStation implements Serializable {

	private Long cityId;
	private Long routeId;
	private Long stationId;
	private int sequenceNumber;
	/**
	 * Null when the server gives no direction.
	 */
	private Boolean directionForward;

	public Long getCityId() {
		return cityId;
	}

	public void setCityId(Long cityId) {
		this.cityId = cityId;
	}

	public Long getRouteId() {
		return routeId;
	}

	public void setRouteId(Long routeId) {
		this.routeId = routeId;
	}

	public Long getStationId() {
		return stationId;
	}

	public void setStationId(Long stationId) {
		this.stationId = stationId;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public Boolean getDirectionForward() {
		return directionForward;
	}

	public void setDirectionForward(Boolean directionForward) {
		this.directionForward = directionForward;
	}
}
