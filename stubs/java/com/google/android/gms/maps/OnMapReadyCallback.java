// Stand-in for Google Maps' OnMapReadyCallback (see GoogleMap).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
