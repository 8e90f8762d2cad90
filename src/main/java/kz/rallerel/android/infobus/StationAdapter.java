/*
 * Backs a list of stations with rows showing a name, a description and a star button, and filters
 * them by a case-insensitive substring of the name or description. It keeps two copies of the
 * input: originalList, which every filter pass scans, and stationList, the rows now shown, which
 * getCount, getItem and getPosition read instead of the base ArrayAdapter list. StationNameFilter
 * computes matches off the main thread under mLock, and publishResults swaps the result into
 * stationList; remove() takes the same lock to drop a station from both copies. A star click saves
 * the toggled hits through DatabaseManager and, when removeUnselectedStation is set, also removes
 * the row.
 */
package kz.rallerel.android.infobus;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kz.rallerel.android.infobus.db.DatabaseManager;
import kz.rallerel.android.infobus.entity.Station;

public class StationAdapter extends ArrayAdapter<Station> {

    private static final String TAG = StationAdapter.class.getSimpleName();

    /**
     * Unfiltered stations, copied from the constructor argument; each filter pass scans this list.
     */
    protected List<Station> originalList = null;  // original list

    /**
     * Rows currently displayed; each filter result replaces it, so after an empty query it is the
     * same list object as originalList.
     */
    private List<Station> stationList;

    /**
     * Guards originalList between the filter's worker thread and remove().
     */
    private final Object mLock = new Object();

    static class ViewHolder {
        protected ImageButton addToFavorite;
        protected TextView text1;
        protected TextView text2;
    }
    private Filter filter;
    private Context context;
    /**
     * When true, a star click also removes that station from the list; StationListActivity sets it
     * for its starred-only view.
     */
    private boolean removeUnselectedStation = false;

    public StationAdapter(Context context, List<Station> stations) {
        super(context, R.layout.station_list_item, stations);
        this.stationList = new ArrayList<Station>();
        this.stationList.addAll(stations);

        this.originalList = new ArrayList<Station>();
        this.originalList.addAll(stations);
        this.context = context;
    }

    @Override
    public int getCount() {
        return stationList.size();
    }

    @Override
    public Station getItem(int location) {
        return stationList.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in stationList, so they change after filtering or removal.
        return position;
    }

    @Override
    public int getPosition(Station item) {
        return stationList.indexOf(item);
    }

    @Override
    public void remove(Station station) {
        // super.remove drops the station from the base ArrayAdapter list; the two lists below are
        // separate copies and need their own removal.
        super.remove(station);
        synchronized (mLock) {
            this.stationList.remove(station);
            this.originalList.remove(station);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.station_list_item, null);
            viewHolder = new ViewHolder();

            viewHolder.addToFavorite = (ImageButton) convertView.findViewById(R.id.station_list_item_add_to_favorite);
            // The listener is created once per inflated row and reads the station from the
            // button's tag at click time, so a recycled row acts on whatever station it shows now.
            viewHolder.addToFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Station station = (Station) viewHolder.addToFavorite.getTag();
                    // A favorite goes to hits 0 and anything else to 1; the star image is then
                    // chosen from the new state.
                    station.setHits(station.isFavorite() ? 0L : 1L);
                    ((ImageButton) view).setImageResource(station.isFavorite() ?
                            android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
                    DatabaseManager.getInstance().openDatabase();
                    DatabaseManager.getInstance().getDatabaseHelper().updateStationHits(
                            station.getCityId(), station.getId(), station.getHits());
                    DatabaseManager.getInstance().closeDatabase();

                    // This runs whichever way the star toggled; in the starred view every row
                    // starts starred, so a click unstars the station and drops its row.
                    if(removeUnselectedStation) {
                        Log.i(TAG, "remove station id=" + station.getId() + ", name=" + station.getName());
                        remove(station);
                    }
                }
            });

            viewHolder.text1 = (TextView) convertView.findViewById(R.id.text1);
            viewHolder.text2 = (TextView) convertView.findViewById(R.id.text2);

            convertView.setTag(viewHolder);
            viewHolder.addToFavorite.setTag(this.stationList.get(position));
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            // The button is tagged again on every bind because a recycled row may have shown
            // another position before.
            viewHolder.addToFavorite.setTag(this.stationList.get(position));
        }

        Station item = getItem(position);
        viewHolder.addToFavorite.setImageResource(item.isFavorite() ?
                android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        viewHolder.text1.setText(item.getName());
        viewHolder.text2.setText(item.getDescription());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Created on first use and then reused, so all callers share one filter instance.
        if (filter == null) {
            filter = new StationNameFilter();
        }
        return filter;
    }

    private class StationNameFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            String filterString = charSequence.toString().toLowerCase();

            FilterResults results = new FilterResults();
            // A non-empty query builds a new match list; for example "ab" keeps a station named
            // "Abai", or one whose description contains "ab", compared in lower case.
            if (filterString != null && filterString.length() > 0) {
                ArrayList<Station> filterList = new ArrayList<Station>();
                // remove() changes originalList on the main thread under the same lock
                synchronized (mLock) {
                    for (int i = 0, l = originalList.size(); i < l; i++) {
                        Station station = originalList.get(i);
                        if ((station.getName() != null && station.getName().toLowerCase().contains(filterString)) ||
                                (station.getDescription() != null && station.getDescription().toLowerCase().contains(filterString))) {
                            filterList.add(station);
                        }
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                synchronized (mLock) {
                    // An empty query returns originalList itself, not a copy.
                    results.values = originalList;
                    results.count = originalList.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResult) {
            // The cast relies on values being an ArrayList, which both branches of
            // performFiltering produce.
            stationList = (ArrayList<Station>) filterResult.values;
            notifyDataSetChanged();
            // clear() and add() refill the base ArrayAdapter list with the filtered stations,
            // while the overridden getters already read stationList.
            clear();
            for (int i = 0, l = stationList.size(); i < l; i++) {
                add(stationList.get(i));
            }
            notifyDataSetInvalidated();
        }
    }

    public boolean isRemoveUnselectedStation() {
        return removeUnselectedStation;
    }

    public void setRemoveUnselectedStation(boolean removeUnselectedStation) {
        this.removeUnselectedStation = removeUnselectedStation;
    }
}
