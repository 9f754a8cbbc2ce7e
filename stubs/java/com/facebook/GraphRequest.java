// Stand-in for the Facebook SDK's GraphRequest: answers the Graph paths the app uses (me, me/photos, me/feed) for the local account.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class GraphRequest {
	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private static int postCount;

	private final AccessToken accessToken;
	private final String graphPath;
	private final boolean post;
	private final Callback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, String graphPath, boolean post, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.post = post;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, "me", false, new Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (callback != null) {
					callback.onCompleted(response.getJSONObject(), response);
				}
			}
		});
	}

	public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath, JSONObject graphObject, Callback callback) {
		GraphRequest request = new GraphRequest(accessToken, graphPath, true, callback);
		if (graphObject != null) {
			for (Iterator<String> keys = graphObject.keys(); keys.hasNext();) {
				String key = keys.next();
				request.parameters.putString(key, graphObject.optString(key));
			}
		}
		return request;
	}

	public static GraphRequest newUploadPhotoRequest(AccessToken accessToken, String graphPath, Bitmap image, String caption,
			JSONObject params, Callback callback) {
		GraphRequest request = newPostRequest(accessToken, graphPath, params, callback);
		request.parameters.putParcelable("picture", image);
		if (caption != null) {
			request.parameters.putString("caption", caption);
		}
		return request;
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public GraphResponse executeAndWait() {
		GraphResponse response = answer();
		if (callback != null) {
			callback.onCompleted(response);
		}
		return response;
	}

	/** The answer comes through the callback on the main thread, after this call returns. */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				executeAndWait();
			}
		});
	}

	private GraphResponse answer() {
		AccessToken current = AccessToken.getCurrentAccessToken();
		// Answers are made here, with no network call: a request needs the current token itself,
		// and only the local account's me (GET) and me/... (POST) are served. Anything else gets
		// an error response, where the SDK would send the request to the Graph API.
		if (accessToken == null || current == null || !accessToken.getToken().equals(current.getToken())) {
			return new GraphResponse(null, new FacebookRequestError("An active access token must be used to query information about the current user."));
		}
		if (!Profile.LOCAL_ID.equals(accessToken.getUserId()) || !(graphPath.equals("me") || graphPath.startsWith("me/") && post)) {
			return new GraphResponse(null, new FacebookRequestError("Unsupported request: " + (post ? "POST /" : "GET /") + graphPath));
		}
		JSONObject object = new JSONObject();
		try {
			if (post) {
				// A post to the account's feed or photos is accepted and given the next id.
				object.put("id", accessToken.getUserId() + "_" + (++postCount));
			} else {
				String fields = parameters.getString("fields", "id,name");
				for (String field : fields.split(",")) {
					field = field.trim();
					if ("id".equals(field)) {
						object.put("id", Profile.LOCAL_ID);
					} else if ("name".equals(field)) {
						object.put("name", Profile.LOCAL_NAME);
					} else if ("email".equals(field) && accessToken.hasPermission("email")) {
						object.put("email", Profile.LOCAL_EMAIL);
					}
				}
			}
		} catch (JSONException e) {
			return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
		}
		return new GraphResponse(object, null);
	}
}
