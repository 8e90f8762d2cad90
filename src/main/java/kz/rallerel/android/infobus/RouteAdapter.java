/*
 * Backs the route list with a check box and a favorite star on each row. Selection is kept both in
 * each Route's selected flag and in selectedRoutes. The constructor fills selectedRoutes from
 * those flags, the check box listener updates it up to five entries, and getSelectedRoutes hands
 * it out. The star switches a route's hits between 0 and 1 and writes them to the database at
 * once; when removeUnselectedRoute is set, it also drops the route from the list.
 */
package kz.rallerel.android.infobus;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import java.util.ArrayList;
import java.util.List;

import kz.rallerel.android.infobus.db.DatabaseManager;
import kz.rallerel.android.infobus.entity.Route;

public class RouteAdapter extends ArrayAdapter<Route> {

  private static final String TAG = RouteAdapter.class.getSimpleName();
  private List<Route> items;
  private static final int MAX_SELECT_ITEMS = 5;
  /**
   * Holds the Route instances taken from items, so remove(route) in the check box listener matches
   * the instance that was added.
   */
  private List<Route> selectedRoutes = new ArrayList<Route>();
  private boolean removeUnselectedRoute = false;

  public RouteAdapter(Context context, List<Route> items) {
    super(context, R.layout.route_list_item_multiple_choice, items);
    this.items = items;
    // restore selected items
    for (Route route: items) {
      // Counting restored selections here means the limit of five already applies on the first
      // click.
      if (route.isSelected()) {
        selectedRoutes.add(route);
      }
    }
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    if (row == null) {
      LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      row = inflater.inflate(R.layout.route_list_item_multiple_choice, null);

      final ViewHolder viewHolder = new ViewHolder();
      viewHolder.addToFavorite = (AppCompatImageButton)row.findViewById(R.id.route_add_to_favorite);
      viewHolder.addToFavorite.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The route is read from the check box tag when the click happens, not captured here,
          // because a recycled row is rebound to another position and getView resets that tag each
          // time.
          Route route = (Route)viewHolder.checkbox.getTag();
          // A route that reports favorite drops to 0 hits, otherwise it gets 1. The star is then
          // chosen from isFavorite as it reads after that change.
          route.setHits(route.isFavorite() ? 0L : 1L);
          ((AppCompatImageButton)v).setImageResource(route.isFavorite() ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
          // persist hits
          DatabaseManager.getInstance().openDatabase();
          DatabaseManager.getInstance().getDatabaseHelper().updateRouteHits(route.getCityId(), route.getRouteId(), route.getHits());
          DatabaseManager.getInstance().closeDatabase();
          // remove from view
          if (removeUnselectedRoute) {
            // ArrayAdapter.remove takes the route out of the list given to the constructor, which
            // is items, and refreshes the list view.
            remove(route);
          }
        }
      });
      viewHolder.text = (TextView)row.findViewById(R.id.label);
      viewHolder.checkbox = (CheckBox)row.findViewById(R.id.check);
      viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          CheckBox checkBox = (CheckBox)v;
          boolean checked = checkBox.isChecked();
          Route route = (Route)viewHolder.checkbox.getTag();
          // prevent max elements selected
          if (selectedRoutes.size() == MAX_SELECT_ITEMS && checked) {
            // With five routes already selected, a sixth tick is undone and neither selectedRoutes
            // nor the route's flag changes; unticking always goes through.
            checkBox.setChecked(false);
          } else {
            if (checked) {
              selectedRoutes.add(route);
            } else {
              selectedRoutes.remove(route);
            }
            route.setSelected(checked);
            Log.d(TAG, "selectedRoutes.size()=" + selectedRoutes.size());
          }
        }
      });
      row.setTag(viewHolder);
      viewHolder.checkbox.setTag(items.get(position));
    }
    else {
      ViewHolder viewHolder = (ViewHolder)row.getTag();
      viewHolder.checkbox.setTag(items.get(position));
    }
    Route current = items.get(position);
    ViewHolder holder = (ViewHolder)row.getTag();
    holder.addToFavorite.setImageResource(current.isFavorite() ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
    holder.text.setText(current.toString());
    // Rebinding the box from isSelected keeps a recycled row from showing the previous route's
    // tick. setChecked does not fire the click listener, so selectedRoutes is left as it is.
    holder.checkbox.setChecked(current.isSelected());
    holder.checkbox.setOnCheckedChangeListener(null);
    return row;
  }

  public List<Route> getSelectedRoutes() {
    return selectedRoutes;
  }

  public boolean isRemoveUnselectedRoute() {
    return removeUnselectedRoute;
  }

  public void setRemoveUnselectedRoute(boolean removeUnselectedRoute) {
    this.removeUnselectedRoute = removeUnselectedRoute;
  }

  static class ViewHolder {
    protected TextView text;
    protected CheckBox checkbox;
    protected AppCompatImageButton addToFavorite;
  }
}
