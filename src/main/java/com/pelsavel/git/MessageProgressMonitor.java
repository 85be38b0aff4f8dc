package com.pelsavel.git;

import org.eclipse.jgit.lib.ProgressMonitor;

/**
 * Passes JGit progress on to a DisplayListener, one call per task start, update and end. It never
 * asks JGit to cancel.
 */
public class MessageProgressMonitor implements ProgressMonitor {

    /**
     * Receives the current task title with its total and completed units. totalWork is
     * ProgressMonitor.UNKNOWN (0) when JGit does not know the size.
     */
    public interface DisplayListener {
        void display(String msg, int totalWork, int completed);
    }

    private DisplayListener mListener;

    private String mTitle;
    private int mTotalWork;
    private int mCompleted;

    public MessageProgressMonitor(DisplayListener listener) {
        mListener = listener;
    }

    @Override
    public void start(int totalTasks) {
    }

    @Override
    public void beginTask(String title, int totalWork) {
        mTitle = title;
        mTotalWork = totalWork;
        mCompleted = 0;
        mListener.display(mTitle, mTotalWork, mCompleted);
    }

    @Override
    public void update(int completed) {
        mCompleted += completed;
        mListener.display(mTitle, mTotalWork, mCompleted);
    }

    @Override
    public void endTask() {
        // Reported as finished even when JGit sent fewer updates than the total.
        mCompleted = mTotalWork;
        mListener.display(mTitle, mTotalWork, mCompleted);
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public void showDuration(boolean enabled) {
    }

}
