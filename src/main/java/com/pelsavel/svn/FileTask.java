/*
 * Updates a working copy, commits it, or collects its commit items in the background, with a
 * progress dialog shown meanwhile. Parameters are positional: params[0] is a File for update and
 * collect, or an SVNCommitPacket for commit. A commit takes its message at params[1]. A Repository
 * placed after these switches to the SVNProvider overloads that use its credentials. On failure,
 * an "Auth" message opens a connect dialog that reruns the task, and a "locked" message starts a
 * cleanup. A successful collect opens a commit dialog.
 */
package com.pelsavel.svn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelsavel.R;
import com.pelsavel.svn.model.Repository;
import com.pelsavel.ui.SVNCommitDialog;
import com.pelsavel.ui.SVNRepositoryDialog;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.SVNCommitPacket;

public class FileTask extends AsyncTask<Object, Void, Object> {

	public static final int OPER_UPDATE = 0;
	public static final int OPER_COMMIT = 1;
	public static final int OPER_COLLECT = 2;
	
	private Activity act;
	private ProgressDialog dialog;
	private String err;
	private int oper;
	
	public FileTask(Activity act, int oper) {
		super();
		this.act = act;
		this.oper = oper;
	}
	
	@Override
	protected void onPreExecute() {
		dialog = ProgressDialog.show(act, "", act.getString(R.string.pleas_wait), true);
	}

	@Override
	protected Object doInBackground(Object... params) {
		// file is both input and result: collect replaces it with the SVNCommitPacket, while
		// update and commit return the object they were given, so onPostExecute always receives
		// something it can cast.
		Object file = params[0];
		try {
			switch (oper) {
			case OPER_UPDATE:
				
				if (params.length > 1) {
					SVNProvider.getInstance().update((File) file, (Repository)params[1]);
				}
				else {
					SVNProvider.getInstance().update((File) file);
				}
				break;
				
			case OPER_COMMIT:
				// The threshold is 2 rather than 1 because the commit message occupies params[1].
				if (params.length > 2) {
					SVNProvider.getInstance().commit((SVNCommitPacket) file, (String)params[1], (Repository)params[2]);
				}
				else {
					SVNProvider.getInstance().commit((SVNCommitPacket) file, (String)params[1]);
				}
				break;
			case OPER_COLLECT:
				if (params.length > 1) {
					file = SVNProvider.getInstance().collect(new File[] {(File) file}, (Repository) params[1]);
				}
				else {
					file = SVNProvider.getInstance().collect(new File[] {(File) file});
				}
				
				break;
				
			}
		}
		catch(SVNException e) {
			e.printStackTrace();
			err = e.getMessage();
		}
		return file;
	}

	@Override
	protected void onPostExecute(final Object file) {
		if (err != null) {
			dialog.dismiss();
			Toast.makeText(act, err, Toast.LENGTH_LONG).show();
			// The reaction is chosen by matching substrings of the exception text, so a message
			// containing neither "Auth" nor "locked" produces only the toast.
			if (err.contains("Auth")) {
				SVNRepositoryDialog dialog = new SVNRepositoryDialog(act, act.getResources().getString(R.string.connect), new SVNRepositoryDialog.EventListener() {
					
					@Override
					public void onConnected(Repository result) {
						// The rerun passes (file, result), so params.length becomes 2 and the
						// repository overload runs. For example, an update that failed on
						// credentials is retried once the user connects. Commits are not rerun
						// because their packet is disposed below.
						if (oper != OPER_COMMIT) {
							new FileTask(act, oper).execute(file, result);
						}
					}

					@Override
					public void onCancel() {
						
					}
				});
				dialog.show();
				
			}
			else if (err.contains("locked")) {
				// Cleanup runs on a plain thread, so the UI thread is not blocked and no result is
				// reported.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							SVNProvider.getInstance().cleanup((File) file);
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
			
			// The packet from a failed commit is disposed here and cannot be reused.
			if (oper == OPER_COMMIT) {
				try {
					((SVNCommitPacket)file).dispose();
				} catch (SVNException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			dialog.dismiss();
			switch (oper) {
			case OPER_UPDATE:
				Toast.makeText(act, R.string.update_success, Toast.LENGTH_LONG).show();
				break;
			case OPER_COMMIT:
				Toast.makeText(act, R.string.commit_success, Toast.LENGTH_LONG).show();
				break;
			case OPER_COLLECT:
				SVNCommitPacket packets = (SVNCommitPacket)file;
				// The commit dialog opens only when at least one commit item was collected. With
				// none, nothing is shown.
				if (packets.getCommitItems().length > 0) {
					final SVNCommitDialog commitDialog = new SVNCommitDialog(act, packets);
					commitDialog.show();
				}
				break;
			}
		}
	}
	
	
}
