/*
 * Packs the project's resource package, classes.dex, the non-Java files under src and the jars
 * under libs into an unsigned APK in bin with the SDK apkbuilder. The constructor creates any
 * missing libs, bin and out directories. exec returns the tool's own exit code, or 99 if anything
 * is thrown, and writes the elapsed time and exit value to the log.
 */
package com.pelsavel.tools;

import android.app.Activity;

import com.android.sdklib.build.ApkBuilderMain;
import com.pelsavel.App;

import java.io.File;
import java.io.PrintWriter;

public class ApkBuilder
{
	private String mBinOutFile, mResFile, mClassDxFile;
	private String mSrcDir, mLibsDir, mBinDir, mOutDir;
	
	private PrintWriter mLog;
  
	/** Public constructor. Creates task.*/
	public ApkBuilder(String projectName, PrintWriter log, Activity act)
	{
		mSrcDir = new App(act).getStartDir() + "projects/" + projectName + "/src/";
		mLibsDir = new App(act).getStartDir() + "projects/" + projectName + "/libs/";
		mBinDir = new App(act).getStartDir() + "projects/" + projectName + "/bin/";
		mOutDir = new App(act).getStartDir() + "projects/" + projectName + "/out/";
		
		if (!new File(mLibsDir).exists()) new File(mLibsDir).mkdirs();
		if (!new File(mBinDir).exists()) new File(mBinDir).mkdirs();
		if (!new File(mOutDir).exists()) new File(mOutDir).mkdirs();
		
		mBinOutFile = mBinDir + projectName + ".apk.unsigned";
		// These are out/<project>.apk.res and out/classes.dex, the same paths that Aapt and
		// DxCreator write.
		mResFile = mOutDir + projectName + ".apk.res";
		mClassDxFile = mOutDir + "classes.dex";
		
		mLog = log;
	}

	/** Executes the apkbuilder tool. Status is written to the log writer.
	 */
	public synchronized int exec()
	{
		long t = 0;
		int rc = 0;

		try
		{
			// One element per argument, so paths with spaces stay whole.
			String[] args = { mBinOutFile, "-u", "-z", mResFile, "-f", mClassDxFile,
					"-rf", mSrcDir, "-rj", mLibsDir, "-nf", mLibsDir };

			t = System.currentTimeMillis();
			System.out.println("apk...");

			rc = ApkBuilderMain.main(args);
		}
		catch (Throwable e)
		{
			// 99 marks a thrown failure, kept apart from the codes the tool returns.
			rc = 99;
			mLog.println("Error occurred!\n" + e.getMessage());
			e.printStackTrace();
		}

		// Integer division truncates, so 1999 ms is shown as "1 sec".
		mLog.println("Done in " + (System.currentTimeMillis()-t)/1000 + " sec.");
		mLog.println("ExitValue: " + rc);
	    
		return rc;
	}
}
