// Stand-in for Google Maps' UiSettings (see GoogleMap): nothing is drawn, so no button either.
package com.google.android.gms.maps;

public final class UiSettings {
	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
