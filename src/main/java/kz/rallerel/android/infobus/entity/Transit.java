package kz.rallerel.android.infobus.entity;

import java.io.Serializable;

/**
 * One leg of a route path: a ride on one route from the departure to the arrival station.
 */
public class Transit implements Serializable {

	private Station departureStation;
	private Station arrivalStation;
	private Route route;
	private int numberOfStops;
	/**
	 * One-based position of the leg in its path.
	 */
	private int transitionNumber;

	public Station getDepartureStation() {
		return departureStation;
	}

	public void setDepartureStation(Station departureStation) {
		this.departureStation = departureStation;
	}

	public Station getArrivalStation() {
		return arrivalStation;
	}

	public void setArrivalStation(Station arrivalStation) {
		this.arrivalStation = arrivalStation;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public int getNumberOfStops() {
		return numberOfStops;
	}

	public void setNumberOfStops(int numberOfStops) {
		this.numberOfStops = numberOfStops;
	}

	public int getTransitionNumber() {
		return transitionNumber;
	}

	public void setTransitionNumber(int transitionNumber) {
		this.transitionNumber = transitionNumber;
	}
}
