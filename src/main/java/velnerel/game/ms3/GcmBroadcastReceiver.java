/*
 * Each push intent gets a partial wake lock and an id stored in the intent, and completion finds
 * the lock by that id. The shared id counter and lock map are only touched under the map's lock,
 * so receiving and completing may run on different threads.
 */
package velnerel.game.ms3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Hands a push intent to GcmIntentService and keeps the device awake until the service calls
 * completeWakefulIntent with the same intent.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver
{
	static final String EXTRA_WAKE_LOCK_ID = "velnerel.wakelockid";
	static final SparseArray<PowerManager.WakeLock> activeWakeLocks = new SparseArray<PowerManager.WakeLock>();
	static int nNextId = 1;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MS3:GCM");
		wl.setReferenceCounted(false);
		synchronized (activeWakeLocks)
		{
			int id = nNextId++;
			intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
			// The lock times out after 60 seconds, so a job that never completes still lets the
			// device sleep. Because it is not reference counted, one release ends it.
			wl.acquire(60 * 1000);
			activeWakeLocks.put(id, wl);
		}
		GcmIntentService.enqueueWork(context, intent);
	}

	public static boolean completeWakefulIntent(Intent intent)
	{
		// Ids start at 1, so an intent without the extra reads 0, finds no lock and returns false.
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		synchronized (activeWakeLocks)
		{
			PowerManager.WakeLock wl = activeWakeLocks.get(id);
			if (wl == null)
				return false;
			wl.release();
			activeWakeLocks.remove(id);
			return true;
		}
	}
}
