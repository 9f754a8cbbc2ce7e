// Stand-in for the in-app billing helper (Google Play billing v3): a store that sells nothing unless a test allows a purchase.
package kr.co.belvano.web2app.billing.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BillingHelper {
	public interface SetupListener {
		void onSetupFinished(BillingResult result);
	}

	public interface InventoryListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inventory);
	}

	public interface PurchaseListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	public interface ConsumeListener {
		void onConsumeFinished(Purchase purchase, BillingResult result);
	}

	/** Thrown when an asynchronous operation is asked for while another is still running. */
	public static class BillingException extends Exception {
		public BillingException(String message) {
			super(message);
		}
	}

	private static final String TAG = "BillingHelper";
	private static String testPurchaseSku;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;
	private boolean disposed;
	private String asyncOperation;
	private int purchaseRequestCode;
	private PurchaseListener purchaseListener;

	/**
	 * The public key is ignored and no purchase's signature is ever checked, whereas Google Play
	 * billing v3 signs each purchase's data so that it can be checked with this key.
	 */
	public BillingHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
	}

	/**
	 * For tests only (nothing in the app calls it): the next purchase flow for this item is paid. Without
	 * it every purchase flow ends unpaid, as when the buyer backs out of the store's purchase screen.
	 */
	public static void setTestPurchase(String sku) {
		testPurchaseSku = sku;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	/**
	 * Setup succeeds at once, on the calling thread, with no Play billing service bound; Play
	 * billing v3 setup binds to that service and reports later.
	 */
	public void startSetup(SetupListener listener) {
		log("Setup finished.");
		listener.onSetupFinished(new BillingResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(final InventoryListener listener) throws BillingException {
		startAsync("queryInventory");
		handler.post(new Runnable() {
			@Override
			public void run() {
				endAsync();
				// The inventory is read from this helper's SharedPreferences, not from Google
				// Play, so clearing the app's data forgets every purchase.
				listener.onQueryInventoryFinished(new BillingResult(0, "Inventory refresh successful."), new Inventory(ownedPurchases()));
			}
		});
	}

	/** The store's purchase screen answers at once; its result reaches the activity's onActivityResult on the main thread. */
	public void launchPurchaseFlow(final Activity activity, String sku, final int requestCode, PurchaseListener listener, String developerPayload)
			throws BillingException {
		startAsync("launchPurchaseFlow");
		if (ownedPurchases().containsKey(sku)) {
			endAsync();
			listener.onPurchaseFinished(new BillingResult(7, "Item already owned."), null);
			return;
		}
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		final Intent data = new Intent();
		final int resultCode;
		if (sku.equals(testPurchaseSku)) {
			testPurchaseSku = null;
			String json;
			try {
				json = new JSONObject().put("orderId", "STANDIN." + UUID.randomUUID()).put("packageName", context.getPackageName())
						.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", developerPayload).put("purchaseToken", UUID.randomUUID().toString()).toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			prefs().edit().putString(sku, json).apply();
			// Nothing here holds Google's signing key, so the purchase comes unsigned.
			data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "");
			resultCode = Activity.RESULT_OK;
		} else {
			data.putExtra("RESPONSE_CODE", 1);
			resultCode = Activity.RESULT_CANCELED;
		}
		log("Purchase flow for " + sku + (resultCode == Activity.RESULT_OK ? ": paid." : ": not paid."));
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// No purchase screen is started: the canned result goes to the activity's
					// protected onActivityResult through reflection, where Play would return it
					// from its purchase activity.
					Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					onActivityResult.setAccessible(true);
					onActivityResult.invoke(activity, requestCode, resultCode, data);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		PurchaseListener listener = purchaseListener;
		purchaseListener = null;
		endAsync();
		int response = data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
		if (resultCode == Activity.RESULT_OK && response == 0) {
			try {
				listener.onPurchaseFinished(new BillingResult(0, "Success"),
						new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA")));
			} catch (JSONException e) {
				listener.onPurchaseFinished(new BillingResult(-1002, "Failed to parse purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onPurchaseFinished(new BillingResult(response, "Problem purchasing item."), null);
		} else {
			listener.onPurchaseFinished(new BillingResult(-1005, "User canceled."), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final ConsumeListener listener) throws BillingException {
		startAsync("consume");
		handler.post(new Runnable() {
			@Override
			public void run() {
				endAsync();
				boolean owned = ownedPurchases().containsKey(purchase.getSku());
				prefs().edit().remove(purchase.getSku()).apply();
				log("Consumed " + purchase.getSku() + ": " + owned);
				if (listener != null) {
					listener.onConsumeFinished(purchase, owned ? new BillingResult(0, "Successful consume of sku " + purchase.getSku())
							: new BillingResult(8, "Item not owned."));
				}
			}
		});
	}

	public void dispose() {
		disposed = true;
		handler.removeCallbacksAndMessages(null);
		purchaseListener = null;
	}

	private void startAsync(String operation) throws BillingException {
		if (disposed) {
			throw new BillingException("Billing helper was disposed of.");
		}
		if (asyncOperation != null) {
			throw new BillingException("Can't start " + operation + " because " + asyncOperation + " is in progress.");
		}
		asyncOperation = operation;
	}

	private void endAsync() {
		asyncOperation = null;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("kr.co.belvano.web2app.billing.iab.owned", Context.MODE_PRIVATE);
	}

	private Map<String, Purchase> ownedPurchases() {
		Map<String, Purchase> owned = new HashMap<String, Purchase>();
		for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
			try {
				owned.put(entry.getKey(), new Purchase((String) entry.getValue()));
			} catch (JSONException e) {
				log("Unreadable purchase " + entry.getKey());
			}
		}
		return owned;
	}

	private void log(String message) {
		if (debugLogging) {
			Log.d(TAG, message);
		}
	}
}
