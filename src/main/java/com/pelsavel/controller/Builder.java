/*
 * Builds an Android package for one project off the UI thread in five ordered steps: aapt,
 * compile, dx, package build and signing. Each step writes a section header to the project's
 * build.log and advances a five-step progress dialog. A positive exit code from any step throws,
 * which skips the remaining steps, and the exception is kept in m_error. onPostExecute reads
 * m_error and shows a result dialog. On failure its positive button opens build.log in
 * HEditorActivity; on success it hands bin/<project>.apk to the package installer.
 */
package com.pelsavel.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelsavel.App;
import com.pelsavel.HEditorActivity;
import com.pelsavel.R;
import com.pelsavel.tools.Aapt;
import com.pelsavel.tools.ApkBuilder;
import com.pelsavel.tools.ApkSigner;
import com.pelsavel.tools.DxCreator;

import java.io.File;
import java.io.PrintWriter;

/*
	Method doInBackground() does the build job.
*/

public class Builder extends AsyncTask<Object,Integer,Object> {
	
	/**
	 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after the background
	 * work finishes.
	 */
	private Exception m_error = null;
	private Activity mAct;		
	private String mProject,mTarget;
	private ProgressDialog mProgressDialog;
	/**
	 * Kept as a field so the button listeners, created before the dialog exists, can dismiss it.
	 */
	private AlertDialog rezdialog;
	/**
	 * Exit code of the last step that ran; it starts at 99 before any step returns.
	 */
	private int rez;
	
	public Builder(Activity act,String project,String target){
		mAct=act;		
		mProject=project;
		mTarget=target;
	}

	protected void onPreExecute() {    
        mProgressDialog = new ProgressDialog(mAct);
        mProgressDialog.setMessage(mAct.getResources().getString(R.string.msg_building));
        mProgressDialog.setCancelable(false);     
        // One tick per completed step, so the bar reaches 5 only after signing succeeds.
        mProgressDialog.setMax(5);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.show();                         
        super.onPreExecute();
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		PrintWriter log=null;
		try {
			//init log
			rez=99;
			// If the log file cannot be opened, the exception is caught below and log stays null,
			// so no step runs.
			log = new PrintWriter(new File(new App(mAct).getProjectsDir()+mProject+"/build.log"));			
			log.println("========== Aapt ==========");			

			//init console tasks
			Aapt aapt=new Aapt(mProject, mTarget, log, mAct);
			//stop if init failed
			if (!aapt.isInitialized()) throw new Exception("aapt is not initialized!");

			//do aapt
			rez = aapt.exec();
			// Only positive codes fail; zero or a negative code lets the chain continue.
			if (rez > 0) throw new Exception("aapt error code "+rez);
			mProgressDialog.setProgress(1);
			
			//do compile				
			log.println("========== Compile ==========");
			com.pelsavel.tools.Compiler compiler = new com.pelsavel.tools.Compiler(mTarget, mProject, log,mAct);
			rez = compiler.exec();
			if (rez > 0) throw new Exception("compile error code "+rez);
			mProgressDialog.setProgress(2);
			
			//do dx
			log.println("========== Dx ==========");
			DxCreator dx = new DxCreator(mProject, log, mAct);
			rez = dx.exec();
			if (rez > 0) throw new Exception("dex error code "+rez);
			mProgressDialog.setProgress(3);
			
			//do build
			log.println("========== Build ==========");
			ApkBuilder builder = new ApkBuilder(mProject, log, mAct);
			rez = builder.exec();
			if (rez > 0) throw new Exception("build error code "+rez);
			mProgressDialog.setProgress(4);
							
			//do sign				
			log.println("========== Sign ==========");
			ApkSigner signer = new ApkSigner(mProject, log, mAct);
			rez = signer.exec();
			if (rez > 0) throw new Exception("sign error code "+rez);
			mProgressDialog.setProgress(5);
		} 
		catch (Exception e) {
			e.printStackTrace();
			// The only signal of failure; onPostExecute branches on it, since the returned value
			// is always null.
			m_error = e;
		}
		finally {
			// log is still null when the log file could not be opened.
			if (log!=null){
				log.flush();
				log.close();
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		mProgressDialog.dismiss();
		int rezMessId;
		int nextButtonLabelId;
		DialogInterface.OnClickListener next; 
		
		if (m_error != null) { 
			m_error.printStackTrace();
			rezMessId=R.string.msg_compileerr;
			nextButtonLabelId=R.string.lbl_showLog;
			next=new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//show build log
						Intent i=new Intent();
						i.setClass(mAct, HEditorActivity.class);
						// The same path that doInBackground wrote to, so the editor shows the log
						// of this build.
						i.putExtra(HEditorActivity.FILE_NAME, new App(mAct).getProjectsDir()+mProject+"/build.log");
						mAct.startActivity(i);						
						rezdialog.dismiss();
				}
			};
		} else {
			rezMessId=R.string.msg_ok;
			nextButtonLabelId=R.string.lbl_installnew;
			next=new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//install apk
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					// For project "Demo" this is the projects directory followed by
					// "Demo/bin/Demo.apk".
					intent.setDataAndType(Uri.fromFile(new File(new App(mAct).getProjectsDir()+mProject+"/bin/"+mProject+".apk")), "application/vnd.android.package-archive");
					mAct.startActivity(intent);
					rezdialog.dismiss();
				}
			};
		}					
		AlertDialog.Builder b=new AlertDialog.Builder(mAct);
		b.setTitle(R.string.lbl_result)
		.setCancelable(false)
		.setMessage(rezMessId)
		.setPositiveButton(nextButtonLabelId,next)
		.setNegativeButton(R.string.lbl_finish, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//cancel
				rezdialog.dismiss();
			}
		});
		// Assigned before show, so any button click already finds rezdialog set.
		rezdialog=b.create();
		rezdialog.show();	
	}
}
