/*
 * Hands push messages and token events straight to the app's messaging and registration services,
 * then checks notifications, the list screen, speech and what reaches the stub server. Alert
 * pushes are kept or dropped by distance from the last fix or by the preferred departments. Merci
 * pushes raise a listed row's count, and info pushes open the information screen. Each new token
 * is stored and registered with the server.
 */
package net.quanelix.radarmobilemobilev2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

import net.quanelix.radarmobilemobile.RadarAlertNotificationActivity;
import net.quanelix.radarmobilemobile.RadarNotification;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The test plays the push service: it hands the messages and tokens to the app's services. */
public class PushTest extends RadarTestBase {

	/**
	 * Returns every notification posted so far from the shadow notification manager, and tests
	 * read index 0 as the first.
	 */
	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Reads the intent that the content PendingIntent would launch from its shadow, without
	 * sending it.
	 */
	private Intent opened(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	/**
	 * Goes through row(), which draws a fresh view, so the result reflects the adapter's data at
	 * call time.
	 */
	private String merci(ListView list, String plaque) {
		return ((TextView) row(list, plaque).findViewById(R.id.colMerci)).getText().toString();
	}

	@Test
	public void alertNearbyIsNotifiedListedAndSpoken() throws Exception {
		prefs().edit().putBoolean("isTextSpeechActivated", true).commit();
		fix("gps", 48.85, 2.35, "75001");
		MainActivity activity = startMain();
		// With the fix at 48.85, 2.35 the alert is about a kilometre away, and the expected text
		// appends "Distance Alerte = 1 Km" to the pushed message.
		push("alert", "AB-123-CD", "48.86", "2.34", "Voiture radar signalée. ");

		Notification notification = notifications().get(0);
		assertEquals("Voiture radar signalée. Distance Alerte = 1 Km", notification.extras.getString(Notification.EXTRA_TEXT));
		Intent alertScreen = opened(notification);
		assertEquals(RadarAlertNotificationActivity.class.getName(), alertScreen.getComponent().getClassName());
		assertEquals("AB-123-CD", alertScreen.getStringExtra("plaque"));
		assertEquals(Color.parseColor("#E0741B"), ((ColorDrawable) row(carList(activity), "AB-123-CD").getBackground()).getColor());
		assertEquals("+0", merci(carList(activity), "AB-123-CD"));
		// Speech was turned on by the preference above, so the same text is expected as the last
		// text spoken through the service's static TextToSpeech.
		assertEquals("Voiture radar signalée. Distance Alerte = 1 Km", shadowOf(MyGcmListenerService.mTts).getLastSpokenText());

		// A merci push carries only a plate, and it takes the row from +0 to +1.
		push("merci", "AB-123-CD", null, null, null);
		assertEquals("+1", merci(carList(activity), "AB-123-CD"));
	}

	@Test
	public void alertsOutOfRangeOrOutsideTheChosenDepartmentsGiveNoNotification() throws Exception {
		fix("gps", 48.85, 2.35, "75001");
		startMain();
		// Under the default settings the Marseille alert is too far from the Paris fix to notify.
		push("alert", "MN-345-PQ", "43.30", "5.37", "Loin");
		assertTrue(notifications().isEmpty());

		// With alerte_settings at 10 and department 13 preferred, the Paris alert gives nothing
		// and the Marseille one notifies.
		prefs().edit().putString("alerte_settings", "10").putString("multiprefered_dpt", "13 - Bouches-du-Rhône").commit();
		push("alert", "AB-123-CD", "48.86", "2.34", "Paris");
		assertTrue(notifications().isEmpty());
		push("alert", "MN-345-PQ", "43.30", "5.37", "Marseille");
		assertEquals(1, notifications().size());

		// GPS then departments, without location permission: the departments decide
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// With alerte_settings at 20 and location denied, the departments alone still let the
		// Marseille alert through, so a second notification appears.
		prefs().edit().putString("alerte_settings", "20").commit();
		push("alert", "MN-345-PQ", "43.30", "5.37", "Marseille encore");
		assertEquals(2, notifications().size());
	}

	@Test
	public void infoOpensTheInformationScreen() throws Exception {
		push("info", null, null, null, "Contrôles renforcés ce week-end");
		Intent screen = opened(notifications().get(0));
		assertEquals(RadarNotification.class.getName(), screen.getComponent().getClassName());
		assertEquals("Contrôles renforcés ce week-end", screen.getStringExtra("Message"));
	}

	@Test
	public void tokensAreStoredAndSentToTheServer() throws Exception {
		// Runs the registration intent once, then waits until the stub server counts its token,
		// which it reports as nbTotal.
		Robolectric.buildIntentService(RegistrationIntentService.class, new Intent(app, RegistrationIntentService.class)).handleIntent();
		final String token = FirebaseInstanceId.getInstance().getToken();
		waitFor(() -> server.answer("GET_RADARGAMEINFO", token).contains("\"nbTotal\":1"));
		assertEquals(token, prefs().getString("gcmId", null));
		assertEquals(token, MainActivity.gcmId);
		assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("global"));

		// A renewed token replaces the stored id and adds a second registration on the server.
		Robolectric.buildService(MyGcmListenerService.class).create().get().onNewToken("renewed");
		assertEquals("renewed", prefs().getString("gcmId", null));
		waitFor(() -> server.answer("GET_RADARGAMEINFO", token).contains("\"nbTotal\":2"));

		// startServer builds a fresh stub server on a new port and rewrites server_url, so the
		// refresh must reach the new server, whose count starts over at 1.
		server.stop();
		startServer();
		Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
		waitFor(() -> server.answer("GET_RADARGAMEINFO", token).contains("\"nbTotal\":1"));
	}
}
