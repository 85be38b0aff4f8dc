/*
 * Asks for a name in a dialog and, on confirmation, creates a directory, a Java class skeleton or
 * an XML file inside the stored directory, then has the activity rebuild its list for that
 * directory. The constructor fixes the kind of entry, the activity, the target directory and the
 * quick-action popup. onClick builds the dialog title from the kind and shows an EditText for the
 * name. The Yes handler joins directory and name, closes both the dialog and the popup, writes the
 * entry and rebuilds the list. A kind matching none of the three constants gets an empty title and
 * creates nothing, but the list is still rebuilt.
 */
package com.pelsavel.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelsavel.FilesActivity;
import com.pelsavel.R;
import com.pelsavel.ui.QuickAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class CreateFileListener implements View.OnClickListener {
    /**
     * These values pick the creation branch; they are distinct, so at most one title string and
     * one branch apply per click.
     */
    public static final int TYPE_DIR = 0;
    public static final int TYPE_JAVA = 1;
    public static final int TYPE_XML = 2;

    private FilesActivity mAct;
    /**
     * Target directory; the Yes handler strips a trailing slash from this field in place, so later
     * clicks see the trimmed value.
     */
    private String mDir;
    private int mTypeCreate;
    private QuickAction mQa;
    /**
     * Replaced on every click and read by the Yes handler when the user confirms.
     */
    private EditText mFnameEdit;

    public CreateFileListener(int typeCreate, FilesActivity act, String dir, QuickAction qa) {
        mTypeCreate = typeCreate;
        mAct = act;
        mDir = dir;
        mQa = qa;
    }

    @Override
    public void onClick(View v) {
        String title = "";

        if (mTypeCreate == TYPE_DIR)
            title += mAct.getResources().getString(R.string.msg_nameofdir);
        if (TYPE_JAVA == mTypeCreate)
            title += mAct.getResources().getString(R.string.msg_nameofjava);
        if (TYPE_XML == mTypeCreate)
            title += mAct.getResources().getString(R.string.msg_nameofxml);

        // A new input view for each dialog; the field keeps it so the Yes handler can read the
        // typed name.
        mFnameEdit = new EditText(mAct);
        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        // Not cancelable, so the dialog closes only through Yes or No, not by the back key or a
        // touch outside.
        builder.setTitle(title).setCancelable(false).setView(mFnameEdit)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Removes one trailing slash so the join below gives a single separator,
                        // e.g. "/sdcard/p/" and "A" give "/sdcard/p/A".
                        if (mDir.endsWith("/"))
                            mDir = mDir.substring(0, mDir.length() - 1);

                        // The name is used exactly as typed, so a name containing "/" points into
                        // a subdirectory.
                        String fileName = mDir + "/" + mFnameEdit.getText().toString();
                        
                        dialog.dismiss();
                        
                        // Both the dialog and the popup close before any file work, so error
                        // toasts appear over the list.
                        mQa.dismiss();

                        // mkdirs also creates missing parents; its result is ignored, so a failed
                        // creation shows nothing and the list is rebuilt anyway.
                        if (mTypeCreate == TYPE_DIR)
                            new File(fileName).mkdirs();
                        
                        if (TYPE_JAVA == mTypeCreate) {
                            // The suffix is added only when missing: "Main" becomes "Main.java",
                            // and "Main.java" stays as it is.
                            if (!fileName.endsWith(".java"))
                                fileName += ".java";
                            
                            OutputStreamWriter out = null;
                            try {
                                File f = new File(fileName);
                                // An existing file is never overwritten: the exception is caught
                                // below and its message shown as a toast.
                                if (f.exists())
                                    throw new IOException(mAct.getString(R.string.msg_indata));
                                
                                String packName = "";
                                // Derives the package from the path after the first "/src/", e.g.
                                // "/p/src/com/a" gives "com.a". Nothing after "/src/" leaves the
                                // package empty, and the file then has no package statement.
                                if (mDir.indexOf("/src/") > 0 && mDir.indexOf("/src/") + "/src/".length() < mDir.length())
                                    packName = mDir.substring(mDir.indexOf("/src/") + "/src/".length()).replace("/", ".");
                                
                                out = new OutputStreamWriter(new FileOutputStream(f));
                                if (packName.length() > 0)
                                    out.append("package " + packName + ";\n\n");
                                // The class name is the file name with ".java" removed, e.g.
                                // "Main.java" gives "public class Main".
                                out.append("public class " + f.getName().replace(".java", "") + " {\n\n");
                                out.append("}");
                                out.flush();
                            } catch (Exception e) {
                                // Write failures, and a file of that name already there, only show a
                                // toast. The list is still rebuilt below.
                                Toast.makeText(mAct, e.getMessage(), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            } finally {
                                // Flush and close errors are ignored here.
                                try { out.flush(); out.close(); } catch (Exception e) {}
                            }
                        }
                        
                        if (TYPE_XML == mTypeCreate) {
                            // Same suffix rule as for Java: "layout" becomes "layout.xml".
                            if (!fileName.endsWith(".xml"))
                                fileName += ".xml";

                            OutputStreamWriter out = null;
                            try {
                                File f = new File(fileName);
                                if (f.exists())
                                    throw new IOException(mAct.getString(R.string.msg_indata));
                                out = new OutputStreamWriter(new FileOutputStream(f));
                                // The new file holds one empty root element.
                                out.append("<root></root>");
                                out.flush();
                            } catch (Exception e) {
                                Toast.makeText(mAct, e.getMessage(), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            } finally {
                                try { out.flush(); out.close(); } catch (Exception e) {}
                            }
                        }
                        
                        // Runs for every kind and after failures too, using the trimmed directory.
                        mAct.buildUI(mDir);
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // No gives no entry and no list rebuild.
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
