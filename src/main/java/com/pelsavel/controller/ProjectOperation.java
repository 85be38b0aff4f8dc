/*
 * Shows a dialog of operations for a tapped project folder and carries out the one the user picks.
 * An instance built with only the activity serves as the list's item-click listener. onItemClick
 * inspects the folder for a stored build target, AndroidManifest.xml, .svn or .git, builds a label
 * list, and hands it with the folder to a fresh three-argument instance that becomes the dialog's
 * click listener. That instance's onClick maps the picked index back to a label and dispatches:
 * open the files or settings screen, run SVN tasks, queue a git pull on GitService, build, or
 * delete after confirmation.
 */
package com.pelsavel.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import com.pelsavel.App;
import com.pelsavel.FilesActivity;
import com.pelsavel.ProjectSettingsActivity;
import com.pelsavel.ProjectsActivity;
import com.pelsavel.R;
import com.pelsavel.git.GitBroadcastContainer;
import com.pelsavel.git.GitService;
import com.pelsavel.svn.FileTask;
import com.pelsavel.ui.SVNShareDialog;
import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.File;
import java.util.ArrayList;

/**
 * Controller for the dialog of project operations.
 */
public class ProjectOperation implements DialogInterface.OnClickListener,
        AdapterView.OnItemClickListener {
    private Activity act;
    /**
     * Project folder the dialog acts on; it stays null in instances made by the one-argument
     * constructor.
     */
    private File f;
    /**
     * Labels in the same order as the dialog items, so the index passed to onClick selects the
     * matching label.
     */
    private ArrayList<String> operList;

    /**
     * For the item-click listener only: f and operList stay null, so onClick must not be called on
     * this instance.
     */
    public ProjectOperation(Activity act) {
        super();
        this.act = act;
    }

    public ProjectOperation(Activity act, File f, ArrayList<String> operList) {
        super();
        this.act = act;
        this.f = f;
        this.operList = operList;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes the same list the dialog items were copied from in onItemClick, so the
        // label lines up with the row the user tapped.
        String oper = operList.get(which);
        dialog.dismiss();
        // Operations are told apart by comparing the label text with the same resource strings
        // onItemClick used to build the list.
        if (act.getResources().getString(R.string.msg_del).equals(oper)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle(R.string.msg_ays)
                    .setMessage(f.getName())
                    .setCancelable(false)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    dialog.dismiss();
                                    // The folder is removed before buildUI redraws the list; the
                                    // cast requires the activity to be a ProjectsActivity.
                                    deleteR(f);
                                    ((ProjectsActivity) act).buildUI();
                                }

                            })
                    .setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        if (act.getResources().getString(R.string.btn_files).equals(oper)) {
            Intent intent = new Intent(act, FilesActivity.class);
            intent.putExtra(FilesActivity.CURR_PROJECT_FOLDER, f.getAbsolutePath());
            act.startActivity(intent);
        }

        if (act.getResources().getString(R.string.update_svn).equals(oper)) {
            new FileTask(act, FileTask.OPER_UPDATE).execute(f);
        }
        if (act.getResources().getString(R.string.update_git).equals(oper)) {
            Intent intent = new Intent(act, GitService.class);
            intent.putExtra(GitService.EXTRA_OPERATION, GitService.PULL);
            intent.putExtra(GitBroadcastContainer.EXTRA_DIR, f.getAbsolutePath());
            // The pull runs in GitService off the UI thread; progress and the result come back as
            // broadcasts handled by GitBroadcastContainer.
            WakefulIntentService.sendWakefulWork(act, intent);
        }
        if (act.getResources().getString(R.string.commit).equals(oper)) {
            // Commit starts FileTask with OPER_COLLECT on the folder.
            new FileTask(act, FileTask.OPER_COLLECT).execute(f);
        }
        if (act.getResources().getString(R.string.share_svn).equals(oper)) {
            new SVNShareDialog(act, f).show();
        }
        if (act.getResources().getString(R.string.btn_build).equals(oper)) {
            String projectToBuild = f.getName();
            SharedPreferences prefs = act.getSharedPreferences(App.PREF_BUILD,
                    Context.MODE_PRIVATE);
            // Reads the same preference key as isCanBuild, so this entry is offered only when the
            // stored target is non-empty.
            String target = prefs.getString(projectToBuild + App.PREF_TARGET_SUFFIX, "");
            new Builder(act, projectToBuild, target).execute();
        }
        if (act.getResources().getString(R.string.btn_preferences).equals(oper)) {
            Intent intent = new Intent(act, ProjectSettingsActivity.class);
            intent.putExtra(ProjectSettingsActivity.PROJECT_NAME, f.getName());
            act.startActivityForResult(intent, 0);
        }
    }

    /**
     * Handler run when an item of the project list is tapped.
     * 
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The adapter is expected to hold File objects, so the item is cast directly.
        Object item = parent.getItemAtPosition(position);
        File f = (File) item;
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(R.string.operations);

        ArrayList<String> operList = new ArrayList<String>();
        if (isCanBuild(f))
            operList.add(act.getResources().getString(R.string.btn_build));
        if (isAndroidProject(f))
            operList.add(act.getResources().getString(
                    R.string.btn_preferences));
        // SVN takes precedence: a folder holding both .svn and .git gets only the SVN entries, and
        // one holding neither is offered sharing to SVN instead.
        if (isCanSvnSync(f)) {
            operList.add(act.getResources().getString(R.string.update_svn));
            operList.add(act.getResources().getString(R.string.commit));
        } else if(isCanGitSync(f)){
            operList.add(act.getResources().getString(R.string.update_git));            
        } else
            operList.add(act.getResources().getString(R.string.share_svn));
        // Files and delete are appended for every project, so the list is never empty.
        operList.add(act.getResources().getString(R.string.btn_files));
        operList.add(act.getResources().getString(R.string.msg_del));
        // Copied to an array for setItems; the same list, in the same order, goes to the listener
        // so the indexes match.
        String[] oper_list = new String[operList.size()];
        for (int j = 0; j < operList.size(); j++) {
            oper_list[j] = operList.get(j);
        }
        builder.setItems(oper_list, new ProjectOperation(act, f, operList));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * True when the folder directly contains an AndroidManifest.xml entry; subfolders are not
     * searched. Expects a directory, since the names returned by list() are iterated.
     */
    public boolean isAndroidProject(File project) {
        boolean result = false;
        String[] items = project.list();
        for (String name : items) {
            if ("AndroidManifest.xml".equals(name)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * A project can be built when a non-empty target is stored in the PREF_BUILD preferences under
     * its folder name plus PREF_TARGET_SUFFIX. A missing key returns the default "", which gives
     * false.
     */
    public boolean isCanBuild(File project) {
        String name = project.getName();
        SharedPreferences prefs = act.getSharedPreferences(App.PREF_BUILD,
                Context.MODE_PRIVATE);
        String target = prefs.getString(name + App.PREF_TARGET_SUFFIX, "");
        return (target.length() > 0);
    }

    /**
     * True when the folder directly holds a .svn entry.
     */
    public boolean isCanSvnSync(File project) {
        boolean result = false;
        String[] items = project.list();
        for (String name : items) {
            if (".svn".equals(name)) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     * True when the folder directly holds a .git entry.
     */
    public boolean isCanGitSync(File project) {
        boolean result = false;
        String[] items = project.list();
        for (String name : items) {
            if (".git".equals(name)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Deletes a file or a folder with everything in it.
     * 
     */
    private void deleteR(File f) {
        // Children are removed first because File.delete does not remove a directory that still
        // has entries. Child paths are built by joining with "/".
        if (f.isDirectory()) {
            String[] child = f.list();
            for (String c : child) {
                deleteR(new File(f.getAbsolutePath() + "/" + c));
            }
            f.delete();
        } else {
            f.delete();
        }
    }

}
