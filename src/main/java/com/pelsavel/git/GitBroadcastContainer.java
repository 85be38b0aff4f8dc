/*
 * Shows git progress and results in the UI by listening for the broadcasts that GitService and
 * GitHelper send. The progress receiver updates a shared horizontal progress dialog and shows it
 * on first arrival. The finish receiver dismisses the dialog, asks the project list to refresh and
 * toasts the result message. registerAll must run before broadcasts can reach the dialog, and
 * unregisterAll only after registerAll.
 */
package com.pelsavel.git;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.pelsavel.ProjectsActivity;
import com.pelsavel.R;

public class GitBroadcastContainer {

    public static final String ACTION_PROGRESS = "git_progress";
    public static final String ACTION_FINISH = "git_finish";

    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_DIR = "dir";
    public static final String EXTRA_CURRVAL = "currval";
    public static final String EXTRA_MAXVAL = "maxval";

    private Context mContext;
    private ProgressDialog mProgressDialog;

    private BroadcastReceiver mProgressReceiver;
    private BroadcastReceiver mFinishReceiver;

    public GitBroadcastContainer(Context context) {
        mContext = context;
        mProgressDialog = new ProgressDialog(mContext);
        init();
    }

    private void init() {
        mProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing counts default to -1 and fail the check below, so the bare progress
                // broadcast sent at the start of an operation only sets the wait message.
                int curr = intent.getIntExtra(EXTRA_CURRVAL, -1);
                int max = intent.getIntExtra(EXTRA_MAXVAL, -1);
                String msg = intent.getStringExtra(EXTRA_MESSAGE);
                if (msg != null)
                    mProgressDialog.setMessage(msg);
                else
                    mProgressDialog.setMessage(mContext
                            .getString(R.string.pleas_wait));
                // Values are applied only while 0 < curr < max: curr 3 and max 10 set the bar to 3
                // of 10, while curr 10 and max 10 leave the previous values.
                if (curr > 0 && max > curr) {
                    mProgressDialog.setMax(max);
                    mProgressDialog.setProgress(curr);
                }

                // Style and cancelability are set before the first show; later broadcasts only
                // update the message and values.
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.setCancelable(false);
                    mProgressDialog
                            .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.show();
                }
            }
        };

        mFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String msg = intent.getStringExtra(EXTRA_MESSAGE);
                mProgressDialog.dismiss();
                // The refresh is broadcast so the project list picks up a cloned or pulled folder.
                mContext.sendBroadcast(new Intent(ProjectsActivity.REFRESH_PROJECT_LIST));

                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
            }
        };
    }

    public void registerAll() {
        mContext.registerReceiver(mProgressReceiver, new IntentFilter(
                ACTION_PROGRESS));
        mContext.registerReceiver(mFinishReceiver, new IntentFilter(
                ACTION_FINISH));
    }

    public void unregisterAll() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this must follow registerAll.
        mContext.unregisterReceiver(mProgressReceiver);
        mContext.unregisterReceiver(mFinishReceiver);
    }

}
