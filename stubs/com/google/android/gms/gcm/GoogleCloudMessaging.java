// Stand-in for Google's GCM client: it reaches no server; the id is made from package and sender.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * Returns at once; the real register is a blocking network call.
	 */
	public String register(String... senderIds) throws IOException {
		String id = context.getPackageName();
		for (String senderId : senderIds) {
			if (!senderId.matches("[0-9]+"))
				throw new IOException("INVALID_SENDER");
			id += ":" + senderId;
		}
		return id;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
