/*
 * Obtains a push-messaging registration ID for the app and caches it in private preferences named
 * "GCM". getRegisterationID first checks Play services availability, then reads the cached ID,
 * which counts as valid only when it was saved under the current app versionCode. If none is
 * valid, it registers on a background AsyncTask, then saves the new ID with the current
 * versionCode. The static regid holds the latest known ID for every instance. The constructor's
 * context must be an Activity whenever Play services report a user-recoverable error, since the
 * error dialog needs one.
 */
package velnerel.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class GcmHelper {
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String TAG = "GCM Demo";
	/**
	 * Static, so it is shared by all instances; it is empty until a cached or newly registered ID
	 * is known.
	 */
	public static String regid = "";

	AtomicInteger msgId = new AtomicInteger();
	Context context;
	GoogleCloudMessaging gcm;
	private String SENDER_ID = "";

	public GcmHelper(Context ctx, String sender_id) {
		context = ctx;
		SENDER_ID = sender_id;
	}

	/**
	 * Returns true as soon as Play services are present, even while background registration is
	 * still running, so regid may still be empty on return.
	 */
	public boolean getRegisterationID() {
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(context);
			regid = getRegistrationId(context);

			if (regid.isEmpty()) {
				registerInBackground();
			}

			return true;
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}

		return false;
	}

	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				// The cast throws ClassCastException if the context is not an Activity.
				GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			return false;
		}
		return true;
	}

	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}

		// A missing version entry falls back to Integer.MIN_VALUE, which differs from normal
		// versionCodes and so forces re-registration.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		// After an app update the cached ID is ignored and "" is returned, making the caller
		// register again.
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// register blocks on the network, which is why this runs in doInBackground; an
					// IOException skips the storing below and leaves regid unchanged.
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;

					sendRegistrationIdToBackend();

					// Saved together with the current versionCode so that getRegistrationId
					// accepts it on the next launch.
					storeRegistrationId(context, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				// Runs on the UI thread and only logs the outcome.
				Log.i(TAG, msg);
			}
		}.execute(null, null, null);
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Wraps the checked exception, so a failed lookup surfaces as an unchecked crash in
			// callers.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void sendRegistrationIdToBackend() {
	}

	private SharedPreferences getGcmPreferences(Context context) {
		return context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
	}
}
