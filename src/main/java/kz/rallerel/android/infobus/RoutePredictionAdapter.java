/*
 * Lists routes with a check box and their nearest arrival predictions. Selection works as in the
 * route list: selectedRoutes is filled from each item's selected flag, and the check box listener
 * caps it at five. updatePredictions takes a batch of predictions and keeps those whose direction
 * fits the route, using a map built in the constructor. It groups and sorts them per route id,
 * stores them on the items and refreshes the list. getView then renders at most two still-fresh
 * values per row.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.rallerel.android.infobus.entity.Prediction;
import kz.rallerel.android.infobus.entity.RoutePrediction;

public class RoutePredictionAdapter extends ArrayAdapter<RoutePrediction> {

    private static final String TAG = RoutePredictionAdapter.class.getCanonicalName();
    private List<RoutePrediction> items;
    // maximum 5 item could be selected
    private static final int MAX_SELECT_ITEMS = 5;
    // list of all selected routes;
    private List<RoutePrediction> selectedRoutes = new ArrayList<RoutePrediction>();
    // map of routeId to direction forward
    private Map<Long,Boolean> routeIdToDirectionForward = new HashMap<Long,Boolean>();

    /**
     * The direction map is built once here, so later changes to an item's direction are not seen
     * by updatePredictions.
     */
    public RoutePredictionAdapter(Context context, List<RoutePrediction> items) {
        super(context, R.layout.route_list_item_multiple_choice_prediction, items);
        this.items = items;
        // restore selected items
        for (RoutePrediction routePrediction: items) {
            if (routePrediction.isSelected()) {
                selectedRoutes.add(routePrediction);
            }
            // Keyed by getRouteId(), as predictions are; a null direction means predictions for
            // either direction are accepted.
            routeIdToDirectionForward.put(routePrediction.getRouteId(), routePrediction.getDirectionForward());
        }
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if(row == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.route_list_item_multiple_choice_prediction, null);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.text = (TextView)row.findViewById(R.id.label);
            viewHolder.textPrediction = (TextView)row.findViewById(R.id.prediction);
            viewHolder.checkbox = (CheckBox)row.findViewById(R.id.check);
            viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    boolean checked = checkBox.isChecked();
                    // Read from the tag when clicked, because recycled rows are rebound to other
                    // positions and getView resets the tag each time.
                    RoutePrediction routePrediction = (RoutePrediction)viewHolder.checkbox.getTag();
                    // prevent max elements selected
                    if (selectedRoutes.size() == MAX_SELECT_ITEMS && checked) {
                        // At the limit of five, a new tick is undone and the route's selected flag
                        // stays false.
                        checkBox.setChecked(false);
                    } else {
                        if (checked) {

                            selectedRoutes.add(routePrediction);
                        } else {
                            selectedRoutes.remove(routePrediction);
                        }

                        routePrediction.setSelected(checked);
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

        RoutePrediction current = items.get(position);

        ViewHolder holder = (ViewHolder)row.getTag();
        holder.text.setText(current.toString());
        // Formatted again at each bind against the current time, so values that age out disappear
        // on the next redraw.
        holder.textPrediction.setText(getFormattedPredictionText(current.getPredictions()));
        holder.checkbox.setChecked(current.isSelected());
        holder.checkbox.setOnCheckedChangeListener(null);

        return row;
    }


    public List<RoutePrediction> getSelectedRoutes() {
        return selectedRoutes;
    }

    /**
     * Example: predictions for routes 7 and 8 where route 7 is forward-only and one of its
     * predictions is reverse. That prediction is dropped, and the rest are grouped under 7 and 8.
     * Routes with no matching prediction keep the predictions they had.
     */
    public void updatePredictions(final List<Prediction> predictions) {
        Map<Long,List<Prediction>> routeIdToPrediction = new HashMap<Long,List<Prediction>>();
        for (Prediction p: predictions) {
            if (isRouteDirectionSatisfies(p)) {
                if (!routeIdToPrediction.containsKey(p.getRouteId())) {
                    routeIdToPrediction.put(p.getRouteId(), new ArrayList<Prediction>());
                }
                routeIdToPrediction.get(p.getRouteId()).add(p);
            }
        }
        for (RoutePrediction r: items) {
            if (routeIdToPrediction.containsKey(r.getRouteId())) {
                // Sorted by Prediction's own ordering before being attached, so the earliest
                // entries in that order are rendered first.
                Collections.sort(routeIdToPrediction.get(r.getRouteId()));
                r.setPredictions(routeIdToPrediction.get(r.getRouteId()));
            }
        }
        super.notifyDataSetChanged();
    }

    private boolean isRouteDirectionSatisfies(Prediction prediction) {
        // A route not in the map, or with a null direction, accepts predictions for both
        // directions.
        if (!routeIdToDirectionForward.containsKey(prediction.getRouteId())
                || routeIdToDirectionForward.get(prediction.getRouteId()) == null) {
            return true;
        }
        // Example: a forward route (true) keeps a prediction with isReverse false, since !false is
        // true, and drops one with isReverse true.
        if (routeIdToDirectionForward.get(prediction.getRouteId()) == !prediction.isReverse()) {
            return true;
        }
        return false;
    }

    private String getFormattedPredictionText(List<Prediction> predictions) {
        StringBuilder b = new StringBuilder();
        if (predictions != null) {
            int maxSize = 3;
            int predictionSize = predictions.size();
            // Stale predictions format to null and are skipped without counting. For [stale, 90 s,
            // 30 s, 200 s], this yields 2 minutes and 30 seconds, and the loop stops after those
            // two.
            for (int i = 0, size = 0; i < predictionSize && size < maxSize; i++) {
                String s = getFormattedPredictionText(predictions.get(i));
                if (s != null) {
                    // the separator goes before each value but the first, so skipped ones leave none
                    if (size > 0) {
                        b.append(" / ");
                    }
                    b.append(s);
                    // maximum 2 values
                    if (++size == maxSize - 1) {
                        break;
                    }
                }
            }
        }
        return b.toString();
    }

    private String getFormattedPredictionText(Prediction prediction) {
        // show prediction only if it was generated at most 2 minutes ago and has not expired by more than 30 seconds
        if (prediction != null
                && System.currentTimeMillis() - prediction.getGeneratedTime() <= 2 * 60 * 1000
                && System.currentTimeMillis() - prediction.getGeneratedTime() - prediction.getPrediction() * 1000 <= 30 * 1000
                ) {
            int titleId = R.string.minutes_short;
            long value = 0L;
            // Values above 60 s are shown in minutes rounded up, so 61 s gives ceil(1.02) = 2.
            // Exactly 60 s stays as 60 seconds.
            if (prediction.getPrediction() > 60L) {
                value = Math.round(Math.ceil((double) prediction.getPrediction() / 60));
            } else {
                value = prediction.getPrediction();
                titleId = R.string.seconds_short;
            }
            return value + " " + getContext().getString(titleId);
        }
        return null;
    }

    static class ViewHolder {
        protected TextView text;
        protected TextView textPrediction;
        protected CheckBox checkbox;
    }
}
