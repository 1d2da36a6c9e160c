/*
 * Watches touches on its children and takes over a drag once it is clearly horizontal. On release
 * it reports a left or right swipe if the horizontal distance reaches swipeThreshold.
 * onInterceptTouchEvent decides the direction once per gesture, and onTouchEvent only acts after
 * that decision was horizontal.
 */
package com.au79.monitor.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Horizontal swipe layer: intercepts mostly-horizontal drags and reports
 * swipes past the threshold to {@link OnSwipeListener}.
 */
public class SwipeNavLayout extends FrameLayout {

    public interface OnSwipeListener {
        void onSwipeLeft();
        void onSwipeRight();
    }

    public float downX;
    public float downY;
    /**
     * touchSlop is the system scaled touch slop. A swipe fires only when the release is at least
     * swipeThreshold horizontally from DOWN.
     */
    public float touchSlop;
    public float swipeThreshold;
    public boolean isHorizontal;
    public boolean isSwiping;
    public OnSwipeListener swipeListener;

    public SwipeNavLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        swipeThreshold = UiKit.toPixels(context, 56);
    }

    public void setOnSwipe(OnSwipeListener listener) {
        this.swipeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                isSwiping = false;
                isHorizontal = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                // The direction is decided once per gesture; later moves repeat that decision
                // without rechecking it.
                if (isSwiping) return isHorizontal;
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // Nothing is decided until the finger leaves the slop square, so taps still reach
                // the children.
                if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) return false;
                isSwiping = true;
                // Horizontal only if dx is more than 1.6 times dy: dx 30 with dy 15 passes (30 >
                // 24), while dx 30 with dy 20 does not (30 < 32) and leaves the whole gesture to
                // the children.
                isHorizontal = Math.abs(dx) > Math.abs(dy) * 1.6f;
                return isHorizontal;
            default:
                // Any other action, including UP and CANCEL, resets the state for the next
                // gesture.
                isSwiping = false;
                isHorizontal = false;
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a horizontal decision, the default View handling applies.
        if (!isHorizontal) {
            int action = event.getActionMasked();
            // DOWN is kept so later moves arrive here; they decide the direction as above.
            if (action == MotionEvent.ACTION_MOVE && !isSwiping) onInterceptTouchEvent(event);
            if (!isHorizontal) return super.onTouchEvent(event) || action == MotionEvent.ACTION_DOWN;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                if (Math.abs(dx) >= swipeThreshold && swipeListener != null) {
                    // A negative dx (finger moved left) reports onSwipeLeft; anything else that
                    // passes the threshold reports onSwipeRight.
                    if (dx < 0) swipeListener.onSwipeLeft();
                    else swipeListener.onSwipeRight();
                }
                isHorizontal = false;
                isSwiping = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                isHorizontal = false;
                isSwiping = false;
                return true;
            default:
                return true;
        }
    }
}
