/*
 * Runs a dialog-styled activity that sells one in-app item, chosen by the pay_option extra,
 * through BillingHelper and records the order on the server. Every server call is a list of
 * name/value pairs posted to serverThread's handler with a code in msg.what, and responseHandler
 * branches on those same codes (111, 501, 511) to move the flow forward. After the dialog is
 * shown, the 501 request returns a public key that starts billing setup. Pressing the pay button
 * sends a 111 login check that launches the purchase flow. onActivityResult then sends a 511 save
 * request, and its reply returns the order details to the caller through finishWithResult.
 */
package kr.co.belvano.web2app.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.billing.iab.BillingHelper;
import kr.co.belvano.web2app.billing.iab.BillingResult;
import kr.co.belvano.web2app.billing.iab.Inventory;
import kr.co.belvano.web2app.billing.iab.Purchase;
import kr.co.belvano.web2app.users.UserSession;
import kr.co.belvano.web2app.util.AlertDialogs;
import kr.co.belvano.web2app.util.ServerRequestThread;
import kr.co.belvano.web2app.util.WebAppUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be started for a result: the caller gets RESULT_OK with inapp_srno, item_code and
 * order_end_dttm, or RESULT_CANCELED when back is pressed.
 */
public class AspRegOptions extends Activity {

	/**
	 * Background thread that performs the server requests; it is started in onCreate and reached
	 * only through its handler field.
	 */
	private ServerRequestThread serverThread;
	private UserSession userSession;
	private AlertDialogs alertHelper;
	private AlertDialog dialog;

	/**
	 * Read from the app_srno extra, defaulting to 0, and sent with every server request.
	 */
	private long appSerialNo;
	/**
	 * Reset to "" before each login check, filled from inapp_srno in the 111 reply, then sent with
	 * the 511 save request and returned to the caller.
	 */
	private String inappSerialNo;
	/**
	 * Stays "" unless the 511 reply carries order_end_dttm, so the caller may receive an empty end
	 * date.
	 */
	private String orderEndDate = "";
	/**
	 * Holds the dialog title and description text shown to the user; showPurchaseDialog fills it
	 * and the 511 branch reads it for the Purchase event.
	 */
	private String[] orderInfo;

	/**
	 * Set to true only by a successful 511 reply; while true, the pay button shows an "already
	 * ordered" alert instead of starting another purchase.
	 */
	private boolean orderCompleted = false;

	private BillingHelper billingHelper;
	/**
	 * Passed to launchPurchaseFlow and compared in onActivityResult to recognise the purchase
	 * result.
	 */
	static int requestCode = 10001;
	/**
	 * Static, so it is shared by every instance of this activity; each onCreate overwrites it with
	 * the pay_option extra.
	 */
	static String itemCode;

	/**
	 * Created on the thread that constructs the activity, so its replies and the dialogs they show
	 * run on the UI thread.
	 */
	Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Assumes every message carries a JSONObject; a JSONException from any getString call
			// is caught by the outer catch and only printed.
			JSONObject response = (JSONObject) msg.obj;
			try {
				// A reply without an error key is dispatched by msg.what; any reply with one is
				// shown through showError, whatever its code.
				if (response.isNull("error")) {
					switch (msg.what) {
						case 511: // 인앱주문 저장 결과
							// Reply to the saveInAppOrderV2 request sent from onActivityResult.
							if(!response.isNull("success") && "complete".equals(response.getString("success"))) {
								// A reply for a different item code is ignored, leaving
								// orderCompleted false and the dialog open.
								if(!response.isNull("item_code") && itemCode.equals(response.getString("item_code"))) {
									if(!response.isNull("order_end_dttm")) {
										orderEndDate = response.getString("order_end_dttm");
									}
									orderCompleted = true;

									DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
											finishWithResult();
										}
									};

									// Item codes am_wa_02, am_wa_03, am_wa_12 and am_wa_13 get the
									// alert_order_complete message, and all others get
									// asp_order_complete; either way, confirming finishes with
									// RESULT_OK.
									if("am_wa_02".equals(response.getString("item_code")) || "am_wa_03".equals(response.getString("item_code"))
											|| "am_wa_12".equals(response.getString("item_code")) || "am_wa_13".equals(response.getString("item_code"))) {
										alertHelper.showAlertWithListener(getResources().getString(R.string.alert_order_complete), null, null, confirmListener);
									} else {
										alertHelper.showAlertWithListener(getResources().getString(R.string.asp_order_complete), null, null, confirmListener);
									}

									// Event fields in order: "KRW", dialog title, description,
									// item code, then a value chosen from the item code.
									String[] paramArr = new String[]{"KRW", "", "", "" , ""};
									paramArr[1] = orderInfo[0];
									paramArr[2] = orderInfo[1];
									paramArr[3] = itemCode;
									// For example, am_wa_02 sends "10000", am_wa_03 sends
									// "100000", and am_wa_12 or any other code sends "0".
									if("am_wa_02".equals(itemCode)){
										paramArr[4] = "10000";
									} else if("am_wa_03".equals(itemCode)){
										paramArr[4] = "100000";
									} else {
										paramArr[4] = "0";
									}

									WebAppUtils.sendFabricEvent(AspRegOptions.this, "Purchase", paramArr);
								}
							}
							break;
						// Reply to the listInAppKey request posted 300 ms after the dialog
						// appears; without a usable key, billing is never set up.
						case 501:
							if(!response.isNull("success") && "complete".equals(response.getString("success"))) {
								String publicKey = null;
								// Both a missing key and an empty key count as absent, and
								// confirming the resulting alert closes the activity.
								if(!response.isNull("public_key") && !"".equals(response.getString("public_key"))) {
									publicKey = response.getString("public_key");
								}

								if(publicKey != null) {
									setupBilling(publicKey);

								} else {
									DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
									};

									alertHelper.showAlertWithListener(getResources().getString(R.string.alert_need_public_key), null, null, confirmListener);

								}
							}

							break;
						// Reply to the loginCheckV2 request sent by the pay button or checkLogin.
						case 111:
							if(!response.isNull("success") && "complete".equals(response.getString("success"))) {
								if(!response.isNull("login") && "Y".equals(response.getString("login"))) {
									// Stored before the purchase launches so that onActivityResult
									// can send it with the order.
									inappSerialNo = response.getString("inapp_srno");

									// The purchase flow starts only when the server echoes
									// check_no "1", which both request builders send.
									if ("1".equals(response.getString("check_no"))) {

										WebAppUtils.logInfo("", itemCode + " clicked. Launching purchase flow for " + itemCode);
										// payload is checked again in verifyPurchase()
										String payload = buildDeveloperPayload(itemCode);

										try {
											// Uses the purchaseListener callback and requestCode
											// 10001; the result arrives first in onActivityResult,
											// which passes it to billingHelper.
											billingHelper.launchPurchaseFlow(AspRegOptions.this, itemCode, requestCode, purchaseListener, payload);
										} catch (BillingHelper.BillingException ex) {
											WebAppUtils.showToast(AspRegOptions.this, getResources().getString(R.string.alert_billing_error4));
										}
									}
								} else {
									WebAppUtils.showToast(AspRegOptions.this, getResources().getString(R.string.alert_need_login));
								}
							}
							break;
					}

				} else {
					try {
						// Shows the server's error and errorCode; a missing errorCode is caught
						// here and only printed.
						alertHelper.showError(null, response.getString("error"), response.getString("errorCode"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must run before the window's content is set, so this comes ahead of any
		// view work.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		if (WebAppUtils.isJellyBeanOrLater()) {
			// Keeps touches outside the dialog-styled window from closing the activity;
			// onTouchEvent also ignores ACTION_OUTSIDE.
			setFinishOnTouchOutside(false);
		}

		Intent intent = getIntent();

		// Defaults to 0 when the caller passes no app_srno extra.
		appSerialNo = intent.getLongExtra("app_srno", 0);
		itemCode = intent.getStringExtra("pay_option");

		WebAppUtils.logInfo("", "app_srno = " + String.valueOf(appSerialNo));

		serverThread = new ServerRequestThread(this, responseHandler);
		// Marked daemon so that this thread does not keep the process alive.
		serverThread.setDaemon(true);
		serverThread.start();

		userSession = new UserSession(this);
		alertHelper = new AlertDialogs(this);

		// Only the exact value "N" blocks the purchase; the activity closes before the dialog or
		// any server request is made.
		if("N".equals(userSession.getIsLogin())) {
			WebAppUtils.showToast(this, getResources().getString(R.string.alert_need_login));
			finish();
			return;
		}

		showPurchaseDialog();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets RESULT_CANCELED and finishes; the event is still passed to super afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			cancelAndFinish();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
	    if(MotionEvent.ACTION_OUTSIDE == event.getAction()){
	        return false;
	    }

	    return super.onTouchEvent(event);
	}

	private void setupBilling(String publicKey) {
		WebAppUtils.logInfo("", "Creating IAB helper.");
		// Builds a new helper from the server-supplied public key; onDestroy disposes of it and
		// sets it to null, and every listener checks for that null.
		billingHelper = new BillingHelper(this, publicKey);

		// enable debug logging
		billingHelper.enableDebugLogging(true);

		WebAppUtils.logInfo("", "Starting setup.");
		billingHelper.startSetup(new BillingHelper.SetupListener() {
			@Override
			public void onSetupFinished(BillingResult result) {
				WebAppUtils.logInfo("","Setup finished.");

				// A failed setup is only logged, so no inventory query runs and the purchase flow
				// has no ready helper.
				if (!result.isSuccess()) {
					// There was a problem.
					WebAppUtils.logInfo("", "Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (billingHelper == null) return;

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				WebAppUtils.logInfo("", "Setup successful. Querying inventory.");

				try {
					// The query result goes to inventoryListener.
					billingHelper.queryInventoryAsync(inventoryListener);
				} catch (BillingHelper.BillingException ex) {
					WebAppUtils.showToast(AspRegOptions.this, getResources().getString(R.string.alert_billing_error5));
				}
			}
		});

	}

	// Listener that's called when we finish querying the items and subscriptions we own
	BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			WebAppUtils.logInfo("","Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (billingHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				WebAppUtils.logInfo("", "Failed to query inventory: " + result);
				return;
			}

			WebAppUtils.logInfo("", "Query inventory was successful.");

			// An owned, verified purchase of this item is consumed.
			Purchase removeAdsPurchase = inventory.getPurchase(itemCode);

			// A leftover owned purchase of the current item is consumed only when its payload
			// matches the current user, so that the item can be bought again.
			if (removeAdsPurchase != null && verifyPurchase(removeAdsPurchase)) {

				try {
					// Passes no listener, so the result of this consume is not observed.
					billingHelper.consumeAsync(inventory.getPurchase(itemCode), null);
				} catch (BillingHelper.BillingException ex) {
					WebAppUtils.showToast(AspRegOptions.this, getResources().getString(R.string.alert_billing_error6));
				}

			}

		}
	};
	
	// Callback for when a purchase is finished
	BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase) {
			WebAppUtils.logInfo("", "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (billingHelper == null) return;

			if (result.isFailure()) {
				WebAppUtils.logInfo("", "Error purchasing: " + result);
				return;
			}
			// Rejects purchases whose developer payload differs from item code plus "/" plus the
			// current user's serial number.
			if (!verifyPurchase(purchase)) {
				WebAppUtils.logInfo("", "Error purchasing. Authenticity verification failed.");
				return;
			}

			WebAppUtils.logInfo("", "Purchase successful. : " + purchase.toString());

			// Only the item this activity was opened for is consumed; the log text names one item
			// code but the check compares against itemCode.
			if (purchase.getSku().equals(itemCode)) {
				WebAppUtils.logInfo("", "Purchase is SKU_AM_WA_01. Starting consumption.");
				try {
					// consumeListener only logs the outcome; recording the order on the server is
					// done separately through the 511 request.
					billingHelper.consumeAsync(purchase, consumeListener);
				} catch (BillingHelper.BillingException ex) {
					WebAppUtils.showToast(AspRegOptions.this, getResources().getString(R.string.alert_billing_error7));
				}
			}

		}
	};
	
	// Called when consumption is complete
	BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, BillingResult result) {
			WebAppUtils.logInfo("", "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (billingHelper == null) return;

			// Both outcomes are only logged; nothing here changes orderCompleted or the result
			// sent back to the caller.
			if (result.isSuccess()) {
				WebAppUtils.logInfo("","Consumption successful. Provisioning.");

			}
			else {
				WebAppUtils.logInfo("", "Error while consuming: " + result);
			}

			WebAppUtils.logInfo("", "End consumption flow.");
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		WebAppUtils.logInfo("","Destroying helper.");
		// Nulling the field is what the listeners' disposal checks detect if callbacks arrive
		// after destruction.
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
	}

    public void showPurchaseDialog() {

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Dims what lies behind this window to 60% so that the activity looks like a modal dialog
		// over the caller.
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.6f;

		getWindow().setAttributes(lp);

    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    // Inflated with no parent because the AlertDialog builder attaches it as the dialog's
	    // content view.
	    View layout = inflater.inflate(R.layout.asp_reg_options, null);

		String dialogTitle = null;
		TextView tvDesc = (TextView) layout.findViewById(R.id.tvDesc);

		// Each known item code picks a title and description string; an unknown code falls through
		// to the same strings as am_wa_11.
		if ("am_wa_02".equals(itemCode)) {

			dialogTitle = getResources().getString(R.string.remove_ads);

			tvDesc.setText(getResources().getString(R.string.remove_ads_desc));
		} else if ("am_wa_03".equals(itemCode)) {

			dialogTitle = getResources().getString(R.string.register_market);

			tvDesc.setText(getResources().getString(R.string.register_market_desc));
		} else if ("am_wa_04".equals(itemCode)) {

			dialogTitle = getResources().getString(R.string.asp_reg_30);

			tvDesc.setText(getResources().getString(R.string.asp_reg_desc_30));
		} else if ("am_wa_05".equals(itemCode)) {

			dialogTitle = getResources().getString(R.string.asp_reg_90);

			tvDesc.setText(getResources().getString(R.string.asp_reg_desc_90));
		} else if ("am_wa_06".equals(itemCode)) {

			dialogTitle = getResources().getString(R.string.asp_reg_180);

			tvDesc.setText(getResources().getString(R.string.asp_reg_desc_180));
		} else if ("am_wa_11".equals(itemCode)) {

			dialogTitle = getResources().getString(R.string.asp_reg_request);

			tvDesc.setText(getResources().getString(R.string.asp_reg_desc_request));
		} else if ("am_wa_12".equals(itemCode)) {

			dialogTitle = getResources().getString(R.string.asp_reg_announce);

			tvDesc.setText(getResources().getString(R.string.asp_reg_desc_announce));

		} else if ("am_wa_13".equals(itemCode)) {

			dialogTitle = getResources().getString(R.string.asp_reg_myad);

			tvDesc.setText(getResources().getString(R.string.asp_reg_desc_myad));
		} else {
			dialogTitle = getResources().getString(R.string.asp_reg_request);

			tvDesc.setText(getResources().getString(R.string.asp_reg_desc_request));
		}

		// Captured after the text is set so that both analytics events use exactly what the user
		// saw.
		orderInfo = new String[2];
		orderInfo[0] = dialogTitle;
		orderInfo[1] = tvDesc.getText().toString();

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));

		builder.setTitle(dialogTitle);
		builder.setView(layout);
		// Not cancelable, so the dialog closes only through its buttons.
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(R.string.asp_pay2popup), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				finish();
			}
		});

		dialog = builder.create();
		// Buttons exist only after show, so the replacement listener is attached in onShow.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				// the positive button is replaced so that the dialog stays open after a click
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

						// Guards against a second order after the 511 reply has marked this one
						// complete.
						if(!orderCompleted) {
							inappSerialNo = "";

							List<NameValuePair> params = new ArrayList<NameValuePair>(2);
							params.add(new BasicNameValuePair("url", "/app/loginCheckV2.ax"));
							params.add(new BasicNameValuePair("check_no", "1"));
							params.add(new BasicNameValuePair("app_srno", String.valueOf(appSerialNo)));
							params.add(new BasicNameValuePair("item_code", itemCode));

							Message msg = Message.obtain();
							msg.what = 111;
							msg.obj = params;

							// Same request as checkLogin, sent at once rather than after 300 ms.
							serverThread.handler.sendMessage(msg);
						} else {
							alertHelper.showSimpleAlert(getResources().getString(R.string.alert_order_already), null, null);
						}
                    }
                });
            }
		});
		dialog.show();
    	
		// Runs right after show, so every new dialog starts with no completed order.
		orderCompleted = false;

		Runnable r = new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>(2);
				params.add(new BasicNameValuePair("url", "/app/listInAppKey.ax"));
				params.add(new BasicNameValuePair("app_srno", String.valueOf(appSerialNo)));
				params.add(new BasicNameValuePair("app_code", WebAppUtils.getNickname(AspRegOptions.this)));
				
				Message msg = Message.obtain();
				msg.what = 501;
				msg.obj = params;
				serverThread.handler.sendMessage(msg);
			}
		};

		Handler h = new Handler();
		// The key request is delayed 300 ms on a handler tied to the UI thread, giving the server
		// thread time to create its handler before the first send.
		h.postDelayed(r, 300);

		// ContentView event fields: a fixed label, the dialog title, and the item code.
		String[] paramArr = new String[]{"결제", "", ""};
		paramArr[1] = orderInfo[0];
		paramArr[2] = itemCode;

		WebAppUtils.sendFabricEvent(this, "ContentView", paramArr);

    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		WebAppUtils.logInfo("", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Pass on the activity result to the helper for handling
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the helper
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			WebAppUtils.logInfo("", "onActivityResult handled by IABUtil.");

			// Reached only when billingHelper reports that it handled the result; an OK result
			// with the wrong request code or a non-OK result shows a distinct error alert.
			if(resultCode == RESULT_OK) {
				if(requestCode == AspRegOptions.requestCode) {
					// A missing RESPONSE_CODE defaults to 0, which is treated below as success.
					int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

					WebAppUtils.logInfo("", "requestCode :" + String.valueOf(requestCode) + " / responseCode :" + String.valueOf(responseCode));
					WebAppUtils.logInfo("", "purchaseData :" + purchaseData);
					WebAppUtils.logInfo("", "dataSignature :" + dataSignature);

					if(responseCode == 0) {

						// Sends the raw purchase JSON and its signature with the serial numbers;
						// the reply is handled by the 511 branch.
						List<NameValuePair> params = new ArrayList<NameValuePair>(2);
						params.add(new BasicNameValuePair("url", "/app/saveInAppOrderV2.ax"));
						params.add(new BasicNameValuePair("purchase_data", purchaseData));
						params.add(new BasicNameValuePair("data_signature", dataSignature));
						params.add(new BasicNameValuePair("app_srno", String.valueOf(appSerialNo)));
						params.add(new BasicNameValuePair("app_code", WebAppUtils.getNickname(this)));
						params.add(new BasicNameValuePair("inapp_srno", inappSerialNo));

						Message msg = Message.obtain();
						msg.what = 511;
						msg.obj = params;
						serverThread.handler.sendMessage(msg);

						// The third field combines the item code, app serial and in-app serial,
						// for example am_wa_04(5, 12).
						String[] paramArr = new String[]{"결제", "인앱API성공", ""};
						paramArr[2] = itemCode + "(" + String.valueOf(appSerialNo) + ", " + inappSerialNo + ")";

						WebAppUtils.sendFabricEvent(this, "Custom", paramArr);

					} else {
						DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						};

						// Non-zero response code: the alert only dismisses itself and leaves the
						// purchase dialog open for another try.
						alertHelper.showAlertNotCancelable(getResources().getString(R.string.alert_billing_error1), null, null, confirmListener);
					}
				} else {
					DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					};

					alertHelper.showAlertNotCancelable(getResources().getString(R.string.alert_billing_error2), null, null, confirmListener);
				}
			} else {
				DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				};

				alertHelper.showAlertNotCancelable(getResources().getString(R.string.alert_billing_error3), null, null, confirmListener);
			}

		}

	}
	
	/** Verifies the developer payload of a purchase. */
	boolean verifyPurchase(Purchase p) {
		// Compared against a freshly built payload, so a purchase made under another user's
		// session fails.
		String payload = p.getDeveloperPayload();
		
		// For example, SKU am_wa_04 with user serial 123 must carry the payload "am_wa_04/123".
		return payload.equals(buildDeveloperPayload(p.getSku()));

	}
	
	/**
	 * Joins the item code and the user serial number with "/"; the same format is used both when
	 * launching a purchase and when verifying one.
	 */
	private String buildDeveloperPayload(String item) {
		StringBuilder sb = new StringBuilder();

		sb.append(item);
		sb.append("/");
		sb.append(userSession.getUserSrno());

		return sb.toString();	
	}

	/**
	 * Same login-check request as the pay button, but posted after a 300 ms delay and without the
	 * orderCompleted guard.
	 */
	public void checkLogin() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				inappSerialNo = "";

				List<NameValuePair> params = new ArrayList<NameValuePair>(2);
				params.add(new BasicNameValuePair("url", "/app/loginCheckV2.ax"));
				params.add(new BasicNameValuePair("check_no", "1"));
				params.add(new BasicNameValuePair("app_srno", String.valueOf(appSerialNo)));
				params.add(new BasicNameValuePair("item_code", itemCode));

				Message msg = Message.obtain();
				msg.what = 111;
				msg.obj = params;

				serverThread.handler.sendMessage(msg);
			}
		};

		Handler h = new Handler();
		h.postDelayed(r, 300);
	}

	/**
	 * Called from the 511 confirm button; sends back whatever inappSerialNo and orderEndDate hold
	 * at that moment.
	 */
	public void finishWithResult() {
		Intent data = new Intent();
		data.putExtra("inapp_srno", inappSerialNo);
		data.putExtra("item_code", itemCode);
		data.putExtra("order_end_dttm", orderEndDate);

		setResult(RESULT_OK, data);

		finish();
	}

	/**
	 * Returns RESULT_CANCELED with an empty intent, so the caller receives no extras.
	 */
	public void cancelAndFinish() {
		Intent data = new Intent();
		setResult(RESULT_CANCELED, data);

		finish();
	}
}
