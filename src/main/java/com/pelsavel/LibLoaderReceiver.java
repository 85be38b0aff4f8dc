/*
 * Shows download progress broadcast by LibLoaderService in the ProgressDialog given to the
 * constructor: the first non-failure message configures and shows it, each message sets the
 * percent, and it closes when the current value equals the maximum, or on a failure, which also
 * toasts the file name.
 */
package com.pelsavel;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
* Broadcast Receiver for publishing the download progress in activity
* 
*
*/
public class LibLoaderReceiver extends BroadcastReceiver {

public static String FNAME = "FNAME";
public static String CURRVAL = "CURRVAL";
public static String MAXVAL = "MAXVAL";
public static String FAILED = "FAILED";
private ProgressDialog mProgressDialog ;

public LibLoaderReceiver(ProgressDialog progressDialog){
	mProgressDialog = progressDialog;
}
       @Override
public void onReceive(Context context, Intent intent) {

       int currVal = intent.getIntExtra(CURRVAL, 50);
        int max = intent.getIntExtra(MAXVAL, 100);
        String lname = intent.getStringExtra(FNAME); 
        
	if(intent.getBooleanExtra(FAILED, false)){
	mProgressDialog.dismiss();
	Toast.makeText(context, context.getResources().getString(R.string.msg_dloaderr)+" "+lname, Toast.LENGTH_LONG).show();
	return;
	}
	if(!mProgressDialog.isShowing()){
	mProgressDialog.setMessage(context.getResources().getString(R.string.msg_dloading)+" "+lname);
   mProgressDialog.setCancelable(false);
   mProgressDialog.setMax(100);
   mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    mProgressDialog.show();
	}
// Percent of the maximum, as 512 of 2048 gives 25; the dialog's own maximum is 100.
float percent = (float)currVal/max*100;
	mProgressDialog.setProgress((int)percent);
 
	if(currVal==max){
 	mProgressDialog.dismiss();
	}
  }
}
