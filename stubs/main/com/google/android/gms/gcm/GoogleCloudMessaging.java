// Stand-in for Google Play services' GoogleCloudMessaging (a service, not on Maven Central):
// reads the message type the way a push intent carries it and registers with a local id.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	Context context;

	GoogleCloudMessaging(Context context)
	{
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context);
	}

	// A push intent names its type in "message_type"; a plain message carries none.
	public String getMessageType(Intent intent)
	{
		String strType = intent.getStringExtra("message_type");
		return strType == null ? MESSAGE_TYPE_MESSAGE : strType;
	}

	public String register(String... senderIds) throws IOException
	{
		if (senderIds.length == 0 || senderIds[0].length() == 0)
			throw new IOException("SERVICE_NOT_AVAILABLE");
		return senderIds[0] + ":" + UUID.randomUUID();
	}
}
