/*
 * Robolectric tests that drive GoogleIAPUnity and AndroidPushNotUnity against the in-memory
 * PlayStore and check the messages sent to Unity. setUp starts the game activity, binds a fresh
 * store, and makes a new key pair whose public half the game passes as its key. Purchases are
 * played through UnityExample.purchase. Only a store given the matching private key produces
 * purchases that verify.
 */
package com.dv.google.iap.unity;

import static com.dv.google.iap.unity.UnityExample.answer;
import static com.dv.google.iap.unity.UnityExample.await;
import static com.dv.google.iap.unity.UnityExample.purchase;
import static com.dv.google.iap.unity.UnityExample.push;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.android.vending.billing.PlayStore;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

	/**
	 * Alternating keys and values, as UnityExample.push expects.
	 */
	private static final String[] INVITE = {"type", "invite", "roomNname", "Royal", "bootValue", "1000", "profilePic", "asha.png", "host", "Asha"};
	private static final String NOTE = "GoogleIAB.onNotificationReceived: ";
	/**
	 * The exact line the plugin must send for INVITE, compared as a whole string.
	 */
	private static final String INVITE_JSON = NOTE + "{\"roomName\":\"Royal\",\"host\":\"Asha\",\"bootValue\":\"1000\",\"profilePic\":\"asha.png\",\"type\":\"invite\"}";

	private KeyPair keys;
	private String key;
	private PlayStore store;
	/**
	 * JUnit makes a new test object for each test, so each test gets fresh instances.
	 */
	private GoogleIAPUnity iap = new GoogleIAPUnity();
	private AndroidPushNotUnity push = new AndroidPushNotUnity();

	@Before
	public void setUp() throws Exception {
		keys = UnityExample.newKeys();
		key = UnityExample.publicKey(keys);
		UnityExample.startGame();
		store = UnityExample.connectStore();
	}

	@Test
	public void paidConsumableIsBoughtAndConsumed() throws Exception {
		// The store now completes purchases, signing them with the game's private key.
		store.sell(keys.getPrivate());
		iap.purchaseItem(key, "chips_10k", true);
		purchase();
		// Only these two messages, setup before purchase. The empty store list shows the
		// consumable was consumed right after the purchase.
		assertEquals(Arrays.asList("GoogleIAB.onIABSetupSuccess: ", "GoogleIAB.onIAPSuccess: chips_10k"), UnityPlayer.messages);
		assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void paidItemIsOwnedUntilConsumed() throws Exception {
		store.sell(keys.getPrivate());
		// Not consumable, so it stays owned: isItemPurchased answers "true" until consumeProduct,
		// then "false".
		iap.purchaseItem(key, "remove.ads", false);
		purchase();
		assertEquals("remove.ads", answer("onIAPSuccess"));
		assertEquals("true", isItemPurchased("remove.ads"));
		iap.consumeProduct(key, "remove.ads");
		assertNotNull(await("onIABConsumeFinished"));
		assertEquals("false", isItemPurchased("remove.ads"));
	}

	/**
	 * Clears earlier messages so await sees only this query's answer.
	 */
	private String isItemPurchased(String sku) throws InterruptedException {
		UnityPlayer.messages.clear();
		iap.isItemPurchased(key, sku);
		return await("onIsItemPurchasedResult");
	}

	@Test
	public void purchasesThatFailSellNothing() throws Exception {
		iap.purchaseItem(key, "chips_10k", true); // unpaid: backed out, quietly
		// The helper activity closed, and answer("onIAP") matches any onIAP message by prefix, so
		// none was sent.
		assertTrue(purchase().isFinishing());
		assertNull(answer("onIAP"));

		// The store refuses an empty SKU with code 4, which must surface as onIAPFailed.
		iap.purchaseItem(key, "", true);
		purchase();
		assertNotNull(answer("onIAPFailed"));

		// Cleared so the earlier onIAPFailed is not counted again.
		UnityPlayer.messages.clear();
		store.sell(UnityExample.newKeys().getPrivate()); // not the game's key
		iap.purchaseItem(key, "chips_10k", false);
		purchase();
		assertNotNull(answer("onIAPFailed"));
		// IabHelper.verify rejects the signature, turning the store's OK into a failure.
		assertNull(answer("onIAPSuccess"));

		// Makes the billing bind fail, so setup must report onIABSetupFailure.
		shadowOf(UnityPlayer.currentActivity.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		iap.purchaseItem(key, "chips_10k", true);
		purchase();
		assertNotNull(answer("onIABSetupFailure"));
	}

	@Test
	public void registersOnlyANumericSender() throws Exception {
		push.registerForPushNotification("1234567890");
		assertNotNull(await("onPushNoticatinRegisterSuccess"));
		// The stub GCM register rejects an empty sender, and the plugin answers "error".
		push.registerForPushNotification("");
		assertEquals("error", await("onPushNoticatinRegisterFailed"));
	}

	@Test
	public void inviteInBackgroundIsNotifiedAndCollectedOnce() {
		// false marks the app as in background, so the push must become a system notification.
		push.setAppState(false);
		push(INVITE);
		Notification notification = shadowOf((NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Asha has invited you to play Teen Patti", shadowOf(notification).getContentText().toString());
		// Called twice, yet only one message is expected: the stored invite is handed over once.
		push.checkForNotifications();
		push.checkForNotifications();
		assertEquals(Arrays.asList(INVITE_JSON), UnityPlayer.messages);
	}

	@Test
	public void pushesInForegroundGoStraightToUnity() {
		push.setAppState(true);
		push(INVITE);
		push("type", "command", "action", "refresh");
		push("type", "notification", "data", "bonus");
		// In foreground each push goes straight to Unity; command and notification pushes arrive
		// as type plus action or data, joined by "+".
		assertEquals(Arrays.asList(INVITE_JSON, NOTE + "command+refresh", NOTE + "notification+bonus"), UnityPlayer.messages);
	}
}
