/*
 * Shows the filters as a tappable list and relays the choice. On a tap it starts whichever
 * activity class arrived in the KEY_NEXT_INTENT extra. It passes on the tapped position as the
 * filter code, along with the city id and service URL copied from its own intent. The screen keeps
 * no state of its own; the caller decides where the choice goes.
 */
package kz.rallerel.android.infobus;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Offers the list filters (0 all, 1 favorites) and starts the activity named by the
 * KEY_NEXT_INTENT extra with the chosen filter code, the city and the service URL.
 */
public class FilterListActivity extends AppCompatActivity {

    private static final String TAG = FilterListActivity.class.getSimpleName();

    public static final String KEY_FILTER_CODE = "kz.rallerel.android.infobus.filterCode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        ListView listView = (ListView) findViewById(android.R.id.list);
        // The position in the filters array is the filter code.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.filters)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "filter selected " + position);

                Intent intent = getIntent();
                // The extra must hold a Class object, because it is cast and used directly as the
                // target of the new intent.
                Intent next = new Intent(FilterListActivity.this, (Class<?>) intent.getSerializableExtra(BusNavigatorActivity.KEY_NEXT_INTENT));
                next.putExtra(KEY_FILTER_CODE, position);
                // When the incoming intent carries no city, 1 is passed on as the city id.
                next.putExtra(BusNavigatorActivity.KEY_SELECTED_CITY, intent.getLongExtra(BusNavigatorActivity.KEY_SELECTED_CITY, 1L));
                next.putExtra(BusNavigatorActivity.KEY_SERVICE_URL, intent.getStringExtra(BusNavigatorActivity.KEY_SERVICE_URL));
                startActivity(next);
            }
        });
    }
}
