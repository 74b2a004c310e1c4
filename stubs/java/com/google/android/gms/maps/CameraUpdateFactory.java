// Stand-in for Google Maps' CameraUpdateFactory (see GoogleMap).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}

	/**
	 * Centres the bounds, at the zoom where their larger span fills one 360 degree world tile;
	 * there is no view to measure, so padding changes nothing.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, bounds.northeast.longitude - bounds.southwest.longitude);
		float zoom = span <= 0 ? 21 : (float) Math.min(21, Math.max(2, Math.log(360 / span) / Math.log(2)));
		return new CameraUpdate(bounds.getCenter(), zoom);
	}
}
