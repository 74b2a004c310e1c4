package net.quanelix.radarmobilemobilev2;

import android.widget.ListView;
import android.widget.Spinner;

import net.quanelix.radarmobilemobile.Radar;

import org.junit.Test;

/**
 * The app's start here: MainActivity under Robolectric, against the stub radar server, printing
 * what the screen shows. Not part of the test suite; the README's start command runs it.
 */
public class StartApp extends RadarTestBase {

	@Test
	public void start() throws Exception {
		MainActivity activity = startMain();
		System.out.println("== " + activity.getTitle() + " (stub server on port " + server.getPort() + ")");
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		for (int i = 0; i < drawer.getCount(); i++) {
			System.out.println("menu: " + drawer.getItemAtPosition(i));
		}
		System.out.println("département: " + ((Spinner) activity.findViewById(R.id.spinnerDpt)).getSelectedItem());
		ListView list = carList(activity);
		for (int i = 0; i < list.getCount(); i++) {
			Radar radar = (Radar) list.getItemAtPosition(i);
			System.out.println(radar.getDpt() + "  " + radar.getMarque() + " " + radar.getType() + "  " + radar.getCouleur() + "  " + radar.getPlaque());
		}
	}
}
