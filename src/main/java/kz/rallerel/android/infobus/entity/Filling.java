package kz.rallerel.android.infobus.entity;

import java.io.Serializable;

/**
 * Entity class to describe the passengers' limit in the service for a bus  
 *
 */
public class Filling implements Serializable {

	/*
	 * Passengers' capacity
	 */
	private int capacity;
	
	/**
	 * Each value is set on its own. Nothing here derives percentage from filling and capacity or
	 * keeps the three consistent.
	 */
	private int filling;
	
	private int percentage;

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public int getFilling() {
		return filling;
	}

	public void setFilling(int filling) {
		this.filling = filling;
	}

	public int getPercentage() {
		return percentage;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}
	
}
