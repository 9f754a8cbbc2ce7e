// Stand-in for the Facebook SDK's Profile: the one local account this stand-in signs in.
package com.facebook;

public final class Profile {
	public static final String LOCAL_ID = "100000000000001";
	public static final String LOCAL_NAME = "Local Facebook User";
	public static final String LOCAL_EMAIL = "facebook.user@mail.example";

	private final String id;
	private final String name;

	private Profile(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** The signed-in account's profile, or null when no one is signed in. */
	public static Profile getCurrentProfile() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		return token != null && LOCAL_ID.equals(token.getUserId()) ? new Profile(LOCAL_ID, LOCAL_NAME) : null;
	}
}
