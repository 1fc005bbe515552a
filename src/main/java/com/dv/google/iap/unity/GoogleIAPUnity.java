/*
 * The billing calls that Unity makes. purchaseItem hands the whole purchase flow to
 * GoogleIABActivity through intent extras. isItemPurchased and consumeProduct each build a new
 * IabHelper in the static mHelper and run setup. Each reports the setup outcome as
 * onIABSetupSuccess or onIABSetupFailure, then queries inventory. The first answers "true" or
 * "false" through onIsItemPurchasedResult; the second consumes the SKU's purchase and reports
 * onIABConsumeFinished. This mHelper is a separate field from GoogleIABActivity.mHelper.
 */
package com.dv.google.iap.unity;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import inappbilling.util.IabException;
import inappbilling.util.IabHelper;
import inappbilling.util.IabResult;
import inappbilling.util.Inventory;
import inappbilling.util.Purchase;

import java.util.ArrayList;

public class GoogleIAPUnity {
	
	protected static final String TAG = "GoogleIAPUnity";
	/**
	 * Replaced on each isItemPurchased or consumeProduct call; the setup and query callbacks read
	 * whatever helper the field holds when they run.
	 */
	public static IabHelper mHelper;

	public void purchaseItem(String base64Key, String itemID, boolean isConsumable){
		
		Intent intent = new Intent(UnityPlayer.currentActivity, GoogleIABActivity.class);
		intent.putExtra("itemId", itemID);
		intent.putExtra("base64Key", base64Key);
		intent.putExtra("isConsumable", isConsumable);
		// Request code 123 comes back to the current Unity activity's onActivityResult;
		// GoogleIABActivity reports the purchase to Unity itself.
		UnityPlayer.currentActivity.startActivityForResult(intent, 123);
	}

	public void isItemPurchased(String base64, String sku){
		Log.d(TAG, "isItemPurchased" );
		queryInventory(base64, sku);
	}
	
	public void consumeProduct(String base64, String sku){
		Log.d(TAG, "consumeProduct" );
		consumeSKU(base64, sku);
	}

	private void queryInventory(final String base64, final String SKU){
		// Setup starts on a new background thread, and the synchronous queryInventory call is made
		// from inside the setup callback.
		new Thread(new Runnable() {		
			@Override
			public void run() {
				Log.d(TAG, "queryInventory");
				mHelper = new IabHelper(UnityPlayer.currentActivity, base64);

				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

					@Override
					public void onIabSetupFinished(IabResult result) {
						if (!result.isSuccess()) {
							// Problem setting up in-app billing: result
							UnityPlayer.UnitySendMessage("GoogleIAB", "onIABSetupFailure", result.getMessage());
							
							Log.d(TAG, "Problem setting up In-app Billing: "
									+ result);

						} else {
							UnityPlayer.UnitySendMessage("GoogleIAB", "onIABSetupSuccess", "");
							
							Log.d(TAG, "IAB is fully set up! ");
							
							try{
								ArrayList<String> additionalSkuList = new ArrayList<String>();
							    additionalSkuList.add("chips_10k");
							    additionalSkuList.add("chips_100k");
							    additionalSkuList.add("chips_500k");
							    additionalSkuList.add("chips_1m");
							    additionalSkuList.add("chips_2.5m");
							    additionalSkuList.add("chips_10m");
							    additionalSkuList.add("remove.ads");
							    // Passing true asks for SKU details as well as purchases,
							    // including details for these seven SKUs.
							    Inventory inventory = mHelper.queryInventory(true, additionalSkuList);
							    if(inventory!=null){
							    	// The answer depends on hasDetails first: a SKU with no
							    	// details in the result gets "false" without its purchases
							    	// being checked.
							    	if(inventory.hasDetails(SKU)){
										boolean bPurchased = inventory.hasPurchase(SKU);
										if(bPurchased)
										{
											Log.d(TAG, "Item already purchased" );
											UnityPlayer.UnitySendMessage("GoogleIAB", "onIsItemPurchasedResult", "true");
										}
										else
										{
											Log.d(TAG, "Item NOT purchased" );
											UnityPlayer.UnitySendMessage("GoogleIAB", "onIsItemPurchasedResult", "false");
										}
							    	}
							    	else
									{
										Log.d(TAG, "Item not purchased" );
										UnityPlayer.UnitySendMessage("GoogleIAB", "onIsItemPurchasedResult", "false");
									}
							    }
							    else
							    {
							    	// A null inventory, like the IabException below, is only
							    	// logged, and Unity receives no onIsItemPurchasedResult.
							    	Log.d(TAG, "Inventory is NULL" );
							    }
							}
							catch (IabException iabEx)
							{
								iabEx.printStackTrace();
							}
						}
					}
				});
									
			}
		}).start();
	}

	/**
	 * Recreated on each consumeSKU call and used only to post the work to the main looper.
	 */
	private Handler handler;
	private void consumeSKU(final String base64, final String SKU){
		Log.d(TAG, "consumeSKU");
		// Unlike queryInventory, this path runs on the main looper and uses the async query and
		// consume calls.
		handler = new Handler(Looper.getMainLooper());

		handler.post(new Runnable() {		
			@Override
			public void run() {
				mHelper = new IabHelper(UnityPlayer.currentActivity, base64);

				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

					@Override
					public void onIabSetupFinished(IabResult result) {
						if (!result.isSuccess()) {
							// Problem setting up in-app billing: result
							UnityPlayer.UnitySendMessage("GoogleIAB", "onIABSetupFailure", result.getMessage());
							
							Log.d(TAG, "Problem setting up In-app Billing: "
									+ result);
						} else {
							UnityPlayer.UnitySendMessage("GoogleIAB", "onIABSetupSuccess", "");
							
							Log.d(TAG, "IAB is fully set up! ");
							mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
							    public void onQueryInventoryFinished(IabResult result,
							                                                Inventory inv) {
							    	// Consumption is tried whenever the SKU has details; if the
							    	// inventory is null or has no details for it, Unity gets no
							    	// consume message.
							    	if(inv != null && inv.hasDetails(SKU)){
										Log.d(TAG, "Item already purchased" );
										mHelper.consumeAsync(inv.getPurchase(SKU), 
												new IabHelper.OnConsumeFinishedListener() {
													
													@Override
													public void onConsumeFinished(Purchase purchase,IabResult result) 
													{
														Log.d(TAG, "Item Consumed" );
														// Unity gets the consume result's message whether
														// consumption succeeded or failed.
														UnityPlayer.UnitySendMessage("GoogleIAB", "onIABConsumeFinished", result.getMessage());
													}
												});
									}
							    }
							});
						}
					}
					});
			}
		});
	}
}
