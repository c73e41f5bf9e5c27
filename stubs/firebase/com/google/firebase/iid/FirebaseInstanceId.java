/*
 * Stand-in for Firebase Cloud Messaging's instance ID (com.google.firebase.iid.FirebaseInstanceId).
 * The real library, Google Play services and FCM's servers can't be had here; this keeps only what
 * FcmWork calls and issues a random registration token, the same one while the app's process runs.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	private String mToken;

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public synchronized String getToken() {
		if (mToken == null) {
			mToken = UUID.randomUUID().toString().replace("-", "");
		}
		return mToken;
	}
}
