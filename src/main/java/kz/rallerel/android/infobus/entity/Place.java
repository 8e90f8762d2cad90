/*
 * Holds one geocoder suggestion: a name, a description and coordinates that stay null until set.
 */
package kz.rallerel.android.infobus.entity;

import java.io.Serializable;

/**
 * A place suggested by the geocoder. The text field shows its name.
 */
public class Place implements Serializable {

	private String name;
	private String description;
	private Double lat;
	private Double lng;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLng() {
		return lng;
	}

	public void setLng(Double lng) {
		this.lng = lng;
	}

	/**
	 * Returns the name alone, so views that show items through toString display only the name.
	 */
	@Override
	public String toString() {
		return name;
	}
}
