// Stand-in for the Google Maps SDK (not available here): only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            void apply(GoogleMap map) {
                map.setCamera(latLng, zoom);
            }
        };
    }

    /**
     * Like the real map, this needs a laid-out map view and throws IllegalStateException before.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            void apply(GoogleMap map) {
                map.fitBounds(bounds, padding);
            }
        };
    }
}
