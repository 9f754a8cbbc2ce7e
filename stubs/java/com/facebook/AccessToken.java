// Stand-in for the Facebook SDK's AccessToken: the sign-in of the local account, saved in the app's preferences.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
	private static final String PREFS = "com.facebook.AccessTokenManager.SharedPreferences";
	private static AccessToken current;

	/**
	 * Unlike the Facebook SDK's AccessToken, which also carries an application id and an expiry
	 * date, this stub keeps only the token, user id and permissions, so it never expires.
	 */
	private final String token;
	private final String userId;
	private final Set<String> permissions;

	public AccessToken(String token, String userId, Collection<String> permissions) {
		this.token = token;
		this.userId = userId;
		this.permissions = new HashSet<String>(permissions);
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	/** Saves the new token (null signs out) and tells every tracker. */
	public static void setCurrentAccessToken(AccessToken token) {
		AccessToken old = current;
		current = token;
		Context context = FacebookSdk.getApplicationContext();
		if (context != null) {
			SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear();
			if (token != null) {
				editor.putString("token", token.token).putString("userId", token.userId).putStringSet("permissions", token.permissions);
			}
			editor.apply();
		}
		AccessTokenTracker.notifyChanged(old, token);
	}

	static void load(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		current = prefs.contains("token") ? new AccessToken(prefs.getString("token", null), prefs.getString("userId", null),
				prefs.getStringSet("permissions", new HashSet<String>())) : null;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	boolean hasPermission(String permission) {
		return permissions.contains(permission);
	}
}
