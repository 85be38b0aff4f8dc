/*
 * Builds a new Android project under the app's projects directory in the background: the folder
 * tree, a manifest, a strings resource, a starter activity and a launcher icon, then saves the
 * chosen build target in shared preferences under the project name. onPreExecute shows a progress
 * dialog, doInBackground does the file work, and onPostExecute closes the dialog, shows mMessage
 * as a toast and leaves the screen. mMessage starts as the success text and is replaced by the
 * exception message when an IOException stops the work.
 */
package com.pelsavel.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelsavel.App;
import com.pelsavel.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class ProjectCreator extends AsyncTask<Object, Object, Object> {
    private String mApplicationName, mProjectName, mPackageName, mActivityName, mBuildTarget, mMinSdk, mMessage;
    private Activity mAct;
    private ProgressDialog dialog;

    public ProjectCreator(Activity act, String projectName, String applicationName, String packageName, String activityName, String buildTarget, String minSdk) {
        mProjectName = projectName;
        mApplicationName = applicationName;
        mPackageName = packageName;
        mActivityName = activityName;
        mBuildTarget = buildTarget;
        // Keeps the text after the first "level"; if "level" is absent, indexOf gives -1 and the
        // text from index 4 onward is kept.
        mMinSdk = minSdk.substring(minSdk.indexOf("level") + 5);
        mAct = act;
        mMessage = mAct.getResources().getString(R.string.msg_ok);
    }
    
    @Override
    protected Object doInBackground(Object... params) {
        // The trailing "/" lets the folder and file names below be appended directly.
        final String root = new App(mAct).getProjectsDir() + mProjectName + "/";
        
        // Package dots become folders, e.g. "com.ex.app" gives "src/com/ex/app".
        String[] dirs = {
            root + "assets",
            root + "bin",
            root + "libs",
            root + "src/" + mPackageName.replace(".", "/"),
            root + "res/drawable",
            root + "res/layout",
            root + "res/values"
        };
        for (String rec : dirs) {
            // mkdirs also returns false for a directory that already exists, so the message is
            // printed then too; creation continues in both cases.
            if (!new File(rec).mkdirs())
                System.err.println("dir " + rec + " is not created!");
        }
        
        OutputStreamWriter out = null;
        FileOutputStream o = null;
        try {
            // Each file is opened, written and closed before the next, so an IOException skips all
            // later files and the preference save.
            out = new OutputStreamWriter(new FileOutputStream(new File(root + "AndroidManifest.xml")));
            out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            out.write("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n");
            out.write("    package=\"" + mPackageName + "\"\n");
            out.write("    android:versionCode=\"1\"\n");
            out.write("    android:versionName=\"1.0\" >\n");
            out.write("    <uses-sdk android:minSdkVersion=\"" + mMinSdk + "\" />\n");
            out.write("\n");
            out.write("    <application\n");
            out.write("        android:icon=\"@drawable/ic_launcher\"\n");
            out.write("        android:label=\"@string/app_name\" >\n");
            out.write("        <activity\n");
            // The leading dot makes the activity name relative to the package declared above.
            out.write("            android:name=\"." + mActivityName + "\"\n");
            out.write("            android:label=\"@string/app_name\" >\n");
            out.write("            <intent-filter>\n");
            out.write("                <action android:name=\"android.intent.action.MAIN\" />\n");
            out.write("                <category android:name=\"android.intent.category.LAUNCHER\" />\n");
            out.write("            </intent-filter>\n");
            out.write("        </activity>\n");
            out.write("    </application>\n");
            out.write("</manifest>\n");
            out.flush();
            out.close();
            
            out = new OutputStreamWriter(new FileOutputStream(new File(root + "res/values/strings.xml")));
            out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            out.write("<resources>\n");
            // Escaped as Android string resources require: XML's & < >, and \ ' " with a backslash.
            out.write("<string name=\"app_name\">" + mApplicationName.replace("\\", "\\\\").replace("&", "&amp;")
                    .replace("<", "&lt;").replace(">", "&gt;").replace("'", "\\'").replace("\"", "\\\"") + "</string>\n");
            out.write("<string name=\"hello\">Hello World!</string>\n");
            out.write("</resources>\n");
            out.flush();
            out.close();
            
            // The path uses the same package folders created above, and the file name matches the
            // generated class name.
            out = new OutputStreamWriter(new FileOutputStream(new File(root + "src/" + mPackageName.replace(".", "/") + "/" + mActivityName + ".java")));
            out.write("package " + mPackageName + ";\n");
            out.write("\n");
            out.write("import android.app.Activity;\n");
            out.write("import android.os.Bundle;\n");
            out.write("import android.widget.TextView;\n");
            out.write("\n");
            out.write("public class " + mActivityName + " extends Activity {\n");
            out.write("\n");
            out.write("    @Override\n");
            out.write("    public void onCreate(Bundle savedInstanceState) {\n");
            out.write("        super.onCreate(savedInstanceState);\n");
            out.write("        TextView hello = new TextView(this);\n");
            // The generated activity uses R.string.hello, which the strings.xml written above
            // defines.
            out.write("        hello.setText(R.string.hello);\n");
            out.write("        setContentView(hello);\n");
            out.write("    }\n");
            out.write("}\n");
            out.flush();
            out.close();

            o = new FileOutputStream(new File(root + "res/drawable/ic_launcher.png"));
            // The bundled drawable is decoded, re-encoded as PNG in memory and written out as the
            // project's launcher icon.
            Bitmap bitmap = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.ex_launcher);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] bitmapByte = stream.toByteArray();
            o.write(bitmapByte);
            o.flush();
            o.close();
            
            SharedPreferences pref = mAct.getSharedPreferences(App.PREF_BUILD, Activity.MODE_PRIVATE);
            // The key combines project name and suffix, so each project keeps its own target;
            // commit writes before returning.
            pref.edit().putString(mProjectName + App.PREF_TARGET_SUFFIX, mBuildTarget).commit();
        } catch (IOException e) {
            e.printStackTrace();
            // Replaces the success text, so the toast in onPostExecute shows the error.
            mMessage = e.getMessage();
        } finally {
            // Closes the file that was open when writing failed.
            try {
                if (out != null) out.close();
                if (o != null) o.close();
            } catch (IOException e) {
            }
        }
        return null;
    }
    
    @Override
    protected void onPreExecute() {
        // The last argument makes the progress dialog indeterminate, since the work has no
        // measured progress.
        dialog = ProgressDialog.show(mAct, "", mAct.getResources().getString(R.string.msg_creatwait), true);
        super.onPreExecute();
    }
    
    @Override
    protected void onPostExecute(Object result) {
        dialog.dismiss();
        Toast.makeText(mAct, mMessage, Toast.LENGTH_SHORT).show();
        // The result is RESULT_CANCELED both on success and on failure; onBackPressed then leaves
        // the screen as the back key would.
        mAct.setResult(Activity.RESULT_CANCELED);
        mAct.onBackPressed();
    }
}
