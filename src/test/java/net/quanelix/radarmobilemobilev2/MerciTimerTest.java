package net.quanelix.radarmobilemobilev2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Alone in its class: the list's merci timer is created by the first list of the process and
 * polls one second later, then every minute.
 */
public class MerciTimerTest extends RadarTestBase {

	@Test
	public void timerRaisesMerciCountsFromTheServer() throws Exception {
		server.answer("POST_RADARSALERT", "AB-123-CD", "48.86", "2.34", "other");
		server.answer("POST_MERCI", "AB-123-CD", "48.86", "2.34", "second");
		server.answer("POST_MERCI", "AB-123-CD", "48.86", "2.34", "third");
		// A pushed alert is listed with no merci yet, whatever the server holds; without location
		// the list keeps it, as it cannot reload the alerts around the device
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		prefs().edit().putString("alerte_settings", "10").commit();
		Map<String, String> data = new HashMap<String, String>();
		data.put("type", "alert");
		data.put("plaque", "AB-123-CD");
		data.put("latitude", "48.86");
		data.put("longitude", "2.34");
		data.put("message", "Voiture radar signalée");
		Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived(new RemoteMessage("server", data));

		final MainActivity activity = startMain();
		waitFor(() -> ((TextView) row(carList(activity), "AB-123-CD").findViewById(R.id.colMerci)).getText().toString().equals("+2"));
	}
}
