/*
 * A short-lived activity that runs a single purchase. onCreate reads the key, item ID and
 * consumable flag from the intent that GoogleIAPUnity.purchaseItem builds. init sets up IabHelper
 * on the main looper, and a successful setup leads to purchaseItem, then to consumePurchase for
 * consumable items. Each completed path reports to the Unity object "GoogleIAB" and calls
 * finish(), which disposes the helper. onActivityResult must forward results to the helper, or the
 * purchase listener never fires.
 */
package com.dv.google.iap.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import inappbilling.util.IabHelper;
import inappbilling.util.IabResult;
import inappbilling.util.Purchase;

public class GoogleIABActivity extends Activity {

	protected static final String TAG = "GoogleIBPUnity";
	/**
	 * Static, so all instances of this activity share it; init sets it and the runnable posted by
	 * finish() clears it.
	 */
	public static IabHelper mHelper;
	private Handler handler;
	
	private String mBase64Key;
	private boolean mIsConsumable;
	private String mItemId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("GoogleIAPUnity", "===============onCreate===============");
		super.onCreate(savedInstanceState);
		handler = new Handler(Looper.getMainLooper());
		
		final Intent intent = getIntent();
		mBase64Key = intent.getStringExtra("base64Key");
		mItemId = intent.getStringExtra("itemId");
		// If the extra is absent, the item is treated as consumable.
		mIsConsumable = intent.getBooleanExtra("isConsumable",true);
		
		init();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (mHelper != null) {
			Log.d("GoogleIAPUnity", "onActivityResult: " + resultCode );
			// Passes the purchase screen's result to the helper, which in turn calls the
			// OnIabPurchaseFinishedListener registered in purchaseItem.
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void finish() {
		
		// Disposal runs on the main looper after any messages already queued there, and
		// super.finish() is called without waiting for it.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if(mHelper!=null)mHelper.dispose();
                mHelper = null;				
			}
		});
		
		super.finish();
	}
	
	public void init(){
		handler.post(new Runnable() {		
			@Override
			public void run() {
				try {
					mHelper = new IabHelper(GoogleIABActivity.this,
							mBase64Key);

					mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

						@Override
						public void onIabSetupFinished(IabResult result) {
							if (!result.isSuccess()) {
								// Problem setting up in-app billing: result
								UnityPlayer.UnitySendMessage("GoogleIAB", "onIABSetupFailure", result.getMessage());
								
								Log.d(TAG, "Problem setting up In-app Billing: "
										+ result);
								finish();
							} else {
								UnityPlayer.UnitySendMessage("GoogleIAB", "onIABSetupSuccess", "");
								
								Log.d(TAG, "IAB is fully set up! ");
								
								// The purchase starts only after setup succeeds; a failed setup
								// sends onIABSetupFailure and closes the activity.
								purchaseItem();
							}
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public void purchaseItem(){
		// The request code 10001 given to launchPurchaseFlow is the code the helper matches when
		// the result comes back through onActivityResult.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Launch the Purchase#
				mHelper.launchPurchaseFlow(GoogleIABActivity.this,
						mItemId, 10001,
						new IabHelper.OnIabPurchaseFinishedListener() {

							@Override
							public void onIabPurchaseFinished(
									IabResult result, Purchase info) {
								if (result.isFailure()) {
									// A user cancellation still finishes the activity but sends
									// Unity no failure message.
									if(result.getResponse() != IabHelper.USER_CANCELED){
										UnityPlayer.UnitySendMessage("GoogleIAB", "onIAPFailed", result.getMessage());
									}
									Log.d(TAG, "GoogleIAB FAILED "
											+ result.getMessage());
									 finish();
								}
								if (result.isSuccess()) {
									Log.d(TAG, "GoogleIAP onIAPSuccess");
									// For a consumable item, success is reported only after
									// consumption completes; for a non-consumable item, the SKU is
									// sent right away.
									if(mIsConsumable)
										consumePurchase(info);
									else {
										UnityPlayer.UnitySendMessage("GoogleIAB", "onIAPSuccess", info.getSku());
										finish();
									}
										
								}

							}
						});
			}
		});
	}
	
	private void consumePurchase(Purchase p)
	{
		// On failure Unity gets onIAPFailed with the result message; on success it gets
		// onIAPSuccess with the consumed purchase's SKU. Either way the activity finishes.
		mHelper.consumeAsync(p,
				new IabHelper.OnConsumeFinishedListener() {

					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						// Consume Finished,
						if (result.isFailure()) {
							// Handle error
							Log.d(TAG, "Problem consuming purchase "
									+ result);
							UnityPlayer.UnitySendMessage("GoogleIAB", "onIAPFailed", result.getMessage());
							finish();
						}
						
						if (result.isSuccess()) {
							// Handle successful Consumption
							UnityPlayer.UnitySendMessage("GoogleIAB", "onIAPSuccess", purchase.getSku());
							Log.d(TAG, "Consume purchase SUCCESS");
							finish();
						}
					}
				});
	}
}
