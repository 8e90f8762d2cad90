/*
 * Lets the user choose a start and an end point and then search for routes between them. A point
 * can be chosen by typing into one of two auto-complete fields, which suggest places near the
 * selected city, or by picking it on a map in LocationSelectorActivity. The city id and service
 * URL come from the launching intent. The search runs on a RouteSearchThread, and its list of
 * route paths comes back through a Handler. That list goes to a RouteSearchResultFragment placed
 * in search_result_content. The points, city data, results and shown index are written to the
 * saved state so onResume can rebuild the fragment after the activity is recreated.
 */
package kz.rallerel.android.infobus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import kz.rallerel.android.infobus.entity.Place;
import kz.rallerel.android.infobus.entity.RoutePath;
import kz.rallerel.android.infobus.threads.RouteSearchThread;
import kz.rallerel.android.infobus.utils.Utils;

/**
 * Activity позволяет осуществить поиск маршрута
 */
public class RouteSearchActivity extends AppCompatActivity {

	private static final String TAG = "RouteSearchActivity";

	// fields:
	private String serviceURL;
	/**
	 * Set from the launching intent only when both the city extra and the URL extra are present;
	 * while null, search does nothing.
	 */
	private Long selectedCityId;
	/**
	 * City centre used to bias place suggestions and passed on to the map picker.
	 */
	private LatLng selectedCityLocation;

	/**
	 * Results of the last search, replaced as a whole by each answer and by restore; onResume
	 * shows a fragment only when this list holds at least one path.
	 */
	private List<RoutePath> routePaths = new ArrayList<RoutePath>();
	/**
	 * Index of the shown route path: set to 0 for each new answer, read back from the fragment in
	 * onResume and onSaveInstanceState, and restored from saved state.
	 */
	private int routePathIndex = 0;

	/**
	 * Start and end of the search, each set by a suggestion pick, a map pick or restore; search
	 * needs both.
	 */
	private LatLng fromPoint;
	private LatLng toPoint;

	/**
	 * onActivityResult uses these codes to decide whether a returned location sets the From point
	 * or the To point.
	 */
	public static final int REQUEST_CODE_CHOOSE_FROM_POINT = 1;
	public static final int REQUEST_CODE_CHOOSE_TO_POINT = 2;
	
	/**
	 * Fragment currently showing results, kept so the index changed by its next/prev controls can
	 * be read back.
	 */
	RouteSearchResultFragment routeSearchResultFragment;

	/**
	 * The spinner of the running search; onDestroy cancels the search and closes it.
	 */
	private ThreadProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_search);

		// Both extras must be present, otherwise neither field is set.
		if (getIntent() != null) {
			if (getIntent().hasExtra("kz.rallerel.android.infobus.selectedCity") &&
					getIntent().hasExtra("kz.rallerel.android.infobus.serviceURL")) {
				selectedCityId = getIntent().getLongExtra("kz.rallerel.android.infobus.selectedCity", 1L);
				serviceURL = getIntent().getStringExtra("kz.rallerel.android.infobus.serviceURL");
			}
		}

		// The location is read apart from the city and URL, so it can be set even when they are
		// missing.
		if (getIntent() != null) {
			if (getIntent().hasExtra("kz.rallerel.android.infobus.selectedCityLocation")) {
				selectedCityLocation = getIntent().getParcelableExtra("kz.rallerel.android.infobus.selectedCityLocation");
			}
		}

		// Each field has its own adapter centred on the city. Picking a suggestion sets the point
		// and shows the Place's text as its title.
		AutoCompleteTextView fromPointText = (AutoCompleteTextView) findViewById(R.id.fromPointText);
		final PlacesAutoCompleteAdapter fromPointPlaceAutoCompleteAdapter = new PlacesAutoCompleteAdapter(this
				, selectedCityLocation.latitude
				, selectedCityLocation.longitude);
		fromPointText.setAdapter(fromPointPlaceAutoCompleteAdapter);
		fromPointText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View containedView, final int position, final long id) {
				// Suggestions are Place objects; their boxed lat/lng are unboxed into a new LatLng
				// by setFromPoint.
				final Place place = (Place) parent.getItemAtPosition(position);
				setFromPoint(place.getLat().doubleValue(), place.getLng().doubleValue(), place.toString());
			}
		});
		AutoCompleteTextView toPointText = (AutoCompleteTextView) findViewById(R.id.toPointText);
		final PlacesAutoCompleteAdapter toPointPlaceAutoCompleteAdapter = new PlacesAutoCompleteAdapter(this
				, selectedCityLocation.latitude
				, selectedCityLocation.longitude);
		toPointText.setAdapter(toPointPlaceAutoCompleteAdapter);
		toPointText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View containedView, final int position, final long id) {
				final Place place = (Place) parent.getItemAtPosition(position);
				setToPoint(place.getLat().doubleValue(), place.getLng().doubleValue(), place.toString());
			}
		});
	}

	/**
	 * Event handler: choose From point
	 */
	public void chooseFromPoint(View v) {
		// Passes the current From point, which may be null, so the picker can show it with a green
		// marker; the chosen location comes back under "point".
		Intent intent = new Intent(RouteSearchActivity.this, LocationSelectorActivity.class);
		intent.putExtra("point", fromPoint);
		intent.putExtra("pointMarkerResourceId", R.drawable.ic_marker_green);

		if (selectedCityLocation != null) {
			intent.putExtra("kz.rallerel.android.infobus.selectedCityLocation", selectedCityLocation);
		}

		startActivityForResult(intent, REQUEST_CODE_CHOOSE_FROM_POINT);
	}

	/**
	 * Event handler: choose To point
	 */
	public void chooseToPoint(View v) {
		// Same as chooseFromPoint, but with the To point, a red marker and the To request code.
		Intent intent = new Intent(RouteSearchActivity.this, LocationSelectorActivity.class);
		intent.putExtra("point", toPoint);
		intent.putExtra("pointMarkerResourceId", R.drawable.ic_marker_red);

		if (selectedCityLocation != null) {
			intent.putExtra("kz.rallerel.android.infobus.selectedCityLocation", selectedCityLocation);
		}

		startActivityForResult(intent, REQUEST_CODE_CHOOSE_TO_POINT);
	}

	/**
	 * Event handler: search
	 */
	public void search(View v) {
		// If any of the four values is missing, the tap does nothing and shows nothing.
		if (selectedCityId != null && serviceURL != null && fromPoint != null && toPoint != null) {
			// The dialog also holds the thread, which lets onDestroy interrupt it.
			progressDialog = showProgressDialog(true);

			// The Handler is created on the UI thread, so handleMessage runs there and may replace
			// fragments and dismiss the dialog. The answer may come after the user has left the
			// screen, once its state is saved; onResume then rebuilds the fragment from routePaths.
			RouteSearchThread routeSearchThread = new RouteSearchThread(new Handler() {
				public void handleMessage(Message msg) {
					Bundle bundle = msg.getData();
					// The list comes back under "routePathList" and becomes the new result set.
					routePaths = (List<RoutePath>) bundle.getSerializable("routePathList");
					Log.d(TAG, "routePaths length=" + routePaths.size());

					// replace fragment
					routeSearchResultFragment = new RouteSearchResultFragment();
					// A new answer always starts at the first option.
					routePathIndex = 0;
					routeSearchResultFragment.setRoutePaths(routePaths);
					routeSearchResultFragment.setRoutePathIndex(routePathIndex);
					routeSearchResultFragment.setFromPoint(fromPoint);
					routeSearchResultFragment.setToPoint(toPoint);
					getSupportFragmentManager().beginTransaction().replace(R.id.search_result_content, routeSearchResultFragment).commitAllowingStateLoss();

					progressDialog.dismiss();
				}
			});
			// All parameters are set before start(), so the thread has them once it runs.
			routeSearchThread.setCityId(selectedCityId);
			routeSearchThread.setServiceURL(serviceURL);
			routeSearchThread.setSourceLatitude(fromPoint.latitude);
			routeSearchThread.setSourceLongitude(fromPoint.longitude);
			routeSearchThread.setTargetLatitude(toPoint.latitude);
			routeSearchThread.setTargetLongitude(toPoint.longitude);
			progressDialog.setThread(routeSearchThread);
			routeSearchThread.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Recreates the result fragment after returning to the activity or after restore, keeping
		// the shown index, which the fragment's next/prev buttons change there. An empty list shows
		// nothing.
		if (routePaths != null && !routePaths.isEmpty()) {
			// The old fragment's index is read before it is replaced. If the user had moved to
			// option 3 (index 2), the new fragment opens at index 2 again. After a restore there
			// is no fragment yet, so the restored index is used.
			if (routeSearchResultFragment != null)
				routePathIndex = routeSearchResultFragment.getRoutePathIndex();
			routeSearchResultFragment = new RouteSearchResultFragment();
			routeSearchResultFragment.setRoutePaths(routePaths);
			routeSearchResultFragment.setRoutePathIndex(routePathIndex);
			routeSearchResultFragment.setFromPoint(fromPoint);
			routeSearchResultFragment.setToPoint(toPoint);
			// Plain commit is enough here, because onResume runs while the state is not saved.
			getSupportFragmentManager().beginTransaction().replace(R.id.search_result_content,routeSearchResultFragment).commit();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// progressDialog is set only by search, so null means no search was started.
		if (progressDialog != null) {
			progressDialog.getThread().interrupt();
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		Log.d(TAG, "onActivityResult() requestCode=" + requestCode + ", resultCode=" + resultCode);
		// Results with any other request code are ignored.
		switch (requestCode) {
			case REQUEST_CODE_CHOOSE_FROM_POINT:
				if (resultCode == Activity.RESULT_OK) {
					// The From point changes only on RESULT_OK and when the intent carries
					// "point"; the title becomes the formatted coordinates.
					if (returnedIntent != null && returnedIntent.hasExtra("point")) {
						setFromPoint((LatLng) returnedIntent.getParcelableExtra("point"));
					}
				}
				break;
			case REQUEST_CODE_CHOOSE_TO_POINT:
				if (resultCode == Activity.RESULT_OK) {
					// On RESULT_OK the To point is read from the "point" extra.
					setToPoint((LatLng) returnedIntent.getParcelableExtra("point"));
				}
				break;
		}
	}

	/**
	 * Set From point
	 * @param latLng location
	 */
	private void setFromPoint(final LatLng latLng) {
		// With no place name, the title is the coordinates as text, for example latitude and
		// longitude joined by one comma.
		setFromPoint(latLng, convertLatLngToString(latLng));
	}

	/**
	 * Set From point
	 * @param lat latitude
	 * @param lng longitude
	 */
	private void setFromPoint(final double lat, final double lng, final String title) {
		setFromPoint(new LatLng(lat, lng), title);
	}

	/**
	 * Set From point
	 * @param latLng location
	 * @param title location name
	 */
	private void setFromPoint(final LatLng latLng, final String title) {
		// Only the point and the field text change; results already shown stay until the next
		// search.
		fromPoint = latLng;
		((AutoCompleteTextView) findViewById(R.id.fromPointText)).setText(title);
	}

	/**
	 * Set To point
	 * @param latLng location
	 */
	private void setToPoint(final LatLng latLng) {
		// Counterpart of setFromPoint(LatLng) for the To field.
		setToPoint(latLng, convertLatLngToString(latLng));
	}

	/**
	 * Set To point
	 * @param lat latitude
	 * @param lng longitude
	 */
	private void setToPoint(final double lat, final double lng, final String title) {
		setToPoint(new LatLng(lat, lng), title);
	}

	/**
	 * Set To point
	 * @param latLng location
	 * @param title location name
	 */
	private void setToPoint(final LatLng latLng, final String title) {
		// The To field is updated through TextView, since only setText is needed.
		toPoint = latLng;
		((TextView) findViewById(R.id.toPointText)).setText(title);
	}

	/**
	 * Convert [latitude, longitude] LatLng into string.
	 */
	private String convertLatLngToString(LatLng point) {
		// A null point gives an empty string. Both numbers use the shared formatter from Utils and
		// are joined by a comma with no space.
		StringBuilder builder = new StringBuilder();
		if (point != null) {
			DecimalFormat latLngDecimalFormatter = Utils.getLatLngDecimalFormatter();
			builder.append(latLngDecimalFormatter.format(point.latitude));
			builder.append(",");
			builder.append(latLngDecimalFormatter.format(point.longitude));
		}
		return builder.toString();
	}

	/**
	 * OnSaveInstanceState()
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Each value is stored under its own key; routePaths is cast to Serializable, so the list
		// must serialize for the bundle to be written.
		savedInstanceState.putParcelable("fromPoint", this.fromPoint);
		savedInstanceState.putParcelable("toPoint", this.toPoint);
		savedInstanceState.putSerializable("selectedCityId", this.selectedCityId);
		savedInstanceState.putString("serviceURL", this.serviceURL);
		savedInstanceState.putSerializable("routePaths", (Serializable) this.routePaths);
		savedInstanceState.putParcelable("selectedCityLocation", this.selectedCityLocation);
		// The index is stored only when a fragment exists; otherwise restore gets getInt's default
		// of 0.
		if (routeSearchResultFragment != null)
			savedInstanceState.putInt("routePathIndex", routeSearchResultFragment.getRoutePathIndex());
	}

	/**
	 * OnRestoreInstanceState()
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reads back every key written by onSaveInstanceState; a missing key gives null, or 0 for
		// the index.
		if (savedInstanceState != null) {
			this.fromPoint = savedInstanceState.getParcelable("fromPoint");
			this.toPoint = savedInstanceState.getParcelable("toPoint");
			this.selectedCityId = (Long) savedInstanceState.getSerializable("selectedCityId");
			this.serviceURL = savedInstanceState.getString("serviceURL");
			this.routePaths = (List<RoutePath>) savedInstanceState.getSerializable("routePaths");
			this.selectedCityLocation = savedInstanceState.getParcelable("selectedCityLocation");
			this.routePathIndex = savedInstanceState.getInt("routePathIndex");
		}
	}

	/**
	 * Progress dialog for message
	 */
	private ThreadProgressDialog showProgressDialog(boolean isShow) {
		// The dialog is cancelable, so the user can close it with Back. With isShow false it is
		// returned without being shown.
		ThreadProgressDialog progressDialog = new ThreadProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setMessage(getString(R.string.progressdialog_message));
		if (isShow) {
			progressDialog.show();
		}
		return progressDialog;
	}
}
