/*
 * Shows the contents of a folder as a path header above a file list, starting from the folder
 * passed in the launching intent, the app's projects directory, or a path restored from saved
 * state. Each navigation, whether a header button or a tapped directory, calls buildUI again,
 * which records the path in currPath and replaces the whole content view. Tapping a file or
 * long-pressing any entry opens a quick-action popup with delete and edit or install, and for
 * directories SVN update and commit or SVN share, depending on whether a .svn child exists. The
 * "add files" line opens a second popup to create a Java file, XML file or directory in the shown
 * folder.
 */
package com.pelsavel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavel.controller.CreateFileListener;
import com.pelsavel.controller.DeleteFileListener;
import com.pelsavel.controller.EditFileListener;
import com.pelsavel.svn.FileTask;
import com.pelsavel.ui.ActionItem;
import com.pelsavel.ui.FileListAdapter;
import com.pelsavel.ui.PathHeaderView;
import com.pelsavel.ui.QuickAction;
import com.pelsavel.ui.SVNShareDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Browses the files of a project folder and offers file and SVN actions.
 */
public class FilesActivity extends Activity {

	/**
	 * Intent extra key holding the starting folder path; an absent or empty value falls back to
	 * the projects directory.
	 */
	public static final String CURR_PROJECT_FOLDER = "curr_project_folder";

	/**
	 * Folder currently displayed; set by buildUI and written to saved state so a recreated
	 * activity reopens the same folder.
	 */
	private String currPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		currPath = intent.getStringExtra(CURR_PROJECT_FOLDER);
		if (currPath == null || currPath.length() == 0)
			currPath = new App(this).getProjectsDir();

		// A saved path wins over the intent extra, so after recreation the user stays in the
		// folder they navigated to rather than the starting one.
		if (savedInstanceState != null && savedInstanceState.containsKey("currPathName")) {
			currPath = savedInstanceState.getString("currPathName");
		}

		buildUI(currPath);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Same key that onCreate reads back.
		outState.putString("currPathName", this.currPath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestart() {
		// rebuild the UI with the previous path
		buildUI(currPath);
		// Rebuilding here lists the folder again, so files changed while the activity was stopped
		// appear.
		super.onRestart();
	}

	/**
	 * Builds the UI components of the activity for the given path.
	 */
	public void buildUI(final String path) {
		// Set first so onSaveInstanceState and onRestart see the folder just navigated to.
		this.currPath = path;

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		// Selecting a header segment passes its path name back here, and navigation happens by
		// rebuilding the whole view for that path.
		ll.addView(new PathHeaderView(this, path, new PathHeaderView.OnDirSelectedListener() {	
			@Override
			public void onSelected(Button btnPressed, String strDisplayPath, String pathName) {
				buildUI(pathName);
			}
		}));
		ll.addView(getFListPanel(path), ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		// Replaces the previous content view entirely; no list state carries over between folders.
		setContentView(ll);
	}

	private View getFListPanel(final String dir) {
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView tvAdd = new TextView(this);
		tvAdd.setText(R.string.msg_addfiles);
		tvAdd.setPadding(10, 5, 10, 5);
		tvAdd.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
		tvAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The popup is anchored to the tapped text and creates entries in dir, the folder
				// this panel was built for.
				getCreateNewDialog(v, dir).show();
			}
		});
		ll.addView(tvAdd, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		File f = new File(dir);
		// listFiles returns null when the path is missing or is not a directory.
		File[] dirFiles = f.listFiles();
		if (dirFiles == null) {
			// Either dir does not exist or is not a directory
			if (f.mkdirs()) {
				dirFiles = f.listFiles();
			} else {
				// If creating the folder fails, the adapter still gets a non-null, empty array.
				dirFiles = new File[0];
			}
		}
		// Directories sort before files and entries of the same kind compare equal; since
		// Arrays.sort on objects is stable they keep the listFiles order. Example: [a.java, src,
		// b.xml, res] becomes [src, res, a.java, b.xml].
		Arrays.sort(dirFiles, new Comparator<File>() {
			public int compare(File lhs, File rhs) {
				if (lhs.isDirectory() && !rhs.isDirectory()) return -1;
				if (!lhs.isDirectory() && rhs.isDirectory()) return 1;
				return 0;
			}
		});
		ListView fileList = new ListView(this);
		fileList.setAdapter(new FileListAdapter(this, R.layout.filelist_item, dirFiles));
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
				File f = (File) parentView.getItemAtPosition(position);
				// A tap on a directory navigates into it and a tap on a file opens its options;
				// the long press below opens options for both kinds.
				if (f.isDirectory()) {
					buildUI(f.getAbsolutePath());
				} else {
					getOptionsDialog(itemView, f).show();
				}
				
			}
		});
		fileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parentView, View itemView, int position, long id) {
				File f = (File) parentView.getItemAtPosition(position);
				getOptionsDialog(itemView, f).show();
				// Returning true consumes the long press so the regular item click does not also
				// fire.
				return true;
			}
		});

		ll.addView(fileList, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return ll;
	}

	// ---------------------------------------------------------------------------------------
	//                                    Quick actions
	// ---------------------------------------------------------------------------------------

	private QuickAction getCreateNewDialog(final View parent, final String dir) {
		final QuickAction quickAction = new QuickAction(parent, 10);
		ActionItem[] menuItems = {
				new ActionItem(), 
				new ActionItem(), 
				new ActionItem()};
		// Items are added to the popup in array order: Java file, XML file, directory; each
		// listener receives its type constant, the target folder and the popup.
		menuItems[0].setTitle(getResources().getString(R.string.msg_javafile));
		menuItems[0].setIcon(getResources().getDrawable(R.drawable.java));
		menuItems[0].setOnClickListener(new CreateFileListener(CreateFileListener.TYPE_JAVA, this, dir, quickAction));
		menuItems[1].setTitle(getResources().getString(R.string.msg_xmlfile));
		menuItems[1].setIcon(getResources().getDrawable(R.drawable.xml));
		menuItems[1].setOnClickListener(new CreateFileListener(CreateFileListener.TYPE_XML, this, dir, quickAction));
		menuItems[2].setTitle(getResources().getString(R.string.msg_dir));
		menuItems[2].setIcon(getResources().getDrawable(R.drawable.files));
		menuItems[2].setOnClickListener(new CreateFileListener(CreateFileListener.TYPE_DIR, this, dir, quickAction));

		for (ActionItem actionItem : menuItems) {
			quickAction.addActionItem(actionItem);
		}
		return quickAction;
	}

	private QuickAction getOptionsDialog(final View parent, final File f) {
		final QuickAction qa = new QuickAction(parent, 10);
		// Delete is offered for every entry, files and directories alike, and is always the first
		// item.
		ActionItem delete = new ActionItem();
		delete.setTitle(getResources().getString(R.string.msg_del));
		delete.setIcon(getResources().getDrawable(R.drawable.delete));
		delete.setOnClickListener(new DeleteFileListener(this, f, qa));
		qa.addActionItem(delete);
		if (!f.isDirectory()) {
			ActionItem aEdit = new ActionItem();
			// Names ending in .apk get an install label and icon instead of edit, but both cases
			// use the same EditFileListener with the file.
			if (f.getName().endsWith(".apk")) {
				aEdit.setTitle(getResources().getString(R.string.msg_install));
				aEdit.setIcon(getResources().getDrawable(R.drawable.down));
			} else {
				aEdit.setTitle(getResources().getString(R.string.msg_edit));
				aEdit.setIcon(getResources().getDrawable(R.drawable.edit));
			}
			aEdit.setOnClickListener(new EditFileListener(this, f, qa));
			qa.addActionItem(aEdit);
		} else {
		 // Keeps only children named exactly .svn; a non-empty result marks the directory as an
		 // SVN working copy.
		 String[] m =f.list(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename.equals(".svn");
				}
			});
			 
			if (m.length >0){
			ActionItem aUpdate = new ActionItem();
			aUpdate.setTitle(getResources().getString(R.string.update_svn));
			aUpdate.setIcon(getResources().getDrawable(R.drawable.sync));
			aUpdate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each SVN action dismisses the popup before starting; update runs FileTask
					// with OPER_UPDATE on the directory.
					qa.dismiss();
					new FileTask(FilesActivity.this, FileTask.OPER_UPDATE).execute(f);
				}
			});
			qa.addActionItem(aUpdate);
			ActionItem aCommit = new ActionItem();
			aCommit.setTitle(getResources().getString(R.string.commit));
			aCommit.setIcon(getResources().getDrawable(R.drawable.down));
			aCommit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					qa.dismiss();
					// Commit runs FileTask with OPER_COLLECT on the same directory.
					new FileTask(FilesActivity.this, FileTask.OPER_COLLECT).execute(f);
				}
			});
			qa.addActionItem(aCommit);
		}
		else {// not under SVN yet
			ActionItem aShare = new ActionItem();
			aShare.setTitle(getResources().getString(R.string.share_svn));
			aShare.setIcon(getResources().getDrawable(R.drawable.svn_share));
			aShare.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					qa.dismiss();
	        		// Directories without a .svn child are offered sharing through SVNShareDialog
	        		// instead of update and commit.
	        		new SVNShareDialog(FilesActivity.this, f).show();
				}
			});
			qa.addActionItem(aShare);
			
		}
		}
		
	
		return qa;
	}
}
