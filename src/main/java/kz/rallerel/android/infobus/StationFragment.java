/*
 * Shows one station's routes with live arrival predictions, a favorite toggle and a button that
 * opens the selected routes on the map. onStart reads the station from the fragment arguments,
 * loads its routes and hits from the database and binds a RoutePredictionAdapter. onResume starts
 * a timer that reloads predictions every REFRESH_TIMER_INTERVAL ms, and onPause stops it and
 * clears isActive. Each load runs on a LoadPredictionThread, whose Handler passes the result back
 * to updatePredictions on the main thread. Favorite changes are written to the database and
 * reported through OnStationHitsChangeListener, and the close button listener may be set before or
 * after the views exist.
 */
package kz.rallerel.android.infobus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kz.rallerel.android.infobus.db.DatabaseManager;
import kz.rallerel.android.infobus.db.DatabaseSQLiteOpenHelper;
import kz.rallerel.android.infobus.entity.Prediction;
import kz.rallerel.android.infobus.entity.RoutePrediction;
import kz.rallerel.android.infobus.threads.LoadPredictionThread;

public class StationFragment extends Fragment {
    private static final String TAG = StationFragment.class.getSimpleName();
    /**
     * Milliseconds between prediction reloads: 5000 gives one reload every five seconds while the
     * fragment is resumed.
     */
    private static final int REFRESH_TIMER_INTERVAL = 5000;

    private View.OnClickListener closeButtonClickListener;
    private AppCompatImageButton mCloseButton;
    private ListView listView;
    /**
     * loadPrediction checks this, so ticks already queued when the fragment pauses start no load.
     */
    private boolean isActive = true;
    private Timer refreshTimer;
    private List<RoutePrediction> mRoutes;
    private RoutePredictionAdapter adapter = null;
    private Long cityId;
    private Long stationId;
    /**
     * Hit count of the station; any value above 0 shows the filled star.
     */
    private Long hits = 0l;
    private String serviceURL;
    private AppCompatImageButton mAddToFavorite;
    private OnStationHitsChangeListener stationHitsChangeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.station_view, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Views are looked up through the activity, so the fragment's layout must already be
        // attached when onStart runs.
        mCloseButton = (AppCompatImageButton) getActivity().findViewById(R.id.station_close_btn);
        mAddToFavorite = (AppCompatImageButton) getActivity().findViewById(R.id.station_add_to_favorite);
        listView = (ListView) getActivity().findViewById(R.id.routes_at_station_list_view);

        // set onClickListener for map button
        getActivity().findViewById(R.id.station_display_on_map_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        displayOnMap(view);
                    }
                });

        // set onClickListener for add to favorite button
        getActivity().findViewById(R.id.station_add_to_favorite).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addToFavorite(view);
                    }
                });

        // Applies a listener that was set before the button had been found.
        if (mCloseButton != null && closeButtonClickListener != null) {
            mCloseButton.setOnClickListener(closeButtonClickListener);
        }

        Bundle arguments = getArguments();
        // Both the name and the description keys must be present; otherwise no ids are read and
        // predictions never load.
        if (arguments != null && arguments.containsKey("stationName") && arguments.containsKey("stationDescription")) {

            cityId = arguments.getLong("kz.rallerel.android.infobus.selectedCity");
            serviceURL = arguments.getString("kz.rallerel.android.infobus.serviceURL");
            // getLong returns a primitive, 0 when the key is absent, so after this branch both ids
            // are non-null.
            stationId = arguments.getLong("stationId");
            String stationName = arguments.getString("stationName");
            String stationDescription = arguments.getString("stationDescription");

            TextView stationNameTextView = (TextView) getActivity().findViewById(R.id.station_name);
            stationNameTextView.setText(getString(R.string.bus_station) + ": " + stationName);

            if (cityId != null && stationId != null) {
                DatabaseManager.getInstance().openDatabase();

                DatabaseSQLiteOpenHelper databaseSQLiteOpenHelper =
                        DatabaseManager.getInstance().getDatabaseHelper();

                // Routes, hits and the adapter are all set up while the database is open, and it
                // is closed only afterwards.
                mRoutes = databaseSQLiteOpenHelper.getRoutesByStationId(cityId, stationId);
                hits = databaseSQLiteOpenHelper.getStationHits(cityId, stationId);
                updateAddToFavoriteButtonImageResource();

                // The adapter is created only here, and loadPrediction's guard needs fields set in
                // this same branch, so updatePredictions finds it non-null.
                adapter = new RoutePredictionAdapter(getActivity(), mRoutes);
                listView.setAdapter(adapter);
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        // On resume both this direct call and the timer's first run, scheduled with no delay,
        // start a load.
        startTimer();
        loadPrediction();
    }

    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
        // Cancelling the timer stops further ticks; clearing isActive also blocks a tick already
        // posted to the main thread.
        stopTimer();
    }

    /**
     * start timer for refreshing predictions
     */
    private void startTimer() {
        // A new Timer is made on each resume because a cancelled java.util.Timer cannot be
        // scheduled again.
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimerTick();
            }
        }, 0L, REFRESH_TIMER_INTERVAL);
    }

    /**
     * stop timer
     */
    private void stopTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * define timer method
     */
    private void onTimerTick() {
        // Timer ticks run on the timer's own thread, so the work is posted to the main thread; it
        // is skipped once the fragment has no activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(Timer_Tick);
        }
    }

    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            loadPrediction();
        }
    };

    /**
     * load predictions for the station in a background thread
     */
    private void loadPrediction() {
        if (isActive && cityId != null && serviceURL != null && stationId != null) {
            // A Handler made without a Looper argument binds to the calling thread's looper;
            // loadPrediction runs on the main thread, so handleMessage and the adapter update run
            // there too.
            LoadPredictionThread thread = new LoadPredictionThread(new Handler() {
                public void handleMessage(Message msg) {
                    // The list is read from the key predictionList; if that value is missing the
                    // result is null, which updatePredictions ignores.
                    List<Prediction> result = (List<Prediction>) msg.getData().getSerializable("predictionList");
                    updatePredictions(result);
                }
            });
            thread.setCityId(cityId);
            thread.setStationId(stationId);
            thread.setServiceURL(serviceURL);
            thread.start();
        }
    }

    /**
     * update predictions
     * @param predictionList
     */
    private void updatePredictions(List<Prediction> predictionList) {
        // A null result leaves the shown predictions unchanged.
        if(predictionList != null) {
        for (Prediction p : predictionList) {
            Log.i(TAG, "prediction routeId=" + p.getRouteId() + ", mainPrediction=" + p.isMainPrediction() +
                    ", reverse=" + p.isReverse() + ", prediction=" + p.getPrediction() + ", distance=" +
                    p.getDistance() + ", generatedTime=" + p.getGeneratedTime());
        }

            adapter.updatePredictions(predictionList);
        }
    }

    /**
     * set close button click listener
     *
     * @param listener
     */
    public void setOnCloseButtonClickListener(View.OnClickListener listener) {
        // Stored so that onStart can attach it when this is called before the button exists.
        closeButtonClickListener = listener;
        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(listener);
        }
    }

    /**
     * set station hits change listener
     *
     * @param listener
     */
    public void setOnStationHitsChangeListener(OnStationHitsChangeListener listener) {
        this.stationHitsChangeListener = listener;
    }

    /**
     * toggle station rating between 0 and 1
     *
     * @param view
     */
    public void addToFavorite(View view) {
        if (cityId != null && stationId != null) {
            DatabaseManager.getInstance().openDatabase();

            DatabaseSQLiteOpenHelper databaseSQLiteOpenHelper =
                    DatabaseManager.getInstance().getDatabaseHelper();
            // A toggle, not an increment: any positive count becomes 0 and 0 becomes 1, so hits 5
            // clears the favorite.
            hits = hits > 0l ? 0l : 1l;
            databaseSQLiteOpenHelper.updateStationHits(cityId, stationId, hits);
            updateAddToFavoriteButtonImageResource();
            DatabaseManager.getInstance().closeDatabase();

            // The listener gets the new value only after it is saved and the star is updated.
            if(stationHitsChangeListener != null) {
                stationHitsChangeListener.onHitsChange(cityId, stationId, hits);
            }
        }
    }

    /**
     * update add to favorite button image resource
     */
    private void updateAddToFavoriteButtonImageResource() {
        // Needs mAddToFavorite, which onStart looks up.
        if (hits > 0) {
            mAddToFavorite.setImageResource(R.drawable.ic_star_black_24dp);
        } else {
            mAddToFavorite.setImageResource(R.drawable.ic_star_border_black_24dp);
        }
    }

    /**
     * open bus navigator activity
     *
     * @param view
     */
    public void displayOnMap(View view) {
        // Nothing happens unless at least one route is selected in the list.
        if (adapter != null && !adapter.getSelectedRoutes().isEmpty()) {
            Intent intent = new Intent(getActivity(), BusNavigatorActivity.class);
            // The station is forwarded only when the caller passed it in the arguments.
            if (getArguments().containsKey("kz.rallerel.android.infobus.selectedStation")) {
                intent.putExtra("kz.rallerel.android.infobus.selectedStation",
                        getArguments().getSerializable("kz.rallerel.android.infobus.selectedStation"));
            }
            intent.putExtra("kz.rallerel.android.infobus.selectedRoute",
                    (Serializable) adapter.getSelectedRoutes());
            // SINGLE_TOP with CLEAR_TOP reuses a BusNavigatorActivity already on the task's stack
            // and closes the activities above it, instead of starting another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Callback for favorite toggles made in this fragment; it carries the new hits value.
     */
    public interface OnStationHitsChangeListener {
        public void onHitsChange(long cityId, long stationId, long hits);
    }
}
