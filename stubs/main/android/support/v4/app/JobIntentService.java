// Stand-in for the support library's JobIntentService (not in the served support-v4 r7): a
// Service that runs onHandleWork for each enqueued intent on one worker thread, off the main
// thread, and stops itself when the queue is empty.
package android.support.v4.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class JobIntentService extends Service
{
	ExecutorService worker = Executors.newSingleThreadExecutor();
	AtomicInteger nPending = new AtomicInteger();

	public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work)
	{
		// Ignores jobId, which the real class uses to schedule a job from Android 8 on.
		context.startService(new Intent(work).setClass(context, cls));
	}

	protected abstract void onHandleWork(Intent intent);

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{
		nPending.incrementAndGet();
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					onHandleWork(intent);
				}
				finally
				{
					if (nPending.decrementAndGet() == 0)
						stopSelf(startId);
				}
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		worker.shutdown();
		super.onDestroy();
	}
}
