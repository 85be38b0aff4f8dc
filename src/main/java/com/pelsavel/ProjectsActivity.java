/*
 * Shows the project folders on a screen built in code. A header row holds a title and a button
 * that opens a popup with three ways to start a project: the LibSyncActivity screen, an SVN import
 * and a git clone dialog. setProjectsAdapter fills the list. It runs from buildUI, whenever a
 * REFRESH_PROJECT_LIST broadcast arrives, and again through buildUI when a launched activity
 * returns RESULT_OK. Clicks on list rows go to a ProjectOperation bound to this activity. onCreate
 * registers the refresh receiver and the git broadcasts, and onDestroy removes both.
 */
package com.pelsavel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelsavel.controller.ProjectOperation;
import com.pelsavel.git.GitBroadcastContainer;
import com.pelsavel.ui.ActionItem;
import com.pelsavel.ui.GITCloneDialog;
import com.pelsavel.ui.ProjectListAdapter;
import com.pelsavel.ui.QuickAction;

import java.io.File;
import java.io.FileFilter;

public class ProjectsActivity extends Activity {
	
	/**
	 * Broadcast action that makes setProjectsAdapter reload the list while the receiver is
	 * registered.
	 */
	public static final String REFRESH_PROJECT_LIST = "refresh_project_list";
	
	private ListView mListView;
	private BroadcastReceiver mRefreshReceiver;
	private GitBroadcastContainer mGitBroadcastContainer;
	
	/**
	 * Inside this class these hide Activity.RESULT_OK (-1). The value 0 is also the platform's
	 * RESULT_CANCELED, so a child activity that closes without setting a result counts as OK here
	 * and the list is rebuilt.
	 */
	public static final int RESULT_OK 	= 0;
	public static final int RESULT_FAIL = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// buildUI runs before the receiver is registered, so mListView already exists when a
		// refresh broadcast calls setProjectsAdapter.
		buildUI();
		
		mGitBroadcastContainer = new GitBroadcastContainer(this);
		mGitBroadcastContainer.registerAll();
		
		mRefreshReceiver = new BroadcastReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				setProjectsAdapter();
			}
		};
		
		registerReceiver(mRefreshReceiver, new IntentFilter(REFRESH_PROJECT_LIST));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		// requestCode is not checked, and both activities started from the popup use 0. On success
		// the whole view tree is rebuilt, including a new list and a new adapter.
		if(resultCode == RESULT_OK) {
			buildUI();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Undoes the two registrations made in onCreate, also when the activity is recreated.
		mGitBroadcastContainer.unregisterAll();
		unregisterReceiver(mRefreshReceiver);
		super.onDestroy();
	}

	public void buildUI()
	{
		LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
                
        TableLayout tl = new TableLayout(this);
        // Column 0, the title, stretches to take the free width of the row beside the add button.
        tl.setColumnStretchable(0, true);
        
        TableRow tr =  new TableRow(this);
        
        TextView tw = new TextView(this);
        tw.setText(R.string.btn_projects);
        tw.setGravity(Gravity.CENTER);
        tw.setTextSize(24.f);
        
        tr.addView(tw, TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        
        Button add = new Button(this);
        add.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(android.R.drawable.ic_menu_add), null, null, null);
        add.setText(R.string.btn_coding);
        add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View vv) {
				// The popup is anchored to the button that was pressed.
				getCreateNewDialog(vv).show();
			}
		});
        
        tr.addView(add, TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        
        tl.addView(tr, TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        
        ll.addView(tl, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        LinearLayout ll2 = new LinearLayout(this);
        ll2.setOrientation(LinearLayout.VERTICAL);
        
        // Each call makes a new ListView. mListView must be assigned before setProjectsAdapter
        // runs, because that method reads it.
        mListView = new ListView(this);        
        setProjectsAdapter();
        
        // Row clicks are handled by a ProjectOperation created with this activity.
        mListView.setOnItemClickListener(new ProjectOperation(this));
        
        ll2.addView(mListView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.addView(ll2, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        // Replaces any earlier content, so a repeated call discards the old list together with its
        // adapter.
        setContentView(ll);
	}
	
	private void setProjectsAdapter() {
		// Only subdirectories of the projects directory count as projects; plain files are
		// skipped. listFiles returns null if the directory cannot be read, and that null is passed
		// to the adapter.
		File[] ff = new File(new App(this).getProjectsDir()).listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File f) {
				return f.isDirectory();
			}
		});
        mListView.setAdapter(new ProjectListAdapter(this, R.layout.projectlist_item, ff));
	}
	
	private QuickAction getCreateNewDialog(View v){
				
		final QuickAction qa = new QuickAction(v, 10);
		
		final ActionItem a1 = new ActionItem();
        
		a1.setTitle(getResources().getString(R.string.btn_coding));
        a1.setIcon(getResources().getDrawable(R.drawable.vizard));		        
        a1.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
                // Closes the popup before the next screen starts.
                qa.dismiss();
                
                Intent intent = new Intent();
                intent.setClass(ProjectsActivity.this, LibSyncActivity.class);
                // Started for a result so that onActivityResult can rebuild the list when this
                // screen returns.
                startActivityForResult(intent, 0);
			}
		});
		
		qa.addActionItem(a1);
		
		final ActionItem a2 = new ActionItem();
        
		a2.setTitle(getResources().getString(R.string.project_import_svn));
        a2.setIcon(getResources().getDrawable(R.drawable.svn));
        a2.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
                
                Intent intent = new Intent();
                intent.setClass(ProjectsActivity.this, SVNActivity.class);
                // Started with the same request code 0, so its return is handled exactly like the
                // first item's.
                startActivityForResult(intent, 0);
			}
		});
		
		qa.addActionItem(a2);
		
		final ActionItem a3 = new ActionItem();
		
		a3.setTitle(getResources().getString(R.string.project_import_git));
		a3.setIcon(getResources().getDrawable(R.drawable.git));
		a3.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				// The git clone is started from a dialog on this activity rather than from a
				// separate screen.
				GITCloneDialog dialog = new GITCloneDialog(ProjectsActivity.this);
				dialog.show();
			}
		});
		
		qa.addActionItem(a3);
		
		return qa;
	}

}
