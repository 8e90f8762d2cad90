/*
 * Holds a latitude and longitude as primitive doubles, set once in the constructor.
 */
package kz.rallerel.android.infobus.entity;

import java.io.Serializable;

/**
 * A geographic point, latitude first.
 */
public class Point implements Serializable {

	private double lat;
	private double lon;

	public Point(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}
}
