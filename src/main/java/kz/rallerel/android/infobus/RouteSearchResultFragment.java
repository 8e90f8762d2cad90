/*
 * Shows the route paths found by a search one at a time, each as a column of TransitionFrame
 * views, one per transit. The prev and next buttons and right/left swipes move between paths. The
 * hosting activity passes in the list, index and both endpoints through the setters before the
 * view is created. onCreateView then shows either the path at the index or a no-results text. The
 * map button sends the current path, its routes and both endpoints to BusNavigatorActivity. The
 * index changes only through next and prev, and the activity reads it back through
 * getRoutePathIndex.
 */
package kz.rallerel.android.infobus;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kz.rallerel.android.infobus.entity.Route;
import kz.rallerel.android.infobus.entity.RoutePath;
import kz.rallerel.android.infobus.entity.Transit;

/**
 * RouteSearchResultFragment displays search result.
 */
public class RouteSearchResultFragment extends Fragment {

	private View view;
	private LinearLayout listView;

	private List<RoutePath> routePaths = new ArrayList<RoutePath>();
	private int routePathIndex = 0;
	private TextView optionNumber;
	private LatLng fromPoint;
	private LatLng toPoint;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent; the fragment manager adds the view to its container.
		view = inflater.inflate(R.layout.route_search_result, null);

		listView = (LinearLayout) view.findViewById(R.id.transits);
		optionNumber = (TextView) view.findViewById(R.id.searchResultOptionNumber);

		view.findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prev();
			}
		});

		// Swipes on the transit list act like the buttons: right goes to the previous option, left
		// to the next.
		listView.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
			public void onSwipeRight() {
				prev();
			}

			public void onSwipeLeft() {
				next();
			}

		});

		view.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});

		view.findViewById(R.id.displayOnMap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (routePaths != null && !routePaths.isEmpty()) {
					Intent intent = new Intent(getActivity(), BusNavigatorActivity.class);
					intent.putExtra("kz.rallerel.android.infobus.selectedRoute", (Serializable) getRoutesInRoutePath());
					intent.putExtra("kz.rallerel.android.infobus.routePath", (Serializable) routePaths.get(routePathIndex));
					intent.putExtra("kz.rallerel.android.infobus.routePathFromPoint", fromPoint);
					intent.putExtra("kz.rallerel.android.infobus.routePathToPoint", toPoint);
					startActivity(intent);
				}
			}
		});

		// All three controls start disabled; displayRoutePath turns them on, so with no results
		// they stay off.
		view.findViewById(R.id.prev).setEnabled(false);
		view.findViewById(R.id.next).setEnabled(false);
		view.findViewById(R.id.displayOnMap).setEnabled(false);

		if (routePaths != null && !routePaths.isEmpty()) {
			// display single route path
			displayRoutePath();
		} else {
			// nothing to display
			displayNoResultsText();
		}
		return view;
	}

	private void next() {
		if (hasNext()) {
			// hasNext keeps the index below the list size, so displayRoutePath never reads past
			// the end.
			routePathIndex++;
			displayRoutePath();
		}
	}

	private boolean hasNext() {
		// With 3 paths at index 1 this is true (2 < 3); at index 2 it is false (3 < 3).
		return routePathIndex + 1 < routePaths.size();
	}

	private void prev() {
		if (hasPrev()) {
			routePathIndex--;
			displayRoutePath();
		}
	}

	private boolean hasPrev() {
		// False only at index 0, the first option.
		return routePathIndex - 1 >= 0;
	}

	private List<Route> getRoutesInRoutePath() {
		// Gives one Route per transit of the current path, in transit order, so a route used twice
		// appears twice.
		List<Route> routes = new ArrayList<Route>();
		RoutePath routePath = routePaths.get(routePathIndex);
		for (int i = 0; i < routePath.getTransits().size(); i++) {
			final Transit transit = routePath.getTransits().get(i);
			routes.add(transit.getRoute());
		}
		return routes;
	}

	/**
	 * Display "No results" text.
	 */
	private void displayNoResultsText() {
		// Clears frames left by an earlier display before the text is shown.
		listView.removeAllViews();
		Resources resources = getResources();
		optionNumber.setText(resources.getString(R.string.route_search_no_results));
	}

	/**
	 * Display single route path.
	 */
	private void displayRoutePath() {
		listView.removeAllViews();
		RoutePath routePath = routePaths.get(routePathIndex);
		Resources resources = getResources();
		// Options are numbered from 1, so index 0 shows the option label followed by 1.
		String optionNumberStr = resources.getString(R.string.option_number) + (routePathIndex+1);
		optionNumber.setText(optionNumberStr);
		for (int i = 0; i < routePath.getTransits().size(); i++) {
			final Transit transit = routePath.getTransits().get(i);
			TransitionFrame frame = new TransitionFrame(getActivity());
			frame.setTransit(transit);
			listView.addView(frame);
		}
		// After the frames are added, the buttons match the new index: prev is off at the first
		// option and next at the last.
		view.findViewById(R.id.displayOnMap).setEnabled(true);
		view.findViewById(R.id.prev).setEnabled(hasPrev());
		view.findViewById(R.id.next).setEnabled(hasNext());
	}

	public List<RoutePath> getRoutePaths() {
		return routePaths;
	}

	public void setRoutePaths(List<RoutePath> routePaths) {
		this.routePaths = routePaths;
	}

	public int getRoutePathIndex() {
		return routePathIndex;
	}

	public void setRoutePathIndex(int routePathIndex) {
		this.routePathIndex = routePathIndex;
	}

	public LatLng getFromPoint() {
		return fromPoint;
	}

	public void setFromPoint(LatLng fromPoint) {
		this.fromPoint = fromPoint;
	}

	public LatLng getToPoint() {
		return toPoint;
	}

	public void setToPoint(LatLng toPoint) {
		this.toPoint = toPoint;
	}
}
