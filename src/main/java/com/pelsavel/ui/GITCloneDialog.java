package com.pelsavel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.pelsavel.R;
import com.pelsavel.git.GitService;
import com.commonsware.cwac.wakeful.WakefulIntentService;

/**
 * Asks for a repository URI and clones it into the projects folder through GitService. Progress
 * and the finish message come back as broadcasts handled by GitBroadcastContainer.
 */
public class GITCloneDialog {

	private Activity mAct;
	private EditText mUriEdit;

	public GITCloneDialog(Activity act) {
		mAct = act;
	}

	public void show() {
		mUriEdit = new EditText(mAct);
		mUriEdit.setSingleLine();
		mUriEdit.setHint("https: | git: | ssh: ");

		AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
		builder.setTitle(R.string.project_import_git)
				.setView(mUriEdit)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String uri = mUriEdit.getText().toString().trim();
						dialog.dismiss();
						Intent intent = new Intent(mAct, GitService.class);
						intent.putExtra(GitService.EXTRA_OPERATION, GitService.CLONE);
						// GitService reads the CLONE source from the "uri" extra.
						intent.putExtra("uri", uri);
						WakefulIntentService.sendWakefulWork(mAct, intent);
					}
				})
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}
}
