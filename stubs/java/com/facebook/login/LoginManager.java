// Stand-in for the Facebook SDK's LoginManager: signs the one local account (com.facebook.Profile) in and out, without a login screen.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
	private static final LoginManager instance = new LoginManager();

	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return instance;
	}

	/** The latest callback replaces the one before, as the SDK does for its login request. */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	/**
	 * The local account grants the asked permissions: the sign-in completes on the main thread after this
	 * call returns, so a callback registered right after the call gets it.
	 */
	public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
		new Handler(activity.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AccessToken token = new AccessToken(UUID.randomUUID().toString(), Profile.LOCAL_ID, permissions);
				AccessToken.setCurrentAccessToken(token);
				if (callback != null) {
					callback.onSuccess(new LoginResult(token));
				}
			}
		});
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
