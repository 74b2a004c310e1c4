/*
 * Drives the alarm service against the stub server with Wi-Fi connected, the network location
 * provider on and the device id "me" stored. The tests check which provider the service waits on,
 * how it gives a provider up, how it pings the server with a fix, and that it stops itself
 * afterwards. The before method sets up the shared state that each test reads. waitedProvider
 * finds the provider the service asked for updates by scanning the shadow location manager's
 * requests, so the tests can simulate a fix from exactly that provider.
 */
package net.quanelix.radarmobilemobilev2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import net.quanelix.radarmobilemobile.MyAlarmService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

public class MyAlarmServiceTest extends RadarTestBase {
	private LocationManager locationManager;

	@Before
	public void connectedWithNetworkLocation() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		prefs().edit().putString("gcmId", "me").commit();
	}

	/**
	 * Creates the service and sends it one start command with start id 1, then returns the
	 * instance so a test can ask whether it stopped itself.
	 */
	private MyAlarmService startService() {
		return Robolectric.buildService(MyAlarmService.class).create().startCommand(0, 1).get();
	}

	/** The provider the service waits on, null when it waits on none. */
	private String waitedProvider() {
		// Returns the first provider in getAllProviders order that has a pending request, so a
		// null result means nothing is awaited.
		for (String provider : locationManager.getAllProviders()) {
			if (!shadowOf(locationManager).getLocationRequests(provider).isEmpty()) {
				return provider;
			}
		}
		return null;
	}

	@Test
	public void pingShowsTheWatchersAroundOnTheListScreen() throws Exception {
		server.answer("POST_PING", "other", "48.86", "2.34", "50");
		server.answer("POST_PING", "far", "43.30", "5.37", "50");
		// no speed display: the list screen then waits on no provider
		prefs().edit().putBoolean("isSpeedActive", false).commit();
		// Speed display is turned off first, so the recreated screen requests no location and only
		// the service's request is found below.
		final MainActivity activity = startMainRotated();
		prefs().edit().putInt("pingDelai", 3).commit();
		MyAlarmService service = startService();
		// Of the two pings on the stub server, only the one near this fix is counted, and the test
		// expects "1 éclaireur" on the recreated screen.
		fix(waitedProvider(), 48.85, 2.35, "75001");
		final TextView watchers = (TextView) activity.findViewById(R.id.watcherText);
		waitFor(() -> watchers.getText().toString().equals("1 éclaireur dans un rayon de 50km"));
		assertEquals(View.VISIBLE, watchers.getVisibility());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void firstFixIsPingedAndNoFixInThirtySecondsGivesTheProviderUp() throws Exception {
		MyAlarmService service = startService();
		String provider = waitedProvider();
		// Twenty-nine seconds of main-looper time leave the request in place and one more second
		// removes it, so the service gives up after thirty seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertEquals(provider, waitedProvider());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(waitedProvider());
		assertTrue(shadowOf(service).isStoppedBySelf());

		// A second start must pick a provider other than the one it gave up.
		startService();
		String next = waitedProvider();
		assertNotEquals(provider, next);
		fix(next, 48.85, 2.35, "75001");
		// After the first fix the service stops waiting, and another device's ping then counts
		// this device as one watcher nearby.
		assertNull(waitedProvider());
		waitFor(() -> server.answer("POST_PING", "other", "48.86", "2.34", "50").contains("\"nbe\":\"1\""));
	}
}
