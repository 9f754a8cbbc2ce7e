package kr.co.belvano.web2app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kr.co.belvano.web2app.util.PushHelper;
import kr.co.belvano.web2app.util.WebAppUtils;
import kr.co.belvano.web2app.wizard.WizardDialogBuilder;

/**
 * The announcements already sent to the users of one built app (extras package_name and
 * use_market), newest first, and a button that sends a new one. Parse keeps each announcement
 * as a PushInfo object (packageName, message, receivedNo).
 */
public class NotificationList extends Activity {

	private String packageName;
	private String useMarket;
	private WizardDialogBuilder messageDialog;
	private List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	private SimpleAdapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_list);
		setTitle(R.string.announce_title);

		Intent intent = getIntent();
		packageName = intent.getStringExtra("package_name");
		useMarket = intent.getStringExtra("use_market");

		messageDialog = new WizardDialogBuilder(this);

		ListView listView = (ListView) findViewById(R.id.lvNotification);
		listView.setEmptyView(findViewById(R.id.tvNotificationEmpty));
		listAdapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] {"message", "info"}, new int[] {android.R.id.text1, android.R.id.text2});
		listView.setAdapter(listAdapter);

		Button sendButton = (Button) findViewById(R.id.btnSendNotification);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSendDialog();
			}
		});

		loadNotifications();
	}

	private void showSendDialog() {
		DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String message = messageDialog.getAnswer();
				if (message == null || "".equals(message)) {
					WebAppUtils.showToast(NotificationList.this, getResources().getString(R.string.asp_alert_message5));
				} else {
					PushHelper.sendPushToPackage(NotificationList.this, packageName, message, useMarket);
					// The cloud function stores the announcement on its own; the list is read again a
					// moment later to show it.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							loadNotifications();
						}
					}, 1000);
				}
			}
		};
		messageDialog.showMessageDialog(positive, getResources().getString(R.string.announce_title), null);
	}

	private void loadNotifications() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("PushInfo");
		query.whereEqualTo("packageName", packageName);
		query.orderByDescending("createdAt");
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
					rows.clear();
					for (ParseObject object : objects) {
						// a message to one user of the app (userid) is not an announcement
						if (object.has("userid")) {
							continue;
						}
						Map<String, String> row = new HashMap<String, String>();
						row.put("message", object.getString("message"));
						row.put("info", getResources().getString(R.string.announce_info,
								dateFormat.format(object.getCreatedAt()), object.getInt("receivedNo")));
						rows.add(row);
					}
					listAdapter.notifyDataSetChanged();
				} else {
					WebAppUtils.showToast(NotificationList.this, e.toString());
				}
			}
		});
	}
}
