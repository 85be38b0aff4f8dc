/*
 * Converts the compiled classes in out and every entry in libs into out/classes.dex with the dx
 * tool. exec returns dx's own exit code, or 99 if anything is thrown, and logs the elapsed seconds
 * and the exit value.
 */
package com.pelsavel.tools;

import android.app.Activity;

import com.pelsavel.App;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

public class DxCreator
{
	private String mClassDir, mOut, mLibDir;
	
	private PrintWriter mLog;
  
	/** Public constructor. Creates task.*/
	public DxCreator(String projectName, PrintWriter log, Activity act)
	{
		mClassDir = new App(act).getStartDir() + "projects/" + projectName + "/out/";
		mLibDir = new App(act).getStartDir() + "projects/" + projectName + "/libs/";
		// The dex file is written into the same out directory it reads classes from; ApkBuilder
		// picks it up there.
		mOut = mClassDir + "classes.dex";
		
		mLog = log;
	}

	/** Executes the dx tool. Status is written to the log writer.
	 */
	public synchronized int exec()
	{
		long t = 0;
		int rc = 0;

		try
		{
			File[] libs = new File(mLibDir).listFiles();
			// A missing libs directory means no library inputs.
			if (libs == null) libs = new File[0];

			// One element per argument, so paths with spaces stay whole.
			ArrayList<String> argl = new ArrayList<String>();
			argl.add("--dex");
			argl.add("--output=" + mOut);
			argl.add(mClassDir);
			// Every entry in libs is passed, not only jars.
			for (File l: libs) argl.add(l.getAbsolutePath());
			String[] args = argl.toArray(new String[0]);

			t = System.currentTimeMillis();

			rc = com.android.dx.command.Main.main(args);
		}
		catch (Throwable e)
		{
			rc = 99;
			mLog.println("Error occurred!\n" + e.getMessage());
			e.printStackTrace();
		}

		mLog.println("Done in " + (System.currentTimeMillis()-t)/1000 + " sec.");
		mLog.println("ExitValue: " + rc);
	    
		return rc;
	}
}
