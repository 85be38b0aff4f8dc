/*
 * Signs bin/<project>.apk.unsigned, the file ApkBuilder writes, into bin/<project>.apk with
 * ZipSigner in the "testkey" key mode. exec returns 0 on success or 99 if anything is thrown, and
 * logs the elapsed seconds and the exit value.
 */
package com.pelsavel.tools;

import android.app.Activity;

import com.pelsavel.App;

import java.io.PrintWriter;

import kellinwood.security.zipsigner.ZipSigner;

public class ApkSigner
{
	private String mInput, mOutput;
	
	private PrintWriter mLog;
  
	/** Public constructor. Creates task.*/
	public ApkSigner(String projectName, PrintWriter log, Activity act)
	{
		// The input and output sit side by side in bin and differ only by the ".unsigned" suffix.
		mInput = new App(act).getStartDir() + "projects/" + projectName + "/bin/" + projectName + ".apk.unsigned";
		mOutput = new App(act).getStartDir() + "projects/" + projectName + "/bin/" + projectName + ".apk";
		
		mLog = log;
	}

	/** Executes the apksigner tool. Status is written to the log writer.
	 */
	public synchronized int exec()
	{
		long t = 0;
		int rc = 0;

		try
		{
			t = System.currentTimeMillis();
			System.out.println("signing...");
			
			ZipSigner signer = new ZipSigner();
			signer.setKeymode("testkey");
			signer.signZip(mInput, mOutput);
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
