/*
 * Collects a repository URL, user name and password in a scrollable form built in code, then logs
 * in to the repository off the UI thread. The fields start with values from the repository shared
 * preferences. Pressing the button closes the form and passes a Repository built from the fields
 * to LoginTask, which calls SVNProvider's login while a progress dialog is shown. On success the
 * URL and user name are saved, the stored password key is removed and the caller's EventListener
 * receives the returned repository; on failure an error alert appears instead. Cancelling the
 * dialog is reported through the same listener.
 */
package com.pelsavel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelsavel.App;
import com.pelsavel.R;
import com.pelsavel.svn.SVNProvider;
import com.pelsavel.svn.model.Repository;

import org.tmatesoft.svn.core.SVNException;

/**
 * Login form that reports its outcome only through EventListener, either onConnected or onCancel.
 */
public class SVNRepositoryDialog extends Dialog implements DialogInterface.OnCancelListener{

    private EditText etUrl;
    private EditText etUser;
    private EditText etPwd;
    /**
     * Label for the action button, chosen by the caller.
     */
    private String text;
    /**
     * Dereferenced without a check in onCancel and after a successful login, so callers must
     * supply one.
     */
    private EventListener listener;
    /**
     * Hosting activity, used as the checkbox context and sent back when the user acknowledges a
     * login error.
     */
    private Activity activity;

	public SVNRepositoryDialog(Activity activity, String text, EventListener listener) {
		super(activity);
        this.text = text;
        this.listener = listener;
        this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is set, so this must
		// stay ahead of setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        // LoginTask writes to the same preferences file on success, so the form reopens with the
        // last URL and user that logged in.
        final SharedPreferences pref = getContext().getApplicationContext().getSharedPreferences(App.PREF_REPOSITORY, Context.MODE_PRIVATE);

        ScrollView sw = new ScrollView(getContext());

        LinearLayout ll = new LinearLayout(getContext());
        ll.setPadding(5,10,5,10);
        ll.setOrientation(LinearLayout.VERTICAL);

        TableLayout tbl = new TableLayout(getContext());
        // Column 1 holds the input fields and grows to the dialog width, while the label column 0
        // may shrink.
        tbl.setColumnStretchable(1, true);
        tbl.setColumnShrinkable(0, true);

        TableRow tr1 = new TableRow(getContext());
        TextView tv1 = new TextView(getContext());
        tv1.setText("URL");
        tv1.setPadding(0, 0, 5, 0);
        tr1.addView(tv1, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        etUrl = new EditText(getContext());
        etUrl.setHint("http(s): | svn: | file: ");
        etUrl.setWidth(LayoutParams.FILL_PARENT);
        etUrl.setSingleLine();
        etUrl.setText(pref.getString(App.PREF_REPOSITORY_URL, ""));
        tr1.addView(etUrl, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tbl.addView(tr1);

        TableRow tr2 = new TableRow(getContext());
        TextView tv2 = new TextView(getContext());
        tv2.setText(R.string.user);
        tv2.setPadding(0, 0, 5, 0);
        tr2.addView(tv2, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        etUser = new EditText(getContext());
        etUser.setHint("User Name");
        etUser.setWidth(LayoutParams.FILL_PARENT);
        etUser.setSingleLine();
        etUser.setText(pref.getString(App.PREF_REPOSITORY_USER, ""));
        tr2.addView(etUser, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tbl.addView(tr2);

        TableRow tr3 = new TableRow(getContext());
        TextView tv3 = new TextView(getContext());
        tv3.setText(R.string.password);
        tv3.setPadding(0, 0, 5, 0);
        tr3.addView(tv3, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        etPwd = new EditText(getContext());
        etPwd.setWidth(LayoutParams.FILL_PARENT);
        etPwd.setSingleLine();
        etPwd.setTransformationMethod(new PasswordTransformationMethod());
        // Prefilled only while a password is still stored; a successful login removes this key, so
        // the field is empty after one.
        etPwd.setText(pref.getString(App.PREF_REPOSITORY_PWD, ""));
        tr3.addView(etPwd, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tbl.addView(tr3);

        ll.addView(tbl);

        final CheckBox checkPass = new CheckBox(activity);
        checkPass.setText(R.string.show_password);
        checkPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A null transformation shows the password as plain text, and a new
                // PasswordTransformationMethod masks it again.
                if(isChecked)
                    etPwd.setTransformationMethod(null);
                else
                    etPwd.setTransformationMethod(new PasswordTransformationMethod());
            }
        });
        ll.addView(checkPass);

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setPadding(20,5,20,5);
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Button btnSend = new Button(getContext());
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The form closes before the login starts, so the progress dialog and any error
                // alert stand on their own; the Repository takes the field text as it is at the
                // moment of the click.
                dismiss();
                Repository repository = new Repository();
                repository.setUrl(etUrl.getText().toString());
                repository.setUser(etUser.getText().toString());
                repository.setPassword(etPwd.getText().toString());
                new LoginTask().execute(repository);
            }
        });
        btnSend.setText(text);
        buttons.addView(btnSend);
        ll.addView(buttons);

        sw.addView(ll);
        setContentView(sw);
        // Registering itself sends a cancel, such as the back key, to onCancel and on to the
        // listener.
        setOnCancelListener(this);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	  dialog.dismiss();
	  listener.onCancel();
	}


    /**
     * Callback contract for the caller: onConnected carries the repository returned by login, and
     * onCancel signals that the dialog was cancelled.
     */
    public static interface EventListener {
		void onConnected(Repository repository);
		void onCancel();
	}

    /**
     * Runs the login on a background thread; err stays null on success, and when it is set
     * onPostExecute takes the error branch.
     */
    private class LoginTask extends AsyncTask<Repository, Void, Repository> {

        private ProgressDialog dialog;
        private String err;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(getContext(), "", getContext().getString(R.string.pleas_wait), true);
        }

        @Override
        protected Repository doInBackground(Repository... params) {
            // Only the first argument is used, which is the single repository passed in the click
            // handler.
            Repository repository = params[0];
            try {
                // If login throws, repository keeps the object that was passed in and the
                // exception message goes to err.
                repository = SVNProvider.getInstance().login(repository);
            } catch (SVNException e) {
                e.printStackTrace();
                err = e.getMessage();
            }
            return repository;
        }

        @Override
        protected void onPostExecute(Repository result) {
            if(err!=null) {
                dialog.dismiss();
                System.gc();
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Error");
                builder.setMessage(err);
                builder.setCancelable(true);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Acknowledging the error sends the hosting activity back, and the
                        // listener is not told of the failure.
                        activity.onBackPressed();
                    }
                });
                builder.create().show();
            } else {
                dialog.dismiss();
                SharedPreferences.Editor prefEditor = getContext().getApplicationContext().getSharedPreferences(App.PREF_REPOSITORY, Context.MODE_PRIVATE).edit();
                prefEditor.putString(App.PREF_REPOSITORY_URL, result.getUrl());
                prefEditor.putString(App.PREF_REPOSITORY_USER, result.getUser());
                // Only the URL and user are kept; the password key is removed, so it is not
                // offered again next time.
                prefEditor.remove(App.PREF_REPOSITORY_PWD);
                // commit writes synchronously, so the preferences are saved before the listener
                // runs.
                prefEditor.commit();
                listener.onConnected(result);
            }
        }
    }
}
