package com.pelsavel.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.pelsavel.FilesActivity;
import com.pelsavel.R;
import com.pelsavel.ui.QuickAction;

import java.io.File;

/**
 * Click handler that asks for confirmation, then deletes a file or a folder with everything in
 * it and shows the folder that held it again.
 */
public class DeleteFileListener implements View.OnClickListener {
	private FilesActivity mAct;
	private File mFile;
	private QuickAction mQa;

	public DeleteFileListener(FilesActivity act, File file, QuickAction qa) {
		mAct = act;
		mFile = file;
		mQa = qa;
	}

	@Override
	public void onClick(View v) {
		mQa.dismiss();

		AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
		builder.setTitle(R.string.msg_ays)
				.setMessage(mFile.getName())
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						if (deleteR(mFile))
							Toast.makeText(mAct, R.string.delete_success, Toast.LENGTH_SHORT).show();
						// Rebuilt in any case, so the list shows what is actually on disk. The
						// parent path has no trailing "/", as CreateFileListener passes it.
						mAct.buildUI(mFile.getAbsoluteFile().getParent());
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Deletes children before their folder, since File.delete() fails on a non-empty folder.
	 * Returns true when everything was removed.
	 */
	private static boolean deleteR(File f) {
		boolean ok = true;
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File c : children) {
					ok &= deleteR(c);
				}
			}
		}
		return f.delete() && ok;
	}
}
