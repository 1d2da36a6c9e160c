/*
 * Draws a horizontal SeekBar entirely by hand: the view paints the rounded track, center tick and
 * accent strip itself in drawTrack, while the built-in progress drawable is blanked and the thumb
 * is an inner drawable that reads the view's sizes and dragFactor. The constructor turns the dp
 * constants into pixel fields once; onDraw then paints the track under whatever SeekBar draws, so
 * the thumb always lands on top. onTouchEvent only records the gesture and toggles parent
 * interception before handing the event to SeekBar. setDragging animates dragFactor between 0 and
 * 1, and each frame invalidates so the thumb redraws larger, fully opaque and haloed.
 */
package com.au79.monitor.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.SeekBar;

/**
 * A self-drawn SeekBar:
 *
 *   - a rounded, stroked track with a center tick,
 *   - an accent strip spanning between the center tick and the thumb,
 *   - a round thumb with a border ring that grows and gains a halo
 *     while dragging.
 */
public final class AmmBar extends SeekBar {

    /**
     * Sizes in dp; the constructor converts each one to pixels once with UiKit.toPixels, and all
     * drawing uses those pixel fields.
     */
    private static final float THUMB_MIN_DP = 13f;
    private static final float THUMB_MAX_DP = 17f;
    private static final float TRACK_HEIGHT_DP = 14f;
    private static final float TICK_EXTEND_DP = 3f;
    private static final float RING_WIDTH_DP = 1.5f;
    private static final float HALO_WIDTH_DP = 3f;

    public final Context context;
    public final float thumbMinRadiusPx;
    public final float thumbMaxRadiusPx;
    public final float tickExtendPx;
    public final float ringWidthPx;
    public final float haloWidthPx;
    public final float trackHeightPx;

    /**
     * Touch position from ACTION_DOWN, used to measure how far and in which direction later moves
     * have travelled.
     */
    public float downX;
    public float downY;
    public final float touchSlop;
    /**
     * Set only once a move travels more than touchSlop vertically and farther vertically than
     * horizontally; it is cleared on down, up and cancel.
     */
    public boolean dragging;

    /** Animated 0..1 factor for drag intensity. 0 = resting, 1 = dragging. */
    public float dragFactor;
    /**
     * Holds the running animation so a new setDragging call or detaching from the window can
     * cancel it before it updates dragFactor again.
     */
    public ValueAnimator animator;

    public final Paint trackFillPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint trackStrokePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint tickPaint         = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint thumbPaint        = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint thumbStrokePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for both the full track and the accent strip, so drawTrack allocates no RectF on each
     * frame.
     */
    public final RectF trackRect         = new RectF();

    public final BlankTrackDrawable blankTrackDrawable = new BlankTrackDrawable();
    public final ThumbDrawable thumbDrawable = new ThumbDrawable();

    public AmmBar(Context context) {
        super(context);

        this.context = context;
        trackHeightPx = UiKit.toPixels(context, TRACK_HEIGHT_DP);
        thumbMinRadiusPx = UiKit.toPixels(context, THUMB_MIN_DP);
        thumbMaxRadiusPx = UiKit.toPixels(context, THUMB_MAX_DP);
        tickExtendPx = UiKit.toPixels(context, TICK_EXTEND_DP);
        ringWidthPx = UiKit.toPixels(context, RING_WIDTH_DP);
        haloWidthPx = UiKit.toPixels(context, HALO_WIDTH_DP);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        trackFillPaint.setStyle(Paint.Style.FILL);
        trackStrokePaint.setStyle(Paint.Style.STROKE);
        // Clamped to at least 1 px so the outline stays visible on low-density screens where 1 dp
        // rounds below a pixel.
        trackStrokePaint.setStrokeWidth(Math.max(1f, UiKit.toPixels(context, 1)));

        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStrokeWidth(Math.max(2f, UiKit.toPixels(context, 2)));

        progressPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbStrokePaint.setStyle(Paint.Style.STROKE);

        // Without this, SeekBar would cut a gap in the track around the thumb.
        setSplitTrack(false);
        // The progress drawable draws nothing, so the only visible track is the one painted in
        // drawTrack.
        setProgressDrawable(blankTrackDrawable);
        // Horizontal padding equals the largest thumb radius, so even a fully grown thumb at
        // either end of the track stays inside the view.
        setPadding((int) thumbMaxRadiusPx, 0, (int) thumbMaxRadiusPx, 0);
        setThumb(thumbDrawable);
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        drawTrack(canvas);
        // The track is painted before super.onDraw so the thumb that SeekBar draws ends up on top
        // of it.
        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both UNSPECIFIED and AT_MOST become EXACTLY at 56 dp, capped by the given size; for
        // example AT_MOST 40 px gives exactly 40 px, while an EXACTLY spec passes through
        // unchanged.
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode == MeasureSpec.UNSPECIFIED) {
            int preferred = UiKit.toPixels(context, 56);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(preferred, MeasureSpec.EXACTLY);
        } else if (mode == MeasureSpec.AT_MOST) {
            int preferred = UiKit.toPixels(context, 56);
            int size = MeasureSpec.getSize(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(preferred, size), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                if (isEnabled()) {
                    // While enabled, the parent is asked not to intercept, so horizontal scrolling
                    // containers do not take the gesture away from the bar.
                    requestDisallowIntercept(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    float dx = Math.abs(event.getX() - downX);
                    float dy = Math.abs(event.getY() - downY);
                    // A mostly vertical move beyond the slop hands interception back to the
                    // parent, so a vertical scroll that starts on the bar can still scroll its
                    // container.
                    if (dy > touchSlop && dy > dx) {
                        dragging = true;
                        requestDisallowIntercept(false);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                dragging = false;
                break;
        }
        // Every event still reaches SeekBar, which does the actual progress tracking, and its
        // result is returned.
        return super.onTouchEvent(event);
    }

    public void setDragging(boolean active) {
        float target = active ? 1f : 0f;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // The running animator was already cancelled above, so when dragFactor already equals the
        // target, nothing animates and no redraw is requested.
        if (dragFactor == target) return;
        ValueAnimator anim = ValueAnimator.ofFloat(dragFactor, target);
        // Growing takes 150 ms and shrinking takes 220 ms; both start from the current dragFactor,
        // so reversing partway through continues smoothly from that point.
        anim.setDuration(active ? 150 : 220);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Float value = (Float) valueAnimator.getAnimatedValue();
                // Falls back to the target if the animated value is null, so dragFactor is always
                // assigned a number.
                dragFactor = value == null ? target : value;
                invalidate();
            }
        });
        animator = anim;
        anim.start();
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancelling here stops update callbacks from invalidating a view that is no longer
        // attached.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    public final void drawTrack(Canvas canvas) {
        float tLeft = getPaddingLeft();
        float tRight = getWidth() - getPaddingRight();
        float tWidth = tRight - tLeft;
        // Skips drawing before layout, or when the padding leaves no usable width.
        if (tWidth <= 1f) return;

        float cy = getHeight() / 2f;
        float tTop = cy - trackHeightPx / 2f;
        float tBot = cy + trackHeightPx / 2f;
        float radius = trackHeightPx / 2f;

        // 1) Track: filled rounded rect with a thin stroke
        trackRect.set(tLeft, tTop, tRight, tBot);
        trackFillPaint.setColor(UiKit.chipBgColor);
        canvas.drawRoundRect(trackRect, radius, radius, trackFillPaint);
        trackStrokePaint.setColor(UiKit.borderColor);
        canvas.drawRoundRect(trackRect, radius, radius, trackStrokePaint);

        // 2) Center tick
        float cx = (tLeft + tRight) / 2f;
        tickPaint.setColor(UiKit.textSubtleColor);
        canvas.drawLine(cx, tTop - tickExtendPx, cx, tBot + tickExtendPx, tickPaint);

        // 3) Active accent strip from the center tick to the thumb position.
        int min = getMin();
        int range = getMax() - min;
        // Without a positive range there is no thumb ratio to compute, so only the track and tick
        // are drawn, which also avoids dividing by zero.
        if (range <= 0) return;

        int progress = getProgress() - min;
        float ratio = (float) progress / (float) range;
        // For example, with min 0, max 100, progress 75, tLeft 20 and tWidth 200, the ratio is
        // 0.75, so thumbCx is 170; with cx at 120, the strip covers 120 to 170.
        float thumbCx = tLeft + ratio * tWidth;

        float lo = Math.min(cx, thumbCx);
        float hi = Math.max(cx, thumbCx);

        // When the thumb sits within 1 px of the center, no strip is drawn.
        if (hi - lo > 1f) {
            progressPaint.setColor(UiKit.accentColor);
            trackRect.set(lo, tTop, hi, tBot);
            canvas.drawRoundRect(trackRect, radius, radius, progressPaint);
        }
    }

    public final void requestDisallowIntercept(boolean disallow) {
        // The parent can be null before the view is attached, and then the request is simply
        // skipped.
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /**
     * Installed as the progress drawable so SeekBar still has one to lay out, while all visible
     * track drawing stays in drawTrack.
     */
    public static final class BlankTrackDrawable extends Drawable {
        @Override
        public void draw(Canvas canvas) {
            // Intentionally empty: the track is drawn in drawTrack.
        }

        @Override
        public void setAlpha(int alpha) { }

        @Override
        public void setColorFilter(ColorFilter colorFilter) { }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSPARENT;
        }
    }

    public final class ThumbDrawable extends Drawable {
        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            float t = dragFactor;
            // Radius interpolates linearly between the min and max radii; for example, t = 0.5
            // gives 15 dp with the 13 and 17 dp constants.
            float r = thumbMinRadiusPx + (thumbMaxRadiusPx - thumbMinRadiusPx) * t;

            // Filled body in the accent color, fully opaque while dragging.
            thumbPaint.setColor(UiKit.accentColor);
            // Alpha runs from 236 at rest to 255 when t reaches 1.
            thumbPaint.setAlpha((int) (236 + 19 * t));
            canvas.drawCircle(cx, cy, r, thumbPaint);

            // Permanent border ring
            thumbStrokePaint.setColor(UiKit.borderColor);
            thumbStrokePaint.setAlpha(255);
            thumbStrokePaint.setStrokeWidth(ringWidthPx);
            // The ring is inset by half its stroke width, so its outer edge sits exactly on the
            // body radius.
            canvas.drawCircle(cx, cy, r - ringWidthPx / 2f, thumbStrokePaint);

            // Extra halo that fades in while dragging
            if (t > 0.01f) {
                float haloW = haloWidthPx * t;
                thumbStrokePaint.setColor(UiKit.textStrongColor);
                thumbStrokePaint.setAlpha((int) (255 * t));
                thumbStrokePaint.setStrokeWidth(haloW);
                // The halo is also inset by half its width, so as it widens it grows inward from
                // the thumb's edge rather than outward.
                canvas.drawCircle(cx, cy, r - haloW / 2f, thumbStrokePaint);
            }
        }

        @Override
        public void setAlpha(int alpha) { }

        @Override
        public void setColorFilter(ColorFilter colorFilter) { }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            // The intrinsic size uses the resting radius; the larger drag radius is drawn around
            // the bounds center and relies on the view's padding for room.
            return (int) (2 * thumbMinRadiusPx);
        }

        @Override
        public int getIntrinsicHeight() {
            return (int) (2 * thumbMinRadiusPx);
        }
    }
}
