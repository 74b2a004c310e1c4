/*
 * Robolectric tests of MainActivity's drawer and the screens its entries open, of
 * RadarNotification's two button modes, of the live speed setting, and of the ongoing notification
 * and dialogs shown at start. Each test starts its own activity; open and dialog are helpers here,
 * the rest comes from RadarTestBase.
 */
package net.quanelix.radarmobilemobilev2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.quanelix.radarmobilemobile.ClassementFragment;
import net.quanelix.radarmobilemobile.RadarMapFragment;
import net.quanelix.radarmobilemobile.RadarNotification;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends RadarTestBase {

	/**
	 * Clicks a drawer entry, idles the main looper so the fragment commit runs, and returns what
	 * content_frame then holds, which stays unchanged for entries that start an activity.
	 */
	private Object open(MainActivity activity, int entry) {
		shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(entry);
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Matches by message prefix so the two location dialogs, alike in their opening, are told
	 * apart by the next word ("La" or "Elle"); returns null when none is shown, which fails the
	 * caller on its next call.
	 */
	private AlertDialog dialog(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith(message)) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	@Test
	public void startsOnTheCarListUnderTheDrawer() throws Exception {
		MainActivity activity = startMain();
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		assertTrue(drawer.getAdapter() instanceof ListAdapter);
		// Eight rows although selectItem names only positions 0 to 6: the eighth, "Quitter",
		// reaches its default branch.
		assertEquals(8, drawer.getCount());
		assertEquals("Liste des voitures", drawer.getItemAtPosition(0));
		assertEquals("Quitter", drawer.getItemAtPosition(7));
		View mapRow = drawer.getAdapter().getView(1, null, drawer);
		assertEquals(android.R.drawable.ic_menu_mapmode, shadowOf(((ImageView) mapRow.findViewById(R.id.image1)).getDrawable()).getCreatedFromResId());
		// Passing the map row back as the recycled view checks that a reused row gets both the new
		// label and the new icon.
		View recycled = drawer.getAdapter().getView(2, mapRow, drawer);
		assertEquals("Classement", ((TextView) recycled.findViewById(android.R.id.text1)).getText().toString());
		assertEquals(android.R.drawable.ic_menu_myplaces, shadowOf(((ImageView) recycled.findViewById(R.id.image1)).getDrawable()).getCreatedFromResId());
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof RadarMainFragment);
		assertEquals(12, carList(activity).getCount());
		// onCreate starts the registration service before any drawer entry is chosen.
		assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void drawerEntriesOpenTheirScreens() throws Exception {
		MainActivity activity = startMain();
		assertTrue(open(activity, 1) instanceof RadarMapFragment);
		assertTrue(open(activity, 2) instanceof ClassementFragment);
		assertTrue(open(activity, 6) instanceof MessagesHistoryFragment);
		assertTrue(open(activity, 0) instanceof RadarMainFragment);
		// Entries 3 to 5 start activities instead of swapping fragments, so only the started
		// intents are checked.
		open(activity, 3);
		assertNotNull(started(SettingsActivity.class.getName()));
		open(activity, 4);
		assertEquals(app.getString(R.string.help_text), started(RadarNotification.class.getName()).getStringExtra("Message"));
		open(activity, 5);
		Intent share = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=net.quanelix.radarmobilemobilev2"));
		// Entry 7 falls to selectItem's default branch, which finishes the activity.
		open(activity, 7);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void informationScreenShowsItsExtrasAndItsUpdateButtonOpensTheStore() {
		Intent intent = new Intent(app, RadarNotification.class).putExtra("Title", "Information").putExtra("Message", "Bonne route");
		RadarNotification screen = Robolectric.buildActivity(RadarNotification.class, intent).setup().get();
		assertEquals("Bonne route", ((TextView) screen.findViewById(R.id.notificationMessage)).getText().toString());
		// Without ThanksButton the click only finishes: no activity is started.
		screen.findViewById(R.id.notificationButton).performClick();
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());

		// The same intent now also carries ThanksButton, which relabels the button and makes a
		// click open the store URL built from store_url and the package name.
		screen = Robolectric.buildActivity(RadarNotification.class, intent.putExtra("ThanksButton", "MàJ")).setup().get();
		TextView button = (TextView) screen.findViewById(R.id.notificationButton);
		assertEquals("MàJ", button.getText().toString());
		button.performClick();
		Intent store = started(Intent.ACTION_VIEW);
		assertEquals("https://play.google.com/store/apps/details?id=net.quanelix.radarmobilemobilev2", store.getDataString());
	}

	@Test
	public void speedDisplayFollowsItsSettingLive() throws Exception {
		MainActivity activity = startMain();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// 10 m/s is expected to show as "36": 10 × 3.6 = 36 km/h.
		location.setSpeed(10);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("36", ((TextView) activity.findViewById(R.id.vitesse)).getText().toString());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Each listed key must exist on the screen built from R.xml.preferences.
		for (String key : new String[] { "prefered_distance", "alerte_settings", "multiprefered_dpt", "sync_frequency", "Show_Icon",
				"isVoiceRecognitionActive", "isTextSpeechActivated", "ChooseNotificationSound", "server_url" }) {
			assertNotNull(key, settings.findPreference(key));
		}
		CheckBoxPreference speed = (CheckBoxPreference) settings.findPreference("isSpeedActive");
		View speedLayout = activity.findViewById(R.id.speedRelativeLayout);
		// setChecked stores the value, which fires SettingsActivity's listener (registered since
		// setup ran onResume); idling delivers the SPEED_STOP broadcast that hides the speed
		// layout.
		speed.setChecked(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, speedLayout.getVisibility());
		speed.setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, speedLayout.getVisibility());
	}

	@Test
	public void ongoingNotificationAndLocationAndBatteryDialogs() throws Exception {
		// Show_Icon "On", denied location and battery optimisation still in force should make
		// start-up post an ongoing notification (tag "Title", id 2) and show both the battery and
		// the location dialogs.
		prefs().edit().putString("Show_Icon", "On").commit();
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();

		Notification ongoing = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("Title", 2);
		assertNotEquals(0, ongoing.flags & Notification.FLAG_ONGOING_EVENT);

		dialog("Pas de restriction").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The battery dialog's positive button starts the request intent for a result.
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		dialog("Cette application necessite la localisation pour fonctionner. \nLa").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1337, shadowOf(activity).getLastRequestedPermission().requestCode);
		// Request code 1337 asks for fine location alone.
		assertArrayEquals("fine location alone from Android 11", new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// Called directly to deliver a denial; the activity passes it to the list screen, which
		// should answer with the second location dialog.
		activity.onRequestPermissionsResult(1337, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(dialog("Cette application necessite la localisation pour fonctionner. \nElle").isShowing());
	}
}
