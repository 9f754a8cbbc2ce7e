package kr.co.belvano.web2app.util;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives Parse pushes. Opening one stores its PushInfo id ("objectId" in the push data) as
 * NotiObjectid, which Web2App.checkPushNotification counts as read. A push about one of the
 * user's apps ("packageName" in the data, marked by a "pkg_" preference) makes an open
 * UserQuestion4App reload its list.
 */
public class PushReceiver extends ParsePushBroadcastReceiver {

	@Override
	protected void onPushOpen(Context context, Intent intent) {
		WebAppUtils.putPreference(context, "NotiObjectid", getData(intent).optString("objectId"));
		super.onPushOpen(context, intent);
	}

	@Override
	protected void onPushReceive(Context context, Intent intent) {
		super.onPushReceive(context, intent);
		if ("Y".equals(WebAppUtils.getPreference(context, "pkg_" + getData(intent).optString("packageName")))) {
			Intent reload = new Intent("reload.admin.question.message");
			reload.putExtra("reload_notice", "Y");
			context.sendBroadcast(reload);
		}
	}

	private JSONObject getData(Intent intent) {
		try {
			return new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}
}
