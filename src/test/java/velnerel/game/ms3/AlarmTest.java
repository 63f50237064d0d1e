/*
 * Checks the full-turn alarms and the push messages, both of which end in AlarmPopup. Alarms are
 * stored as JSON under keys of the form ID=<rid> in the MS3ALARM preferences and scheduled as
 * RTC_WAKEUP alarms, which ShadowAlarmManager exposes. A boot broadcast schedules the stored
 * alarms again. Push intents pass through GcmBroadcastReceiver to a GcmIntentService that the test
 * starts by hand. The popup each one starts carries its icon, sound, title and message packed as
 * one json extra.
 */
package velnerel.game.ms3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import velnerel.device.Device;
import velnerel.game.ms3.Google.MainActivity;
import velnerel.game.ms3.Google.R;
import velnerel.lib.GcmHelper;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	Application app = RuntimeEnvironment.getApplication();

	/**
	 * The shadow of the application's alarm manager, which the tests read and clear.
	 */
	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void alarmsAreStoredScheduledClearedAndRestartedOnBoot() throws Exception {
		long t0 = System.currentTimeMillis();
		// The delay of 600 is in seconds, so the trigger is expected at t0 + 600000 ms. The 2000
		// ms tolerance covers the time spent getting here.
		AlarmStarter.RegisterAlarm(app, 7, "MS3", "Turns are full", 600);
		SharedPreferences pref = app.getSharedPreferences("MS3ALARM", 0);
		assertTrue(pref.contains("ID=7"));
		ShadowAlarmManager.ScheduledAlarm a = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, a.type);
		assertEquals(t0 + 600000, a.triggerAtTime, 2000);

		// After the shadow's list is emptied, a BOOT_COMPLETED broadcast schedules exactly the one
		// stored alarm again from the preferences.
		alarms().getScheduledAlarms().clear();
		new AlarmStarter().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(1, alarms().getScheduledAlarms().size());

		// clearAlarm removes both the stored entry and the scheduled alarm.
		AlarmStarter.clearAlarm(app, 7);
		assertFalse(pref.contains("ID=7"));
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		// An entry whose time is already 1000 ms past is dropped from the preferences and never
		// scheduled.
		JSONObject past = new JSONObject();
		past.put(AlarmPopup.JSON_RID, 8).put(AlarmPopup.JSON_WHEN, t0 - 1000);
		pref.edit().putString("ID=8", past.toString()).commit();
		AlarmStarter.startAlarm(app, past);
		assertFalse(pref.contains("ID=8"));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void theGamesFullTurnAlarmEndsInThePopup() {
		Device d = Device.start();
		// updateCommon parses this header for nation RID 3. The alarm it schedules is expected 20
		// * 180 * 1000 = 3600000 ms from now, within 2000 ms.
		velnerel.game.ms3.Google.NationInfo.RID = 3;
		velnerel.lib.MSTextFile t = new velnerel.lib.MSTextFile();
		t.create();
		t.setText("<4+3+0+280>\n", false);
		assertTrue(new velnerel.game.ms3.Google.NationInfo().updateCommon(t));
		ShadowAlarmManager.ScheduledAlarm a = alarms().getNextScheduledAlarm();
		assertEquals(System.currentTimeMillis() + 20 * 180 * 1000L, a.triggerAtTime, 2000);
		// The alarm's pending intent targets AlarmPopup, and a popup built from that intent shows
		// its OK button.
		Intent popup = shadowOf(a.operation).getSavedIntent();
		assertEquals(AlarmPopup.class.getName(), popup.getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(AlarmPopup.class, popup).setup().get().findViewById(R.id.dialogButtonOK));
	}

	/**
	 * Builds a popup intent by hand, with the icon, sound, title and message packed into one json
	 * string extra.
	 */
	Intent popupIntent(int icon, int sound) throws Exception {
		JSONObject j = new JSONObject().put(AlarmPopup.JSON_ICON, icon).put(AlarmPopup.JSON_SOUND, sound)
				.put(AlarmPopup.JSON_TITLE, "MS3").put(AlarmPopup.JSON_MSG, "Your turns are full.");
		return new Intent(app, AlarmPopup.class).putExtra("json", j.toString());
	}

	@Test
	public void popupShowsVibratesNotifiesOpensTheGameAndCloses() throws Exception {
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		MainActivity.mGameView = null;
		ActivityController<AlarmPopup> c = Robolectric.buildActivity(AlarmPopup.class, popupIntent(R.drawable.app_icon, R.raw.fx_drum)).setup();
		AlarmPopup p = c.get();
		assertEquals("MS3", ((TextView) p.findViewById(android.support.v4.R.id.title)).getText().toString());
		assertEquals("Your turns are full.", ((TextView) p.findViewById(android.support.v4.R.id.text)).getText().toString());
		assertTrue(shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// Exactly one notification is posted alongside the popup.
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		// OK starts MainActivity and finishes the popup.
		p.findViewById(R.id.dialogButtonOK).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		assertTrue(p.isFinishing());

		// A second popup left alone is not finishing at first, but it finishes within 10 s of
		// main-looper time.
		AlarmPopup q = Robolectric.buildActivity(AlarmPopup.class, popupIntent(R.drawable.app_icon, R.raw.fx_drum)).setup().get();
		assertFalse(q.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(q.isFinishing());

		// war and mail alarms turned off in the options
		GcmIntentService.setNotificationType(app, false, false);
		// With both kinds turned off, the popup finishes as soon as it is set up.
		assertTrue(Robolectric.buildActivity(AlarmPopup.class, popupIntent(R.drawable.app_icon, R.raw.fx_drum)).setup().get().isFinishing());
	}

	Intent push(String collapseKey) {
		// A push intent with the text A letter. Its collapse_key picks the kind of alarm, and when
		// the key is absent no popup starts.
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("text", "A letter");
		if (collapseKey != null)
			i.putExtra("collapse_key", collapseKey);
		return i;
	}

	/** The push intent through the receiver and the service, to the popup it starts, or null. */
	Intent deliver(Intent i) throws Exception {
		// The receiver is expected to start the service, which the test then builds and runs
		// through onStartCommand itself.
		new GcmBroadcastReceiver().onReceive(app, i);
		Intent work = shadowOf(app).getNextStartedService();
		GcmIntentService s = Robolectric.buildService(GcmIntentService.class, work).create().get();
		s.onStartCommand(work, 0, 1);
		// the work runs off the main thread and releases the wake lock when done
		for (int n = 0; n < 300 && GcmBroadcastReceiver.activeWakeLocks.size() > 0; n++)
			Thread.sleep(10);
		assertEquals(0, GcmBroadcastReceiver.activeWakeLocks.size());
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void pushMessagesReachThePopupWithTheirSound() throws Exception {
		// Mail plays fx_zzing and Notice plays fx_drum. The message arrives as the pushed text
		// followed by a space.
		Intent mail = deliver(push("Mail"));
		JSONObject j = new JSONObject(mail.getStringExtra("json"));
		assertEquals(R.raw.fx_zzing, j.getInt(AlarmPopup.JSON_SOUND));
		assertEquals("A letter ", j.getString(AlarmPopup.JSON_MSG));
		assertEquals(R.raw.fx_drum, new JSONObject(deliver(push("Notice")).getStringExtra("json")).getInt(AlarmPopup.JSON_SOUND));
		// Without a collapse key no activity is started, so deliver returns null.
		assertNull(deliver(push(null)));
		// a message naming a string the app lacks still arrives, with its text alone
		Intent unknown = deliver(push("Mail").putExtra("asid", "no_such_string"));
		assertEquals("A letter ", new JSONObject(unknown.getStringExtra("json")).getString(AlarmPopup.JSON_MSG));
	}

	@Test
	public void pushRegistrationIsKeptUntilTheVersionChanges() throws Exception {
		Device d = Device.start();
		// Start registers in the background and stores registration_id in the GCM preferences. A
		// new helper finds that id and reuses it as regid while appVersion still matches.
		d.until(() -> app.getSharedPreferences("GCM", 0).contains("registration_id"), 5000);
		SharedPreferences gcm = app.getSharedPreferences("GCM", 0);
		String id = gcm.getString("registration_id", "");
		assertTrue(id.length() > 0);
		assertTrue(new GcmHelper(d.activity, "YOUR_GP_PROJECT_NUMBER").getRegisterationID());
		assertEquals(id, GcmHelper.regid);
		// Setting appVersion to 0 makes the next call register again, and the stored id changes.
		gcm.edit().putInt("appVersion", 0).commit();
		new GcmHelper(d.activity, "YOUR_GP_PROJECT_NUMBER").getRegisterationID();
		d.until(() -> !id.equals(app.getSharedPreferences("GCM", 0).getString("registration_id", id)), 5000);
		assertNotEquals(id, gcm.getString("registration_id", ""));
	}
}
