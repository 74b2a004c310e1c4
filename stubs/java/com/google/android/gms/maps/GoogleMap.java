// Stand-in for Google Maps' GoogleMap (a map renderer that needs Play services and a device): it
// keeps its markers, camera and listeners and draws nothing. Like the real map, it answers
// getMapAsync and reports camera changes later, on the main thread.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
	private OnMarkerClickListener markerClickListener;
	private OnCameraChangeListener cameraChangeListener;

	GoogleMap() {
	}

	/** Hands the map to the callback later on the main thread, never inside getMapAsync. */
	static void deliver(final GoogleMap map, final OnMapReadyCallback callback) {
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** Nothing is drawn, so the location dot and indoor plans are not either. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public boolean setIndoorEnabled(boolean enabled) {
		return enabled;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/** A new listener is told the current camera, as the real map does once laid out. */
	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
		if (listener != null) {
			reportCamera();
		}
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.toPosition();
		reportCamera();
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/** The markers on the map, for whoever looks at the screen. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** A tap on a marker: the listener's answer, false without one. */
	public boolean clickMarker(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	private void reportCamera() {
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(cameraPosition);
				}
			}
		});
	}
}
