/*
 * Shares the local file at mPath to an SVN repository. A form built in code collects the URL, user
 * name, password and a commit comment, prefilled from the repository shared preferences and the
 * previous commit message. Pressing the button starts ShareTask and then closes the form. The task
 * shows a progress dialog, calls SVNProvider's share with the path and the field text, and shows
 * an alert with the exception message only if the share fails. Nothing is reported back to the
 * caller and no preferences are written here.
 */
package com.pelsavel.ui;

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

import java.io.File;

import org.tmatesoft.svn.core.SVNException;

/**
 * Self-contained share form with no callback; the caller only supplies the context and the path.
 */
public class SVNShareDialog extends Dialog {

    /**
     * Local path that is handed to share, fixed when the dialog is constructed.
     */
    private File mPath;

    private EditText etUrl;
    private EditText etUser;
    private EditText etPwd;
    private EditText etMsg;

	public SVNShareDialog(Context context, File path) {
		super(context);
		mPath = path;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        final SharedPreferences pref = getContext().getApplicationContext().getSharedPreferences(App.PREF_REPOSITORY, Context.MODE_PRIVATE);

        ScrollView sw = new ScrollView(getContext());

        LinearLayout ll = new LinearLayout(getContext());
        ll.setPadding(5,10,5,10);
        ll.setOrientation(LinearLayout.VERTICAL);

        TableLayout tbl = new TableLayout(getContext());
        tbl.setColumnStretchable(1, true);
        tbl.setColumnShrinkable(0, true);

        TableRow tr1 = new TableRow(getContext());
        TextView tv1 = new TextView(getContext());
        tv1.setText("URL");
        tv1.setPadding(0, 0, 5, 0);
        tr1.addView(tv1, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        etUrl = new EditText(getContext());
        etUrl.setWidth(LayoutParams.FILL_PARENT);
        etUrl.setSingleLine();
        // Uses the same preference keys that SVNRepositoryDialog reads and writes, so a URL and
        // user saved after a login show up here.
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
        // Filled only while a password is still stored under this key.
        etPwd.setText(pref.getString(App.PREF_REPOSITORY_PWD, ""));
        tr3.addView(etPwd, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tbl.addView(tr3);

        ll.addView(tbl);

        CheckBox checkPass = new CheckBox(getContext());
        checkPass.setText(R.string.show_password);
        checkPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    etPwd.setTransformationMethod(null);
                else
                    etPwd.setTransformationMethod(new PasswordTransformationMethod());
            }
        });
        ll.addView(checkPass);

        TextView tv = new TextView(getContext());
        tv.setText(R.string.comment);
        ll.addView(tv);
        etMsg = new EditText(getContext());
        etMsg.setWidth(LayoutParams.FILL_PARENT);
        // With no saved message the default is null, which TextView shows as empty text.
        etMsg.setText(pref.getString(App.PREF_PREV_COMMIT_MESSAGE, null));
        ll.addView(etMsg);

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setPadding(20,5,20,5);
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Button btnSend = new Button(getContext());
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // execute runs onPreExecute on this UI thread before returning, so the progress
                // dialog opens before the form is dismissed. The field text is read later, when
                // doInBackground runs.
                new ShareTask().execute();
                dismiss();
            }
        });
        btnSend.setText(R.string.share_svn);
        buttons.addView(btnSend);
        ll.addView(buttons);

        sw.addView(ll);
        setContentView(sw);
	}

    /**
     * Runs the share off the UI thread; err is set only when share throws, and it decides whether
     * an alert is shown.
     */
    private class ShareTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private String err;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(getContext(), "", getContext().getString(R.string.pleas_wait), true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Arguments go in this order: path, URL, commit comment, user, password.
                SVNProvider.getInstance().share(mPath, etUrl.getText().toString(), etMsg.getText().toString(), etUser.getText().toString(), etPwd.getText().toString());
            } catch (SVNException e) {
                e.printStackTrace();
                err = e.getMessage();
            }

            // AsyncTask<Void, Void, Void> still requires a return value, so null is returned.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Closes the progress dialog on both success and failure before any alert is shown.
            if(dialog!=null)
                dialog.dismiss();
            // A successful share gives no message of its own; only a failure produces an alert.
            if(err!=null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Error");
                builder.setMessage(err);
                builder.setCancelable(true);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK only closes the alert, unlike the login dialog, which also sends its
                        // activity back.
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }
    }
}
