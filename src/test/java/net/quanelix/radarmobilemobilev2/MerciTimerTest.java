package net.quanelix.radarmobilemobilev2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ListView;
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
	public void timerRedrawsTheShownRowWithTheServersMerciCount() throws Exception {
		server.answer("POST_RADARSALERT", "MN-345-PQ", "43.30", "5.37", "other");
		// A pushed alert is listed with no merci yet; without location the list keeps it, as it
		// cannot reload the alerts around the device
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		prefs().edit().putString("alerte_settings", "10").commit();
		Map<String, String> data = new HashMap<String, String>();
		data.put("type", "alert");
		data.put("plaque", "MN-345-PQ");
		data.put("latitude", "43.30");
		data.put("longitude", "5.37");
		data.put("message", "Voiture radar signalée");
		Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived(new RemoteMessage("server", data));

		final ListView list = carList(startMain());
		settle();
		assertEquals("+0", shownMerci(list, "MN-345-PQ"));
		// Two other devices thank once the row is on screen; the poll that fetches their mercis
		// may be the one a minute later
		server.answer("POST_MERCI", "MN-345-PQ", "43.30", "5.37", "second");
		server.answer("POST_MERCI", "MN-345-PQ", "43.30", "5.37", "third");
		waitFor(7000, () -> shownMerci(list, "MN-345-PQ").equals("+2"));
	}

	/** The merci count of the row that the list holds after layout, not of a freshly made one. */
	private String shownMerci(ListView list, String plaque) {
		View row = shownRow(list, plaque);
		return row == null ? "" : ((TextView) row.findViewById(R.id.colMerci)).getText().toString();
	}
}
