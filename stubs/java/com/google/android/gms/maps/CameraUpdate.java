// Stand-in for Google Maps' CameraUpdate (see GoogleMap): a new target, and a new zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition toPosition() {
		return new CameraPosition(target, zoom);
	}
}
