/*
 * Lets the user pick one point on a map and returns it to the caller. onCreate reads the starting
 * point, the fallback centre and the marker icon from the intent. The map callback then centres
 * the camera, draws the starting marker if there is one and installs a click listener that moves
 * the point and its marker. The point field is shared between that listener and choose.
 */
package kz.rallerel.android.infobus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Lets the user pick a point on a map. The map is centred on the "point" extra, or else on the
 * city location; a tap moves the marker (pointMarkerResourceId) there, and choose returns the
 * point under "point" with RESULT_OK.
 */
public class LocationSelectorActivity extends AppCompatActivity {

    /**
     * Starts as the "point" extra and may stay null; each map tap replaces it, and choose returns
     * whatever it holds last.
     */
    private LatLng point;
    /**
     * Made on the first tap when there was no starting point, and only moved after that, so the
     * map never shows more than one selection marker.
     */
    private Marker marker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_selector);

        point = getIntent().getParcelableExtra("point");
        // A given point wins over the city location; when both are null the camera is left
        // wherever the map opens.
        final LatLng center = point != null ? point
                : (LatLng) getIntent().getParcelableExtra(BusNavigatorActivity.KEY_SELECTED_CITY_LOCATION);
        // Without the extra the green marker icon is used.
        final int markerResourceId = getIntent().getIntExtra("pointMarkerResourceId", R.drawable.ic_marker_green);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.location_selector_map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                if (center != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 14f));
                }
                if (point != null) {
                    marker = googleMap.addMarker(new MarkerOptions().position(point)
                            .icon(BitmapDescriptorFactory.fromResource(markerResourceId)));
                }
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        point = latLng;
                        // The marker may already exist from the starting point, in which case it
                        // is moved instead of a second one being added.
                        if (marker == null) {
                            marker = googleMap.addMarker(new MarkerOptions().position(latLng)
                                    .icon(BitmapDescriptorFactory.fromResource(markerResourceId)));
                        } else {
                            marker.setPosition(latLng);
                        }
                    }
                });
            }
        });
    }

    /**
     * Event handler: return the chosen point. Nothing is returned before a point is chosen.
     */
    public void choose(View v) {
        if (point != null) {
            Intent result = new Intent();
            result.putExtra("point", point);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }
}
