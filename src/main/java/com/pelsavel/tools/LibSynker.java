package com.pelsavel.tools;

import android.content.Context;

import com.pelsavel.App;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Looks up which platform library jars are present in the lib directory.
 */
public class LibSynker
{
	/**
	 * Names of the ".jar" files in the lib directory, with the extension kept, e.g.
	 * "2.3_level9.jar", so they compare directly with App.LIBS_JAR_NAME. Known jars come first in
	 * App.LIBS_JAR_NAME order (rising API level, which plain name order would break: "2.3.3" sorts
	 * before "2.3_"), then any others by name. Empty when the directory is missing.
	 * 
	 * @param ctx
	 *            context used to find the lib directory
	 * @return sorted jar file names
	 */
	public static ArrayList<String> getAvAPIs(Context ctx)
	{
		ArrayList<String> rez = new ArrayList<String>();
		File[] files = new File(new App(ctx).getLibDir()).listFiles();
		// listFiles() gives null when the directory does not exist.
		if (files == null) return rez;

		for (File f : files)
			if (f.isFile() && f.getName().endsWith(".jar")) rez.add(f.getName());
		final List<String> known = Arrays.asList(App.LIBS_JAR_NAME);
		Collections.sort(rez, new Comparator<String>() {
			public int compare(String a, String b)
			{
				int ia = known.indexOf(a), ib = known.indexOf(b);
				if (ia < 0) ia = known.size();
				if (ib < 0) ib = known.size();
				return (ia != ib ? ia - ib : a.compareTo(b));
			}
		});
		return rez;
	}
}
