/*
 * Builds its screen from R.xml.preferences and listens for changes only between onResume and
 * onPause, so edits made while another screen is in front send no broadcast.
 */
package net.quanelix.radarmobilemobilev2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The settings screen. Switching isSpeedActive starts or stops the list screen's speed display at
 * once, through the SPEED_START / SPEED_STOP broadcasts.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		// Removed before super.onPause so no change arrives once paused.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("isSpeedActive".equals(key)) {
			// The default true applies only if the key is absent; otherwise the stored value picks
			// the action, so unticking sends SPEED_STOP.
			Intent intent = new Intent(prefs.getBoolean(key, true) ? "SPEED_START" : "SPEED_STOP");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}
}
