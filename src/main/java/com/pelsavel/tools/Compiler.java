/*
 * Compiles the project's Java sources into class files in out with the Eclipse batch compiler, for
 * Java 1.6 against the platform jar. The classpath is src, gen and every jar in libs. A main class
 * name given to the constructor limits the compile to that one file; otherwise the whole src
 * directory is compiled. exec returns 0 when the compile succeeds, 3 when it reports errors and 99
 * if anything is thrown.
 */
package com.pelsavel.tools;

import android.app.Activity;

import com.pelsavel.App;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.eclipse.jdt.internal.compiler.batch.Main;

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
		
		// A dotted name becomes a source path, e.g. "com.foo.Main" gives <src>com/foo/Main.java. A
		// name ending in ".java" is used unchanged.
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
		
		// One element per argument, so paths with spaces stay whole.
		ArrayList<String> argl = new ArrayList<String>();
		argl.add("-verbose");
		argl.add("-deprecation");
		argl.add("-extdirs");
		// An empty value passes no extension directories.
		argl.add("");
		argl.add("-proc:none");
		argl.add("-1.6");
		argl.add("-source");
		argl.add("1.6");
		argl.add("-target");
		argl.add("1.6");
		argl.add("-bootclasspath");
		// The platform jar takes the place of the boot classpath, so Android classes resolve from
		// it.
		argl.add(mSDKLib);
		StringBuilder argb = new StringBuilder();
		// Builds, for example, "<src>:<gen>:/x/libs/a.jar:/x/libs/b.jar". With no jars the string
		// ends with the colon after gen.
		argb.append(mSrcDir).append(":").append(mGenDir).append(":");
		File[] extlibs = new File(mExtLibsDir).listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.getName().endsWith(".jar");
			}});
		// listFiles returns null when libs is missing, so the directory is created and no jars are
		// added.
		if (extlibs == null) 
		{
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
		argl.add("-classpath");
		argl.add(argb.toString());
		argl.add("-d");
		argl.add(mDestDir);
		if (mMainClass != null)
		{
			argl.add(mMainClass);
		}
		else
		{
			argl.add(mSrcDir);
		}
		
		System.err.println("compile args: " + argl);
		
		String[] args = argl.toArray(new String[0]);

		try
		{
			t = System.currentTimeMillis();			
			// The compiler writes both its normal and its error messages to mLog.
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

		// Timing and exit value go to System.out, not mLog.
		System.out.println("\nDone in " + (System.currentTimeMillis()-t)/1000 + " sec.\n");
		System.out.println("ExitValue: " + rc);

		return rc;
	}

}
