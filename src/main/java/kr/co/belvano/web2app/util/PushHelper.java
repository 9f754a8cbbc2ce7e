/*
 * Wraps the Parse SDK calls the app uses. These are one-time SDK setup, three cloud functions that
 * send push messages, and writes to the current installation record. Each sender builds a string
 * map with a package name, the message and a yyyyMMdd send date, then calls a named cloud function
 * in the background. Failures are shown as a toast. initParse has to run in the process before the
 * other methods, since they all go through Parse.
 */
package kr.co.belvano.web2app.util;

import android.content.Context;
import android.os.AsyncTask;

import com.parse.FunctionCallback;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import kr.co.belvano.web2app.R;

public class PushHelper {

	/**
	 * Read and written only inside the synchronized initParse, so two threads cannot both
	 * initialise.
	 */
	private static boolean parseInitialized;

	/**
	 * Initialises Parse for this process with the application id, client key and server address
	 * from settings.xml. Parse can be initialised only once, so later calls do nothing.
	 */
	public static synchronized void initParse(Context context) {
		if (!parseInitialized) {
			Parse.initialize(new Parse.Configuration.Builder(context)
					.applicationId(context.getString(R.string.parse_application_id))
					.clientKey(context.getString(R.string.parse_client_key))
					.server(context.getString(R.string.parse_server_url))
					.build());
			parseInitialized = true;
		}
	}

	/**
	 * Formats the current time in the device's default time zone as eight digits, year then month
	 * then day. A new formatter is built on each call, so concurrent callers share no formatter
	 * state.
	 */
	public static String getCurrentDate() {
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

		return dateFormat.format(date);
	}

	/**
	 * Tags the push with this app's own package name. Success is silent and only a failure is
	 * shown.
	 */
	public static void sendPushToAdmin(final Context context, final String message) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("packageName", context.getPackageName());
		params.put("message", message);
		params.put("sendDate" , getCurrentDate());
		ParseCloud.callFunctionInBackground("sendPushToAdmin", params, new FunctionCallback<String>() {
			public void done(String result, ParseException e) {
				if (e != null) {
					WebAppUtils.showToast(context, e.toString());
				}
			}
		});
	}

	/**
	 * Unlike the other senders, targets whatever packageName the caller passes and forwards
	 * useMarket unchanged. On success the toast embeds the function's string result as a count.
	 */
	public static void sendPushToPackage(final Context context, String packageName, String message, String useMarket) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("packageName", packageName);
		params.put("message", message);
		params.put("sendDate" , getCurrentDate());
		params.put("useMarket", useMarket);
		ParseCloud.callFunctionInBackground("sendPushToPackage", params, new FunctionCallback<String>() {
			public void done(String result, ParseException e) {
				if (e == null) {
					WebAppUtils.showToast(context, "발송되었습니다.("+result+"건)");
				} else {
					WebAppUtils.showToast(context, e.toString());
				}
			}
		});
	}
	
	/**
	 * Same shape as sendPushToPackage, but keyed by this app's package name plus a single userid.
	 */
	public static void sendPushToPackageUser(final Context context, String userid, String message) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("packageName", context.getPackageName());
		params.put("userid", userid);
		params.put("message", message);
		params.put("sendDate" , getCurrentDate());
		ParseCloud.callFunctionInBackground("sendPushToPackageUser", params, new FunctionCallback<String>() {
			public void done(String result, ParseException e) {
				if (e == null) {
					WebAppUtils.showToast(context, "발송되었습니다.("+result+"건)");
				} else {
					WebAppUtils.showToast(context, e.toString());
				}
			}
		});
	}
	
	/**
	 * Returns at once; the outcome of the save is only logged, never reported to the caller.
	 */
	public static void saveInstallationField(final String key, final String value) {
		new AsyncTask<Integer, Void, Void>() {
			@Override
			protected Void doInBackground(Integer... params) {
				// The put runs on the AsyncTask worker thread. The save is itself asynchronous, so
				// doInBackground returns before the save completes.
				ParseInstallation.getCurrentInstallation().put(key, value);
				ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
					
					@Override
					public void done(ParseException e) {
						if (e == null) {
							WebAppUtils.logInfo("","Parse save "+key+" ok ");
						} else {
							e.printStackTrace();
							WebAppUtils.logInfo("","Parse save "+key+" error ");
						}
					}
				});
				
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				
			}
		}.execute();
	}
	
	/**
	 * Three fixed user ids are also subscribed to the Admin channel. Every user, admin or not, has
	 * the id saved as the installation's userId field.
	 */
	public static void subscribeUser(Context context, String userId) {
		if ("admin1@mail.example".equals(userId) 
				|| "admin2@mail.example".equals(userId) 
				|| "admin3@mail.example".equals(userId))
			ParsePush.subscribeInBackground("Admin");
		
		saveInstallationField("userId", userId);
	}

}
