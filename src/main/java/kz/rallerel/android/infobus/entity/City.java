/*
 * Holds one city as the city service describes it. It carries the id and name, an optional message
 * with a flag saying whether to show it, the map centre and a zoom level. Id and zoom can only be
 * set, not read.
 */
package kz.rallerel.android.infobus.entity;

import java.io.Serializable;

/**
 * A city of the city service. Serializable so that it can be posted to a Handler in a Bundle.
 */
public class City implements Serializable {

	private Long id;
	private String name;
	private boolean displayMessage;
	private String message;
	/**
	 * Boxed, so a city without a known location keeps null here instead of 0.
	 */
	private Double lat;
	private Double lon;
	private int mapZoom;

	public City() {
	}

	public City(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public boolean isDisplayMessage() {
		return displayMessage;
	}

	public void setDisplayMessage(boolean displayMessage) {
		this.displayMessage = displayMessage;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLon() {
		return lon;
	}

	public void setLon(Double lon) {
		this.lon = lon;
	}

	public void setMapZoom(int mapZoom) {
		this.mapZoom = mapZoom;
	}
}
