// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (see FirebaseMessagingService): the
// token is this device's instance id token, and subscribed topics are recorded.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.LinkedHashSet;
import java.util.Set;

public final class FirebaseMessaging {
	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
	private final Set<String> topics = new LinkedHashSet<String>();

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	public Task<String> getToken() {
		return Tasks.forResult(FirebaseInstanceId.getInstance().getToken());
	}

	public Task<Void> subscribeToTopic(String topic) {
		topics.add(topic);
		return Tasks.forResult(null);
	}

	public Set<String> getSubscribedTopics() {
		return topics;
	}
}
