/*
 * Serializable value object for one bus as shown on the map: id, name, LatLng position, course,
 * offline and accessibility flags, passenger Filling and device IMEI. LoadBusThread passes lists
 * of these inside a Bundle, which is why the class is Serializable. Every field is a plain get/set
 * pair with no validation.
 */
package kz.rallerel.android.infobus.entity;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class Bus implements Serializable {

	/**
	 * Fixed so that serialized buses stay readable when the class is recompiled.
	 */
	private static final long serialVersionUID = 1064719747130370881L;
	
	private long busId;
	private String busName;	
	private LatLng location;
	
	private int course;
	
	private boolean offline = false;
	
	/*
	 * Boolean to indicate whether a person with such disable need 
	 * can be easily be adopted by this bus
	 */
	private boolean invalidAdapted = false;
	
	/**
	 * Null until setFilling is called, so callers reading occupancy must check for it.
	 */
	private Filling filling;
	
	private String IMEI;
	
	public String getBusName() {
		return busName;
	}

	public void setBusName(String busName) {
		this.busName = busName;
	}

	public long getBusId() {
		return busId;
	}

	public void setBusId(long busId) {
		this.busId = busId;
	}

	public LatLng getLocation() {
		return location;
	}

	public void setLocation(LatLng location) {
		this.location = location;
	}

	public void setCourse(int course) {
		this.course = course;
	}

	public int getCourse() {
		return course;
	}

	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public String getIMEI() {
		return IMEI;
	}

	public void setIMEI(String iMEI) {
		IMEI = iMEI;
	}

	public boolean isInvalidAdapted() {
		return invalidAdapted;
	}

	public void setInvalidAdapted(boolean invalidAdapted) {
		this.invalidAdapted = invalidAdapted;
	}

	public Filling getFilling() {
		return filling;
	}

	public void setFilling(Filling filling) {
		this.filling = filling;
	}
	
}
