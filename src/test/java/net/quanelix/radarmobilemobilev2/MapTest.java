/*
 * Robolectric tests of the map screen and of the alert screen against the test server from
 * RadarTestBase. keepMap stores the map handed over by getMapAsync in a field, titles gathers its
 * marker titles into a sorted set so comparisons ignore marker order, and alertAgo posts an alert
 * dated some minutes in the past.
 */
package net.quanelix.radarmobilemobilev2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.quanelix.radarmobilemobile.RadarAlertNotificationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MapTest extends RadarTestBase {
	private GoogleMap map;

	private OnMapReadyCallback keepMap() {
		return new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
			}
		};
	}

	private Set<String> titles() {
		Set<String> titles = new TreeSet<String>();
		for (Marker marker : map.getMarkers()) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	private void alertAgo(int minutes, String plaque, String latitude, String longitude) {
		// Shifting the server's clock back dates the alert that many minutes ago; the clock is
		// reset so later alerts are current.
		server.clock = Clock.offset(Clock.systemDefaultZone(), Duration.ofMinutes(-minutes));
		server.answer("POST_RADARSALERT", plaque, latitude, longitude, "other");
		server.clock = Clock.systemDefaultZone();
	}

	@Test
	public void mapShowsTheAlertsOfTheChosenIntervalAndATapOpensOne() throws Exception {
		fix("gps", 48.85, 2.35, "75001");
		// Only AB-123-CD is expected at the default interval: GH-789-JK is 180 minutes old, and
		// MN-345-PQ, though as recent, is expected at neither interval.
		alertAgo(5, "AB-123-CD", "48.86", "2.34");
		alertAgo(180, "GH-789-JK", "48.89", "2.25");
		alertAgo(5, "MN-345-PQ", "43.30", "5.37");
		MainActivity activity = startMain();
		shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		((MapView) activity.findViewById(R.id.mapView)).getMapAsync(keepMap());
		// Markers arrive after the asynchronous request, so the test polls instead of idling once.
		waitFor(() -> map != null && titles().contains("AB-123-CD"));
		assertEquals(new TreeSet<String>(Arrays.asList("AB-123-CD", "Position Actuelle")), titles());

		// Four hours is 240 minutes, enough to bring in the 180-minute alert.
		select((Spinner) activity.findViewById(R.id.spinnerHistory), "4 heures");
		assertEquals(new TreeSet<String>(Arrays.asList("AB-123-CD", "GH-789-JK", "Position Actuelle")), titles());

		for (Marker marker : map.getMarkers()) {
			if (marker.getTitle().equals("GH-789-JK")) {
				// A tap must be consumed and open the alert screen with that car's plaque and
				// latitude.
				assertTrue(map.clickMarker(marker));
			}
		}
		Intent alert = started(RadarAlertNotificationActivity.class.getName());
		assertEquals("GH-789-JK", alert.getStringExtra("plaque"));
		assertEquals("48.89", alert.getStringExtra("latitude"));
	}

	@Test
	public void alertScreenShowsBothPositionsAndTheCarsPhotoFetchedOnce() throws Exception {
		startMain();
		fix("gps", 48.85, 2.35, "75001");
		Map<String, String> data = new HashMap<String, String>();
		data.put("plaque", "AB-123-CD");
		data.put("latitude", "48.87");
		data.put("longitude", "2.33");
		Intent intent = MyGcmListenerService.createIntent(app, "Voiture radar signalée", "Alerte", data);

		RadarAlertNotificationActivity screen = Robolectric.buildActivity(RadarAlertNotificationActivity.class, intent).setup().get();
		assertEquals("Alerte", ((TextView) screen.findViewById(R.id.textView1)).getText().toString());
		assertEquals("Voiture radar signalée", ((TextView) screen.findViewById(R.id.textMessage)).getText().toString());
		((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mapAlertNotification)).getMapAsync(keepMap());
		final ImageView photo = (ImageView) screen.findViewById(R.id.imageRadarAlert);
		// Waits for both markers and the photo, which load off the main thread.
		waitFor(() -> map != null && map.getMarkers().size() == 2 && photo.getDrawable() != null);
		assertEquals(new TreeSet<String>(Arrays.asList("AB-123-CD", "Position Actuelle")), titles());
		// The expected target is the midpoint of fix and alert: (48.85 + 48.87) / 2 = 48.86 and
		// (2.35 + 2.33) / 2 = 2.34.
		assertEquals(48.86, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(2.34, map.getCameraPosition().target.longitude, 1e-9);
		screen.findViewById(R.id.buttonCloseAlertNotif).performClick();
		assertTrue(screen.isFinishing());

		// With the server stopped, the second screen can show the photo only from the file kept by
		// the first fetch; the server is restarted afterwards.
		server.stop();
		screen = Robolectric.buildActivity(RadarAlertNotificationActivity.class, intent).setup().get();
		final ImageView kept = (ImageView) screen.findViewById(R.id.imageRadarAlert);
		waitFor(() -> kept.getDrawable() != null);
		startServer();
	}
}
