/*
 * Receives GCM broadcasts and passes only regular data messages to handleIntent. What happens next
 * depends on the isAppActive flag written by AndroidPushNotUnity.setAppState. While the app is
 * inactive, an "invite" is saved to the default SharedPreferences with isNotAvailable set, and a
 * notification that opens UnityPlayerNativeActivity is posted so checkForNotifications can deliver
 * the invite later. While the app is active, the pending flag is cleared and the message goes
 * straight to the Unity object "GoogleIAB".
 */
package com.dv.google.iap.unity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.json.JSONObject;

public class PushNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			Log.d("AndroidPushNotUnity", "onReceive");
			// Any exception raised while handling the message is caught and printed instead of
			// leaving onReceive.
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			String messageType = gcm.getMessageType(intent);
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
			{
				this.handleIntent(context, intent);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void handleIntent(Context context, Intent intent)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		// Defaults to false, so if setAppState has never run, messages are handled as if the app
		// were inactive.
		boolean bAppActive = prefs.getBoolean("isAppActive", false);

		Log.d("AndroidPushNotUnity", "handleIntent: "+bAppActive);
		
		String msgData = "";
		
		// While the app is inactive, only the "invite" type is acted on; other types are dropped.
		if(bAppActive == false)
		{
			String type = intent.getStringExtra("type");
			if(type.equals("invite")){
				String roomName = intent.getStringExtra("roomNname");
				String bootValue = intent.getStringExtra("bootValue");
				String profilePic = intent.getStringExtra("profilePic");
				String host = intent.getStringExtra("host");
				
				// These keys, including "roomNname", must match the ones checkForNotifications
				// reads, so both sides have to change together.
				edit.putBoolean("isNotAvailable", true);
				edit.putString("roomNname", roomName);
				edit.putString("bootValue", bootValue);
				edit.putString("profilePic", profilePic);
				edit.putString("host", host);
				edit.putString("type", type);
				edit.commit();
				
				Intent noteViewintent = new Intent(context, UnityPlayerNativeActivity.class);
				PendingIntent intent_pending = PendingIntent.getActivity(context,0, noteViewintent, 0);
			    
				
				Resources res = context.getResources();
				// getIdentifier returns 0 when no drawable named app_icon exists in the package.
				int resId = res.getIdentifier("app_icon", "drawable", context.getPackageName());

				String content = host+" has invited you to play Teen Patti";
				String title = "Teen Patti";
				
				Notification n  = new Notification.Builder(context).setSmallIcon(resId).setTicker(content).setWhen(System.currentTimeMillis())
						.setContentTitle(title).setContentText(content).setContentIntent(intent_pending).build();
				// This assignment replaces the flags set by build(); FLAG_AUTO_CANCEL dismisses
				// the notification when it is tapped.
				n.flags = Notification.DEFAULT_SOUND | Notification.FLAG_AUTO_CANCEL;
				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Using the fixed ID 0 means each new invite replaces the previous notification,
				// just as the stored fields hold only one invite.
				notificationManager.notify(0, n); 
			}
		}
		else{
			// Clears any invite stored while the app was inactive, so checkForNotifications will
			// not send it again.
			edit.putBoolean("isNotAvailable", false);
			edit.commit();
			
			String type = intent.getStringExtra("type");
			if(type.equals("invite")){
				String roomName = intent.getStringExtra("roomNname");
				String bootValue = intent.getStringExtra("bootValue");
				String profilePic = intent.getStringExtra("profilePic");
				String host = intent.getStringExtra("host");
				
				
				try{
					JSONObject json = new JSONObject();
					json.put("roomName", roomName);
					json.put("host", host);
					json.put("bootValue", bootValue);
					json.put("profilePic", profilePic);
					json.put("type", type);

					msgData = json.toString();
				}
				catch (Exception e) {
				}
			}
			else if(type.equals("command")){
				String action = intent.getStringExtra("action");
				// Command and notification messages are sent as "type+value"; for example, type
				// "command" with action "x" gives "command+x".
				msgData = type +"+"+ action;
			}
			else if(type.equals("notification")){
				String extraData = intent.getStringExtra("data");
				msgData = type +"+"+ extraData;
			}
			// An unrecognized type, or an invite whose JSON fails to build, leaves msgData empty,
			// and that empty message is still sent.
			UnityPlayer.UnitySendMessage("GoogleIAB", "onNotificationReceived", msgData);
		}
	}

}
