/*
 * Runs on the UI thread after a load and redraws either the open detail or the whole page.
 */
package com.au79.monitor.ui;

public class LoadCommentsDoneRunnable implements Runnable {
    public final LoadCommentsTask task;

    public LoadCommentsDoneRunnable(LoadCommentsTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.view.refreshItem(task.itemId);
    }
}
