/*
 * Test helpers shared with PluginTest, plus a run test that walks through the plugin's calls in
 * order, printing each call before the Unity messages it causes. Settings come from system
 * properties, with defaults. startGame and connectStore must run first: they create the game
 * activity that becomes UnityPlayer.currentActivity, and they make the in-memory PlayStore answer
 * the billing bind. Pushes and purchases are fed in through the main looper, and await polls for
 * Unity's answers for up to three seconds.
 */
package com.dv.google.iap.unity;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PlayStore;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

// Plays the game's and the device's part under Robolectric: mvn -q test -Dtest=UnityExample
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() throws Exception {
		// Each value can be overridden with -D, for example -Dsku=remove.ads.
		String sender = arg("sender", "1234567890"), host = arg("host", "Asha"), action = arg("action", "refresh");
		String key = arg("key", publicKey(newKeys())), sku = arg("sku", "chips_10k"), consumable = arg("consumable", "true");
		startGame();
		// This store is never given sell, so the purchase step below ends in the store's cancel.
		connectStore();
		AndroidPushNotUnity push = new AndroidPushNotUnity();
		GoogleIAPUnity iap = new GoogleIAPUnity();

		call("registerForPushNotification(" + sender + ")");
		push.registerForPushNotification(sender);
		// Matches both onPushNoticatinRegisterSuccess and onPushNoticatinRegisterFailed, since
		// await compares by prefix.
		await("onPushNoticatinRegister");
		call("setAppState(false); invite push from " + host);
		push.setAppState(false);
		push("type", "invite", "host", host, "roomNname", arg("roomNname", "Royal"), "bootValue", arg("bootValue", "1000"), "profilePic", arg("profilePic", "asha.png"));
		call("checkForNotifications()");
		push.checkForNotifications();
		call("setAppState(true); command push: " + action);
		push.setAppState(true);
		push("type", "command", "action", action);
		call("isItemPurchased(key, " + sku + ")");
		iap.isItemPurchased(key, sku);
		await("onIsItemPurchasedResult");
		call("purchaseItem(key, " + sku + ", " + consumable + ")");
		iap.purchaseItem(key, sku, Boolean.parseBoolean(consumable));
		purchase();
		call("consumeProduct(key, " + sku + ")");
		iap.consumeProduct(key, sku);
		await("onIABConsume");
	}

	static String arg(String name, String value) {
		return System.getProperty(name, value);
	}

	/**
	 * Clears messages so the awaits after each step see only that step's answers.
	 */
	static void call(String call) {
		System.out.println("> " + call);
		UnityPlayer.messages.clear();
	}

	static KeyPair newKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// 1024-bit RSA, used for the SHA1withRSA signatures made by the store and checked by
		// IabHelper.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	static String publicKey(KeyPair keys) {
		// NO_WRAP keeps the key on one line; IabHelper decodes it with Base64.DEFAULT.
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	static void startGame() {
		UnityPlayer.messages.clear();
		// setup runs onCreate, where the stub activity sets UnityPlayer.currentActivity.
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
	}

	static PlayStore connectStore() {
		PlayStore store = new PlayStore(RuntimeEnvironment.getApplication());
		// Registers the store as the binder Robolectric hands to bindService, so Stub.asInterface
		// finds it as a local interface.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "PlayStore"), store);
		return store;
	}

	static void push(String... fields) {
		// fields must come in key, value pairs.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < fields.length; i += 2)
			push.putExtra(fields[i], fields[i + 1]);
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		// Idling the main looper delivers the broadcast before push returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Runs the GoogleIABActivity that purchaseItem started, handing it the store screen's result.
	static GoogleIABActivity purchase() throws InterruptedException {
		// The intent purchaseItem started from the game activity, which launches
		// GoogleIABActivity.
		Intent started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
		GoogleIABActivity iab = Robolectric.buildActivity(GoogleIABActivity.class, started).setup().get();
		ShadowActivity shadow = shadowOf(iab);
		// The helper either finishes early or reaches startIntentSenderForResult.
		waitFor(() -> iab.isFinishing() || shadow.getLastIntentSenderRequest() != null);
		if (!iab.isFinishing()) {
			// The store's PurchaseScreen, which sets its result and finishes in onCreate.
			Intent screenIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			ShadowActivity screen = shadowOf(Robolectric.buildActivity(PlayStore.PurchaseScreen.class, screenIntent).setup().get());
			// Hands the screen's result back under the request code the helper used.
			shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, screen.getResultCode(), screen.getResultIntent());
			waitFor(iab::isFinishing);
		}
		return iab;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Idles the main looper every 10 ms until done or 3 s pass; a timeout does not fail, so
		// callers must check the outcome.
		for (long end = System.currentTimeMillis() + 3000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
	}

	// The first answer whose method starts so, waiting a few seconds for it.
	static String await(String method) throws InterruptedException {
		waitFor(() -> answer(method) != null);
		// Null if nothing arrived in time.
		return answer(method);
	}

	static String answer(String method) {
		// Iterates a copy, since billing threads may add messages meanwhile.
		for (String line : new ArrayList<String>(UnityPlayer.messages))
			if (line.startsWith("GoogleIAB." + method))
				return line.substring(line.indexOf(": ") + 2);
		return null;
	}
}
