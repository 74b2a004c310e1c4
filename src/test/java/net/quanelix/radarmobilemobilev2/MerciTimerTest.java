package net.quanelix.radarmobilemobilev2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ListView;

import org.junit.Test;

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
		push("alert", "MN-345-PQ", "43.30", "5.37", "Voiture radar signalée");

		final ListView list = carList(startMain());
		settle();
		assertEquals("+0", shownMerci(list, "MN-345-PQ"));
		// Two other devices thank once the row is on screen; the poll that fetches their mercis
		// may be the one a minute later
		server.answer("POST_MERCI", "MN-345-PQ", "43.30", "5.37", "second");
		server.answer("POST_MERCI", "MN-345-PQ", "43.30", "5.37", "third");
		waitFor(7000, () -> shownMerci(list, "MN-345-PQ").equals("+2"));
	}
}
