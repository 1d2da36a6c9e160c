/*
 * Draws a donut chart of non-negative slice values, hit-tests taps against the ring, and animates
 * the selected slice outward. setData replaces the slices and snaps the per-slice animation values
 * without animating. Touch events map to slice indexes through sliceAt, and selection changes go
 * through selectSlice. That method refreshes the centre labels (updateLabels) and runs
 * startAnimation, which tweens currentValues between previousValues and targetValues. onDraw reads
 * currentValues to offset and scale each arc. A tap on a newly selected slice also schedules the
 * listener through one reusable Runnable whose target is held in pendingSlice and pendingIndex.
 */
package com.au79.monitor.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import app.core2.MathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Donut-style pie chart with tappable slices.
 *
 * <ul>
 *   <li>Segment gap between neighbouring slices</li>
 *   <li>Selected segment pops outward</li>
 *   <li>Tap blank space deselects; each valid tap on a new slice calls
 *       {@link OnSliceClickListener} after a short delay</li>
 * </ul>
 */
public class PieChartView extends View {

    /**
     * 190 ms exceeds the 160 ms selection animation, so at the default animator duration scale the
     * slice listener runs after the pop-out has finished.
     */
    private static final int ANIM_DURATION_MS = 160;
    private static final int CLICK_JUMP_DELAY_MS = 190;

    /**
     * Public and mutable; onDraw, sliceAt and totalValue all read it directly, so index-based
     * state must be kept in step by going through setData.
     */
    public final List<Slice> slices = new ArrayList<>();

    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint subTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF arcBounds = new RectF();

    public String centerText = "";
    public String centerSubText = "";

    /**
     * highlightIndex dims every other slice, pressedIndex marks the slice under a finger between
     * DOWN and UP, and selectedIndex is the popped-out slice; -1 means none for all three.
     */
    public int highlightIndex = -1;
    public int pressedIndex = -1;
    public int selectedIndex = -1;

    /**
     * Parallel to slices: each entry runs from 0 (resting) to 1 (fully selected) and is sized to
     * slices.size() by setData and startAnimation.
     */
    public float[] currentValues = new float[0];
    public float[] previousValues = new float[0];
    public float[] targetValues = new float[0];
    public ValueAnimator animator;

    /**
     * pendingSlice and pendingIndex hold the target of the one scheduled listener call and are
     * cleared to null and -1 whenever it runs or is cancelled.
     */
    public OnSliceClickListener sliceListener;
    public Runnable pendingRunnable;
    public Slice pendingSlice;
    public int pendingIndex = -1;
    /**
     * Centre texts for the selected slice, filled by updateLabels; an empty percentText makes
     * onDraw fall back to centerText and centerSubText.
     */
    public String percentText = "";
    public String nameText = "";
    public String valueText = "";

    public PieChartView(Context context) {
        super(context);
        strokePaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(UiKit.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        subTextPaint.setColor(UiKit.textMutedColor);
        subTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The ring is sized from the shorter side; for a 400x300 view, size 300 gives an outer
        // radius of 120, a stroke of 46.5, an inner radius of 73.5 and a track (stroke centre
        // line) radius of 96.75.
        int w = getWidth();
        int h = getHeight();
        float size = Math.min(w, h);
        float centerX = w / 2f;
        float centerY = h / 2f;
        float outerRadius = size * 0.4f;
        float stroke = size * 0.155f;
        float innerRadius = outerRadius - stroke;
        float trackRadius = outerRadius - stroke / 2f;

        strokePaint.setStrokeWidth(stroke);

        // Negative values count as zero here, in sliceAt and in totalValue, so all three agree on
        // the angles.
        double total = 0;
        for (int i = 0; i < slices.size(); i++) {
            total += Math.max(0, slices.get(i).value);
        }

        // With no positive value, a single full ring in the border colour and a placeholder text
        // are drawn, and no slice arcs are drawn.
        if (total <= 0) {
            arcBounds.set(centerX - trackRadius, centerY - trackRadius,
                    centerX + trackRadius, centerY + trackRadius);
            strokePaint.setColor(UiKit.borderColor);
            strokePaint.setAlpha(255);
            canvas.drawArc(arcBounds, 0f, 360f, false, strokePaint);
            textPaint.setTextSize(UiKit.toPixels(getContext(), 13));
            canvas.drawText("暂无数据", centerX, centerY + UiKit.toPixels(getContext(), 4), textPaint);
            return;
        }

        // The largest animation value is passed with each slice's own value into shadeLevel to
        // pick that slice's alpha.
        double peak = MathUtils.maxClamped(currentValues);
        float gapPx = UiKit.toPixels(getContext(), 10);
        // Angle gap (degrees) between adjacent segments
        float angleGap = slices.size() > 1 ? 1.6f : 0f;

        // Canvas angles run clockwise from three o'clock, so -90 starts the first slice at twelve
        // o'clock; usedSweep tracks the same position measured from 0 and is what the midpoint
        // offset is computed from.
        float startAngle = -90f;
        float usedSweep = 0f;
        for (int i = 0; i < slices.size(); i++) {
            Slice slice = slices.get(i);
            // Example: values 3 and 1 give a total of 4 and sweeps of 270 and 90 degrees.
            float sweep = (float) (Math.max(0, slice.value) / total * 360.0);
            // A missing entry reads as 0, the resting state.
            double anim = i < currentValues.length ? currentValues[i] : 0.0;
            double midAngle = MathUtils.midpoint(usedSweep, sweep);
            // Pop-out offset along the slice's middle angle, computed from the gap size and the
            // slice's animation value.
            float tx = (float) MathUtils.offsetX(midAngle, gapPx, anim);
            float ty = (float) MathUtils.offsetY(midAngle, gapPx, anim);
            usedSweep += sweep;
            float scale = (float) MathUtils.selectedScale(i, selectedIndex, anim);
            float radius = trackRadius * scale;
            float segStroke = stroke * (float) MathUtils.highlightScale(i, selectedIndex, anim);

            // The slice under the finger is drawn slightly thicker
            if (i == pressedIndex) segStroke *= 1.12f;

            int alpha = MathUtils.shadeLevel(anim, peak);
            // While a highlight is set, every other slice is capped at alpha 90 out of 255.
            if (highlightIndex >= 0 && i != highlightIndex && alpha > 90) alpha = 90;

            // arcBounds is reused for each arc and is centred on the view plus this slice's
            // pop-out offset.
            arcBounds.set(centerX - radius + tx, centerY - radius + ty,
                    centerX + radius + tx, centerY + radius + ty);
            strokePaint.setColor(slice.color);
            strokePaint.setAlpha(alpha);
            strokePaint.setStrokeWidth(segStroke);
            // Half the gap is trimmed from each end of the arc; the 0.5-degree floor means a
            // zero-valued slice still draws a thin sliver.
            canvas.drawArc(arcBounds, startAngle + angleGap / 2f, Math.max(0.5f, sweep - angleGap), false, strokePaint);
            startAngle += sweep;
        }

        // The width and alpha are restored so that later draws start from the base stroke.
        strokePaint.setStrokeWidth(stroke);
        strokePaint.setAlpha(255);

        boolean drewSelected = false;
        // The selected-slice labels are shown only when the index is in range and updateLabels
        // produced a percentage.
        if (selectedIndex >= 0 && selectedIndex < slices.size()
                && percentText != null && !percentText.isEmpty()) {
            drewSelected = true;
            // The percentage size follows 0.44 of the inner radius, clamped between
            // UiKit.toPixels values for 10 and 20, so the text stays inside the hole on small
            // views and does not grow without limit on large ones.
            textPaint.setTextSize(Math.max(
                    UiKit.toPixels(getContext(), 10),
                    Math.min(UiKit.toPixels(getContext(), 20), innerRadius * 0.44f)));
            canvas.drawText(percentText, centerX, centerY - innerRadius * 0.20f, textPaint);

            float nameSize = Math.max(UiKit.toPixels(getContext(), 7.5f),
                    Math.min(UiKit.toPixels(getContext(), 11), innerRadius * 0.26f));
            subTextPaint.setTextSize(nameSize);
            canvas.drawText(nameText, centerX, centerY + innerRadius * 0.20f, subTextPaint);

            float valueSize = Math.max(UiKit.toPixels(getContext(), 7.5f),
                    Math.min(UiKit.toPixels(getContext(), 9.5f), innerRadius * 0.20f));
            subTextPaint.setTextSize(valueSize);
            canvas.drawText(valueText, centerX, centerY + innerRadius * 0.52f, subTextPaint);
        }

        // When no slice is selected, the fixed centre texts passed to setData are drawn instead.
        if (!drewSelected) {
            textPaint.setTextSize(UiKit.toPixels(getContext(), 20));
            canvas.drawText(centerText, centerX, centerY + UiKit.toPixels(getContext(), 2), textPaint);
            subTextPaint.setTextSize(UiKit.toPixels(getContext(), 11));
            canvas.drawText(centerSubText, centerX, centerY + UiKit.toPixels(getContext(), 18), subTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no slices there is nothing to hit-test, so the default View handling applies.
        if (slices.isEmpty()) {
            return super.onTouchEvent(event);
        }

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Remember which slice the finger went down on; -1 means the ring was missed.
            pressedIndex = sliceAt(event.getX(), event.getY());
            // Tapping blank area after selecting a slice only deselects
            if (pressedIndex < 0 && selectedIndex >= 0) {
                selectSlice(-1);
            }
            invalidate();
            // Returning false on a miss declines the rest of the gesture, so MOVE and UP only
            // arrive here after a DOWN on a slice.
            return pressedIndex >= 0;
        }

        // Moves are consumed but not tracked; whether the gesture counts as a tap is decided only
        // at UP.
        if (action == MotionEvent.ACTION_MOVE) {
            return true;
        }

        if (action == MotionEvent.ACTION_UP) {
            // A tap counts only if the finger lifts over the same slice it went down on; sliding
            // onto a neighbour does nothing.
            int tapped = sliceAt(event.getX(), event.getY());
            int target = pressedIndex;
            pressedIndex = -1;
            invalidate();
            if (tapped >= 0 && tapped == target) {
                performClick();
                // Tapping the already selected slice deselects it without calling the listener; a
                // different slice is selected and the listener is scheduled.
                if (tapped == selectedIndex) {
                    selectSlice(-1);
                } else {
                    selectSlice(tapped);
                    scheduleSliceClick(slices.get(tapped), tapped);
                }
            }
            return true;
        }

        // A cancelled gesture drops the pressed look and selects nothing.
        if (action == MotionEvent.ACTION_CANCEL) {
            pressedIndex = -1;
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Returns the index of the slice under (x, y), or -1 outside the ring. It uses the same
     * geometry as onDraw, widened by 60% of the stroke on both sides. For size 300 (outer 120,
     * stroke 46.5, slop 27.9), distances from 45.6 to 147.9 px from the centre count as hits. The
     * result ignores the pop-out offsets of the drawn arcs.
     */
    public int sliceAt(float x, float y) {
        if (slices.isEmpty()) return -1;
        int w = getWidth();
        int h = getHeight();
        float size = Math.min(w, h);
        float outerRadius = size * 0.4f;
        float stroke = size * 0.155f;
        double dx = x - w / 2f;
        double dy = y - h / 2f;
        float distance = (float) Math.hypot(dx, dy);
        float touchSlop = stroke * 0.6f;
        if (distance > outerRadius + touchSlop || distance < outerRadius - stroke - touchSlop) {
            return -1;
        }

        // The index comes from the bearing of the touch and the clamped values laid out as
        // consecutive sweeps.
        double[] values = new double[slices.size()];
        for (int i = 0; i < slices.size(); i++) {
            values[i] = Math.max(0, slices.get(i).value);
        }
        return MathUtils.segmentIndexAt(MathUtils.bearingDegrees(dx, dy), values);
    }

    /**
     * Replaces the slices (null gives an empty chart) and turns null centre texts into empty
     * strings.
     */
    public void setData(List<Slice> data, String centerText, String centerSubText) {
        slices.clear();
        if (data != null) slices.addAll(data);
        this.centerText = centerText == null ? "" : centerText;
        this.centerSubText = centerSubText == null ? "" : centerSubText;

        int n = slices.size();
        // The arrays are reallocated only when the slice count changes; otherwise they are
        // overwritten just below.
        if (currentValues.length != n) {
            currentValues = new float[n];
            previousValues = new float[n];
            targetValues = new float[n];
        }
        // An in-range selection is kept by index, so it now refers to whatever slice sits at that
        // position in the new data.
        if (selectedIndex >= n) selectedIndex = -1;

        cancelAnimator();
        // Any running tween is cancelled and the values snap to their final state, so new data
        // never animates.
        for (int i = 0; i < n; i++) {
            currentValues[i] = i == selectedIndex ? 1f : 0f;
        }
        updateLabels();
        invalidate();
    }

    /**
     * No range check; any negative index turns the dimming off, and an index past the end dims
     * every slice.
     */
    public void setHighlight(int index) {
        highlightIndex = index;
        invalidate();
    }

    /**
     * Out-of-range indexes mean "none". Reselecting the current index returns early, so no
     * animation restarts and any scheduled listener call is left in place.
     */
    public void selectSlice(int index) {
        if (index < 0 || index >= slices.size()) {
            index = -1;
        }
        if (index == selectedIndex) {
            return;
        }
        // A selection change always cancels a pending listener call; scheduleSliceClick runs after
        // this when a new slice is tapped.
        removeCallbacks(pendingRunnable);
        pendingSlice = null;
        pendingIndex = -1;
        selectedIndex = index;
        updateLabels();
        startAnimation();
        invalidate();
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops the tween and drops the queued listener call so neither runs against a detached
        // view.
        cancelAnimator();
        removeCallbacks(pendingRunnable);
        pendingSlice = null;
        pendingIndex = -1;
        super.onDetachedFromWindow();
    }

    public void setOnSliceClickListener(OnSliceClickListener listener) {
        sliceListener = listener;
    }

    /**
     * Rebuilds the three centre strings for selectedIndex, or clears them when nothing valid is
     * selected.
     */
    public final void updateLabels() {
        if (selectedIndex < 0 || selectedIndex >= slices.size()) {
            percentText = "";
            nameText = "";
            valueText = "";
            return;
        }
        Slice slice = slices.get(selectedIndex);
        nameText = slice.label != null ? slice.label : "";
        double total = totalValue();
        if (slice.value > 0 && total > 0) {
            double pct = slice.value / total * 100.0;
            // Example: value 3 of total 4 gives "75.0%". A slice with a non-positive value shows a
            // dash for both the percentage and the amount.
            percentText = String.format(Locale.CHINA, "%.1f%%", pct);
            valueText = UiKit.formatMoneyCn(slice.value) + " AU";
        } else {
            percentText = "—";
            valueText = "—";
        }
    }

    /**
     * The field is cleared before cancel(), so the cancel callback's identity check does not clear
     * a newer animator.
     */
    public final void cancelAnimator() {
        ValueAnimator running = animator;
        if (running == null) return;
        animator = null;
        running.cancel();
    }

    /**
     * Sum of the values with negatives counted as zero; it matches the total computed in onDraw.
     */
    public final double totalValue() {
        double total = 0;
        for (int i = 0; i < slices.size(); i++) {
            total += Math.max(0, slices.get(i).value);
        }
        return total;
    }

    /**
     * True when the system animator duration scale is 0. An unset value reads as 1, and a
     * RuntimeException from the settings read counts as enabled.
     */
    public final boolean isAnimationDisabled() {
        try {
            return Settings.Global.getFloat(
                    getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Does nothing without a listener. Otherwise it replaces any queued call so that only the
     * latest tapped slice is reported.
     */
    public final void scheduleSliceClick(final Slice slice, final int index) {
        if (sliceListener == null) {
            return;
        }
        removeCallbacks(pendingRunnable);
        pendingSlice = slice;
        pendingIndex = index;
        // A single Runnable is created lazily and reused, so removeCallbacks can always find it;
        // it reads the pending fields when it runs rather than capturing them.
        if (pendingRunnable == null) {
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    Slice target = pendingSlice;
                    int targetIndex = pendingIndex;
                    pendingSlice = null;
                    pendingIndex = -1;
                    // The call is skipped if it was cleared, the listener was removed, or the view
                    // is no longer attached. Exceptions the listener throws are swallowed.
                    if (target != null && sliceListener != null && isAttachedToWindow()) {
                        try {
                            sliceListener.onSliceClick(target, targetIndex);
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
            };
        }

        // When animations are off, the listener runs on the next message loop pass instead of
        // waiting for an animation that never runs.
        if (isAnimationDisabled()) {
            post(pendingRunnable);
        } else {
            postDelayed(pendingRunnable, CLICK_JUMP_DELAY_MS);
        }
    }

    /**
     * Animates every slice from its current value towards 1 for selectedIndex and 0 for the rest,
     * starting from wherever an interrupted tween left off.
     */
    public final void startAnimation() {
        cancelAnimator();
        int n = slices.size();
        if (currentValues.length != n) {
            currentValues = new float[n];
            previousValues = new float[n];
            targetValues = new float[n];
        }
        // Snapshotting currentValues into previousValues before the tween is what lets a new
        // selection start mid-animation without a jump.
        for (int i = 0; i < n; i++) {
            previousValues[i] = currentValues[i];
            targetValues[i] = i == selectedIndex ? 1f : 0f;
        }
        // With animations disabled, the values jump straight to their targets; the caller's
        // invalidate draws the result.
        if (isAnimationDisabled()) {
            for (int i = 0; i < n; i++) {
                currentValues[i] = targetValues[i];
            }
            return;
        }

        ValueAnimator next = ValueAnimator.ofFloat(0f, 1f);
        next.setDuration(ANIM_DURATION_MS);
        next.setInterpolator(new DecelerateInterpolator());
        // Each frame interpolates every slice between its snapshot and target, then redraws.
        next.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                float progress = (Float) a.getAnimatedValue();
                for (int i = 0; i < currentValues.length; i++) {
                    currentValues[i] = MathUtils.lerp(previousValues[i],
                            targetValues[i], MathUtils.easeOut(progress));
                }
                invalidate();
            }
        });
        // Ending or cancelling clears the field only if it still refers to this animator, so a
        // newer tween started meanwhile is not forgotten.
        next.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (animator == a) {
                    animator = null;
                }
            }

            @Override
            public void onAnimationCancel(Animator a) {
                if (animator == a) {
                    animator = null;
                }
            }
        });
        animator = next;
        next.start();
    }

    public interface OnSliceClickListener {
        void onSliceClick(Slice slice, int index);
    }

    /**
     * Plain mutable data holder; a label may be null (shown as empty), and value is used only
     * after clamping to zero or more, except in the percentage text.
     */
    public static final class Slice {
        public String label;
        public double value;
        public int color;

        public Slice(String label, double value, int color) {
            this.label = label;
            this.value = value;
            this.color = color;
        }
    }
}
