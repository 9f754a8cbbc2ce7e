// Stand-in for the Facebook Android SDK's FacebookSdk: keeps the application context and reloads the saved sign-in.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static Context applicationContext;

	private FacebookSdk() {
	}

	/** Starts the SDK state afresh: the current token is the one saved on this device, if any. */
	public static void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext();
		AccessTokenTracker.stopAll();
		AccessToken.load(applicationContext);
	}

	static Context getApplicationContext() {
		return applicationContext;
	}
}
