/*
 * Shows the result and clears the input only on success while it still belongs to the same item;
 * then reloads that item's comments.
 */
package com.au79.monitor.ui;

public class CommentResultRunnable implements Runnable {
    public final CommentTask task;
    public final String message;
    public final boolean ok;

    public CommentResultRunnable(CommentTask task, String message, boolean ok) {
        this.task = task;
        this.message = message;
        this.ok = ok;
    }

    @Override
    public void run() {
        task.view.showMessage(message);
        if (ok && task.view.commentInput != null && task.targetId.equals(task.view.commentTarget)) {
            task.view.commentInput.setText("");
        }
        task.view.loadComments(task.targetId);
    }
}
