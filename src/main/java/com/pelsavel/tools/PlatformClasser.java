package com.pelsavel.tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Lists the classes of a platform jar. There is one instance per jar path, and each reads its jar
 * once, on first use, and keeps the names.
 */
public class PlatformClasser
{
	private static HashMap<String, PlatformClasser> instances = new HashMap<String, PlatformClasser>();

	private String mJarPath;

	private ArrayList<String> mClasses;

	private PlatformClasser(String jarPath)
	{
		mJarPath = jarPath;
	}

	/**
	 * Returns the shared instance for the jar, creating it on first request.
	 * 
	 * @param jarPath
	 *            path of the jar, may be null
	 * @return instance for that path
	 */
	public static synchronized PlatformClasser getInstance(String jarPath)
	{
		PlatformClasser pc = instances.get(jarPath);
		if (pc == null)
		{
			pc = new PlatformClasser(jarPath);
			instances.put(jarPath, pc);
		}
		return pc;
	}

	/**
	 * Fully qualified class names in the jar, with nested classes joined by '.', e.g.
	 * "android.view.View.OnClickListener". Anonymous classes are left out. A null, missing or
	 * unreadable jar gives an empty list, and is tried again on the next call, so a jar downloaded
	 * later is still seen. The returned list is the kept one, so callers must not change it.
	 * 
	 * @return class names in jar order
	 */
	public synchronized ArrayList<String> getPlatformClasses()
	{
		if (mClasses == null) mClasses = readClasses();
		return (mClasses == null ? new ArrayList<String>() : mClasses);
	}

	/**
	 * Returns null when the jar cannot be read.
	 */
	private ArrayList<String> readClasses()
	{
		if (mJarPath == null || !new File(mJarPath).isFile()) return null;

		ArrayList<String> rez = new ArrayList<String>();

		ZipFile zf = null;
		try
		{
			zf = new ZipFile(mJarPath);
			Enumeration<? extends ZipEntry> en = zf.entries();
			while (en.hasMoreElements())
			{
				String name = en.nextElement().getName();
				if (!name.endsWith(".class")) continue;
				name = name.substring(0, name.length() - ".class".length());
				if (isAnonymous(name)) continue;
				rez.add(name.replace('/', '.').replace('$', '.'));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			rez = null;
		}
		finally
		{
			if (zf != null)
			{
				try
				{
					zf.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return rez;
	}

	/**
	 * True when a part after a '$' starts with a digit, as in "a/B$1" or "a/B$1$C".
	 */
	private static boolean isAnonymous(String name)
	{
		int i = name.indexOf('$');
		while (i >= 0)
		{
			if (i + 1 < name.length() && Character.isDigit(name.charAt(i + 1))) return true;
			i = name.indexOf('$', i + 1);
		}
		return false;
	}
}
