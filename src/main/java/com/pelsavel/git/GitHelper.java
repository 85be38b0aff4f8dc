/*
 * Runs JGit clone and pull, reporting progress as ACTION_PROGRESS broadcasts that carry a message,
 * a completed count and a total, which GitBroadcastContainer turns into a progress dialog. Both
 * operations pass the same GitTransportConfig as their transport callback. The String overloads
 * resolve a target folder, then delegate to the File overloads. Each call blocks until JGit
 * finishes, and GitService calls them from its worker thread.
 */
package com.pelsavel.git;

import android.content.Context;
import android.content.Intent;

import com.pelsavel.App;

import java.io.File;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.util.FS;

public class GitHelper {

    private Context mContext;
    private GitTransportConfig mGitTransportConfig;

    public GitHelper(Context context) {
        mContext = context;
        mGitTransportConfig = new GitTransportConfig();
    }

    public void clone(File dir, String uri) throws GitAPIException {

        // Non-bare clone into dir; close() releases the Git object returned by call().
        Git.cloneRepository()
                .setBare(false)
                .setDirectory(dir)
                .setURI(uri)
                .setProgressMonitor(
                        new MessageProgressMonitor(
                                new MessageProgressMonitor.DisplayListener() {
                                    @Override
                                    public void display(String msg, int totalWork, int cmp) {
                                        // cmp and totalWork travel as CURRVAL and MAXVAL, which
                                        // the progress receiver applies only when 0 < cmp <
                                        // totalWork.
                                        Intent intent = new Intent(GitBroadcastContainer.ACTION_PROGRESS);
                                        intent.putExtra(GitBroadcastContainer.EXTRA_CURRVAL, cmp);
                                        intent.putExtra(GitBroadcastContainer.EXTRA_MAXVAL, totalWork);
                                        intent.putExtra(GitBroadcastContainer.EXTRA_MESSAGE, msg);
                                        mContext.sendBroadcast(intent);
                                    }

                                }))
                .setTransportConfigCallback(mGitTransportConfig).call().close();
    }

    public String clone(String uri) throws Exception {
        URIish uriish = new URIish(uri);
        // The humanish name, for example repo for a URI ending in repo.git, is concatenated
        // straight onto the projects directory string.
        File dir = new File(new App(mContext).getProjectsDir()
                + uriish.getHumanishName());

        // pick a free directory name by appending a counter
        int i = 0;
        // If repo exists, the loop tries repo1, then repo2, and so on until it finds an unused
        // name.
        while (dir.exists()) {
            dir = new File(new App(mContext).getProjectsDir()
                    + uriish.getHumanishName() + (++i));
        }
        // toPrivateString keeps any password from the URI, so the clone can authenticate with it.
        clone(dir, uriish.toPrivateString());
        return dir.getPath();
    }

    public void pull(File dir) throws Exception {
        // lenient accepts either the work tree or its .git folder; false skips the existence
        // check, and try-with-resources closes the repository afterwards.
        try (Repository repo = RepositoryCache.open(
                RepositoryCache.FileKey.lenient(dir, FS.DETECTED), false)) {
            new Git(repo)
                    .pull()
                    .setProgressMonitor(
                            new MessageProgressMonitor(
                                    new MessageProgressMonitor.DisplayListener() {
                                        @Override
                                        public void display(String msg, int totalWork, int cmp) {
                                            Intent intent = new Intent(GitBroadcastContainer.ACTION_PROGRESS);
                                            intent.putExtra(GitBroadcastContainer.EXTRA_CURRVAL, cmp);
                                            intent.putExtra(GitBroadcastContainer.EXTRA_MAXVAL, totalWork);
                                            intent.putExtra(GitBroadcastContainer.EXTRA_MESSAGE, msg);
                                            mContext.sendBroadcast(intent);
                                        }

                                    }))
                    .setTransportConfigCallback(mGitTransportConfig).call();
        }
    }

    public void pull(String path) throws Exception {
        File dir = new File(path);
        // This check produces a readable message, which GitService forwards in the finish
        // broadcast.
        if (!dir.exists())
            throw new Exception(path + " not found");
        pull(dir);
    }

}
