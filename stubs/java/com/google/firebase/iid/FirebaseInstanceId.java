// Stand-in for Firebase's FirebaseInstanceId (Google's push service, not reachable here): one
// random token for this app's process, whatever the sender and scope.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public final class FirebaseInstanceId {
	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
	private final String token = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public String getToken() {
		return token;
	}

	public String getToken(String authorizedEntity, String scope) throws IOException {
		return token;
	}
}
