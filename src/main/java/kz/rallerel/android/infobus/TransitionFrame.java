/*
 * A compound view that inflates a row layout into itself and shows one Transit in five text views:
 * transition number, departure station name, route name, arrival station name and number of stops.
 * The constructor finds the text views before any setter can run. setTransit keeps the object for
 * getTransit and copies its values into the views.
 */
package kz.rallerel.android.infobus;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import kz.rallerel.android.infobus.entity.Transit;

public class TransitionFrame extends LinearLayout {
	private TextView transitionNumber;
	private TextView fromStation;
	private TextView route;
	private TextView toStation;
	private TextView numberOfStops;

	private Transit transit;

	public TransitionFrame(Context context) {
		super(context);
		initComponent();
	}

	private void initComponent() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated children to this layout, so the
		// findViewById calls below can find them.
		inflater.inflate(R.layout.transition_layout, this);

		transitionNumber = (TextView) this.findViewById(R.id.route_search_transition_number);
		fromStation = (TextView) this.findViewById(R.id.route_search_from_station);
		route = (TextView) this.findViewById(R.id.route_search_route_name);
		toStation = (TextView) this.findViewById(R.id.route_search_to_station);
		numberOfStops = (TextView) this.findViewById(R.id.route_search_number_of_stops);
	}

	public void setTransitionNumber(int num) {
		// Converted to a String because TextView.setText(int) would read the number as a string
		// resource id.
		this.transitionNumber.setText(String.valueOf(num));
	}

	public void setFromStation(String station) {
		this.fromStation.setText(station);
	}

	public void setToStation(String station) {
		this.toStation.setText(station);
	}

	public void setRoute(String route) {
		this.route.setText(route);
	}

	public void setNumberOfStops(int stops) {
		this.numberOfStops.setText(String.valueOf(stops));
	}

	public Transit getTransit() {
		return transit;
	}

	public void setTransit(Transit transit) {
		this.transit = transit;
		updateFields();
	}

	private void updateFields() {
		// A null transit leaves whatever text was shown before. A transit whose departure station,
		// arrival station or route is null throws NullPointerException here.
		if (transit != null) {
			setTransitionNumber(transit.getTransitionNumber());
			setFromStation(transit.getDepartureStation().getName());
			setToStation(transit.getArrivalStation().getName());
			setRoute(transit.getRoute().getRouteName());
			setNumberOfStops(transit.getNumberOfStops());
		}
	}
}
