package com.pelsavel.tools.logcat;

import android.os.Handler;

import com.pelsavel.LogcatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the output of the device's logcat program and posts the wanted lines to a handler. Each
 * object runs logcat once: start() blocks until stop() is called from another thread or logcat
 * ends.
 */
public class Logcat
{
	private Handler mHandler;
	private Level mLevel;
	private volatile String mFilter;

	private Process mProcess;
	private boolean mStopped = false;

	/**
	 * @param handler
	 *            receives each kept line as a String in msg.obj, with what
	 *            LogcatActivity.CAT_WHAT
	 * @param level
	 *            lowest level to keep
	 */
	public Logcat(Handler handler, Level level)
	{
		mHandler = handler;
		mLevel = (level == null ? Level.V : level);
	}

	/**
	 * Only lines containing this text are kept; null or "" keeps all. Takes effect for lines read
	 * after the call.
	 */
	public void setFilter(String filter)
	{
		mFilter = filter;
	}

	/**
	 * Runs "logcat -v brief" and reads it line by line in the calling thread, so it must not be
	 * called on the UI thread. Returns when stop() is called, logcat ends or reading fails.
	 */
	public void start()
	{
		BufferedReader br = null;
		try
		{
			synchronized (this)
			{
				// stop() may already have been called before this thread got going.
				if (mStopped) return;
				// Error output is merged so it cannot fill its pipe; such lines show as V.
				mProcess = new ProcessBuilder("logcat", "-v", "brief").redirectErrorStream(true)
						.start();
				// Taken under the lock: a stop() right after it clears mProcess.
				br = new BufferedReader(new InputStreamReader(mProcess.getInputStream()), 8192);
			}
			String line;
			while (!isStopped() && (line = br.readLine()) != null)
			{
				if (isWanted(line) && !isStopped())
					mHandler.obtainMessage(LogcatActivity.CAT_WHAT, line).sendToTarget();
			}
		}
		catch (IOException e)
		{
			// Destroying the process in stop() can end the read with an exception.
			if (!isStopped()) e.printStackTrace();
		}
		finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (IOException e)
				{
				}
			}
			stop();
		}
	}

	/**
	 * Ends reading: later lines are dropped and the logcat process is destroyed, which ends a read
	 * blocked in start(). Safe to call from any thread, more than once, and before start().
	 */
	public synchronized void stop()
	{
		mStopped = true;
		if (mProcess != null)
		{
			mProcess.destroy();
			mProcess = null;
		}
	}

	private synchronized boolean isStopped()
	{
		return mStopped;
	}

	/**
	 * Keeps a line whose level is at least the chosen one and that contains the filter text.
	 */
	private boolean isWanted(String line)
	{
		if (getLevel(line).ordinal() < mLevel.ordinal()) return false;
		String filter = mFilter;
		return filter == null || filter.length() == 0 || line.contains(filter);
	}

	/**
	 * The level of a brief format line, e.g. "D/Tag( 123): msg" gives D. Lines without that prefix,
	 * such as "--------- beginning of main", count as V, as LogcatActivity shows them.
	 */
	private static Level getLevel(String line)
	{
		if (line.length() > 1 && line.charAt(1) == '/')
		{
			int i = "VDIWEF".indexOf(line.charAt(0));
			if (i >= 0) return Level.values()[i];
		}
		return Level.V;
	}
}
