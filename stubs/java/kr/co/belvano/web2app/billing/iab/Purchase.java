// Stand-in for the in-app billing helper's Purchase: one purchase, read from the JSON data the store reports for it.
package kr.co.belvano.web2app.billing.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String originalJson;
	private final String sku;
	private final String developerPayload;

	Purchase(String originalJson) throws JSONException {
		JSONObject json = new JSONObject(originalJson);
		this.originalJson = originalJson;
		this.sku = json.getString("productId");
		this.developerPayload = json.optString("developerPayload");
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}
}
