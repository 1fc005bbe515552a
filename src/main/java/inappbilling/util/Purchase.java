/*
 * Parses a purchase's JSON, keeping productId as the SKU and purchaseToken for consuming; a
 * missing key throws JSONException.
 */
package inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private String mSku;
	private String mToken;

	public Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}
}
