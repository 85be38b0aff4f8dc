/*
 * Runs the aapt "package" step for one project through a native library. The constructor derives
 * every path from the app's start directory and creates the log, gen, out and assets directories.
 * It loads the native library only if those directories exist and no earlier instance has loaded
 * it. exec joins the aapt arguments into one tab-separated string and calls the native entry point
 * with two log file paths. It then copies those two files into the caller's log writer, stdout
 * first, then stderr.
 */
package com.pelsavel.tools;

import android.app.Activity;

import com.pelsavel.App;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;

public class Aapt
{
	private String mResDir, mAssetsDir, mManifest, mSDKLib, mOut;
	private String mLogDir, mGenDir, mOutDir;
	
	private PrintWriter mLog;
	
	/**
	 * Shared by all instances and set only after a successful load, so a failed load is tried
	 * again by the next constructor.
	 */
	private static boolean bInitialized = false;
	
	/** Public constructor. Creates task.*/
	public Aapt(String projectName, String targetName, PrintWriter log, Activity act)
	{
		mLog = log;
		
		String base = new App(act).getStartDir();
		
		mLogDir = base + ".log/";
		mGenDir = base + "projects/" + projectName + "/gen/";
		mOut = base + "projects/" + projectName + "/out/" + projectName + ".apk.res";
		mOutDir = base + "projects/" + projectName + "/out/";
		
		mSDKLib = base + "libs/" + targetName + ".jar";
		mResDir = base + "projects/" + projectName + "/res/";
		mAssetsDir = base + "projects/" + projectName + "/assets/";
		
		mManifest = base + "projects/" + projectName + "/AndroidManifest.xml";
		
		// On a directory failure the constructor returns here, so this instance skips the library
		// load.
		if (!createDirs()) return;
		
		if (!bInitialized) 
			initNative();
	}
	
	/**
	 * Checks log, gen, out and assets in that order and creates any missing one with its parents.
	 * It stops at the first failure, prints the path to stderr and returns false; directories made
	 * before that stay in place.
	 */
	private boolean createDirs()
	{
		File f = new File(mLogDir);
		boolean ok = f.exists();
		if (!ok)
		{
			ok = f.mkdirs();
		}
		if (!ok)
		{
			System.err.println("error creating directory " + mLogDir);
			return false;
		}
		
		f = new File(mGenDir);
		ok = f.exists();
		if (!ok)
		{
			ok = f.mkdirs();
		}
		if (!ok)
		{
			System.err.println("error creating directory " + mGenDir);
			return false;
		}
		
		f = new File(mOutDir);
		ok = f.exists();
		if (!ok)
		{
			ok = f.mkdirs();
		}
		if (!ok)
		{
			System.err.println("error creating directory " + mOutDir);
			return false;
		}
		
		f = new File(mAssetsDir);
		ok = f.exists();
		if (!ok)
		{
			ok = f.mkdirs();
		}
		if (!ok)
		{
			System.err.println("error creating directory " + mAssetsDir);
			return false;
		}
		
		return true;
	}
	
	private void initNative()
	{
		try
		{
			System.loadLibrary("aaptcomplete");
			bInitialized = true;
		}
		catch(Exception | UnsatisfiedLinkError e)
		{
			e.printStackTrace();
		}
	}
  
	/** Executes the aapt command using JNI.<br>
	 * Output will be stored in file ".log/native_std(err|out).txt."
	 */
	public synchronized int exec()
	{
		StringBuilder args = new StringBuilder();
		
		// The arguments become one string with a tab before each item, starting with a tab before
		// "p", e.g. "\tp\t-mvf\t-J\t<gen>\t...\t-F\t<out>.apk.res".
		args.append("\t").append("p").append("\t");
		args.append("-mvf").append("\t");
		args.append("-J").append("\t").append(mGenDir).append("\t");
		args.append("-M").append("\t").append(mManifest).append("\t");
		args.append("-S").append("\t").append(mResDir).append("\t");
		args.append("-A").append("\t").append(mAssetsDir).append("\t");
		args.append("-I").append("\t").append(mSDKLib).append("\t");
		args.append("-F").append("\t").append(mOut);
		
		// The stderr path comes before the stdout path, matching the parameter order of JNImain.
		int rc = JNImain(args.toString(), mLogDir + "native_stderr.txt", mLogDir + "native_stdout.txt");

		fnGetNativeOutput();
		
		return rc;
	}

	/**
	 * Copies native_stdout.txt, then native_stderr.txt, into mLog line by line. Any exception,
	 * such as a missing file, is printed and ends the copy, so stderr is skipped if reading stdout
	 * fails.
	 */
	private void fnGetNativeOutput () 
	{
		try 
		{
			LineNumberReader lnr = new LineNumberReader(new FileReader(mLogDir + "native_stdout.txt"));
			String st = "";
			while (st != null) 
			{
				st = lnr.readLine();
				if (st != null) mLog.println(st);
			}
			lnr.close();
			
			lnr = new LineNumberReader(new FileReader(mLogDir + "native_stderr.txt"));
			st = "";
			while (st != null) 
			{
				st = lnr.readLine();
				if (st != null) mLog.println(st);
			}
			lnr.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/** Was native library actually loaded.*/
	public boolean isInitialized()
	{
		return bInitialized;
	}
	
	private native int JNImain(String commands, String stderrFile, String stdoutFile);
}
