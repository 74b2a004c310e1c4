/*
 * Checks what the main screen shows from the stub server's notices: the update notice, the welcome
 * message shown once, the traffic light for the live alerts, the ranking screen and the message
 * history. informationMessages drains the started-activity queue, so each call sees only what was
 * started since the previous call. Drawer entries are opened by position, and the fragment placed
 * in content_frame is read back.
 */
package net.quanelix.radarmobilemobilev2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.quanelix.radarmobilemobile.RadarNotification;
import net.quanelix.radarmobilemobile.tools.Tools;

import org.junit.Test;

public class ServerNoticesTest extends RadarTestBase {

	/**
	 * Keeps each information-screen start as "ThanksButton:Message", where a missing extra prints
	 * as "null".
	 */
	private List<String> informationMessages() {
		List<String> messages = new ArrayList<String>();
		for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
			if (intent.getComponent().getClassName().equals(RadarNotification.class.getName())) {
				messages.add(intent.getStringExtra("ThanksButton") + ":" + intent.getStringExtra("Message"));
			}
		}
		return messages;
	}

	/**
	 * Returns the resource id the traffic light's drawable was created from.
	 */
	private int light(MainActivity activity) {
		return shadowOf(((ImageView) activity.findViewById(R.id.imageViewTrafic)).getDrawable()).getCreatedFromResId();
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the drawer entry at that position, idles the looper, and returns the view of the
	 * fragment now in content_frame.
	 */
	private View open(MainActivity activity, int entry) {
		shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(entry);
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	@Test
	public void startShowsTheUpdateNoticeTheMessageOnceAndTheAlertLevel() throws Exception {
		// With the version name set to 1.9, the test expects the update notice, whose button reads
		// "MàJ".
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
		final MainActivity first = startMain();
		waitFor(() -> first.findViewById(R.id.imageViewTrafic).getVisibility() == View.VISIBLE);
		// With no live alerts the light is green.
		assertEquals(R.drawable.feu_vert, light(first));
		settle();
		List<String> shown = informationMessages();
		assertTrue(shown.contains("MàJ:Vous n'avez pas la derniere version de l'application, merci de la mettre à jour."));
		assertTrue(shown.contains("null:Bienvenue dans Radar Mobile. Soyez prudents sur la route."));
		// Pins Tools.md5 to the digest of "abc", so lastMessage can be checked as the md5 of the
		// welcome text.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Tools.md5("abc"));
		assertEquals(Tools.md5("Bienvenue dans Radar Mobile. Soyez prudents sur la route."), prefs().getString("lastMessage", null));

		// Three live alerts near Paris turn the light red. The welcome text is already stored, so
		// only the update notice is shown.
		for (String plaque : new String[] { "AB-123-CD", "EF-456-GH", "GH-789-JK" }) {
			server.answer("POST_RADARSALERT", plaque, "48.86", "2.34", "other");
		}
		final MainActivity second = startMain();
		waitFor(() -> second.findViewById(R.id.imageViewTrafic).getVisibility() == View.VISIBLE && light(second) == R.drawable.feu_rouge);
		settle();
		shown = informationMessages();
		assertEquals(1, shown.size());
		assertTrue(shown.get(0).startsWith("MàJ:"));

		// With the server stopped no notice is shown, and lastMessage keeps the earlier digest.
		server.stop();
		startMain();
		settle();
		assertTrue("no answer, no notice", informationMessages().isEmpty());
		assertEquals(Tools.md5("Bienvenue dans Radar Mobile. Soyez prudents sur la route."), prefs().getString("lastMessage", null));
	}

	@Test
	public void rankingShowsTheDevicesPointsAndRanks() throws Exception {
		// The alert by "me" and its merci are dated 20 days back. They count for the month's
		// points but not the week's, and with two other devices the ranking reads 2 of 3.
		server.clock = Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(-20));
		server.answer("POST_RADARSALERT", "AB-123-CD", "48.86", "2.34", "me");
		server.answer("POST_MERCI", "AB-123-CD", "48.86", "2.34", "other");
		server.clock = Clock.systemDefaultZone();
		for (String plaque : new String[] { "EF-456-GH", "GH-789-JK", "KL-012-MN" }) {
			server.answer("POST_RADARSALERT", plaque, "48.86", "2.34", "other");
		}
		server.answer("POST_GCMID", "newcomer");
		prefs().edit().putString("gcmId", "me").commit();

		MainActivity activity = startMain();
		final View ranking;
		// Holding the server's lock keeps it from answering, so the screen opens with an empty
		// "Points : ".
		synchronized (server) {
			// The server cannot answer yet, and the screen shows all the same.
			ranking = open(activity, 2);
			assertEquals("Points : ", text(ranking, R.id.textPoints));
		}
		waitFor(() -> text(ranking, R.id.textPoints).equals("Points : 2"));
		assertEquals("Classement : 2 sur 3", text(ranking, R.id.TextClassement));
		assertEquals("Points : 2", text(ranking, R.id.TextPointsMonth));
		assertEquals("Points : Pas de points pour l'instant", text(ranking, R.id.TextPointsWeek));
		assertEquals("Classement : 2 sur 3", text(ranking, R.id.TextClassementWeek));
	}

	@Test
	public void messageHistoryListsTheMessagesAroundNewestFirst() throws Exception {
		fix("gps", 48.85, 2.35, "75001");
		server.answer("POST_RADARSALERT", "AB-123-CD", "48.86", "2.34", "other");
		server.answer("POST_RADARSALERT", "MN-345-PQ", "43.30", "5.37", "other");
		// Drawer entry 6 is the message history. It shows the nearby alert first and then the
		// welcome message, and the Marseille alert is left out.
		final ListView messages = (ListView) open(startMain(), 6).findViewById(R.id.MessagesView);
		waitFor(() -> messages.getCount() == 2);
		View alert = messages.getAdapter().getView(0, null, messages);
		assertEquals("Voiture radar AB-123-CD signalée", text(alert, R.id.textViewMessage));
		assertEquals(android.R.drawable.ic_dialog_alert, shadowOf(((ImageView) alert.findViewById(R.id.textViewType)).getDrawable()).getCreatedFromResId());
		assertEquals("Bienvenue dans Radar Mobile. Soyez prudents sur la route.", text(messages.getAdapter().getView(1, null, messages), R.id.textViewMessage));
	}
}
