/*
 * Shows the routes of one city so the user can pick which to display on the map. onCreate starts a
 * LoadRoutesThread under a spinner, and its Handler receives the loaded list. filter then narrows
 * that list by the intent's filter code (0 all, 1 favorites, 3 routes through the selected
 * station), re-ticks routes saved as selected and binds a new RouteAdapter. The map menu item
 * saves the selection, adds one hit per selected route in the database, sends one statistic
 * request per route and opens BusNavigatorActivity with the routes. In the favorites view, a
 * context menu resets every hit count of the city to 0.
 */
package kz.rallerel.android.infobus;

import android.Manifest.permission;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.rallerel.android.infobus.db.DatabaseManager;
import kz.rallerel.android.infobus.db.DatabaseSQLiteOpenHelper;
import kz.rallerel.android.infobus.entity.Route;
import kz.rallerel.android.infobus.entity.Station;
import kz.rallerel.android.infobus.entity.StatisticData;
import kz.rallerel.android.infobus.threads.LoadRoutesThread;
import kz.rallerel.android.infobus.threads.StatisticTask;
import kz.rallerel.android.infobus.utils.SettingsManager;
import kz.rallerel.android.infobus.utils.Utils;

public class RouteListActivity extends AppCompatActivity {

  private final static String TAG = RouteListActivity.class.getSimpleName();
  /**
   * Request code passed with each READ_PHONE_STATE permission request made from the map menu item.
   */
  private static final int REQUEST_CODE_READ_PHONE_STATE_ASK_PERMISSIONS = 13;
  /**
   * Stays null until the loading Handler has called filter, so a menu click before loading
   * finishes has no adapter.
   */
  private RouteAdapter adapter = null;
  /**
   * Starts empty and is replaced by the list the loading thread delivers.
   */
  private List<Route> routeList = new ArrayList<Route>();
  private String serviceURL;
  private Long cityId;
  private ListView listView;
  // remove a route from the list once it is no longer a favorite
  private boolean removeUnselectedRoute = false;
  // spinner of the route loading; onDestroy cancels the loading and closes it
  private ThreadProgressDialog progress;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_list);

    Log.d(TAG, "onCreate()");
    Log.d(TAG, "onCreate() routeList size " + routeList.size());

    // The dialog is shown before the thread starts and keeps a reference to it through setThread,
    // so onDestroy can interrupt loading.
    progress = showProgressDialog(true);
    // Built on the main thread in onCreate, this Handler delivers handleMessage on that thread,
    // where building and binding the adapter is allowed.
    LoadRoutesThread t = new LoadRoutesThread(new Handler() {
      @Override
      public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        // The loader hands the routes over as a Serializable under the "routeList" key.
        routeList = (List<Route>)bundle.getSerializable("routeList");
        // listView is assigned further down in onCreate. The message is queued on the same main
        // thread, so it is handled only after onCreate returns and listView is set.
        filter(getFilterCode());
        progress.dismiss();
      }
    });
    // Falls back to city 1 when the intent carries no city extra.
    cityId = getIntent().getLongExtra("kz.rallerel.android.infobus.selectedCity", 1L);
    serviceURL = getIntent().getStringExtra("kz.rallerel.android.infobus.serviceURL");
    t.setCityId(cityId);
    t.setServiceURL(serviceURL);
    t.setContext(RouteListActivity.this);
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    t.setSettings(settings);
    progress.setThread(t);
    t.start();

    listView = (ListView)findViewById(android.R.id.list);
    // favorite filter
    if (1 == getFilterCode()) {
      registerForContextMenu(listView);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.route_list_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.routes_display_on_map) {
      Intent intent = new Intent(this, BusNavigatorActivity.class);
      // persist hits=+1
      List<Route> selectedRoutes = adapter == null ? new ArrayList<Route>() : adapter.getSelectedRoutes();
      SettingsManager.saveSelectedRoutes(selectedRoutes);
      // get imei if possible
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      String imei = null;
      // The IMEI is read only if permission is already granted. Otherwise a request is started,
      // but this click continues with imei null, so its statistics go out without it.
      if (ContextCompat.checkSelfPermission(RouteListActivity.this, permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
        try {
          // Failures here are caught and only logged, leaving imei null.
          imei = tm.getImei();
        } catch (Exception e) {
          Log.w(TAG, e.getMessage());
        }
      } else {
        // When a rationale is due, permission is requested only after the user presses OK in the
        // explanation dialog.
        if (ActivityCompat.shouldShowRequestPermissionRationale(RouteListActivity.this, permission.READ_PHONE_STATE)) {
          showMessageOKCancel(getString(R.string.allow_to_read_phone_state), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              ActivityCompat.requestPermissions(RouteListActivity.this, new String[] {permission.READ_PHONE_STATE}, REQUEST_CODE_READ_PHONE_STATE_ASK_PERMISSIONS);
            }
          });
        } else {
          ActivityCompat.requestPermissions(RouteListActivity.this, new String[] {permission.READ_PHONE_STATE},
              REQUEST_CODE_READ_PHONE_STATE_ASK_PERMISSIONS);
        }
      }
      // One database open and close wraps the whole loop, not each route.
      DatabaseManager.getInstance().openDatabase();
      DatabaseSQLiteOpenHelper dh = DatabaseManager.getInstance().getDatabaseHelper();
      for (Route route: selectedRoutes) {
        // Clears the route's points before the list is placed in the intent, so the serialized
        // extra carries none.
        route.setPoints(null);
        // Writes hits + 1 to the database; the hits value on the in-memory Route is not changed.
        int rows = dh.updateRouteHits(cityId, route.getRouteId(), route.getHits() + 1);
        Log.d(TAG, "onOptionsItemSelected() update route table, rows affected " + rows);
        String u = Utils.buildStatisticAddURL(serviceURL);
        Map<String,String> data = new HashMap<String,String>();
        data.put("cid", cityId.toString());
        data.put("clientid", SettingsManager.getClientId());
        data.put("t", "Android");
        data.put("rid", route.getRouteId().toString());
        data.put("rn", route.getRouteName());
        // The selected station, when present, is both passed on to the map screen and added to
        // every route's statistic data.
        if (getIntent().hasExtra("kz.rallerel.android.infobus.selectedStation")) {
          Station station = (Station)getIntent().getSerializableExtra("kz.rallerel.android.infobus.selectedStation");
          intent.putExtra("kz.rallerel.android.infobus.selectedStation", station);
          data.put("sid", station.getId().toString());
          data.put("sn", station.getName());
        }
        if (imei != null) {
          data.put("imei", imei);
        }
        Log.d(TAG, "data=" + data.toString());
        StatisticData sd = new StatisticData();
        sd.setServiceURL(u);
        sd.setData(data);
        // Each selected route gets its own asynchronous StatisticTask; for three routes, three
        // requests are sent.
        new StatisticTask().execute(sd);
      }
      DatabaseManager.getInstance().closeDatabase();
      // The cast holds because selectedRoutes is always an ArrayList, either the adapter's or the
      // empty one above.
      intent.putExtra("kz.rallerel.android.infobus.selectedRoute", (Serializable)selectedRoutes);
      // clear backward activity stack
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // Together with FLAG_ACTIVITY_SINGLE_TOP, an existing BusNavigatorActivity in the task has
      // the activities above it finished and receives this intent, instead of a new instance being
      // created.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
    new AlertDialog.Builder(RouteListActivity.this)
        .setMessage(message)
        .setPositiveButton(getString(R.string.ok), okListener)
        .setNegativeButton(getString(R.string.cancel), null)
        .create()
        .show();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.route_list_context_menu, menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.route_cm_remove_all) {
      Long cityId = getIntent().getLongExtra("kz.rallerel.android.infobus.selectedCity", 1L);
      DatabaseManager.getInstance().openDatabase();
      // Sets hits to 0 for every route of the city in the database. clear then empties the
      // favorites list that filter built for this adapter.
      int rows = DatabaseManager.getInstance().getDatabaseHelper().updateRouteHits(cityId, 0L);
      Log.d(TAG, "onContextItemSelected() update route table, rows affected " + rows);
      DatabaseManager.getInstance().closeDatabase();
      adapter.clear();
      return true;
    } else {
      return super.onContextItemSelected(item);
    }
  }

  /**
   * Returns 0, meaning all routes, when the intent has no filter code.
   */
  private int getFilterCode() {
    return getIntent().getIntExtra("kz.rallerel.android.infobus.filterCode", 0);
  }

  /**
   * Filter route list
   * @param filterCode
   */
  private void filter(int filterCode) {
    // Example: for code 3 with a station whose routes in the database are ids 4 and 9, only routes
    // 4 and 9 of routeList are kept.
    Log.d(TAG, "filter() filterCode=" + filterCode);
    Long cityId = getIntent().getLongExtra("kz.rallerel.android.infobus.selectedCity", 1L);
    List<Route> list = null;
    switch (filterCode) {
      // favorite routes
      case 1:
        list = new ArrayList<Route>();
        // Unstarring a favorite should take it off this list, so the adapter is told to remove
        // such routes.
        removeUnselectedRoute = true;
        for (Route route: routeList) {
          if (route.isFavorite()) {
            list.add(route);
          }
        }
        break;
      // routes passing the selected station
      case 3:
        list = new ArrayList<Route>();
        removeUnselectedRoute = false;
        List<Long> routeIds = new ArrayList<Long>();
        // Code 3 requires the selected-station extra; its id is looked up in the database.
        Station station = (Station)getIntent().getSerializableExtra("kz.rallerel.android.infobus.selectedStation");
        DatabaseManager.getInstance().openDatabase();
        DatabaseSQLiteOpenHelper databaseHelper = DatabaseManager.getInstance().getDatabaseHelper();
        routeIds = databaseHelper.getRouteIdsByStationId(cityId, station.getId());
        DatabaseManager.getInstance().closeDatabase();
        Log.d(TAG, "cid=" + cityId + ", sid=" + station.getId() + ", routeIds size =" + routeIds.size());
        for (Route route: routeList) {
          // contains compares the Long ids with equals, so they match by value, not by identity.
          if (routeIds.contains(route.getRouteId())) {
            list.add(route);
          }
        }
        break;
      case 0:
        list = routeList;
        removeUnselectedRoute = false;
        break;
      default:
        // Unknown codes show all routes and leave removeUnselectedRoute at its current value.
        list = routeList;
        break;
    }
    if (list == null) {
      // Covers a null routeList for codes 0 and default, so the adapter always gets a list.
      list = new ArrayList<Route>();
    }
    // select previous selected routes
    if (list != null && !list.isEmpty()) {
      // Routes whose ids were saved through SettingsManager are ticked before the adapter is
      // built. The RouteAdapter constructor then counts them as selected.
      List<Long> selectedRouteIds = SettingsManager.getSelectedRouteIds();
      if (selectedRouteIds != null && !selectedRouteIds.isEmpty()) {
        for (Route route: list) {
          if (selectedRouteIds.contains(route.getRouteId())) {
            route.setSelected(true);
          }
        }
      }
    }
    // A new adapter is created on each call, which also resets its selectedRoutes from the route
    // flags.
    adapter = new RouteAdapter(RouteListActivity.this, list);
    adapter.setRemoveUnselectedRoute(removeUnselectedRoute);
    listView.setAdapter(adapter);
  }

  private ThreadProgressDialog showProgressDialog(boolean show) {
    ThreadProgressDialog progressDialog = new ThreadProgressDialog(this);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setCancelable(true);
    String message = getString(R.string.progressdialog_message);
    progressDialog.setMessage(message);
    if (show) {
      progressDialog.show();
    }
    return progressDialog;
  }

  public void showMessage(String message) {
    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the route loader if it is still running; the dialog's thread is always set in onCreate
    // before this point.
    progress.getThread().interrupt();
    progress.dismiss();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

}
