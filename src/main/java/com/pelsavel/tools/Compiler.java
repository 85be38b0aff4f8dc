package com.pelsavel.tools;

import android.app.Activity;

import com.pelsavel.App;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintWriter;

import org.eclipse.jdt.internal.compiler.batch.Main;

/**
 * Runs the batch compiler over all project sources, or over one main class, and writes the class
 * files into out/.
 */
public class Compiler
{
	private String mSrcDir, mGenDir, mDestDir, mSDKLib, mMainClass, mExtLibsDir;

	private PrintWriter mLog;
	
	public Compiler(String targetName, String projectName, PrintWriter log, Activity act)
	{
		this(targetName, projectName, null, log, act);
	}
	
	public Compiler(String targetName, String projectName, String mainClassName, PrintWriter log, Activity act)
	{
		mSDKLib = new App(act).getStartDir() + "libs/" + targetName + ".jar";
		mSrcDir = new App(act).getStartDir() + "projects/" + projectName + "/src/";
		mGenDir = new App(act).getStartDir() + "projects/" + projectName + "/gen/";
		mDestDir = new App(act).getStartDir() + "projects/" + projectName + "/out/";
		mExtLibsDir = new App(act).getStartDir() + "projects/" + projectName + "/libs/";
		
		// A dotted class name becomes a source path, e.g. com.foo.Main becomes
		// src/com/foo/Main.java. A value ending in .java is used as given.
		if (mainClassName != null && !mainClassName.endsWith(".java"))
		{
			mMainClass = mSrcDir + mainClassName.replace(".", "/") + ".java";
		}
		else
		{
			mMainClass = mainClassName;
		}
		
		mLog = log;
	}

	public synchronized int exec()
	{	  
		long t = 0;
		int rc = 0;
		
		StringBuilder argb = new StringBuilder();
		argb.append("-verbose").append(" ");
		argb.append("-deprecation").append(" ");
		// Empty extension dirs, so only the boot classpath and classpath supply classes.
		argb.append("-extdirs").append(" \"\"").append(" ");
		argb.append("-proc:none").append(" ");
		argb.append("-1.6").append(" ");
		argb.append("-source").append(" ").append("1.6").append(" ");
		argb.append("-target").append(" ").append("1.6").append(" ");
		// The target's platform jar replaces the JDK boot classes.
		argb.append("-bootclasspath").append(" ").append(mSDKLib).append(" ");
		// Classpath order is src, then gen (output of aapt), then every .jar in libs, all joined
		// by colons.
		argb.append("-classpath").append(" ").append(mSrcDir).append(":").append(mGenDir).append(":");
		File[] extlibs = new File(mExtLibsDir).listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.getName().endsWith(".jar");
			}});
		if (extlibs == null) 
		{
			// A missing libs directory is created for later steps, and no jars are added.
			new File(mExtLibsDir).mkdirs();
		}
		else
		{
			for(int i = 0; i < extlibs.length; i++)
			{
				File f = extlibs[i];
				argb.append(f.getAbsolutePath());
				if (i < extlibs.length - 1) argb.append(":");
			}
		}
		argb.append(" ");
		argb.append("-d").append(" ").append(mDestDir).append(" ");
		if (mMainClass != null)
		{
			argb.append(mMainClass);
		}
		else
		{
			argb.append(mSrcDir);
		}
		
		System.err.println("compile args: " + argb.toString());
		
		String[] args = Main.tokenize(argb.toString());

		try
		{
			t = System.currentTimeMillis();			
			// Diagnostics go to mLog. rc is 0 on success, 3 on compile errors and 99 when
			// something is thrown.
			boolean ok = Main.compile(args, mLog, mLog, null);	
			if (ok)
			{
				rc = 0;
			}
			else
			{
				rc = 3;
			}
		}
		catch (Throwable e)
		{
			rc = 99;
			System.out.println("Error occurred!\n" + e.getMessage());
			e.printStackTrace();
		}

		System.out.println("\nDone in " + (System.currentTimeMillis()-t)/1000 + " sec.\n");
		System.out.println("ExitValue: " + rc);

		return rc;
	}

}
