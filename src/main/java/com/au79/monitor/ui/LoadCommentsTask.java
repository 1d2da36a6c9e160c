/*
 * Fetches one item's comments and stats from a single response, stores them in EduView's shared
 * maps and asks the UI thread to refresh that item.
 */
package com.au79.monitor.ui;

import app.core2.HttpClient;
import app.core2.PointsApi;

import java.util.List;

public class LoadCommentsTask implements Runnable {
    public final EduView view;
    public final String itemId;

    public LoadCommentsTask(EduView view, String itemId) {
        this.view = view;
        this.itemId = itemId;
    }

    @Override
    public void run() {
        List fetched = null;
        PointsApi.ViewStats fetchedStats = null;
        String error = null;
        try {
            String body = HttpClient.getWithHeaders(PointsApi.commentsUrl(itemId, 500, view.currentUserId()), null, 12000);
            fetched = PointsApi.parseComments(body);
            fetchedStats = PointsApi.parseViewStats(body);
        } catch (Throwable e) {
            error = EduView.describeError(e);
        } finally {
            EduView.loadingIds.remove(itemId);
        }
        // Success needs a parsed comment list, while stats are optional. On failure the old cached
        // list is kept and the error is recorded, and the views show the error instead of the
        // list.
        if (fetched != null) {
            EduView.comments.put(itemId, fetched);
            if (fetchedStats != null) EduView.stats.put(itemId, fetchedStats);
            EduView.commentErrors.remove(itemId);
        } else {
            EduView.commentErrors.put(itemId, error == null ? "未知错误" : error);
        }
        view.runOnUi(new LoadCommentsDoneRunnable(this));
    }
}
