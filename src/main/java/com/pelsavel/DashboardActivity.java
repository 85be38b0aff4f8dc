/*
 * Builds the main screen in code: a top row of donate, feedback and settings buttons above a
 * dashboard grid with four buttons that open the files, projects, SVN and tools screens. The
 * settings button opens a dialog built by getGlobalSettingsWindow, whose edit field is read on
 * Save and stored as the root directory preference. After the content view is set, the root,
 * projects and libs directories are created if they are missing. Finishing the activity logs the
 * shared SVN provider out when it is logged in.
 */
package com.pelsavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelsavel.controller.PopupListener;
import com.pelsavel.svn.SVNProvider;
import com.pelsavel.ui.DashboardLayout;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;

public class DashboardActivity extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Window features must be requested before setContentView, which is called at the end of
		// onCreate; Android rejects the request once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Declared final so the Save listener of the settings dialog can capture it.
		final SharedPreferences prefs = getSharedPreferences(App.PREF_GLOBAL, Context.MODE_PRIVATE);

	    LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		
		// buttons line
		TableLayout tbl = new TableLayout(this);
		// Stretching and shrinking all columns makes the row's buttons share the screen width
		// instead of overflowing it.
		tbl.setStretchAllColumns(true);
		tbl.setShrinkAllColumns(true);
		// create a new TableRow
		TableRow tr = new TableRow(this);
		android.widget.TableRow.LayoutParams tblp = new android.widget.TableRow.LayoutParams();
		tblp.setMargins(3, 0, 3, 0);
		tr.setLayoutParams(tblp); 

		// donate btn
		Button btnYandex = new Button(this);
		btnYandex.setText(R.string.donate);
		btnYandex.setCompoundDrawablesWithIntrinsicBounds(R.drawable.coins_icon, 0, 0, 0);
		// In the anonymous subclass, item index 0 matches the single "Yandex Money" label and
		// opens the payment link in a viewer.
		PopupListener popupListener = new PopupListener(this,getString(R.string.donate), new String[]{"Yandex Money"}) {
			@Override
			public void onClickPopupItem(int indx) {
				switch (indx) {
				case 0:
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(App.PAY_YANDEX_LINK));
					DashboardActivity.this.startActivity(myIntent);
					break;
				}
			}
		};
		btnYandex.setOnClickListener(popupListener);

		tr.addView(btnYandex, TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		
		Button btnFeedback = new Button(this);
		btnFeedback.setText(R.string.feedback);
		btnFeedback.setCompoundDrawablesWithIntrinsicBounds(R.drawable.feedback_icon, 0, 0, 0);
		btnFeedback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent myIntent = new Intent(DashboardActivity.this, FeedbackActivity.class);
				startActivity(myIntent);
			}
		});
		tr.addView(btnFeedback, TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		
		// settings btn
		ImageButton bs = new ImageButton(this);
		bs.setImageResource(R.drawable.setts_icon);
		bs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(DashboardActivity.this)
			    .setTitle(R.string.btn_preferences)
			    .setView(getGlobalSettingsWindow())
				    .setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				    	// baseDirEdit is replaced each time the dialog view is built, so this
				    	// reads the field of the dialog being saved.
				    	String s = baseDirEdit.getText().toString();
						// The trailing slash keeps App's derived paths valid: "/mnt/sdcard/work"
						// is stored as "/mnt/sdcard/work/", giving "/mnt/sdcard/work/projects/".
						if (!s.endsWith("/"))
							s += "/";
				    	// commit writes synchronously, but the new root's directories are only
				    	// created by prepareDirs on the next onCreate.
				    	prefs.edit().putString(App.PREF_GLOBAL_ROOT, s).commit();
				    	dialog.dismiss();
				    }
				    })
				    .create().show();
			}
		});
		tr.addView(bs, TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		
		tbl.addView(tr);
		ll.addView(tbl);

		// Dashboard part 
	    DashboardLayout dl = new DashboardLayout(this);
	    dl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	    LayoutInflater mLayoutInflater = getLayoutInflater();
	    
	    // files btn
	    Button b1 = (Button)mLayoutInflater.inflate(R.layout.dashboard_button, null);
	    b1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.dash_files, 0, 0);
	    b1.setText(R.string.btn_files);
	    b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent myIntent = new Intent();
				// A new App is built on each click so a root saved in the settings dialog is
				// picked up.
				myIntent.putExtra(FilesActivity.CURR_PROJECT_FOLDER, new App(DashboardActivity.this).getProjectsDir());
				myIntent.setClass(DashboardActivity.this, FilesActivity.class);
		        startActivity(myIntent);
			}
		});
	    dl.addView(b1);

	    // projects btn
	    Button b2 = (Button)mLayoutInflater.inflate(R.layout.dashboard_button, null);
	    b2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.dash_vizard, 0, 0);
	    b2.setText(R.string.btn_projects);
	    b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent myIntent = new Intent();
				myIntent.setClass(DashboardActivity.this, ProjectsActivity.class);
		        startActivity(myIntent);
			}
		});
	    dl.addView(b2);
	    
	    // svn btn
	    Button b4 = (Button)mLayoutInflater.inflate(R.layout.dashboard_button, null);
	    b4.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.dash_sync, 0, 0);
	    b4.setText(R.string.btn_svn);
	    b4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		        
				Intent intent = new Intent(DashboardActivity.this, SVNActivity.class);
				startActivity(intent);
			}
		});
	    dl.addView(b4);
		
		// tools btn
	    Button bTools = (Button)mLayoutInflater.inflate(R.layout.dashboard_button, null);
	    bTools.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.dash_tools, 0, 0);
	    bTools.setText(R.string.tools);
	    
	    PopupListener toolsListener = new PopupListener(this, getString(R.string.tools), new String[]{"Logcat"}) {
			@Override
			public void onClickPopupItem(int indx) {
				switch (indx) {
				case 0:
					Intent intent = new Intent(DashboardActivity.this, LogcatActivity.class);
					DashboardActivity.this.startActivity(intent);
					// Called right after startActivity to replace the default transition with a
					// scale from the centre.
					DashboardActivity.this.overridePendingTransition(R.anim.scale_from_center, R.anim.stub);
					break;
				}
			}
		};
		bTools.setOnClickListener(toolsListener);
	    dl.addView(bTools);
	    
	    ll.addView(dl);
		setContentView(ll);
		
		// Runs on every creation of the activity, after the layout is in place.
		prepareDirs();
	}

	private void prepareDirs() {
		// Each step builds a new App, which rereads the preference; mkdirs also creates missing
		// parents, and a failure is only printed, so the later directories are still attempted.
		File f = new File(new App(this).getStartDir());
		if (!f.exists()) {
			if (!f.mkdirs())
				System.err.println("dir " + f.getAbsolutePath() + " not be created!");
		}
		f = new File(new App(this).getProjectsDir());
		if (!f.exists()) {
			if (!f.mkdirs())
				System.err.println("dir " + f.getAbsolutePath() + " not be created!");
		}
		f = new File(new App(this).getLibDir());
		if (!f.exists()) {
			if (!f.mkdirs())
				System.err.println("dir " + f.getAbsolutePath() + " not be created!");
		}
	}
	
	
	/**
	 * Set by getGlobalSettingsWindow and read by the save button of the settings dialog.
	 */
	EditText baseDirEdit;
	
	/**
	 * Returns a vertical layout with a label and an edit field prefilled with the current root,
	 * and replaces baseDirEdit with that field as a side effect.
	 */
	public View getGlobalSettingsWindow() {
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		//set root folder
		TextView tv = new TextView(this);
		tv.setText(R.string.lbl_approot);
		tv.setTextSize(18);
		tv.setPadding(0, 6, 0, 0);
		ll.addView(tv);
		baseDirEdit = new EditText(this);
		baseDirEdit.setText(new App(this).getStartDir());
		ll.addView(baseDirEdit);
	
		return ll;
	}
	
	@Override
	public void finish() {
		// SVNException is caught and printed so super.finish still runs when logout fails.
		try {
			SVNProvider provider = SVNProvider.getInstance();
			// The logout is skipped when there is no active session.
			if (provider.isLogined()) {
				SVNProvider.getInstance().logout();
			}
		} catch (SVNException e) {
			e.printStackTrace();
		}
		super.finish();
	}
	
}
