/*
 * Builds and shows the app's AlertDialog variants from one Context. Each method fills an
 * AlertDialog.Builder, using resource strings wherever a caller passes null for the title or a
 * button label. It attaches the caller's listeners or a plain dismiss handler, then shows the
 * dialog at once. Some variants inflate a layout and fill its views: notice text read from an
 * asset, share and download paths, publisher details. Two of them return the dialog they show, and
 * showError clears the stored login for one error code instead of showing a dialog.
 */
package kr.co.belvano.web2app.util;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JsResult;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.users.UserSession;

public class AlertDialogs {

	/**
	 * Built once in the constructor and read only by showError, to clear the stored login.
	 */
	private UserSession users;
	private Context context;

	/**
	 * The context supplies every string and layout and also owns each dialog, so it must be one
	 * that can show a window, such as an Activity.
	 */
	public AlertDialogs(Context context) {
		this.context = context;
		this.users = new UserSession(context);
	}
	
	/**
	 * Shows the alert_notice layout as the dialog body: a text asset is loaded and placed in a
	 * TextView that scrolls on its own, under the about_title heading with a single button that
	 * only dismisses.
	 */
	public void showNotice() {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.alert_notice, null);
		
		TextView tvNotice = (TextView)v.findViewById(R.id.tvNotice);
		
		String filename = "notice_ko.txt";
		// getDisplayLanguage names the language in the default locale itself, so only a device set
		// to English yields "English" and gets notice_en.txt; any other language keeps the Korean
		// file.
		String lang = Locale.getDefault().getDisplayLanguage();
		if ("English".equals(lang)) {
			filename = "notice_en.txt";
		}

		String notice = WebAppUtils.readAssetText(context, filename);

		// The scrollbar together with ScrollingMovementMethod lets a long notice scroll inside the
		// TextView without a surrounding ScrollView.
		tvNotice.setVerticalScrollBarEnabled(true);
		tvNotice.setMovementMethod(new ScrollingMovementMethod());
		tvNotice.setText(notice);
		
		// On versions before Jelly Bean the text colour is set to white here; later versions keep
		// whatever colour the layout gives.
		if (!WebAppUtils.isJellyBeanOrLater()) {
			tvNotice.setTextColor(Color.parseColor("#ffffff"));
		}

		String title = context.getResources().getString(R.string.about_title);
		String pos = context.getResources().getString(R.string.about_positive);
		String msg = context.getResources().getString(R.string.about_message);
		String ver = WebAppUtils.getAppVersionName(context);
		
		Builder ab = new Builder(context);
		ab.setTitle(title);

		ab.setView(v);

		ab.setPositiveButton(pos, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ab.show();
	}

	/**
	 * Each button settles the JsResult, confirm for OK and cancel for No (as does the back key or a
	 * touch outside), so the page's pending dialog call can return.
	 */
	public void showJsAlert(String jsMessage, final JsResult result) {

		Builder alertDialogBuilder = new Builder(context);

		alertDialogBuilder.setTitle(context.getResources().getString(
				R.string.ibwebviewer_alert_notice));

		alertDialogBuilder.setMessage(jsMessage);

		alertDialogBuilder.setPositiveButton(context.getResources().getString(
				R.string.ibwebviewer_alert_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						result.confirm();
					}
				});

		alertDialogBuilder.setNegativeButton(
				context.getResources().getString(R.string.ibwebviewer_alert_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						result.cancel();
					}
				});

		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				result.cancel();
			}
		});

		AlertDialog aDialog = alertDialogBuilder.create();
		aDialog.show();

	}

	/**
	 * Only the OK button runs caller code; No just dismisses, and back or an outside touch closes
	 * the dialog without any callback, so a decline is seen only as ok never firing.
	 */
	public void showConfirm(String message, DialogInterface.OnClickListener ok) {

		Builder alertDialogBuilder = new Builder(context);

		alertDialogBuilder.setTitle(context.getResources().getString(
				R.string.ibwebviewer_alert_notice));

		alertDialogBuilder.setMessage(message);

		alertDialogBuilder.setPositiveButton(context.getResources().getString(
				R.string.ibwebviewer_alert_ok), ok);

		alertDialogBuilder.setNegativeButton(
				context.getResources().getString(R.string.ibwebviewer_alert_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog aDialog = alertDialogBuilder.create();
		aDialog.show();

	}
	
	/**
	 * The finish listener is on the negative button and retry is on the positive button, which
	 * carries the ibwebviewer_alert_no label; the message resource is parsed as HTML by
	 * Html.fromHtml.
	 */
	public void showFinishDialog(DialogInterface.OnClickListener finish, DialogInterface.OnClickListener retry) {
		Builder alertDialogBuilder = new Builder(context);
		alertDialogBuilder.setMessage(Html.fromHtml(context.getResources().getString(
				R.string.ibwebviewer_alert_message1)));
		alertDialogBuilder.setNegativeButton(
				context.getResources().getString(R.string.ibwebviewer_finish), finish);
		alertDialogBuilder.setPositiveButton(context.getResources().getString(
				R.string.ibwebviewer_alert_no), retry);
		alertDialogBuilder.setTitle(context.getResources().getString(
				R.string.ibwebviewer_alert_notice));
		alertDialogBuilder.show();
	}
	
	/**
	 * A null title falls back to alert_title and a null button label to alert_positive1; the one
	 * button only dismisses, and msg may be null for a dialog with no body.
	 */
	public void showSimpleAlert(final String msg, String title, String text) {
		if (title == null) {
			title = context.getResources().getString(R.string.alert_title);
		}
		
		if (text == null) {
			text = context.getResources().getString(R.string.alert_positive1);
		}
		
		Builder ab = new Builder(context);
		ab.setTitle(title);
		ab.setMessage(msg);
		ab.setPositiveButton(text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ab.show();
	}
	
	/**
	 * Same defaults as showSimpleAlert, but the single button runs the caller's listener;
	 * AlertDialog still dismisses after the click, so the listener need not close it.
	 */
	public void showAlertWithListener(final String msg, String title, String text, DialogInterface.OnClickListener listener) {
		if (title == null) {
			title = context.getResources().getString(R.string.alert_title);
		}
		
		if (text == null) {
			text = context.getResources().getString(R.string.alert_positive1);
		}
		
		Builder ab = new Builder(context);
		ab.setTitle(title);
		ab.setMessage(msg);
		ab.setPositiveButton(text, listener);
		ab.show();
	}
	
	/**
	 * setCancelable(false) turns off the back key and outside touches, so pressing the one button,
	 * which runs listener and then closes the dialog, is the only way to leave it.
	 */
	public void showAlertNotCancelable(final String msg, String title, String text, DialogInterface.OnClickListener listener) {
		if (title == null) {
			title = context.getResources().getString(R.string.alert_title);
		}
		
		if (text == null) {
			text = context.getResources().getString(R.string.alert_positive1);
		}
		
		Builder ab = new Builder(context);
		ab.setTitle(title);
		ab.setMessage(msg);
		ab.setPositiveButton(text, listener);
		ab.setCancelable(false);
		ab.show();
	}
	
	/**
	 * Not cancelable either: the caller's listener sits on the positive button, while the negative
	 * button, always labelled alert_negative1, only dismisses.
	 */
	public void showAlertWithCancel(final String msg, String title, String ok, DialogInterface.OnClickListener listener) {
		if (title == null) {
			title = context.getResources().getString(R.string.alert_title);
		}
		
		if (ok == null) {
			ok = context.getResources().getString(R.string.alert_positive1);
		}
		
		Builder ab = new Builder(context);
		ab.setTitle(title);
		ab.setMessage(msg);
		ab.setPositiveButton(ok, listener);
		ab.setNegativeButton(context.getResources().getString(R.string.alert_negative1), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		ab.setCancelable(false);
		ab.show();
	}
	
	/**
	 * Like showAlertWithCancel but the negative label can be chosen and the dialog stays
	 * cancelable, so back closes it with no callback; null title, ok and no each fall back to
	 * their resource string.
	 */
	public void showTwoButtonAlert(String title, final String msg, String ok, String no, DialogInterface.OnClickListener listener) {
		if (title == null) {
			title = context.getResources().getString(R.string.alert_title);
		}
		
		if (ok == null) {
			ok = context.getResources().getString(R.string.alert_positive1);
		}
		
		if (no == null) {
			no = context.getResources().getString(R.string.alert_negative1);
		}
		
		Builder ab = new Builder(context);
		ab.setTitle(title);
		ab.setMessage(msg);
		ab.setPositiveButton(ok, listener);
		ab.setNegativeButton(no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		ab.show();
	}
	
	/**
	 * Both buttons carry caller listeners, listener1 on the positive and listener2 on the negative
	 * button; null labels fall back to alert_positive1 and alert_negative1.
	 */
	public void showTwoListenerAlert(String title, final String msg, String text1, String text2, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {
		if (title == null) {
			title = context.getResources().getString(R.string.alert_title);
		}
		
		if (text1 == null) {
			text1 = context.getResources().getString(R.string.alert_positive1);
		}
		
		if (text2 == null) {
			text2 = context.getResources().getString(R.string.alert_negative1);
		}
		
		Builder ab = new Builder(context);
		ab.setTitle(title);
		ab.setMessage(msg);
		ab.setPositiveButton(text1, listener1);
		ab.setNegativeButton(text2, listener2);
		
		ab.show();
	}
	
	/**
	 * Same buttons and defaults as showTwoListenerAlert, but msg goes into the CustomTextView of
	 * the event_contents layout, set as the dialog view, instead of the standard message area.
	 */
	public void showEventDialog(String title, String msg, String ok, String no, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {
		if (title == null) {
			title = context.getResources().getString(R.string.alert_title);
		}
		
		if (ok == null) {
			ok = context.getResources().getString(R.string.alert_positive1);
		}
		
		if (no == null) {
			no = context.getResources().getString(R.string.alert_negative1);
		}
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		View event_content = inflater.inflate(R.layout.event_contents, null);
		
		CustomTextView tv = (CustomTextView)event_content.findViewById(R.id.tvEvent);
		tv.setText(msg);
		
		Builder ab = new Builder(context);
		ab.setTitle(title);
		ab.setView(event_content);
		ab.setPositiveButton(ok, listener1);
		ab.setNegativeButton(no, listener2);
		
		ab.show();
	}
	
	/**
	 * l1 and l2 are view click listeners on buttons inside the layout, not dialog buttons, so
	 * clicking them does not close the dialog; the returned AlertDialog is the caller's handle for
	 * that, and only the OK button dismisses by itself.
	 */
	public AlertDialog showShareDialog(String apk_path, String share_link, OnClickListener l1, OnClickListener l2) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.wizard_share, null);
		
		TextView tvPathTitle = (TextView)v.findViewById(R.id.tvPathTitle);
		TextView tvPath = (TextView)v.findViewById(R.id.tvPath);
		TextView tvShareLinkTitle = (TextView)v.findViewById(R.id.tvUrlTitle);
		TextView tvShareLink = (TextView)v.findViewById(R.id.tvUrl);
		
		Button btnShare = (Button)v.findViewById(R.id.btnShare);
		btnShare.setOnClickListener(l1);
		
		Button btnFacebook = (Button)v.findViewById(R.id.btnFacebook);
		btnFacebook.setOnClickListener(l2);
		
		String title = context.getResources().getString(R.string.alert_title);
		String msg = context.getResources().getString(R.string.apk_path_title);
		
		tvPathTitle.setText(msg);
		tvPath.setText(apk_path);
		// Makes the path view scrollable so a path longer than the view can still be read.
		tvPath.setMovementMethod(new ScrollingMovementMethod());
		
		String shareLinkTitle = context.getResources().getString(R.string.apk_share_link);
		tvShareLinkTitle.setText(shareLinkTitle);
		tvShareLink.setText(share_link);
		
		String pos = context.getResources().getString(R.string.alert_positive1);
		
		Builder ab = new Builder(context);
		ab.setTitle(title);
		ab.setView(v);
		ab.setPositiveButton(pos, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return ab.show();
	}
	
	/**
	 * Same shape as showShareDialog with the wizard_download layout: l1 is on the install button,
	 * l2 on the execute button, and url is shown under the apk_path_title heading.
	 */
	public AlertDialog showDownloadDialog(String url, OnClickListener l1, OnClickListener l2) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.wizard_download, null);
		
		TextView tvPathTitle = (TextView)v.findViewById(R.id.tvPathTitle);
		TextView tvPath = (TextView)v.findViewById(R.id.tvPath);
		
		Button btnInstall = (Button)v.findViewById(R.id.btnInstall);
		btnInstall.setOnClickListener(l1);
		
		Button btnExecute = (Button)v.findViewById(R.id.btnExecute);
		btnExecute.setOnClickListener(l2);
		
		String title = context.getResources().getString(R.string.alert_title);
		String msg = context.getResources().getString(R.string.apk_path_title);
		
		tvPathTitle.setText(msg);
		tvPath.setText(url);
		tvPath.setMovementMethod(new ScrollingMovementMethod());
		
		String pos = context.getResources().getString(R.string.alert_positive1);
		
		Builder ab = new Builder(context);
		ab.setTitle(title);
		ab.setView(v);
		ab.setPositiveButton(pos, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return ab.show();
	}
	
	/**
	 * Only title and neg get defaults; pos and neutral are passed to the builder as given.
	 * listener1 serves the positive button, listener2 the neutral one, and the negative button
	 * only dismisses.
	 */
	public void showThreeButtonAlert(
			String title, 
			final String msg, 
			String pos, 
			String neutral, 
			String neg, 
			DialogInterface.OnClickListener listener1, 
			DialogInterface.OnClickListener listener2
	){
		if (title == null) {
			title = context.getResources().getString(R.string.alert_title);
		}
		
		if (neg == null) {
			neg = context.getResources().getString(R.string.alert_negative1);
		}
		
		Builder ab = new Builder(context);
		ab.setTitle(title);
		ab.setMessage(msg);
		ab.setPositiveButton(pos, listener1);
		ab.setNeutralButton(neutral, listener2);
		ab.setNegativeButton(neg, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		ab.show();
	}
	
	/**
	 * Same layout of choices as showFinishDialog: finish on the negative button, retry on the
	 * positive button labelled ibwebviewer_alert_retry, with an HTML message and a network-error
	 * title.
	 */
	public void showNetworkErrorDialog(DialogInterface.OnClickListener finish, DialogInterface.OnClickListener retry) {
		Builder alertDialogBuilder = new Builder(context);
		alertDialogBuilder.setMessage(Html.fromHtml(context
				.getResources().getString(
						R.string.ibwebviewer_alert_message2)));
		alertDialogBuilder.setNegativeButton(context
				.getResources().getString(
						R.string.ibwebviewer_finish), finish);
		alertDialogBuilder.setPositiveButton(context
				.getResources().getString(
						R.string.ibwebviewer_alert_retry), retry);
		alertDialogBuilder.setTitle(context
				.getResources().getString(
						R.string.ibwebviewer_alert_network_error));
		alertDialogBuilder.show();
	}
	
	/**
	 * For error code EXC00201 the stored login is cleared and msg is shown as a toast, with no
	 * dialog and title ignored; any other code, null included, gets showSimpleAlert with the
	 * default button label. The code is logged in both cases.
	 */
	public void showError(String title, final String msg, final String error_code) {
		if ("EXC00201".equals(error_code)) {	//login 확인
			users.clearLogin(context);
			
			WebAppUtils.showToast(context, msg);
		} else {
			showSimpleAlert(msg, title, null);
		}

		WebAppUtils.logInfo("", "errorCode: " + error_code);
	}

	/**
	 * Each argument that is null or empty hides its whole row in the ib_viewer_last layout, so
	 * only the given details appear; only msg is parsed as HTML, the rest are shown as plain text.
	 */
	public void showPublisherInfo(
			String pub, String site, 
			String email, String contact, 
			String copyright, String msg
	) {
		Builder alertDialogBuilder = new Builder(context);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.ib_viewer_last, null);
		
		LinearLayout layoutPublisher = (LinearLayout)v.findViewById(R.id.layoutPublisher);
		LinearLayout layoutWebsite = (LinearLayout)v.findViewById(R.id.layoutWebsite);
		LinearLayout layoutEmail = (LinearLayout)v.findViewById(R.id.layoutEmail);
		LinearLayout layoutContactNo = (LinearLayout)v.findViewById(R.id.layoutContactNo);
		LinearLayout layoutCopyright = (LinearLayout)v.findViewById(R.id.layoutShare);
		LinearLayout layoutMessage = (LinearLayout)v.findViewById(R.id.layoutMessage);
		
		TextView tvPublisher = (TextView)v.findViewById(R.id.tvPublisher);
		TextView tvWebsite = (TextView)v.findViewById(R.id.tvWebsite);
		TextView tvEmail = (TextView)v.findViewById(R.id.tvEmail);
		TextView tvContactNo = (TextView)v.findViewById(R.id.tvContactNo);
		TextView tvCopyright = (TextView)v.findViewById(R.id.tvShare);
		TextView tvMessage = (TextView)v.findViewById(R.id.tvMessage);
		
		if (pub == null || "".equals(pub)) {
			layoutPublisher.setVisibility(View.GONE);
		} else {
			tvPublisher.setText(pub);
		}
		
		if (site == null || "".equals(site)) {
			layoutWebsite.setVisibility(View.GONE);
		} else {
			tvWebsite.setText(site);
		}

		if (email == null || "".equals(email)) {
			layoutEmail.setVisibility(View.GONE);
		} else {
			tvEmail.setText(email);
		}
		
		if (contact == null || "".equals(contact)) {
			layoutContactNo.setVisibility(View.GONE);
		} else {
			tvContactNo.setText(contact);
		}
				
		if (copyright == null || "".equals(copyright)) {
			layoutCopyright.setVisibility(View.GONE);
		} else {
			tvCopyright.setText(copyright);
		}
		
		if (msg == null || "".equals(msg)) {
			layoutMessage.setVisibility(View.GONE);
		} else {
			tvMessage.setText(Html.fromHtml(msg));
		}
		
		alertDialogBuilder.setTitle(context
				.getResources().getString(
						R.string.ibwebviewer_alert_publisher));
		
		alertDialogBuilder.setPositiveButton(context
				.getResources().getString(
						R.string.ibwebviewer_alert_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder
				.create();
		// The view is set on the created dialog with zero spacing on every side, rather than
		// through the builder, so no padding is added around it.
		alertDialog.setView(v, 0, 0, 0, 0);

		alertDialog.show();
	}
}
