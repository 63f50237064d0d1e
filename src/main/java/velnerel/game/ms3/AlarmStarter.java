/*
 * Schedules local reminders that open AlarmPopup at a set time. Each one is kept in a preferences
 * file as JSON under "ID=<requestId>", so it can be rescheduled after a reboot, which clears
 * alarm-manager alarms. RegisterAlarm stores the entry and calls startAlarm. startAlarm drops
 * expired entries through clearAlarm and otherwise arms a wakeup alarm. onReceive replays stored
 * entries on boot, and request id 0 is never stored or scheduled.
 */
package velnerel.game.ms3;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Set;

import velnerel.game.ms3.Google.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmStarter extends BroadcastReceiver 
{
	static final String strPref = "MS3ALARM";
	
	public void onReceive(Context context, Intent intent)
	{
		if ( intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) )
		{
			restartAlarm(context);
		}
	}
	
	void restartAlarm(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(strPref, 0);
		Set<String> names = pref.getAll().keySet();
		for (String key : names)
		{
			// Keys without the "ID=" prefix are skipped. An entry that fails to parse is logged
			// and left in place.
			if ( key.startsWith("ID=") == false )
				continue;

			try
			{
				JSONObject json = new JSONObject(pref.getString(key, ""));
				startAlarm(context, json);
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}

	static void clearAlarm(Context context, int requestId)
	{
		SharedPreferences pref = context.getSharedPreferences(strPref, 0);
		String key = "ID=" + requestId;
		
		if ( pref.contains(key) )
		{
			try
			{
				JSONObject json = new JSONObject(pref.getString(key, ""));
				PendingIntent pi = AlarmPopup.buildIntent(context, requestId, json);
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				am.cancel(pi);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			// The stored entry is removed even if its JSON failed to parse and the alarm could not
			// be cancelled.
			SharedPreferences.Editor editor = pref.edit();
			editor.remove("ID=" + requestId);
			editor.apply();
		}
	}
	
	public static void startAlarm(Context context, JSONObject data) throws JSONException
	{
		if ( data.isNull(AlarmPopup.JSON_RID) )
			return;
		
		int requestId = data.getInt(AlarmPopup.JSON_RID);
		long time = data.getLong(AlarmPopup.JSON_WHEN);
		if ( requestId == 0 )
			return;
		
		Calendar cal = Calendar.getInstance();
		long currTime =  cal.getTimeInMillis();
		// A time already past removes the stored entry instead of firing late.
		if ( currTime > time )
		{
			clearAlarm(context, requestId);
			return;
		}

		PendingIntent pi = AlarmPopup.buildIntent(context, requestId, data);
		AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling first makes a repeat call with the same id replace the earlier alarm rather
		// than add one.
		mAlarmManager.cancel(pi);
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, time, pi);
	}

	public static void RegisterAlarm(Context context, int requestId, String title, String message, int delaySeconds)
	{
		RegisterAlarm(context, requestId, title, message, delaySeconds, R.drawable.app_icon, R.raw.fx_drum);
	}
	
	public static void RegisterAlarm(Context context, int requestId, String title, String message, int delaySeconds, int icon, int sound)
	{
		if ( requestId == 0 )
			return;
		
		SharedPreferences pref = context.getSharedPreferences(strPref, 0);
		SharedPreferences.Editor editor = pref.edit();
		
		JSONObject data = new JSONObject();
		try 
		{
			data.put(AlarmPopup.JSON_RID, requestId);
			data.put(AlarmPopup.JSON_TITLE, title);
			data.put(AlarmPopup.JSON_MSG, message);
			// The 1000L keeps the product in long; in int it would overflow past 2,147,483
			// seconds. Example: a delay of 3600 gives now + 3,600,000 ms. A negative delay gives a
			// past time, which startAlarm clears at once.
			data.put(AlarmPopup.JSON_WHEN, Calendar.getInstance().getTimeInMillis() + delaySeconds * 1000L);
			data.put(AlarmPopup.JSON_ICON, icon);
			data.put(AlarmPopup.JSON_SOUND, sound);
			
			editor.putString("ID=" + requestId, data.toString());
			// commit writes synchronously, so the entry is saved before the alarm is armed.
			editor.commit();
			startAlarm(context, data);
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// This clears every notification the app has posted, not only the one for this id.
		mNotificationManager.cancelAll();
	}
}
