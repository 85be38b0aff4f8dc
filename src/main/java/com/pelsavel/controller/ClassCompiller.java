/*
 * Rebuilds the project that contains a file open in HEditorActivity, using the same five-step
 * chain as the full build, and moves the editor to the first reported error. The constructor
 * derives the project name from the file path. It takes the build target from preferences, falling
 * back to the first jar in the lib directory. doInBackground runs the chain with progress only
 * when both are known, and public check() runs it synchronously without the dialog. On failure
 * onPostExecute scans build.log for the error and calls selectErrString with its line number and
 * text.
 */
package com.pelsavel.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelsavel.App;
import com.pelsavel.HEditorActivity;
import com.pelsavel.R;
import com.pelsavel.tools.Aapt;
import com.pelsavel.tools.ApkBuilder;
import com.pelsavel.tools.ApkSigner;
import com.pelsavel.tools.DxCreator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;

/*
	Method doInBackground() does the compiling job.
*/
public class ClassCompiller extends AsyncTask<Object,Integer,Object> {
	
	private Exception m_error = null;	
	private HEditorActivity mAct;		
	private String mProject,mTarget,classFile;
	private ProgressDialog mProgressDialog;
	private int rez;
	
	public ClassCompiller(HEditorActivity act,String class2compile){
		mAct=act;
		classFile=class2compile;
		
		
		// Example: projects directory "/sd/projects/" and file "/sd/projects/Demo/src/A.java" give
		// "Demo/src/A.java", so mProject is "Demo"; without a slash mProject stays null.
		String tmp=class2compile.replace(new App(act).getProjectsDir(), ""); //remove Project dir
		if(tmp.indexOf("/")>=0){
			mProject=tmp.substring(0,tmp.indexOf("/")); //keep the first path segment (project name)
		
			String[] list = new File(new App(act).getLibDir()).list();
			// With no libraries mTarget stays null, so doInBackground skips the build and
			// onPostExecute shows nothing.
			if (list==null || list.length==0) {
				Toast.makeText(mAct, R.string.msg_errlib, Toast.LENGTH_LONG).show();
			} else {
				SharedPreferences settings = act.getSharedPreferences(App.PREF_BUILD, Context.MODE_PRIVATE);
				// For a first entry "android-8.jar" the default target is "android-8"; File.list
				// does not guarantee which name comes first.
				String defTarget=list[0].replace(".jar", "");
				mTarget=settings.getString(mProject+App.PREF_TARGET_SUFFIX, defTarget);
			}
		}
	}

	protected void onPreExecute() {    
        mProgressDialog = new ProgressDialog(mAct);
        mProgressDialog.setMessage(mAct.getResources().getString(R.string.msg_building));
        mProgressDialog.setCancelable(false);     
        mProgressDialog.setMax(5);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.show();                         
        super.onPreExecute();
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		
		// When either value is missing nothing runs and m_error stays null.
		if (mProject!=null && mTarget!=null) {
		try {
			check(true);
		} 
		catch (Exception e) {
			e.printStackTrace();
			m_error = e;
		}
		}
		return null;
	}
	
	/**
	 * Runs on the caller's thread without touching the progress dialog, and lets any step failure
	 * propagate.
	 */
	public void check() throws Exception {
		check(false);
	}

	private void check(boolean showProgress) throws Exception{
		//init log
		rez=99;
		// Opened before the try, so a failure to create the file propagates without reaching the
		// finally block.
		PrintWriter log = new PrintWriter(new File(new App(mAct).getProjectsDir()+mProject+"/build.log"));			
		try {
			log.println("========== Aapt ==========");			

			//init console tasks
			Aapt aapt=new Aapt(mProject, mTarget, log, mAct);
			//stop if init failed
			if (!aapt.isInitialized()) throw new Exception("aapt is not initialized!");

			//do aapt
			rez = aapt.exec();
			if (rez > 0) throw new Exception("aapt error code "+rez);
			if(showProgress)mProgressDialog.setProgress(1);
		
			//do compile				
			log.println("========== Compile ==========");
			com.pelsavel.tools.Compiler compiler = new com.pelsavel.tools.Compiler(mTarget, mProject, log,mAct);
			rez = compiler.exec();
			if (rez > 0) throw new Exception("compile error code "+rez);
			if(showProgress)mProgressDialog.setProgress(2);
		
			//do dx
			log.println("========== Dx ==========");
			DxCreator dx = new DxCreator(mProject, log, mAct);
			rez = dx.exec();
			if (rez > 0) throw new Exception("dex error code "+rez);
			if(showProgress)mProgressDialog.setProgress(3);
		
			//do build
			log.println("========== Build ==========");
			ApkBuilder builder = new ApkBuilder(mProject, log, mAct);
			rez = builder.exec();
			if (rez > 0) throw new Exception("build error code "+rez);
			if(showProgress)mProgressDialog.setProgress(4);
							
			//do sign				
			log.println("========== Sign ==========");
			ApkSigner signer = new ApkSigner(mProject, log, mAct);
			rez = signer.exec();
			if (rez > 0) throw new Exception("sign error code "+rez);
			if(showProgress)mProgressDialog.setProgress(5);	
		} finally {
			log.flush();
			log.close();
		}
	}
	
	@Override
	protected void onPostExecute(Object result) {
		mProgressDialog.dismiss();
		if (m_error != null && mProject!=null) { //errors
			m_error.printStackTrace();
			int errLine=0;
			String errLineText="";
			//find error in (projectDir)build.log
			File buildLog=new File(new App(mAct).getProjectsDir()+mProject+"/build.log");
			if(buildLog.exists()){
				try (BufferedReader br= new BufferedReader(new InputStreamReader(new FileInputStream(buildLog)))) {
					String tmp;
					ArrayList<String> lines=new ArrayList<String>();
					do{
						tmp=br.readLine();
						if(tmp!=null)lines.add(tmp);
					}while(tmp!=null);
					boolean errFound=false;
					for(int i=0;i<lines.size();i++){
						String line=lines.get(i);
						// Only the first ERROR line naming this file is used; errFound then stays
						// true.
						if(!errFound && line.contains("ERROR") && line.contains(classFile)){
							String ln=line.substring(line.indexOf("(at line ")+"(at line ".length(), line.lastIndexOf(")"));
							errLine=Integer.parseInt(ln);
							errFound=true;
						}
						// After the error line, the line just before the next "------" separator
						// is taken as the error text.
						if(errFound && line.contains("------")){
							errLineText=lines.get(i-1);
							break;
						}
					}
				} catch (Exception e) {					
					e.printStackTrace();
				} 
			}
			//show error in Editor.
			mAct.selectErrString(errLine, errLineText);						
		}else{
			// A success toast appears only when a target was found, which is when the build
			// actually ran.
			if(mTarget!=null){
				Toast.makeText(mAct, R.string.msg_ok, Toast.LENGTH_SHORT).show();
			}					
		}			
	}
	
	
}
