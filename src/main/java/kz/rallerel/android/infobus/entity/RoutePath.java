package kz.rallerel.android.infobus.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One route search result: the transits to ride, in order.
 */
public class RoutePath implements Serializable {

	private List<Transit> transits = new ArrayList<Transit>();

	public List<Transit> getTransits() {
		return transits;
	}

	public void addTransit(Transit transit) {
		transits.add(transit);
	}
}
