package com.pelsavel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelsavel.App;
import com.pelsavel.R;
import com.pelsavel.svn.FileTask;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.SVNCommitItem;
import org.tmatesoft.svn.core.wc.SVNCommitPacket;

/**
 * Shows the items of a collected commit packet and asks for the commit message. Commit runs the
 * packet through FileTask, which disposes it on failure; cancelling disposes it here.
 */
public class SVNCommitDialog {

	private Activity mAct;
	private SVNCommitPacket mPacket;
	private EditText etMsg;

	public SVNCommitDialog(Activity act, SVNCommitPacket packet) {
		mAct = act;
		mPacket = packet;
	}

	public void show() {
		final SharedPreferences pref = mAct.getSharedPreferences(App.PREF_REPOSITORY, Context.MODE_PRIVATE);

		ScrollView sw = new ScrollView(mAct);
		LinearLayout ll = new LinearLayout(mAct);
		ll.setPadding(5, 10, 5, 10);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView tvItems = new TextView(mAct);
		tvItems.setText(getItemsText());
		ll.addView(tvItems);

		TextView tvMsg = new TextView(mAct);
		tvMsg.setText(R.string.comment);
		ll.addView(tvMsg);
		etMsg = new EditText(mAct);
		etMsg.setText(pref.getString(App.PREF_PREV_COMMIT_MESSAGE, ""));
		ll.addView(etMsg, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		sw.addView(ll);

		AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
		builder.setTitle(R.string.commit)
				.setView(sw)
				.setPositiveButton(R.string.commit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String message = etMsg.getText().toString();
						// commit() rather than apply(), which needs API 9.
						pref.edit().putString(App.PREF_PREV_COMMIT_MESSAGE, message).commit();
						dialog.dismiss();
						new FileTask(mAct, FileTask.OPER_COMMIT).execute(mPacket, message);
					}
				})
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// cancel() runs the cancel listener below, which releases the packet.
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						try {
							mPacket.dispose();
						} catch (SVNException e) {
							e.printStackTrace();
						}
					}
				});
		builder.create().show();
	}

	/**
	 * One line per item, "svn status" style: the change letter (A, D, R, M), a second M when
	 * properties changed, then the path.
	 */
	private String getItemsText() {
		StringBuilder sb = new StringBuilder();
		for (SVNCommitItem item : mPacket.getCommitItems()) {
			char change = ' ';
			if (item.isAdded() && item.isDeleted())
				change = 'R';
			else if (item.isAdded())
				change = 'A';
			else if (item.isDeleted())
				change = 'D';
			else if (item.isContentsModified())
				change = 'M';
			char props = item.isPropertiesModified() ? 'M' : ' ';
			String path = item.getFile() != null ? item.getFile().getPath() : item.getPath();

			if (sb.length() > 0)
				sb.append('\n');
			sb.append(change).append(props).append(' ').append(path);
		}
		return sb.toString();
	}
}
