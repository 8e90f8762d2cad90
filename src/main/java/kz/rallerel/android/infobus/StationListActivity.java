/*
 * Lists a city's bus stations, loaded off the main thread, with a search box that filters them as
 * the user types. onCreate shows a cancelable spinner and starts a LoadStationsThread. That
 * thread's Handler stores the result and calls filter, which builds a StationAdapter for the
 * intent's filter code: every station, or only starred ones. Tapping a station counts a hit in the
 * database, sends a statistics record and opens RouteListActivity for a result; a RESULT_OK that
 * comes back finishes this activity with RESULT_OK too. In the starred view a context menu can
 * clear all hits for the city.
 */
package kz.rallerel.android.infobus;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.rallerel.android.infobus.db.DatabaseManager;
import kz.rallerel.android.infobus.entity.Station;
import kz.rallerel.android.infobus.entity.StatisticData;
import kz.rallerel.android.infobus.threads.LoadStationsThread;
import kz.rallerel.android.infobus.threads.StatisticTask;
import kz.rallerel.android.infobus.utils.SettingsManager;
import kz.rallerel.android.infobus.utils.Utils;

public class StationListActivity extends ListActivity {
    private static final String TAG = StationListActivity.class.getSimpleName();
    /**
     * Request code passed with the phone-state permission request.
     */
    private static final int REQUEST_CODE_READ_PHONE_STATE_ASK_PERMISSIONS = 13;

    private StationAdapter adapter = null;
    private EditText filterText = null;
    /**
     * Stations from the loader; the whole list is replaced when the load finishes.
     */
    private List<Station> stationList = new ArrayList<Station>();
    /**
     * Mirrors the adapter flag; filter() sets it from the filter code.
     */
    private boolean removeUnselectedStation = false;
    // spinner of the station loading; onDestroy cancels the loading and closes it
    private ThreadProgressDialog progress;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.station_activity_list);
        Log.d(TAG, "onCreate()");

        filterText = (EditText) findViewById(R.id.search_box);
        filterText.addTextChangedListener(filterTextWatcher);

        // create progress dialog
        progress = showProgressDialog(true);

        // start load stations list background thread
        LoadStationsThread thread = new LoadStationsThread(new Handler() {
            public void handleMessage(Message msg) {
                // This runs on the main thread because the Handler was created in onCreate; a
                // missing list comes back as null, which filter() turns into an empty list.
                stationList = (List<Station>)
                        msg.getData().getSerializable("stationList");
                // show bus stations with filter
                filter(getFilterCode());
                // The spinner closes only after the adapter is in place.
                progress.dismiss();
            }
        });

        // Defaults to city 1 when the intent carries no city; the route screen extra and the
        // context menu use the same default.
        final Long cityId = getIntent().getLongExtra("kz.rallerel.android.infobus.selectedCity", 1l);
        final String serviceURL = getIntent().getStringExtra("kz.rallerel.android.infobus.serviceURL");
        thread.setCityId(cityId);
        thread.setServiceURL(serviceURL);
        thread.setContext(this);
        thread.setSettings(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        // Registering the thread lets a back press on the dialog, and onDestroy, interrupt the
        // load.
        progress.setThread(thread);
        thread.start();

        ListView listView = getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The station is read through the parent, so it comes from the adapter's filtered
                // rows.
                Station selectedStation = (Station) parent.getItemAtPosition(position);

                DatabaseManager.getInstance().openDatabase();
                // Counts the hit on the Station object too, so that a second selection adds one more.
                selectedStation.setHits(selectedStation.getHits() + 1l);
                // Saves the incremented count, so a station with 2 hits is stored with 3.
                int affectedRows = DatabaseManager.getInstance().getDatabaseHelper().updateStationHits(
                        cityId, selectedStation.getId(), selectedStation.getHits());
                Log.d(TAG, "onCreate() update station table, rows affected " + affectedRows);
                DatabaseManager.getInstance().closeDatabase();

                Intent intent = getIntent();
                Intent rl = new Intent(StationListActivity.this, RouteListActivity.class);
                rl.putExtra("kz.rallerel.android.infobus.selectedCity", intent.getLongExtra("kz.rallerel.android.infobus.selectedCity", 1l));
                rl.putExtra("kz.rallerel.android.infobus.serviceURL", intent.getStringExtra("kz.rallerel.android.infobus.serviceURL"));
                rl.putExtra("kz.rallerel.android.infobus.selectedStation", selectedStation);
                rl.putExtra("kz.rallerel.android.infobus.filterCode", 3);

                // Statistics payload: city id, client id, platform, station id and name, plus the
                // IMEI when it can be read.
                Map<String, String> data = new HashMap<>();
                data.put("cid", cityId.toString());
                data.put("clientid", SettingsManager.getClientId());
                data.put("t", "Android");
                data.put("sid", selectedStation.getId().toString());
                data.put("sn", selectedStation.getName());

                TelephonyManager mngr = (TelephonyManager)
                        StationListActivity.this.getSystemService(TELEPHONY_SERVICE);
                String imei = null;

                // The IMEI is read only if the permission is already granted; otherwise a request
                // starts, which is asynchronous, so this click's record goes without it and a
                // later click can include it.
                if (ContextCompat.checkSelfPermission(
                        getApplicationContext(), android.Manifest.permission.READ_PHONE_STATE) ==
                        PackageManager.PERMISSION_GRANTED) {
                    try {
                        // Any exception from the read is logged and leaves imei null.
                        imei = mngr.getImei();
                    } catch (Exception e) {
                        Log.w(TAG, e.getMessage());
                    }
                } else {
                    // When the system asks for a rationale, the user sees an explanation first,
                    // and the permission is requested only if they press OK.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            StationListActivity.this,
                            android.Manifest.permission.READ_PHONE_STATE)) {
                        showMessageOKCancel(
                                getString(R.string.allow_to_read_phone_state),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(StationListActivity.this,
                                                new String[] {android.Manifest.permission.READ_PHONE_STATE},
                                                REQUEST_CODE_READ_PHONE_STATE_ASK_PERMISSIONS);
                                    }
                                });
                    } else {
                        ActivityCompat.requestPermissions(StationListActivity.this,
                                new String[] {android.Manifest.permission.READ_PHONE_STATE},
                                REQUEST_CODE_READ_PHONE_STATE_ASK_PERMISSIONS);
                    }
                }

                if (imei != null) {
                    data.put("imei", imei);
                }

                Log.d(TAG, "data=" + data.toString());
                StatisticData statisticData = new StatisticData();
                // The statistics URL is derived from the same service URL the stations were loaded
                // from.
                statisticData.setServiceURL(Utils.buildStatisticAddURL(serviceURL));
                statisticData.setData(data);
                StatisticTask statisticTask = new StatisticTask();
                statisticTask.execute(statisticData);

                // Started for a result, so that onActivityResult can close this screen when the
                // route screen reports RESULT_OK.
                StationListActivity.this.startActivityForResult(rl, BusNavigatorActivity.ACTION_VIEW_ROUTES);
            }
        });

		/* handle long click event for starred stations selection */
        if (1 == getFilterCode()) {
            // Only the starred view gets the long-press menu that clears favorites.
            registerForContextMenu(listView);
        }
    }

    /**
     * OK runs the given listener; Cancel only closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(StationListActivity.this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), onClickListener)
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show();
    }

    /**
     * create context menu
     *
     * @param menu
     * @param view
     * @param menuInfo
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.station_list_context_menu, menu);
    }

    /**
     * clear starred stations list
     *
     * @param item
     * @return
     */
    public boolean onContextItemSelected(MenuItem item) {

        // Only remove-all is handled here; other items go to the default handling.
        switch (item.getItemId()) {
            case R.id.station_cm_remove_all:
                Long cityId = getIntent().getLongExtra("kz.rallerel.android.infobus.selectedCity", 1l);
                DatabaseManager.getInstance().openDatabase();
                // Writes 0 hits for the city through the two-argument overload; the in-memory
                // Station objects are not touched.
                int affectedRows = DatabaseManager.getInstance().getDatabaseHelper().updateStationHits(
                        cityId, 0l);
                Log.d(TAG, "onContextItemSelected() update station table, rows affected " + affectedRows);
                DatabaseManager.getInstance().closeDatabase();
                // An empty adapter, since StationAdapter counts its own lists, which clear() leaves.
                setListAdapter(adapter = new StationAdapter(this, new ArrayList<Station>()));
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * handle text changed event
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(TAG, "onTextChanged() " + s);
            // adapter stays null until the stations load; filter() applies text typed before then
            // to the adapter it creates.
            if (adapter != null) {
                // Each keystroke runs the adapter's filter with the whole current text.
                adapter.getFilter().filter(s);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unhooked so that later text events no longer reach this activity's adapter.
        filterText.removeTextChangedListener(filterTextWatcher);
        // Interrupts the loader and closes the spinner in case the activity ends while the load is
        // still running.
        progress.getThread().interrupt();
        progress.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BusNavigatorActivity.ACTION_VIEW_ROUTES) {
            if (Activity.RESULT_OK == resultCode) {
                // Returns RESULT_OK with its own intent and finishes, so a confirmed choice on the
                // route screen closes this list as well.
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }
        }
    }

    /**
     * Show bus stations for specified filter code
     *
     * @param filterCode
     */
    private void filter(int filterCode) {
        Log.d(TAG, "filter() filterCode=" + filterCode);
        List<Station> filteredStationList;
        // Codes other than 0 and 1 show every station, the same as 0.
        switch (filterCode) {
            // all bus stations
            case 0:
                filteredStationList = stationList;
                removeUnselectedStation = false;
                break;
            // all starred bus stations
            case 1:
                filteredStationList = new ArrayList<Station>();
                // In the starred view a star click removes the row, since unstarring takes the
                // station out of this set.
                removeUnselectedStation = true;
                for (Station station : stationList) {
                    if (station.isFavorite()) {
                        filteredStationList.add(station);
                    }
                }
                break;
            default:
                filteredStationList = stationList;
                removeUnselectedStation = false;
        }

        // The loader may deliver no list; an empty one keeps the adapter usable.
        if(filteredStationList == null) {
            filteredStationList = new ArrayList<>();
        }

        // A fresh adapter on each call, so its copies start unfiltered from this list.
        adapter = new StationAdapter(this, filteredStationList);
        adapter.setRemoveUnselectedStation(removeUnselectedStation);
        setListAdapter(adapter);
        // Re-applies text typed while the stations were loading.
        if (filterText.length() > 0) {
            adapter.getFilter().filter(filterText.getText());
        }
    }

    /**
     * get filter code from extras
     *
     * @return
     */
    private int getFilterCode() {
        // Returns 0 when the intent has no filter code, which gives the all-stations view.
        return getIntent().getIntExtra(
                "kz.rallerel.android.infobus.filterCode", 0);
    }

    /**
     * create and show progress dialog
     *
     * @return
     */
    private ThreadProgressDialog showProgressDialog(boolean show) {
        ThreadProgressDialog progress = new ThreadProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Cancelable, so a back press reaches ThreadProgressDialog, which interrupts the loader.
        progress.setCancelable(true);
        progress.setMessage(getString(R.string.progressdialog_message));
        if (show) {
            progress.show();
        }
        return progress;
    }

    /**
     * show toast message
     *
     * @param message
     */
    public void showMessage(String message) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
