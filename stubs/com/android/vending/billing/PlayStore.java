// Stand-in for the Play Store's billing service, in memory: it sells nothing until a test calls sell(key).
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {

	private final Context context;
	private PrivateKey signingKey;
	private final Map<String, String> purchases = new LinkedHashMap<String, String>(), signatures = new LinkedHashMap<String, String>();

	public PlayStore(Context context) {
		this.context = context;
	}

	public void sell(PrivateKey signingKey) {
		this.signingKey = signingKey;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
		ArrayList<String> details = new ArrayList<String>();
		// Answers for every SKU asked, with only productId; the Play Store returns only products
		// it knows, with price and title.
		for (String sku : skus.getStringArrayList("ITEM_ID_LIST"))
			details.add("{\"productId\":" + JSONObject.quote(sku) + "}");
		Bundle answer = answer(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
		if (sku.isEmpty())
			return answer(4);
		// Without sell, the screen only reports user canceled (1), where the Play Store would show
		// its payment dialog.
		Intent screen = new Intent(context, PurchaseScreen.class).putExtra("RESPONSE_CODE", 1);
		if (signingKey != null) try { // sold
			String token = sku + "." + System.nanoTime();
			String data = new JSONObject().put("orderId", token).put("packageName", packageName).put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("purchaseToken", token).toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(signingKey);
			signer.update(data.getBytes());
			String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
			purchases.put(token, data);
			signatures.put(token, signature);
			screen.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
		} catch (Exception e) {
			throw new RemoteException(e.toString());
		}
		Bundle answer = answer(0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = answer(0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchases.values()));
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures.values()));
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		signatures.remove(purchaseToken);
		return purchases.remove(purchaseToken) == null ? 8 : 0;
	}

	private static Bundle answer(int response) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", response);
		return answer;
	}

	// Its result carries the store's answer.
	public static class PurchaseScreen extends Activity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setResult(getIntent().getIntExtra("RESPONSE_CODE", 1) == 0 ? RESULT_OK : RESULT_CANCELED, new Intent().putExtras(getIntent()));
			finish();
		}
	}
}
