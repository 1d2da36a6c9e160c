/*
 * Posts a comment on a worker thread and reports the outcome to the UI thread. The reply is read
 * with the like parser, so ok and reason carry the verdict. ok stays false on any exception, and
 * the "cmt:" pending key is always released in finally.
 */
package com.au79.monitor.ui;

import app.core2.HttpClient;
import app.core2.PointsApi;

public class CommentTask implements Runnable {
    public final EduView view;
    public final String targetId;
    public final String userId;
    public final String body;

    public CommentTask(EduView view, String targetId, String userId, String body) {
        this.view = view;
        this.targetId = targetId;
        this.userId = userId;
        this.body = body;
    }

    @Override
    public void run() {
        String message;
        boolean ok = false;
        try {
            PointsApi.LikeResult result = PointsApi.parseLikeResult(HttpClient.fetchResponse(PointsApi.commentUrl(targetId, userId, body), 12000).body);
            ok = result.ok;
            message = ok ? "评论已发布" : (result.reason == null ? "服务端没有接受这条评论" : result.reason);
        } catch (Throwable t) {
            message = "评论没提交成功：" + EduView.describeError(t);
        } finally {
            EduView.pendingActions.remove("cmt:" + targetId);
        }
        view.runOnUi(new CommentResultRunnable(this, message, ok));
    }
}
