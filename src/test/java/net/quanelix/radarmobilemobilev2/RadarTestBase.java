package net.quanelix.radarmobilemobilev2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.google.firebase.messaging.RemoteMessage;

import net.quanelix.radarmobilemobile.Radar;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubserver.RadarServer;

/**
 * Runs each test against its own stub server, with location granted, battery optimisation lifted
 * and the Geocoder answering the postal code a test gives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadarTestBase.PostalCodeGeocoder.class)
public abstract class RadarTestBase {
	protected RadarServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		server = new RadarServer(new File("stubs/data"), 0);
		app = RuntimeEnvironment.getApplication();
		prefs().edit().putString("server_url", "http://localhost:" + server.getPort() + "/").commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Runs the main looper, letting the requests to the server end, until the condition holds. */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		waitFor(500, condition);
	}

	/** As waitFor, for at most tries rounds of 10 ms. */
	protected void waitFor(int tries, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Runs the main looper for a while, when nothing is awaited. */
	protected void settle() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The last activity started by its class name, or by its action; earlier ones are dropped. */
	protected Intent started(String classOrAction) {
		Intent found = null;
		for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
			if (classOrAction.equals(intent.getAction()) || intent.getComponent() != null && intent.getComponent().getClassName().equals(classOrAction)) {
				found = intent;
			}
		}
		return found;
	}

	/** Starts the app and waits for its car list. */
	protected MainActivity startMain() throws InterruptedException {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> carList(activity).getCount() > 0);
		return activity;
	}

	/** Starts the app, makes it anew as a rotation does, and waits for the new car list. */
	protected MainActivity startMainRotated() throws InterruptedException {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
		waitFor(() -> carList(activity).getCount() > 0);
		return activity;
	}

	protected ListView carList(MainActivity activity) {
		return (ListView) activity.findViewById(R.id.listViewDpts);
	}

	/** The row of the list showing that plate, as the adapter draws it now. */
	protected View row(ListView list, String plaque) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((Radar) list.getItemAtPosition(i)).getPlaque().equals(plaque)) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		return null;
	}

	/** The row of the list showing that plate as the list itself holds it after layout, or null off screen. */
	protected View shownRow(ListView list, String plaque) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((Radar) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).getPlaque().equals(plaque)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The merci count of the row that the list holds after layout, not of a freshly made one. */
	protected String shownMerci(ListView list, String plaque) {
		View row = shownRow(list, plaque);
		return row == null ? "" : ((TextView) row.findViewById(R.id.colMerci)).getText().toString();
	}

	/** Hands a message to the app's push service, as the push service does. */
	protected void push(String type, String plaque, String latitude, String longitude, String message) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("type", type);
		data.put("plaque", plaque);
		data.put("latitude", latitude);
		data.put("longitude", longitude);
		data.put("message", message);
		Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived(new RemoteMessage("server", data));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void select(Spinner spinner, String label) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(label)) {
				spinner.setSelection(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A fix from that provider, as the device reports it. */
	protected void fix(String provider, double latitude, double longitude, String postalCode) {
		PostalCodeGeocoder.postalCode = postalCode;
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The Geocoder of the test: every point is in France, at the postal code last given. */
	@Implements(Geocoder.class)
	public static class PostalCodeGeocoder {
		static String postalCode;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.FRANCE);
			address.setCountryCode("FR");
			address.setPostalCode(postalCode);
			return Collections.singletonList(address);
		}
	}
}
