/*
 * Holds one query's verified purchases keyed by SKU and the SKUs whose details came back;
 * IabHelper.queryInventory fills both fields directly.
 */
package inappbilling.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Inventory {

	Set<String> mDetails = new HashSet<String>();
	Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public boolean hasDetails(String sku) {
		return mDetails.contains(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
