// Stand-in for the cwac-wakeful library's WakefulIntentService (not served).
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService that holds a partial wake lock from sendWakefulWork until doWakefulWork ends.
 */
public abstract class WakefulIntentService extends IntentService
{
	private static PowerManager.WakeLock sLock = null;

	public WakefulIntentService(String name)
	{
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	private static synchronized PowerManager.WakeLock getLock(Context ctxt)
	{
		if (sLock == null)
		{
			PowerManager pm = (PowerManager) ctxt.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			sLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakefulIntentService.class.getName());
			sLock.setReferenceCounted(true);
		}
		return sLock;
	}

	/** Takes the wake lock, then starts the service with the intent. */
	public static void sendWakefulWork(Context ctxt, Intent i)
	{
		getLock(ctxt).acquire();
		ctxt.startService(i);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			doWakefulWork(intent);
		}
		finally
		{
			PowerManager.WakeLock lock = getLock(this);
			if (lock.isHeld()) lock.release();
		}
	}
}
