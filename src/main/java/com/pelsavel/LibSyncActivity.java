/*
 * Runs a project-creation wizard made of dialogs. It first offers downloads for any jar in
 * App.LIBS_JAR_NAME that LibSynker.getAvAPIs does not list. It then asks for a project name and
 * build target, then for application, package and activity names and a minimum SDK, and passes
 * every value to ProjectCreator. The field step records the current dialog (0 download prompt, 1
 * first page, 2 second page); onSaveInstanceState saves it with the entered values so onCreate can
 * reopen the same dialog after recreation. Cancel on any dialog sets RESULT_FIRST_USER and goes
 * back.
 */
package com.pelsavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavel.controller.ProjectCreator;
import com.pelsavel.tools.LibSynker;
import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.util.ArrayList;

public class LibSyncActivity extends Activity {
	
	/**
	 * The activity itself, used as the context inside the anonymous listeners and BackListener.
	 */
	private LibSyncActivity mContext;
	
	/**
	 * Registered for App.ACTION_LIBLOAD in onResume and unregistered in onPause or onBackPressed,
	 * whichever runs first.
	 */
	private BroadcastReceiver receiver;
	
	private ProgressDialog mProgressDialog;
	private AlertDialog mDownloadDialog;
	private AlertDialog mVizardDialog;
	
	private EditText mProjectName;
	private EditText mApplicationName;
	private EditText mPackageName;
	private EditText mActivityName;
	private Spinner mBuildTarget;
	private Spinner mMinSdk;
	
	/**
	 * Last known text of each wizard field. These are read whenever the matching view does not
	 * exist in this instance, for example after recreation straight into step 2, where the first
	 * page's views were never built.
	 */
	private String mProjectNameS;
	private String mApplicationNameS;
	private String mPackageNameS;
	private String mActivityNameS;
	/**
	 * Spinner positions into apiS for build target and minimum SDK; 0 unless restored or read from
	 * a spinner.
	 */
	private int mBuildTargetI;
	private int mMinSdkI;
	
	/**
	 * Wizard position: 0 shows the download prompt when jars are missing, 1 the first page, 2 the
	 * second page; reset to 0 once the second page is confirmed.
	 */
	private int step = 0;
	
	/**
	 * Jar names from App.LIBS_JAR_NAME that are absent from the LibSynker list; it fills the
	 * download dialog.
	 */
	private ArrayList<String> needLibs;
	/**
	 * Available API names with ".jar" removed, so "x.jar" becomes "x". It is built lazily by
	 * whichever of the three wizard methods runs first, and both spinners share it.
	 */
	private String[] apiS;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        mContext = this;
        
        // On recreation, restores the wizard position and values; missing keys give null strings
        // and 0 indexes, which fall back to the defaults used when building the dialogs.
        if(savedInstanceState!=null){
        	step = savedInstanceState.getInt("step");
			mProjectNameS = savedInstanceState.getString("mProjectNameS");
			mApplicationNameS = savedInstanceState.getString("mApplicationNameS");
			mPackageNameS =  savedInstanceState.getString("mPackageNameS");
			mActivityNameS =  savedInstanceState.getString("mActivityNameS");
			mBuildTargetI = savedInstanceState.getInt("mBuildTargetI");
			mMinSdkI = savedInstanceState.getInt("mMinSdkI");
		}
        
        // Recomputed on every creation, so jars downloaded meanwhile no longer count as needed.
        ArrayList<String> exLibs = LibSynker.getAvAPIs(this);
        needLibs = new ArrayList<String>();
        for(String l : App.LIBS_JAR_NAME)
        	if(!exLibs.contains(l)) needLibs.add(l);
        
        // Step 0 shows downloads only when something is missing; otherwise it falls through to
        // page one, as step 1 also does.
        if(step == 0 && needLibs.size()>0) promptDownload();
        else if(step==2) promptVizard2();
        else promptVizard1();
        
    }

	@Override
	public void onResume(){
		// A fresh progress dialog and receiver on each resume, because onPause dismissed the old
		// dialog and unregistered the old receiver.
		mProgressDialog = new ProgressDialog(this);
		receiver = new LibLoaderReceiver(mProgressDialog);
		registerReceiver(receiver, new IntentFilter(App.ACTION_LIBLOAD));
		// onPause dismissed the download prompt; it shows again while the wizard is still at it.
		if(step == 0 && mDownloadDialog!=null) mDownloadDialog.show();
		super.onResume();
		
	}	
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		
		// Each view is copied only if it exists; otherwise the string restored or stored earlier
		// is saved again, so values survive repeated recreation at step 2.
		if(mProjectName!=null)
        	mProjectNameS = mProjectName.getText().toString();
        
        if(mApplicationName!=null)
        	mApplicationNameS = mApplicationName.getText().toString();
            
        if(mPackageName!=null)
        	mPackageNameS = mPackageName.getText().toString();
            
        if(mActivityName!=null)
        	mActivityNameS = mActivityName.getText().toString();
            
        if(mBuildTarget!=null)
            mBuildTargetI = mBuildTarget.getSelectedItemPosition();
            
        if(mMinSdk!=null)
            mMinSdkI = mMinSdk.getSelectedItemPosition();
            
        outState.putString("mProjectNameS", mProjectNameS);
        outState.putString("mApplicationNameS", mApplicationNameS);
        outState.putString("mPackageNameS", mPackageNameS);
        outState.putString("mActivityNameS", mActivityNameS);
		outState.putInt("mBuildTargetI", mBuildTargetI);
		outState.putInt("mMinSdkI", mMinSdkI);
		outState.putInt("step", step);

        super.onSaveInstanceState(outState);
		
	}
	
	/**
	 * The download and progress dialogs are dismissed before the window goes away. Unregistering
	 * throws if the receiver is already unregistered, for example after onBackPressed, so errors
	 * are swallowed.
	 */
	@Override
	protected void onPause(){
		try{
			if(mDownloadDialog!=null) mDownloadDialog.dismiss();
			if(mProgressDialog!=null) mProgressDialog.dismiss();
			unregisterReceiver(receiver);
		}catch(Exception e){}
		super.onPause();
	}
	
	/**
	 * A wizard dialog still open, e.g. on rotation, is dismissed with its window.
	 */
	@Override
	protected void onDestroy(){
		if(mVizardDialog!=null) mVizardDialog.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Shows page one, which cannot be dismissed by back or by touching outside. Next moves to page
	 * two; Cancel leaves through BackListener.
	 */
	private void promptVizard1(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
		.setTitle(R.string.lbl_vizard1)
		.setCancelable(false)
		.setView(getProjectVizard1Dialog())
		.setPositiveButton(R.string.lbl_next, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// The step is set before page two is shown, so a save from now on reopens page
				// two.
				step = 2;
		        // Kept as the fallback used on page two when the spinner is absent after
		        // recreation.
		        mBuildTargetI = mBuildTarget.getSelectedItemPosition();
		        promptVizard2();
			}
			
		})
		.setNegativeButton(R.string.lbl_cancel, new BackListener());
		
		mVizardDialog = builder.create();
		mVizardDialog.show();
	}
	
	private void promptVizard2(){
		
		// Ensures apiS exists when page two opens directly after recreation, where page one's
		// builder never ran.
		if(apiS==null){
			ArrayList<String> avApis = LibSynker.getAvAPIs(this);
			apiS = new String[avApis.size()];
			for(int i=0;i<avApis.size();i++){
				apiS[i] = avApis.get(i).replace(".jar", "");
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
		.setTitle(R.string.lbl_vizard2)
		.setCancelable(false)
		.setView(getProjectVizard2Dialog())
		.setPositiveButton(R.string.lbl_next, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				try{
					// mMinSdk always exists here, since getProjectVizard2Dialog built it for this
					// dialog. Each later value comes from its live view, or from the saved string
					// when the view was never created in this instance.
					mMinSdkI = mMinSdk.getSelectedItemPosition();
					String pName;
					if(mProjectName == null) pName = mProjectNameS;
					else pName = mProjectName.getText().toString();
					
					String aName;
					if(mApplicationName == null) aName = mApplicationNameS;
					else aName = mApplicationName.getText().toString();
					
					String pcName; 
					if(mPackageName == null) pcName = mPackageNameS;
					else pcName = mPackageName.getText().toString();
					
					String actName;
					if(mActivityName == null) actName = mActivityNameS;
					else actName = mActivityName.getText().toString();
					
					String mbName;
					// With no spinner or no selection, the saved index picks the name; an index
					// past the end of apiS throws and is handled by the catch below.
					if(mBuildTarget == null || mBuildTarget.getSelectedItem()==null) mbName = apiS[mBuildTargetI];
					else mbName = mBuildTarget.getSelectedItem().toString();
					
					String s;
					if(mMinSdk == null) s = apiS[mMinSdkI];
					else s = mMinSdk.getSelectedItem().toString();
					
					new ProjectCreator(mContext, pName, aName, pcName, actName, mbName, s)
						.execute();
				}catch(Exception e){
					Toast.makeText(mContext, R.string.msg_indata, Toast.LENGTH_LONG).show();
					e.printStackTrace();
					mContext.onBackPressed();
				}
				// Reached after success or failure, so the next save records the wizard as
				// finished.
				step = 0;
			}
			
		})
		.setNegativeButton(R.string.lbl_cancel, new BackListener());
		
		mVizardDialog = builder.create();
		mVizardDialog.show();
	}
	
	/**
	 * Shows the list of missing jars. Next proceeds to page one whether or not any download was
	 * started.
	 */
	private void promptDownload(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.msg_dloadq)
		.setCancelable(false)
		.setView(getLibsLoadDialog())
		.setPositiveButton(R.string.lbl_next, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int id) {
				if(mDownloadDialog!=null) mDownloadDialog.dismiss();
				// Step 1 makes a recreation open page one instead of offering the downloads again.
				step = 1;
				promptVizard1();
			}
			
		})
		.setNegativeButton(R.string.lbl_cancel, new BackListener());
		
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
	}
	
	/**
	 * Builds one row per needed jar: its name and a download button. A click sends the jar name,
	 * and a URL formed from a fixed base plus that name, to LibLoaderService as wakeful work, then
	 * hides the row so the jar cannot be requested again from this dialog.
	 */
	private View getLibsLoadDialog(){
		ScrollView sw = new ScrollView(this);
		TableLayout tl = new TableLayout(this);
		// The name column takes the spare width; the button column may shrink.
		tl.setColumnStretchable(0, true);
		tl.setColumnShrinkable(1, true);
		
		for(String nl : needLibs){
			TableRow tr = new TableRow(this);
			
			TextView tv = new TextView(this);
			tv.setGravity(Gravity.CENTER);
			tv.setText(nl);
			
			tr.addView(tv,LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			
			Button b = new Button(this);
			b.setText(R.string.btn_dload);
			
			b.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					Intent intent = new Intent(mContext, LibLoaderService.class);
					intent.putExtra(LibLoaderService.FNAME, nl);
					intent.putExtra(LibLoaderService.FURL, "https://apilibs.example/api_lib/"+nl);
					WakefulIntentService.sendWakefulWork(mContext, intent);
					tr.setVisibility(View.GONE);
				}
				
			});
			
			tr.addView(b, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			tl.addView(tr, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		}
		
		sw.addView(tl, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		return sw;
	}
	
	/**
	 * Page one: the project name defaults to "MyTest" when nothing was saved. The build-target
	 * spinner lists apiS and starts at mBuildTargetI, which is the first entry on a fresh start.
	 */
	private View getProjectVizard1Dialog(){
		if(apiS==null){
			ArrayList<String> avApis = LibSynker.getAvAPIs(this);
			apiS = new String[avApis.size()];
			for(int i=0;i<avApis.size();i++){
				apiS[i] = avApis.get(i).replace(".jar", "");
			}
		}

		TableLayout tl = new TableLayout(this);
		tl.setStretchAllColumns(true);
		tl.setColumnShrinkable(0, true);
		
		TableRow tr1 = new TableRow(this);
		
		TextView tv1 = new TextView(this);
		tv1.setGravity(Gravity.CENTER);
		tv1.setText(R.string.lbl_projectname);
		
		tr1.addView(tv1, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		mProjectName = new EditText(this);
		mProjectName.setSingleLine();
		mProjectName.setText(mProjectNameS == null?"MyTest":mProjectNameS);
		
		tr1.addView(mProjectName, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		tl.addView(tr1, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		TableRow tr2 = new TableRow(this);
		
		TextView tv2 = new TextView(this);
		tv2.setGravity(Gravity.CENTER);
		tv2.setText(R.string.lbl_buildtarget);
		
		tr2.addView(tv2, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		mBuildTarget = new Spinner(this);
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, apiS);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mBuildTarget.setAdapter(aa);
		mBuildTarget.setPrompt(getResources().getString(R.string.lbl_buildtarget));
		mBuildTarget.setSelection(mBuildTargetI);
		
		tr2.addView(mBuildTarget, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		tl.addView(tr2, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		return tl;
	}
	
	/**
	 * Page two: its defaults are derived from the project name, so "MyTest" gives application
	 * "MyTest", package "org.MyTest" and activity "MyTestActivity". Saved strings replace these
	 * defaults.
	 */
	private View getProjectVizard2Dialog(){
		
		String pName;
		if(mProjectName == null) pName = mProjectNameS;
		else pName = mProjectName.getText().toString();
		
		if(apiS==null){
			
			ArrayList<String> avApis = LibSynker.getAvAPIs(this);
			apiS = new String[avApis.size()];
			for(int i=0;i<avApis.size();i++){
				apiS[i] = avApis.get(i).replace(".jar", "");
			}
		}
		
		TableLayout tl = new TableLayout(this);
		tl.setStretchAllColumns(true);
		tl.setColumnShrinkable(0, true);
        
        TableRow tr1 = new TableRow(this);
        
        TextView tv1 = new TextView(this);
        tv1.setGravity(Gravity.CENTER);
        tv1.setText(R.string.lbl_appname);
        
        tr1.addView(tv1, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        
        mApplicationName = new EditText(this);
        mApplicationName.setSingleLine();
        mApplicationName.setText(mApplicationNameS == null?pName:mApplicationNameS);
        
        tr1.addView(mApplicationName, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        
        tl.addView(tr1, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        
        TableRow tr2 = new TableRow(this);
        
        TextView tv2 = new TextView(this);
        tv2.setGravity(Gravity.CENTER);
        tv2.setText(R.string.lbl_packname);
        
        tr2.addView(tv2, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        
        mPackageName = new EditText(this);
        mPackageName.setSingleLine();
        mPackageName.setText(mPackageNameS == null?"org."+pName:mPackageNameS);
        
        tr2.addView(mPackageName, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        tl.addView(tr2, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        
        TableRow tr3 = new TableRow(this);
        
        TextView tv3 = new TextView(this);
        tv3.setGravity(Gravity.CENTER);
        tv3.setText(R.string.lbl_actname);
        
        tr3.addView(tv3, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        
        mActivityName = new EditText(this);
        mActivityName.setSingleLine();
        mActivityName.setText(mActivityNameS == null?pName+"Activity":mActivityNameS);
        
        tr3.addView(mActivityName, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        
        tl.addView(tr3, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        
        TableRow tr4 = new TableRow(this);
        
        TextView tv4 = new TextView(this);
        tv4.setGravity(Gravity.CENTER);
		tv4.setText(R.string.lbl_minsdk);
		
		tr4.addView(tv4, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		mMinSdk = new Spinner(this);
		mMinSdk.setPrompt(getResources().getString(R.string.lbl_minsdk));
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, apiS);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mMinSdk.setAdapter(aa);
		// Starts minimum SDK at the chosen build target's position; when the first dialog was not
		// built in this instance, at the position saved before recreation.
		mMinSdk.setSelection(mBuildTarget!=null ? mBuildTarget.getSelectedItemPosition() : mMinSdkI);
		
		tr4.addView(mMinSdk, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		tl.addView(tr4, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        
		return tl;
	}
	
	@Override
    public void onBackPressed(){
		// Unregistering throws when onPause has already done it; the error is only printed.
		// onPause later repeats the attempt and swallows the error.
		if(mDownloadDialog!=null) mDownloadDialog.dismiss();
		try{
			unregisterReceiver(receiver);
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onBackPressed();
	}
	
	/**
	 * The Cancel action of all three dialogs: it reports RESULT_FIRST_USER to the caller and then
	 * goes back.
	 */
	private class BackListener implements DialogInterface.OnClickListener{

		public void onClick(DialogInterface arg0, int arg1) {
			mContext.setResult(RESULT_FIRST_USER);
			mContext.onBackPressed();
		}		
		
	}
}
