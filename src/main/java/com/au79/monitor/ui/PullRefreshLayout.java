/*
 * Wraps a ScrollView and adds a hint row at the top; a downward drag that starts with the list at
 * its top pulls the list down and reveals the hint. onInterceptTouchEvent records the start y and
 * takes over the gesture once the drag passes a small distance. onTouchEvent then moves the list
 * by half the finger distance and updates the hint. On release past refreshThreshold, isRefreshing
 * is set and the listener is called; the list stays offset until finishRefresh animates it back.
 * An earlier release snaps it straight back.
 */
package com.au79.monitor.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Pull-to-refresh container around a ScrollView: dragging down from the top
 * edge past the threshold and releasing triggers a refresh; releasing before
 * the threshold snaps back.
 */
public class PullRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * refreshThreshold is the clamped drag distance a release must reach to trigger a refresh; the
     * drag itself is capped at twice this value.
     */
    public final ScrollView scrollView;
    public final TextView hintView;
    public final int refreshThreshold;

    /**
     * touchStartY is set on every DOWN through interception and is the reference for all later
     * distances. pullDistance holds the last clamped drag for the release check.
     */
    public float touchStartY;
    public boolean isPulling;
    public boolean isRefreshing;
    public OnRefreshListener refreshListener;
    public int pullDistance;

    public PullRefreshLayout(Context context, ScrollView scrollView) {
        super(context);
        this.scrollView = scrollView;
        refreshThreshold = UiKit.toPixels(context, 64);

        addView(scrollView, new LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        hintView = new TextView(context);
        hintView.setText("下拉刷新");
        hintView.setTextSize(12);
        hintView.setTextColor(UiKit.infoColor);
        hintView.setGravity(Gravity.CENTER);
        hintView.setAlpha(0f);
        LayoutParams hintParams = new LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, UiKit.toPixels(context, 44));
        hintParams.gravity = Gravity.TOP;
        hintView.setLayoutParams(hintParams);
        addView(hintView);
    }

    public void setOnRefresh(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    /**
     * Has no effect unless a refresh is in progress. The reset animations are posted, so they run
     * on the next message loop pass.
     */
    public void finishRefresh() {
        if (!isRefreshing) return;
        isRefreshing = false;
        hintView.setText("下拉刷新");
        animate().cancel();
        post(new Runnable() {
            @Override public void run() {
                scrollView.animate().translationY(0).setDuration(160).start();
                hintView.animate().alpha(0f).setDuration(160).start();
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = y;
                isPulling = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                // No new pull can start while a refresh is pending.
                if (isRefreshing) return false;
                // Only intercept while the scroll view is at the top.
                if (scrollView.getScrollY() == 0 && (y - touchStartY) > UiKit.toPixels(getContext(), 14)) {
                    isPulling = true;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Upward motion clamps to 0 and the drag caps at twice the threshold. With a 160
                // px threshold, a 200 px drag moves the list 100 px, shows the hint fully, and
                // switches it to the release prompt.
                int dy = (int) Math.max(0, event.getY() - touchStartY);
                dy = Math.min(dy, refreshThreshold * 2);
                pullDistance = dy;
                float progress = Math.min(1f, dy / (float) refreshThreshold);
                scrollView.setTranslationY(dy * 0.5f);
                hintView.setAlpha(progress);
                // The hint follows the list at half its offset, less a fixed lift, so it appears
                // to slide in from above.
                hintView.setTranslationY((dy * 0.5f - UiKit.toPixels(getContext(), 30)) / 2f);
                hintView.setText(dy >= refreshThreshold ? "松开刷新" : "下拉刷新");
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releases that never passed interception (isPulling false) are consumed without
                // any further change here.
                if (!isPulling) return true;
                isPulling = false;
                // Past the threshold, the list parks at a fixed offset with the hint fully shown,
                // and onRefresh is called once; it stays that way until finishRefresh.
                if (pullDistance >= refreshThreshold && refreshListener != null && !isRefreshing) {
                    isRefreshing = true;
                    hintView.setText("刷新中…");
                    hintView.setAlpha(1f);
                    scrollView.animate().translationY(UiKit.toPixels(getContext(), 34))
                            .setDuration(140).start();
                    hintView.animate().translationY(0).setDuration(140).start();
                    refreshListener.onRefresh();
                } else {
                    scrollView.animate().translationY(0).setDuration(160).start();
                    hintView.animate().alpha(0f).setDuration(160).start();
                }
                pullDistance = 0;
                return true;
            default:
                return true;
        }
    }
}
