/*
 * On the UI thread, shows the like result and then reloads the item so its counts come from the
 * server.
 */
package com.au79.monitor.ui;

public class LikeResultRunnable implements Runnable {
    public final LikeTask task;
    public final String message;

    public LikeResultRunnable(LikeTask task, String message) {
        this.task = task;
        this.message = message;
    }

    @Override
    public void run() {
        task.view.showMessage(message);
        task.view.loadComments(task.itemId);
    }
}
