package kz.rallerel.android.infobus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kz.rallerel.android.infobus.entity.Place;
import kz.rallerel.android.infobus.utils.ServerGateway;

/**
 * Rows come from resultList, which each filter pass replaces; getCount and getItem read only that
 * list, never the ArrayAdapter's own storage, so add() or clear() on this adapter has no effect on
 * what is shown.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<Place> implements Filterable {

  private List<Place> resultList = new ArrayList<Place>();
  private Context context;
  private Double lat;
  private Double lng;

  public PlacesAutoCompleteAdapter(Context context, Double lat, Double lng) {
    super(context, android.R.layout.simple_list_item_2);
    this.context = context;
    this.lat = lat;
    this.lng = lng;
  }

  @Override
  public int getCount() {
    return resultList.size();
  }

  @Override
  public Place getItem(int position) {
    return resultList.get(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    ViewHolder viewHolder;
    Place place = getItem(position);

    if (row == null) {
      // The row is inflated with the parent for layout params but not attached, because the list
      // attaches the returned view itself.
      row = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
      viewHolder = new ViewHolder();
      viewHolder.text1 = (TextView)row.findViewById(android.R.id.text1);
      viewHolder.text2 = (TextView)row.findViewById(android.R.id.text2);
      row.setTag(viewHolder);

    } else {
      viewHolder = (ViewHolder)row.getTag();
    }

    viewHolder.text1.setText(place.getName());
    viewHolder.text2.setText(place.getDescription());
    return row;
  }

  /**
   * Returns an autocomplete place list from the server for the
   * autocomplete textbox input.
   */
  private List<Place> autocomplete(String input) {
    return ServerGateway.searchPlaces(input, lat, lng);
  }

  static class ViewHolder {
    protected TextView text1;
    protected TextView text2;
  }

  @Override
  public Filter getFilter() {
    Filter filter = new Filter() {
      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();
        // Filter runs this method on a worker thread, so the blocking server search belongs here;
        // resultList, which the list view reads, is replaced in publishResults on the main thread.
        // A null constraint leaves resultList as it was and reports a count of 0.
        if (constraint != null) {
          // Retrieve autocomplete results.
          List<Place> places = autocomplete(constraint.toString());
          // Assign the data to the FilterResults
          filterResults.values = places;
          filterResults.count = places.size();
        }
        return filterResults;
      }

      @Override
      protected void publishResults(CharSequence constraint, FilterResults results) {
        if (results != null && results.values != null) {
          resultList = (List<Place>) results.values;
        }
        // An empty or missing result invalidates the list instead of refreshing it, so the
        // dropdown is not kept open with no rows.
        if (results != null && results.count > 0) {
          notifyDataSetChanged();
        } else {
          notifyDataSetInvalidated();
        }
      }
    };
    return filter;
  }
}
