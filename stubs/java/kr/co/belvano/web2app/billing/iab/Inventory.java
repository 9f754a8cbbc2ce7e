// Stand-in for the in-app billing helper's Inventory: the purchases the store holds as owned (bought, not yet consumed).
package kr.co.belvano.web2app.billing.iab;

import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> purchases) {
		this.purchases = purchases;
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
