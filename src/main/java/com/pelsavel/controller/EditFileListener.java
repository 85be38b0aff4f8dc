/*
 * Closes the quick-action popup and opens the chosen file: a ".apk" file goes to the system
 * installer through ACTION_VIEW with the package archive MIME type, any other file goes to
 * HEditorActivity with its absolute path in an extra.
 */
package com.pelsavel.controller;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.pelsavel.FilesActivity;
import com.pelsavel.HEditorActivity;
import com.pelsavel.ui.QuickAction;

import java.io.File;

public class EditFileListener implements View.OnClickListener {
    private FilesActivity mAct;
    private File mFile;
    private QuickAction mQa;

    public EditFileListener(FilesActivity act, File file, QuickAction qa) {
        mAct = act;
        mFile = file;
        mQa = qa;
    }

    @Override
    public void onClick(View v) {
        mQa.dismiss();
        
        // The suffix check is case-sensitive, so "App.APK" goes to the editor.
        if (mFile.getName().endsWith(".apk")) {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(mFile), "application/vnd.android.package-archive");
            mAct.startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(mAct, HEditorActivity.class);
            // The editor gets the absolute path under the HEditorActivity.FILE_NAME key.
            intent.putExtra(HEditorActivity.FILE_NAME, mFile.getAbsolutePath());
            mAct.startActivity(intent);
        }
    }
    
}
