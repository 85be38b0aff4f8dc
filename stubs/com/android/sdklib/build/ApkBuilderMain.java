// Stand-in replacing sdklib's com.android.sdklib.build.ApkBuilderMain: main returns an exit code
// instead of calling System.exit. Only unsigned packaging is supported.
package com.android.sdklib.build;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public final class ApkBuilderMain
{
	/**
	 * Runs "apkbuilder out.apk -u [-v] [-z res.ap_] [-f classes.dex] [-rf srcdir] [-rj jar|dir]
	 * [-nf libdir]". The APK is always written unsigned. Returns 0 on success, 1 on failure.
	 */
	public static int main(String[] args)
	{
		if (args.length < 1)
		{
			System.err.println("apkbuilder: no output file given");
			return 1;
		}

		File apk = new File(args[0]);
		File res = null, dex = null;
		PrintStream verbose = null;
		List<File> srcFolders = new ArrayList<File>();
		List<File> jars = new ArrayList<File>();
		List<File> nativeFolders = new ArrayList<File>();

		try
		{
			for (int i = 1; i < args.length; i++)
			{
				String a = args[i];
				if (a.equals("-u"))
				{
					// unsigned: the only mode supported
				}
				else if (a.equals("-v"))
				{
					verbose = System.out;
				}
				else if (i + 1 < args.length && (a.equals("-z") || a.equals("-f") || a.equals("-rf")
						|| a.equals("-rj") || a.equals("-nf")))
				{
					File f = new File(args[++i]);
					if (a.equals("-z")) res = f;
					else if (a.equals("-f")) dex = f;
					else if (a.equals("-rf")) srcFolders.add(f);
					else if (a.equals("-nf")) nativeFolders.add(f);
					else if (f.isDirectory())
					{
						File[] list = f.listFiles();
						if (list != null)
							for (File j : list)
								if (j.isFile() && j.getName().toLowerCase().endsWith(".jar")) jars.add(j);
					}
					else jars.add(f);
				}
				else
				{
					System.err.println("apkbuilder: unknown argument: " + a);
					return 1;
				}
			}

			ApkBuilder builder = new ApkBuilder(apk, res, dex, null, null, verbose);
			for (File f : srcFolders) builder.addSourceFolder(f);
			for (File f : jars) builder.addResourcesFromJar(f);
			for (File f : nativeFolders)
				if (f.isDirectory()) builder.addNativeLibraries(f);
			builder.sealApk();
			return 0;
		}
		catch (Exception e)
		{
			System.err.println("apkbuilder: " + e.getMessage());
			return 1;
		}
	}
}
