// Stand-in for OnMapReadyCallback of Google Maps (not served here): gets the map once it can be
// used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
