/*
 * Runs git clone and pull requests in a wakeful background service, one intent at a time, through
 * GitHelper. Each request sends an empty progress broadcast so the dialog appears, runs the
 * operation, then sends a finish broadcast. The finish message is the success string or the
 * exception's message.
 */
package com.pelsavel.git;

import android.content.Intent;
import android.widget.Toast;

import com.pelsavel.R;
import com.commonsware.cwac.wakeful.WakefulIntentService;

public class GitService extends WakefulIntentService {

    public static final String EXTRA_OPERATION = "operation";

    public static final int CLONE = 0;
    public static final int PULL = 1;

    private GitHelper mGitHelper;

    public GitService() {
        super("GitService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // GitHelper sends its progress broadcasts through this application context.
        mGitHelper = new GitHelper(getApplicationContext());
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        // An absent or unknown operation gives -1, matches no case, and the intent is dropped
        // without any broadcast.
        int oper = intent.getIntExtra(EXTRA_OPERATION, -1);

        switch (oper) {
        case CLONE:
            // The clone URI travels under the literal key "uri", not under a constant of this
            // class.
            String uri = intent.getStringExtra("uri");

            Intent progressIntent = new Intent(
                    GitBroadcastContainer.ACTION_PROGRESS);
            // Carries no extras, so the dialog opens with its default wait message and no bar
            // values.
            sendBroadcast(progressIntent);

            String message = getString(R.string.git_clone_complte);
            try {
                mGitHelper.clone(uri);
            } catch (Exception e) {
                e.printStackTrace();
                message = e.getMessage();
                Toast.makeText(getBaseContext(), "GIT Error", Toast.LENGTH_LONG)
                        .show();
            }

            // The finish broadcast is sent even when the clone threw, with the error as its
            // message, so the progress dialog always closes.
            Intent finishIntent = new Intent(GitBroadcastContainer.ACTION_FINISH);
            finishIntent.putExtra(GitBroadcastContainer.EXTRA_MESSAGE, message);
            sendBroadcast(finishIntent);
            break;
        case PULL:
            String dir = intent.getStringExtra(GitBroadcastContainer.EXTRA_DIR);

            // progressIntent, message and finishIntent were declared in the CLONE case; all switch
            // cases share one scope, so they are reassigned here.
            progressIntent = new Intent(GitBroadcastContainer.ACTION_PROGRESS);
            sendBroadcast(progressIntent);

            message = getString(R.string.git_pull_complte);
            try {
                mGitHelper.pull(dir);
            } catch (Exception e) {
                e.printStackTrace();
                message = e.getMessage();
                Toast.makeText(getBaseContext(), "GIT Error", Toast.LENGTH_LONG)
                        .show();
            }

            finishIntent = new Intent(GitBroadcastContainer.ACTION_FINISH);
            finishIntent.putExtra(GitBroadcastContainer.EXTRA_MESSAGE, message);
            sendBroadcast(finishIntent);
            break;
        }

    }

}
