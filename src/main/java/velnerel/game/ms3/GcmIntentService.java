/*
 * Receives push messages through a job queue and turns each into an immediate AlarmPopup.
 * onHandleIntent keeps data messages that carry a collapse_key, classes them as mail or notice,
 * checks the per-type switch stored by setNotificationType, builds the text and sends it on.
 * AlarmPopup calls IsEnabled too, so both read the same switch.
 */
package velnerel.game.ms3;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import velnerel.game.ms3.Google.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles incoming GCM messages and shows them through {@code AlarmPopup}.
 */
public class GcmIntentService extends JobIntentService
{
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;

	static final String TAG = "MS3GCM";
	
	@Override
	protected void onHandleWork(Intent intent)
	{
		onHandleIntent(intent);
	}

	public static void enqueueWork(Context context, Intent intent)
	{
		// Job id 1 is shared by all work queued for this service.
		enqueueWork(context, GcmIntentService.class, 1, intent);
	}

	protected void  onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty())
		{ // has effect of unparcelling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				String strGroup = extras.getString("collapse_key");
				if ( strGroup != null )
				{
					// Only a collapse_key equal to "Mail", ignoring case, counts as mail; any
					// other value is a notice.
					boolean isMail = strGroup.compareToIgnoreCase("Mail") == 0;

					if ( IsEnabled(this, isMail) )
					{
						String app_name = getString(R.string.app_name);
						// The text is followed by a localized string looked up by the "asid"
						// resource name. It is empty when asid is absent, empty or
						// names no string.
						String strMessage = extras.getString("text") + " " + getMessage(extras.getString("asid"));
						// Each literal pair of backslashes followed by n becomes a real line
						// break.
						strMessage = strMessage.replace("\\\\n", "\n");

						sendNotification(isMail, app_name, strMessage);
					}
				}
			}
		}
		// Release the wake lock held for this intent.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	String getMessage(String strKey)
	{
		String ret = "";
		if ( strKey != null && strKey.length() != 0 )
		{
			int id = getResources().getIdentifier(strKey, "string", getPackageName());
			if (id != 0)
				ret = getString(id);
		}
		return ret;
	}

	// Shows the message in AlarmPopup.
	private void sendNotification(boolean isMail, String app_name, String message)
	{
		JSONObject data = new JSONObject();
		try 
		{
			data.put(AlarmPopup.JSON_ICON, R.drawable.app_icon);
			// No RID or When is set, so this payload is never stored or scheduled. Mail uses a
			// different sound from notices.
			data.put(AlarmPopup.JSON_SOUND, isMail ? R.raw.fx_zzing : R.raw.fx_drum);
			data.put(AlarmPopup.JSON_TITLE, app_name);
			data.put(AlarmPopup.JSON_MSG, message);
		} 
		catch (JSONException e)
		{
			Log.e(TAG, "JSON build error");
			return;
		}

		Context context = getApplicationContext();
		Intent i = new Intent(context, AlarmPopup.class);
		i.putExtra("json", data.toString()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with ONE_SHOT; send starts the popup right away from the service.
		PendingIntent pending = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_ONE_SHOT);
		try
		{
			pending.send();
		}
		catch (PendingIntent.CanceledException e) {
		}
	}

	public static boolean IsEnabled(Context context, boolean isMail)
	{
		SharedPreferences pref = context.getSharedPreferences(TAG, 0);
		// Bit 1 enables notices and bit 2 mail, and the 0xFF default keeps both on until a choice
		// is saved. Example: setNotificationType(ctx, true, false) stores 1, so IsEnabled(ctx,
		// true) gives 1 & 2 = 0, false.
		int value = pref.getInt("fCheck", 0xFF);
		return ((value & (isMail ? 2 : 1)) != 0);
	}
	
	public static void setNotificationType(Context context, boolean isNotice, boolean isMail)
	{
		int value = ((isNotice ? 1:0) | (isMail ? 2:0));
		SharedPreferences pref = context.getSharedPreferences(TAG, 0);
    	SharedPreferences.Editor ed = pref.edit();
    	ed.putInt("fCheck", value);
    	ed.commit();
	}
}
