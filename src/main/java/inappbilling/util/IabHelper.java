/*
 * Wraps the Play Store billing service, API version 3, for in-app items. startSetup binds the
 * service and reports whether billing is supported; every later call goes through the bound
 * mService. A purchase has two halves. launchPurchaseFlow starts the store's buy screen and saves
 * a request code and listener. handleActivityResult, which the caller must forward from its
 * activity, matches and clears them. Each purchase read from the store passes verify, which checks
 * its RSA signature against the game's public key before it becomes a Purchase. Inventory queries
 * and consumes block, so their async forms run on a new thread and post results to the main
 * looper.
 */
package inappbilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// The Play Store's billing service, API version 3, for "inapp" items.
public class IabHelper {

	/**
	 * Response codes the helper reports. ERROR also covers its own failures, such as a
	 * RemoteException or a signature that fails to verify.
	 */
	public static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ERROR = 6;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private Context mContext;
	private String mBase64PublicKey;
	/**
	 * Async results are posted here, so listeners run on the main thread whatever thread did the
	 * work.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set in onServiceConnected and cleared on disconnect; every store call goes through it.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Request code of the purchase in flight, so handleActivityResult can ignore other activities'
	 * results.
	 */
	private int mRequestCode;
	/**
	 * Listener of the one purchase in flight; cleared on delivery so each result is reported once.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mBase64PublicKey = base64PublicKey;
	}

	/**
	 * The listener hears at once when the bind fails, or otherwise from onServiceConnected once
	 * the service is up.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Asks about API 3 with "inapp" items; 0 means supported, and a remote failure
					// counts as ERROR.
					response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				} catch (RemoteException e) {
					response = ERROR;
				}
				listener.onIabSetupFinished(new IabResult(response, "Billing v3 support: " + response));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		// setPackage limits the bind to the com.android.vending package.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so dispose does not unbind a connection that was never bound.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "No billing service"));
		}
	}

	/**
	 * A second call does nothing, since the connection is nulled after unbinding.
	 */
	public void dispose() {
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		try {
			// Empty developer payload. The returned bundle carries RESPONSE_CODE and, when that is
			// OK, BUY_INTENT.
			Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", "");
			int response = buy.getInt("RESPONSE_CODE");
			if (response != OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			// Saved before the sender starts, so the result that later reaches
			// handleActivityResult can be matched.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(((PendingIntent) buy.getParcelable("BUY_INTENT")).getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// Any exception, such as a RemoteException or a missing BUY_INTENT, reaches the
			// listener as ERROR with its text.
			listener.onIabPurchaseFinished(new IabResult(ERROR, "Purchase not launched: " + e), null);
		}
	}

	/**
	 * Returns early for any other request code or when no purchase is pending.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (requestCode != mRequestCode || listener == null)
			return;
		mPurchaseListener = null;
		// A non-OK result code or missing data counts as a cancel; otherwise the store's
		// RESPONSE_CODE is used, defaulting to OK. For example, RESULT_OK with RESPONSE_CODE 0
		// goes on to verify.
		int response = resultCode != Activity.RESULT_OK || data == null ? USER_CANCELED : data.getIntExtra("RESPONSE_CODE", OK);
		// verify gives null for a bad signature and also for JSON lacking productId or
		// purchaseToken.
		Purchase purchase = response == OK ? verify(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")) : null;
		if (response == OK && purchase == null)
			response = ERROR; // not signed by the game's key
		listener.onIabPurchaseFinished(new IabResult(response, purchase != null ? "Success" : "Purchase failed: " + response), purchase);
	}

	// The purchase if the game's key verifies its signature, else null.
	private Purchase verify(String json, String signature) {
		// Any failure, including a bad key, bad Base64, null data or malformed JSON, is swallowed
		// and yields null.
		try {
			// SHA1withRSA over the JSON's bytes in the platform charset, using an X.509 public key
			// given in Base64.
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mBase64PublicKey, Base64.DEFAULT))));
			verifier.update(json.getBytes());
			if (verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
				return new Purchase(json);
		} catch (Exception e) {
		}
		return null;
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		try {
			Inventory inv = new Inventory();
			// A null continuation token reads only the first page of owned items.
			Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
			check(owned.getInt("RESPONSE_CODE"));
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Data and signatures are paired by index. Purchases that fail verify are dropped, and
			// a later purchase of the same SKU replaces an earlier one.
			for (int i = 0; i < data.size(); i++) {
				Purchase purchase = verify(data.get(i), signatures.get(i));
				if (purchase != null)
					inv.mPurchases.put(purchase.getSku(), purchase);
			}
			if (querySkuDetails) {
				// Details are requested for every verified owned SKU plus any moreSkus.
				ArrayList<String> skus = new ArrayList<String>(inv.mPurchases.keySet());
				if (moreSkus != null)
					skus.addAll(moreSkus);
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", skus);
				Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", query);
				check(details.getInt("RESPONSE_CODE"));
				// Only each detail's productId is kept, so hasDetails tells just whether the store
				// returned that SKU.
				for (String detail : details.getStringArrayList("DETAILS_LIST"))
					inv.mDetails.add(new JSONObject(detail).getString("productId"));
			}
			return inv;
		} catch (RemoteException | JSONException e) {
			// Remote and JSON failures become an IabException with ERROR.
			throw new IabException(new IabResult(ERROR, e.toString()));
		}
	}

	/**
	 * Turns any non-OK response into an IabException carrying that code.
	 */
	private static void check(int response) throws IabException {
		if (response != OK)
			throw new IabException(new IabResult(response, "Inventory query failed: " + response));
	}

	/**
	 * Queries with details but no extra SKUs; on failure the listener gets a null inventory along
	 * with the failing result.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result = new IabResult(OK, "Inventory");
				Inventory inv = null;
				try {
					inv = queryInventory(true, null);
				} catch (IabException e) {
					result = e.getResult();
				}
				final IabResult finalResult = result;
				final Inventory finalInv = inv;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInv);
					}
				});
			}
		}).start();
	}

	/**
	 * Consumes by the purchase's token. A RemoteException becomes ERROR, and the message reads
	 * like "Consumed chips_10k: 0".
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response;
				try {
					response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					response = ERROR;
				}
				final IabResult result = new IabResult(response, "Consumed " + purchase.getSku() + ": " + response);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}
}
