// Stand-in for the Google Maps SDK (not available here): a camera change that a map applies.
package com.google.android.gms.maps;

public abstract class CameraUpdate {

    abstract void apply(GoogleMap map);
}
