/*
 * On creation it reads the stored push token, starts RegistrationIntentService, fills the drawer
 * from the drawer_entries array and, unless being restored, shows entry 0. selectItem turns a
 * drawer position into either a fragment swapped into content_frame or a started activity, and the
 * home button opens or closes that same drawer. Permission results are passed on to whatever
 * fragment content_frame holds at that moment.
 */
package net.quanelix.radarmobilemobilev2;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import net.quanelix.radarmobilemobile.ClassementFragment;
import net.quanelix.radarmobilemobile.RadarMapFragment;
import net.quanelix.radarmobilemobile.RadarNotification;

/**
 * The app's start: a navigation drawer over the screen chosen in it, the car list first.
 */
public class MainActivity extends Activity {

	/**
	 * The push token, also kept in the "gcmId" preference.
	 */
	public static String gcmId;

	private DrawerLayout drawerLayout;
	private ListView drawerList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Read before the registration service starts, so the static field is "" until a token has
		// been stored.
		gcmId = PreferenceManager.getDefaultSharedPreferences(this).getString("gcmId", "");
		startService(new Intent(this, RegistrationIntentService.class));

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setAdapter(new ListAdapter(this, getResources().getStringArray(R.array.drawer_entries)));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// On recreation the fragment manager restores content_frame itself; selecting entry 0
		// again would replace the restored screen.
		if (savedInstanceState == null) {
			selectItem(0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (drawerLayout.isDrawerOpen(drawerList)) {
				drawerLayout.closeDrawer(drawerList);
			} else {
				drawerLayout.openDrawer(drawerList);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The list screen asks for location through this activity: the answer goes back to it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The result reaches the list screen only while it is still the fragment in content_frame.
		getFragmentManager().findFragmentById(R.id.content_frame).onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Opens the drawer entry at position, in the order of ListAdapter's icons.
	 */
	private void selectItem(int position) {
		// Closed first, so entries that start another activity also leave the drawer shut on
		// return.
		drawerLayout.closeDrawer(drawerList);
		switch (position) {
		case 0:
			showFragment(new RadarMainFragment());
			break;
		case 1:
			showFragment(new RadarMapFragment());
			break;
		case 2:
			showFragment(new ClassementFragment());
			break;
		case 3:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case 4:
			Intent help = new Intent(this, RadarNotification.class);
			// Titled with the help entry's own drawer label; with no ThanksButton extra,
			// RadarNotification's button only closes it.
			help.putExtra("Title", getResources().getStringArray(R.array.drawer_entries)[4]);
			help.putExtra("Message", getString(R.string.help_text));
			startActivity(help);
			break;
		case 5:
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text) + getString(R.string.store_url) + getPackageName());
			startActivity(Intent.createChooser(share, getResources().getStringArray(R.array.drawer_entries)[5]));
			break;
		case 6:
			showFragment(new MessagesHistoryFragment());
			break;
		// Position 7, the last drawer entry, lands here and closes this activity.
		default:
			finish();
		}
	}

	private void showFragment(Fragment fragment) {
		// replace drops the previous fragment; commit runs later on the main looper, not before
		// this returns.
		getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
	}
}
