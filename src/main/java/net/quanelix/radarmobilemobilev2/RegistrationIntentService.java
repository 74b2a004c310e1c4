package net.quanelix.radarmobilemobilev2;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

/**
 * Fetches the FCM registration token, sends it to the server and subscribes to the topics.
 *
 * Once done, a local broadcast "REGISTRATION_COMPLETE" is sent.
 */
public class RegistrationIntentService extends IntentService
{

	private static final String TAG = "RegIntentService";
	private static final String[] TOPICS = {"global"};

	public RegistrationIntentService()
	{
		// IntentService uses this name for its worker thread.
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		try
		{
			// A one-element array lets the anonymous listener write the result, since captured
			// locals must be effectively final.
			String[] token = new String[1];

			// getToken completes asynchronously. The listener alone stores the token in
			// MainActivity.gcmId and in the "gcmId" preference, then sends it to the server.
			FirebaseMessaging.getInstance().getToken()
					.addOnCompleteListener(new OnCompleteListener<String>() {
						@Override
						public void onComplete(Task<String> task) {
							// On failure nothing is stored, and gcmId keeps its previous value.
							if (!task.isSuccessful()) {
								Log.w(TAG, "Fetching FCM registration token failed", task.getException());
								LocalBroadcastManager.getInstance(RegistrationIntentService.this).sendBroadcast(new Intent("REGISTRATION_COMPLETE"));
								return;
							}

							// Get new FCM registration token
							token[0] = task.getResult();

							String msg = getString(R.string.msg_token_fmt, token[0]);
							Log.d(TAG, msg);

							Log.i(TAG, "GCM Registration Token: " + token[0]);

							MainActivity.gcmId = token[0];

							PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("gcmId", token[0]).commit();
							sendRegistrationToServer(intent, token[0]);
							// Records that the token has been sent to the server.
							sharedPreferences.edit().putBoolean("SENT_TOKEN_TO_SERVER", true).apply();
							// Notify UI that registration has completed, now that the token is known.
							LocalBroadcastManager.getInstance(RegistrationIntentService.this).sendBroadcast(new Intent("REGISTRATION_COMPLETE"));
						}
					});

			Log.i(TAG, "GCM Registration Token: " + token[0]);

			// Subscribe to topic channels
			subscribeTopics(token[0]);

		}
		catch (Exception e)
		{
			Log.d(TAG, "Failed to complete token refresh", e);
			// Any exception marks the token as not sent. The completion broadcast is sent here,
			// or by the listener once the token is known or has failed.
			sharedPreferences.edit().putBoolean("SENT_TOKEN_TO_SERVER", false).apply();

			// Notify UI that registration has completed, so the progress indicator can be hidden.
			Intent registrationComplete = new Intent("REGISTRATION_COMPLETE");
			LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
		}
	}

	/**
	 * Sends the registration token to the server.
	 *
	 * @param intent The service intent
	 * @param token The new token.
	 */
	private void sendRegistrationToServer(Intent intent,String token)
	{
		DBServiceQueryFragment dbServiceQueryFragment = new DBServiceQueryFragment(getApplicationContext(), null);
		Bundle extras = intent.getExtras();
		dbServiceQueryFragment.execute("POST_GCMID", token);
	}

	/**
	 * Subscribe to the topics defined by the TOPICS constant.
	 *
	 * @param token GCM token
	 */
	private void subscribeTopics(String token) throws IOException
	{
		for (String TOPIC : TOPICS)
		{
			// Subscribes to every entry in TOPICS, currently only "global".
			FirebaseMessaging.getInstance().subscribeToTopic(TOPIC);
		}
	}

}
