package net.quanelix.radarmobilemobilev2;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;

/**
 * Token refresh through the instance ID API with the sender id and scope "GCM". Unlike onNewToken
 * in MyGcmListenerService, it does not store the token in preferences.
 */
public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

	private static final String TAG = "MysInstanceIDLS";

	/**
	 * Called if InstanceID token is updated.
	 */
	@Override
	public void onTokenRefresh() {
		// Get updated InstanceID token.

		String refreshedToken = null;
		try {
			refreshedToken = FirebaseInstanceId.getInstance().getToken(
					getString(R.string.gcm_defaultSenderId), "GCM");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A failed fetch sends nothing to the server.
		if(refreshedToken == null) return;
		Log.d(TAG, "Refreshed token: " + refreshedToken);
		sendRegistrationToServer(refreshedToken);
	}

	/**
	 * Sends the token to the server.
	 *
	 * @param token The new token.
	 */
	private void sendRegistrationToServer(String token)
	{
		DBServiceQueryFragment dbServiceQueryFragment = new DBServiceQueryFragment(this, null);
		dbServiceQueryFragment.execute("POST_GCMID", token);
	}
}
