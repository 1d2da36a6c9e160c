/*
 * Sends one like for an item on a worker thread, folds the returned like count into EduView.stats
 * and hands a toast message back to the UI thread. The "like:" pending key is cleared in finally,
 * so a later tap can retry even after a failure.
 */
package com.au79.monitor.ui;

import app.core2.HttpClient;
import app.core2.PointsApi;

public class LikeTask implements Runnable {
    public final EduView view;
    public final String itemId;
    public final String userId;

    public LikeTask(EduView view, String itemId, String userId) {
        this.view = view;
        this.itemId = itemId;
        this.userId = userId;
    }

    @Override
    public void run() {
        String message;
        try {
            PointsApi.LikeResult result = PointsApi.parseLikeResult(HttpClient.fetchResponse(PointsApi.likeUrl(itemId, userId), 12000).body);
            // A negative likeCount means no count was returned, and stats are left untouched;
            // liked is set only when the server accepted.
            if (result.likeCount >= 0) {
                PointsApi.ViewStats st = (PointsApi.ViewStats) EduView.stats.get(itemId);
                if (st == null) {
                    st = new PointsApi.ViewStats();
                    EduView.stats.put(itemId, st);
                }
                st.likes = result.likeCount;
                if (result.ok) st.liked = true;
            }
            if (result.ok) {
                message = "已点赞，当前 " + (result.likeCount >= 0 ? result.likeCount + " 个赞" : "赞数稍后刷新");
            } else {
                message = result.reason == null ? "服务端没有接受这次点赞" : result.reason;
            }
        } catch (Throwable t) {
            message = "点赞没提交成功：" + EduView.describeError(t);
        } finally {
            EduView.pendingActions.remove("like:" + itemId);
        }
        view.runOnUi(new LikeResultRunnable(this, message));
    }
}
