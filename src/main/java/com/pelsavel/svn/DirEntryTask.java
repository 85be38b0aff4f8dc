/*
 * Runs one of three repository operations on a background thread through the shared SVNProvider,
 * with a progress dialog shown meanwhile. The constructor's oper code picks the operation, and
 * only the first DirEntry argument is used. On the UI thread, onPostExecute either shows the
 * captured error message or passes the result to the listener. Only loading a path produces a
 * list; checkout and delete pass null to the listener when they succeed.
 */
package com.pelsavel.svn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.pelsavel.R;
import com.pelsavel.svn.model.DirEntry;

import java.util.List;

import org.tmatesoft.svn.core.SVNException;

public class DirEntryTask extends AsyncTask<DirEntry, Void, List<DirEntry> > {

	public static final int OPER_LOAD_PATH = 0;
	public static final int OPER_CHECKOUT = 1;
	public static final int OPER_DELETE = 2;
	
	public interface OnPostExecuteListener {
		public void onPostExecute(List<DirEntry> result);
	}
	
	private Activity act;
	private OnPostExecuteListener onPostExecuteListener;
	private ProgressDialog dialog;
	/**
	 * Set on the worker thread when an SVNException is caught and read in onPostExecute; while it
	 * is non-null the listener is skipped.
	 */
	private String err;
	/**
	 * An oper value outside the three constants matches no case, so the task returns null and
	 * records no error.
	 */
	private int oper;
	
	public DirEntryTask(Activity a, OnPostExecuteListener postExec, int oper) {
		super();
		act = a;
		onPostExecuteListener = postExec;
		this.oper  = oper;
	}
	
	@Override
	protected void onPreExecute() {
		// The dialog is created only if none exists yet.
		if (dialog == null) {
			dialog = ProgressDialog.show(act, "", act.getString(R.string.pleas_wait), true);
		}
	}

	@Override
	protected List<DirEntry> doInBackground(DirEntry... params) {
		
		try {
			switch (oper) {
			case OPER_LOAD_PATH:
				DirEntry path = params[0];
				return SVNProvider.getInstance().getDir(path);
				
			case OPER_CHECKOUT:
				path = params[0];
				SVNProvider.getInstance().checkOut(path, act);
				break;
				
			case OPER_DELETE:
				path = params[0];
				SVNProvider.getInstance().delete(path, "delete entry");
				break;
			}
		}
		catch (SVNException e) {
			e.printStackTrace();
			err = e.getMessage();
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(List<DirEntry> result) {
		try {
			// The progress dialog is dismissed first, so it closes on both the error path and the
			// success path.
			dialog.dismiss();

			if (err  != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle("Error");
				builder.setMessage(err);
				builder.setCancelable(true);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {                
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();				
			}
			else {
				if (onPostExecuteListener != null) {
					onPostExecuteListener.onPostExecute(result);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
}
