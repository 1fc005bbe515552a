/*
 * Connects push notifications to the Unity object "GoogleIAB" through UnitySendMessage.
 * registerForPushNotification gets a GCM registration ID and reports success or failure to Unity.
 * setAppState stores an isAppActive flag in the default SharedPreferences, and
 * PushNotificationReceiver reads that flag to choose between posting a system notification and
 * forwarding the message at once. checkForNotifications picks up an invite that the receiver
 * stored while the app was inactive and sends its fields to Unity as JSON.
 */
package com.dv.google.iap.unity;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

import org.json.JSONObject;

public class AndroidPushNotUnity {

	protected static final String TAG = "AndroidPushNotUnity";

	/**
	 * Created on the first registration and reused by later calls.
	 */
	GoogleCloudMessaging gcm;
	private Handler handler;

	public void registerForPushNotification(final String senderID){
		// gcm.register does blocking network I/O, so it runs on a new thread, and the Unity
		// callbacks are sent from that thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(gcm == null)
					gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity);
				String regID = "";
				try {
					regID = gcm.register(senderID);
					Log.d(TAG, "GCM Reg success: " + regID );
					UnityPlayer.UnitySendMessage("GoogleIAB", "onPushNoticatinRegisterSuccess", regID);
				} catch (IOException e) {
					// On IOException Unity gets the literal "error" instead of an ID.
					regID = "error";
					UnityPlayer.UnitySendMessage("GoogleIAB", "onPushNoticatinRegisterFailed", regID);
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void setAppState(boolean active){
		Log.d(TAG, "setAppState: " + active);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("isAppActive", active);
		// commit writes synchronously, so the receiver sees the new flag as soon as this returns.
		edit.commit();
	}

	public void checkForNotifications(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		boolean bNotAvailable = prefs.getBoolean("isNotAvailable", false);
		if(bNotAvailable)
		{
			SharedPreferences.Editor edit = prefs.edit();
			// The flag is cleared before anything is sent, so a second call sends nothing until
			// the receiver stores another invite; keys that are absent read as "", so the JSON
			// always has all five fields.
			edit.putBoolean("isNotAvailable", false);
			edit.commit();

			String roomName = prefs.getString("roomNname", "");
			String bootValue = prefs.getString("bootValue", "");
			String profilePic = prefs.getString("profilePic", "");
			String host = prefs.getString("host", "");
			String type = prefs.getString("type", "");
			try{
				JSONObject json = new JSONObject();
				json.put("roomName", roomName);
				json.put("host", host);
				json.put("bootValue", bootValue);
				json.put("profilePic", profilePic);
				json.put("type", type);

				String data = json.toString();
				Log.d(TAG, data);
				UnityPlayer.UnitySendMessage("GoogleIAB", "onNotificationReceived", data);
			}
			catch (Exception ex)
			{
			}

		}
	}
}
