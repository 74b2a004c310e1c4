/*
 * Exercises the car list screen end to end against the stub server. It covers the car download on
 * first start and when a sync is due, department filtering and row drawing, and reports sent from
 * a fix in the car's department or a neighbour. It also covers live alerts with their merci
 * counts, adding a car, and the RadarBDD queries underneath. Reports go through confirmReport,
 * after which the next location fix decides whether they are sent. Alerts and mercis are seeded on
 * the stub server with answer() before the app asks for them, and server.clock shifts their
 * timestamps.
 */
package net.quanelix.radarmobilemobilev2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import net.quanelix.radarmobilemobile.AddCarActivity;
import net.quanelix.radarmobilemobile.Radar;
import net.quanelix.radarmobilemobile.RadarBDD;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class RadarListTest extends RadarTestBase {

	/**
	 * This is the background of a row showing a live alert.
	 */
	private static final int ORANGE = Color.parseColor("#E0741B");

	/**
	 * Expects the row's background to be a ColorDrawable and fails with a cast error otherwise.
	 */
	private int background(View row) {
		return ((ColorDrawable) row.getBackground()).getColor();
	}

	/**
	 * Fires the item through the shadow's options menu, so no menu needs to be shown.
	 */
	private void clickMenu(MainActivity activity, int id) {
		shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
	}

	/**
	 * Clicks each position holding the plate, then presses the positive button of the latest
	 * dialog. If the plate is absent, that dialog is whatever was shown last.
	 */
	private void confirmReport(ListView list, String plaque) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((Radar) list.getItemAtPosition(i)).getPlaque().equals(plaque)) {
				shadowOf(list).performItemClick(i);
			}
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void carsAreDownloadedOnFirstStartAndWhenTheSyncIsDue() throws Exception {
		MainActivity activity = startMain();
		// The stub data holds 12 cars, and no dialog is left showing once they are loaded.
		assertEquals(12, carList(activity).getCount());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		RadarBDD radarBDD = new RadarBDD(app);
		radarBDD.open(RadarBDD.WRITE_MODE);
		// With the database emptied and no sync due, a new start downloads nothing. settle is used
		// here because no count can be awaited.
		radarBDD.deleteRadars();
		radarBDD.close();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		assertEquals("no download before sync_frequency days", 0, carList(activity).getCount());

		// Writing an old date such as 20000101 to settings.dat makes the sync due, so the next
		// start downloads all 12 cars again.
		app.deleteFile("settings.dat");
		FileOutputStream out = app.openFileOutput("settings.dat", 0);
		out.write("20000101".getBytes());
		out.close();
		activity = startMain();
		assertEquals(12, carList(activity).getCount());
	}

	@Test
	public void departmentChoiceFiltersTheList() throws Exception {
		MainActivity activity = startMain();
		ListView list = carList(activity);
		// Department 75 holds two cars. Rows alternate backgrounds, #F0F0F0 then #D2E4FC, and the
		// plate is drawn in a non-default typeface.
		select((Spinner) activity.findViewById(R.id.spinnerDpt), "75 - Paris");
		assertEquals(2, list.getCount());
		View first = list.getAdapter().getView(0, null, list);
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("75", ((TextView) first.findViewById(R.id.colDpt)).getText().toString());
		assertEquals(Color.parseColor("#F0F0F0"), background(first));
		assertEquals(Color.parseColor("#D2E4FC"), background(second));
		TextView plaque = (TextView) first.findViewById(R.id.colPlaque);
		assertNotEquals(Typeface.DEFAULT, plaque.getTypeface());
		// A brand with a drawable is shown as an image, read here through the resource id the
		// drawable was created from.
		assertEquals(R.drawable.peugeot, shadowOf(((ImageView) row(list, "AB-123-CD").findViewById(R.id.imageMarque)).getDrawable()).getCreatedFromResId());

		// With two preferred departments the spinner has 4 entries, and choosing "Mes dpts
		// préférés" lists only the 4 cars of 13 and 69.
		prefs().edit().putString("multiprefered_dpt", "13 - Bouches-du-Rhône,69 - Rhône").commit();
		activity = startMain();
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerDpt);
		assertEquals(4, spinner.getCount());
		select(spinner, "Mes dpts préférés");
		list = carList(activity);
		assertEquals(4, list.getCount());
		for (int i = 0; i < 4; i++) {
			assertTrue(Arrays.asList("13", "69").contains(((Radar) list.getItemAtPosition(i)).getDpt()));
		}
		// A brand with no drawable keeps its text visible and hides the image.
		View unknownBrand = row(list, "TU-234-VW");
		assertEquals(View.VISIBLE, unknownBrand.findViewById(R.id.colMarque).getVisibility());
		assertEquals(View.GONE, unknownBrand.findViewById(R.id.imageMarque).getVisibility());
	}

	@Test
	public void autoDepartmentFollowsTheGpsFixAndItsNextFixSendsAReport() throws Exception {
		MainActivity activity = startMain();
		// Automatic mode takes the department from the fix: postal code 13001 selects 13 and
		// disables the spinner, leaving 2 cars.
		clickMenu(activity, R.id.action_auto_update);
		fix("gps", 43.30, 5.37, "13001");
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerDpt);
		assertEquals("13 - Bouches-du-Rhône", spinner.getSelectedItem());
		assertFalse(spinner.isEnabled());
		assertEquals(2, carList(activity).getCount());

		// The confirmed report waits for the next fix, and the fix in 13002 sends it to the
		// server.
		confirmReport(carList(activity), "PQ-678-RS");
		fix("gps", 43.31, 5.38, "13002");
		waitFor(() -> server.answer("GET_RADARSALERT").contains("PQ-678-RS"));
		// A later fix in Paris moves the department, which is still automatic, to 75.
		fix("gps", 48.85, 2.35, "75001");
		assertEquals("still automatic", "75 - Paris", spinner.getSelectedItem());
	}

	@Test
	public void reportReachesTheServerFromTheCarsDepartmentOrANeighbourOnly() throws Exception {
		MainActivity activity = startMain();
		ListView list = carList(activity);
		confirmReport(list, "AB-123-CD");
		// The confirm dialog loads the car's photo asynchronously, and the test waits for it
		// before giving the fix.
		final ImageView photo = (ImageView) ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.imageViewRadar);
		waitFor(() -> photo.getDrawable() != null);
		// A fix in 92100 is accepted for this car of department 75, and the report is sent.
		fix("gps", 48.89, 2.25, "92100");
		waitFor(() -> server.answer("GET_RADARSALERT").contains("AB-123-CD"));

		// A car of 13 reported from Paris shows a dialog containing "trop loin", and nothing
		// reaches the server.
		confirmReport(list, "MN-345-PQ");
		fix("gps", 48.85, 2.35, "75001");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("trop loin"));
		settle();
		assertFalse(server.answer("GET_RADARSALERT").contains("MN-345-PQ"));

		// While GH-789-JK's report awaits a fix, clicking another row shows the pending notice.
		// After its negative button the next fix sends nothing for that plate.
		confirmReport(list, "GH-789-JK");
		shadowOf(list).performItemClick(0);
		AlertDialog pending = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Une alerte est déjà en cours d'envoi.", shadowOf(pending).getMessage().toString());
		pending.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		fix("gps", 48.89, 2.25, "92100");
		settle();
		assertFalse(server.answer("GET_RADARSALERT").contains("GH-789-JK"));
	}

	@Test
	public void liveAlertsNearbyShowTheirMerciAndTakeOneMerciPerDevice() throws Exception {
		fix("gps", 48.85, 2.35, "75001");
		server.answer("POST_RADARSALERT", "AB-123-CD", "48.86", "2.34", "other");
		server.answer("POST_MERCI", "AB-123-CD", "48.86", "2.34", "third");
		server.answer("POST_RADARSALERT", "EF-456-GH", "43.30", "5.37", "other");
		// Backdating the server clock by 16 minutes makes this alert older than 15 minutes, so its
		// row is not orange.
		server.clock = Clock.offset(Clock.systemDefaultZone(), Duration.ofMinutes(-16));
		server.answer("POST_RADARSALERT", "GH-789-JK", "48.86", "2.34", "other");
		server.clock = Clock.systemDefaultZone();
		// The device id "me" matters below: a second merci from "me" must not be counted by the
		// server.
		prefs().edit().putString("gcmId", "me").commit();

		MainActivity activity = startMain();
		final ListView list = carList(activity);
		waitFor(() -> background(row(list, "AB-123-CD")) == ORANGE);
		// EF-456-GH's alert at 43.30, 5.37 is too far from the Paris fix to be shown.
		assertNotEquals("too far", ORANGE, background(row(list, "EF-456-GH")));
		assertNotEquals("older than 15 minutes", ORANGE, background(row(list, "GH-789-JK")));
		View row = row(list, "AB-123-CD");
		// The one merci seeded from "third" shows as +1.
		assertEquals("+1", ((TextView) row.findViewById(R.id.colMerci)).getText().toString());

		Button merci = (Button) row.findViewById(R.id.btnMerci);
		assertEquals(View.VISIBLE, merci.getVisibility());
		// The click hides the button and shows +2 at once, before the server reports 2.
		merci.performClick();
		assertEquals(View.GONE, merci.getVisibility());
		assertEquals("+2", ((TextView) row.findViewById(R.id.colMerci)).getText().toString());
		waitFor(() -> server.answer("GET_RADARSALERTMERCI").contains("\"merci\":\"2\""));
		// A repeated merci from the same id leaves the server's count at 2.
		server.answer("POST_MERCI", "AB-123-CD", "48.86", "2.34", "me");
		assertTrue(server.answer("GET_RADARSALERTMERCI").contains("\"merci\":\"2\""));
	}

	@Test
	public void rowsOnScreenShowAlertsAndMercisArrivingAfterTheListIsLaidOut() throws Exception {
		fix("gps", 48.85, 2.35, "75001");
		server.answer("POST_RADARSALERT", "GH-789-JK", "48.86", "2.34", "other");
		final ListView list = carList(startMain());
		// Paris's cars come after the rows that fit on screen
		list.setSelection(8);
		waitFor(() -> shownRow(list, "AB-123-CD") != null);
		// The app's own request of the live alerts is answered before the next reply is handed on
		waitFor(() -> background(row(list, "GH-789-JK")) == ORANGE);
		server.answer("POST_RADARSALERT", "AB-123-CD", "48.86", "2.34", "other");
		server.answer("POST_MERCI", "AB-123-CD", "48.86", "2.34", "third");
		// Hands the server's current alerts to the fragment's processGetRadarsAlert as a poll
		// would, so the row already on screen must be redrawn.
		RadarMainFragment.rma.processGetRadarsAlert(server.answer("GET_RADARSALERT"));
		// The row on screen, not a fresh view, must turn orange and show +1.
		waitFor(() -> background(shownRow(list, "AB-123-CD")) == ORANGE);
		assertEquals("+1", shownMerci(list, "AB-123-CD"));

		// A pushed alert and a pushed merci must also update rows already on screen, with the
		// count going from +1 to +2.
		push("alert", "EF-456-GH", "48.86", "2.34", "Voiture radar signalée. ");
		waitFor(() -> background(shownRow(list, "EF-456-GH")) == ORANGE);
		push("merci", "AB-123-CD", null, null, null);
		waitFor(() -> shownMerci(list, "AB-123-CD").equals("+2"));
	}

	@Test
	public void addedCarIsSavedAndListedAndNeedsAPlate() throws Exception {
		MainActivity activity = startMain();
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerDpt);
		select(spinner, "75 - Paris");
		clickMenu(activity, R.id.action_add_car);
		// The form receives the spinner position of the chosen department as "Position" and
		// preselects that department.
		Intent intent = started(AddCarActivity.class.getName());
		assertEquals(76, intent.getIntExtra("Position", 0));

		AddCarActivity form = Robolectric.buildActivity(AddCarActivity.class, intent).setup().get();
		assertEquals("75 - Paris", ((Spinner) form.findViewById(R.id.addCarSpinnerDpt)).getSelectedItem());
		// Validating without a plate shows "Plaque obligatoire", and the form stays open.
		form.findViewById(R.id.buttonValidate).performClick();
		assertEquals("Plaque obligatoire", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(form.isFinishing());

		((EditText) form.findViewById(R.id.editTextPlaque)).setText("ZZ-999-ZZ");
		((EditText) form.findViewById(R.id.editTextType)).setText("Clio");
		form.findViewById(R.id.buttonValidate).performClick();
		assertTrue(form.isFinishing());

		// Selecting another department and then 75 again reloads the list, now with the added car
		// as the third.
		select(spinner, "Tous");
		select(spinner, "75 - Paris");
		assertEquals(3, carList(activity).getCount());
		TextView type = (TextView) row(carList(activity), "ZZ-999-ZZ").findViewById(R.id.colType);
		assertEquals("Clio", type.getText().toString());
	}

	@Test
	public void radarBddQueriesByDepartmentListAndPlate() {
		RadarBDD radarBDD = new RadarBDD(app);
		radarBDD.open(RadarBDD.WRITE_MODE);
		// After close, the reads below still work, so they do their own opening.
		radarBDD.insertRadars(Arrays.asList(radar("75", "AB-123-CD"), radar("13", "MN-345-PQ"), radar("92", "GH-789-JK")));
		radarBDD.close();

		List<Radar> paris = radarBDD.getRadars("75");
		assertEquals(1, paris.size());
		assertEquals("AB-123-CD", paris.get(0).getPlaque());
		// The multi-select takes a quoted, comma-separated list, and null lists every department.
		assertEquals(2, radarBDD.getRadarsMultiSelect("'75','13'").size());
		assertEquals(3, radarBDD.getRadarsMultiSelect(null).size());
		// Plate search takes SQL-like patterns and matches lower case as well. A miss gives null
		// and leaves the database closed.
		assertEquals("MN-345-PQ", radarBDD.getRadarsByPlaque("%345%").get(0).getPlaque());
		assertEquals(1, radarBDD.getRadarsByPlaque("ab-123-cd").size());
		assertNull(radarBDD.getRadarsByPlaque("%999%"));
		assertFalse("closed after a miss", radarBDD.getBDD().isOpen());
		// An unknown department gives null, not an empty list.
		assertNull(radarBDD.getRadars("2A"));
		// Per the test, an empty department made at run time gives all three cars, and a list
		// ending in a comma gives null.
		assertEquals("an empty department built at run time", 3, radarBDD.getRadars(new String("")).size());
		assertNull("a malformed list", radarBDD.getRadarsMultiSelect("'75',"));
	}

	/**
	 * Only the department and the plate vary between test cars; brand, type and colour are fixed.
	 */
	private Radar radar(String dpt, String plaque) {
		Radar radar = new Radar();
		radar.setDpt(dpt);
		radar.setMarque("Peugeot");
		radar.setType("308");
		radar.setCouleur("Gris");
		radar.setPlaque(plaque);
		return radar;
	}
}
