// Stand-in for Google Maps' MapView (see GoogleMap): an empty view holding one map.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap map = new GoogleMap();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		GoogleMap.deliver(map, callback);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}
}
