/*
 * Full-screen activity that shows an alarm or push message described by JSON, waking the screen
 * and appearing over the lock screen. buildIntent packs the JSON into a one-shot pending intent.
 * onCreate parses it back, and showDialog checks the user's notification switch, plays a vibration
 * or sound, posts a status-bar notification when there is no game view, then fills the layout. A
 * parse failure or a disabled switch ends the activity at once; otherwise it closes itself after
 * ten seconds.
 */
package velnerel.game.ms3;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import velnerel.game.ms3.Google.MainActivity;
import velnerel.game.ms3.Google.R;
import velnerel.lib.GameView;

import org.json.JSONObject;

public class AlarmPopup extends Activity
{
	NotificationManager mNotificationManager;

	public static final String JSON_RID		= "RID";
	public static final String JSON_WHEN	= "When";
	public static final String JSON_TITLE	= "title";
	public static final String JSON_MSG 	= "message";
	public static final String JSON_ICON	= "icon";
	public static final String JSON_SOUND	= "sound";

	/**
	 * The id becomes the request code. Pending intents match on request code and intent but not on
	 * extras, so AlarmStarter can rebuild one with the same id to cancel or replace a scheduled
	 * alarm.
	 */
	public static PendingIntent buildIntent(Context context, int id, JSONObject json)
	{
		Intent intent = new Intent(context, AlarmPopup.class);
		intent.putExtra("json", json.toString()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(context, id, intent , PendingIntent.FLAG_ONE_SHOT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features and theme must be set before super.onCreate and setContentView, so this
		// block runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//*****************************************
		KeyguardManager kgm = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// While the keyguard is locked, a fullscreen no-title theme is used.
		if(kgm != null && kgm.inKeyguardRestrictedInputMode())
			setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
       getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		
		try
		{
			// A missing extra, bad JSON, a missing key or the disabled-switch exception from
			// showDialog all end the activity here, before the timeout is scheduled.
			JSONObject data = new JSONObject(b.getString("json"));
			showDialog(data);
		}
		catch (Exception e)
		{
			finish();
			return;
		}
		//*****************************************

		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run()
			{
				finish();
			}
		}, 10000);
	}

	void showDialog(JSONObject data) throws Exception
	{
		final int iconId = data.getInt(JSON_ICON);
		int sound = data.getInt(JSON_SOUND);
		String title = data.getString(JSON_TITLE);
		final String text = data.getString(JSON_MSG);
		
		// Any icon other than the app icon counts as mail, which picks the bit of the notification
		// switch that is checked.
		boolean isMail = (iconId != R.drawable.app_icon);
		if ( !GcmIntentService.IsEnabled(this, isMail) )
		{
			throw new Exception();
		}
		
		doEffect(sound);

		// With no game view, the message is also left in the status bar.
		if ( MainActivity.mGameView == null)
		{
			showNotification(iconId, title, text);
		}
		
		setContentView(R.layout.alarm);
		((TextView)findViewById(android.support.v4.R.id.title)).setText(title);
		((TextView)findViewById(android.support.v4.R.id.text)).setText(text);
		ImageView img = (ImageView)findViewById(R.id.image); 
		if ( img != null )
			img.setImageResource(iconId);
		
		//버튼 설정
		Button OKbutton = (Button)findViewById(R.id.dialogButtonOK);
		if ( OKbutton != null )
		{
			OKbutton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					// This cancels the notification from showNotification, matched by the same
					// text tag and icon id.
					if ( mNotificationManager != null )
						mNotificationManager.cancel(text, iconId);
					
					Intent newint = new Intent(AlarmPopup.this, MainActivity.class);
					// REORDER_TO_FRONT brings an existing game activity forward instead of
					// stacking a new one.
					newint.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(newint);
					finish();
				}
			});
		}

		Button CancelButton = (Button)findViewById(R.id.dialogButtonCancel);
		if ( CancelButton != null )
		{
			CancelButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					finish();
				}
			});
		}
	}
	
	void showNotification(int iconId, String title, String text)
	{
		if ( mNotificationManager == null )
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0 , new Intent(this, MainActivity.class), 0);
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
		.setSmallIcon(iconId)
		.setContentTitle(title)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
		.setContentText(text);

		mBuilder.setContentIntent(contentIntent);
		// Tag and id identify the notification, so the same text and icon replace an earlier one.
		mNotificationManager.notify(text, iconId, mBuilder.build());
	}
	
	void doEffect(int mSound)
	{
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		try 
		{ 
			switch (am.getRingerMode()) 
			{ 
			case AudioManager.RINGER_MODE_VIBRATE: 
				// Vibration starts at once: 300 ms on, 100 off, 200 on, 100 off, 100 on. The -1
				// plays it once. In silent mode neither branch runs, and any failure is ignored so
				// the dialog still shows.
				long[] pattern = { 0, 300, 100, 200, 100, 100 }; // OFF/ON/OFF/ON... 
				v.vibrate(pattern, -1);
				break; 
	
			case AudioManager.RINGER_MODE_NORMAL:
				GameView.playEffect(this, mSound, 100);
				break; 
			}
		} 
		catch (Exception e){}
	}
}
