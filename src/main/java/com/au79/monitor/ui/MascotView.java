/*
 * Shows a draggable mascot that cycles bitmap frames on the main thread and saves where it was
 * left. Frames are decoded once on a background thread into static arrays that every instance
 * shares. When decoding ends, every registered view is refreshed on the main looper. Drawing
 * requires the view to be attached and shown and the frames to be present, and the resumed flag
 * and system animation settings decide whether frames advance. A tap calls the listener, a long
 * press hides the mascot and turns it off in the saved config, and a drag moves it inside the
 * parent and stores its position as fractions.
 */
package com.au79.monitor.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import app.core2.ClampUtil;
import app.core2.MascotCache;
import app.core2.PoolMath;

import com.au79.monitor.App;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Draggable animated mascot. */
public class MascotView extends View {
    /**
     * Called on the main thread: onTap after a touch that was neither a drag nor a long press,
     * onHide after a long press has hidden the view.
     */
    public interface MascotListener { void onTap(); void onHide(); }

    /**
     * Delay in milliseconds between frame advances; each tick reposts frameRunnable with this
     * delay.
     */
    private static final int ANIM_INTERVAL = 145;
    private static final int FRAME_COUNT = 10;
    /**
     * Length in milliseconds of the idle/blink cross-fade, used both to end the fade and to
     * compute the new frame's alpha in onDraw.
     */
    private static final int TRANSITION_DURATION = 220;
    private static final float SAFE_MARGIN_DP = 4f;

    /**
     * Static so frames are decoded once per process and shared by all instances; volatile because
     * the loader thread writes them and the main thread reads them. The loading and loaded flags
     * keep a second load from starting while one runs or after one has finished.
     */
    private static volatile Bitmap[] idleFrames;
    private static volatile Bitmap[] blinkFrames;
    private static volatile boolean loading;
    private static volatile boolean loaded;
    /**
     * Every attached view registers here so the loader can refresh all of them; copy-on-write lets
     * the main thread iterate while views add or remove themselves.
     */
    private static final List<MascotView> instances = new CopyOnWriteArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Per-view handler for frame, transition and long-press callbacks, so removing this view's
     * callbacks leaves other instances untouched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int baseSize;
    private final int defaultWidth;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    private MascotListener listener;
    private boolean attached;
    private boolean resumed;
    private boolean shown;
    private boolean hasFrames;
    private boolean animating;
    private int frameIndex;
    private Bitmap currentFrame;
    private Bitmap previousFrame;
    private String currentState;
    private boolean transitioning;
    private long transitionStartTime;

    private final int margin;
    private final int touchSlop;
    private final boolean animationsDisabled;

    private boolean dragging;
    private boolean longPressTriggered;
    private float downX;
    private float downY;
    private float startX;
    private float startY;
    /**
     * Fires 550 ms after ACTION_DOWN unless a move past the touch slop or lifting the finger
     * removes it first; the flag it sets keeps ACTION_UP from also counting as a tap.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override public void run() {
            if (!attached || dragging || !hasFrames || !shown) {
                return;
            }
            longPressTriggered = true;
            hide();
        }
    };
    /**
     * Advances one frame per tick and reschedules itself; the animating check ends the loop even
     * if a tick was already queued when stopAnimation ran.
     */
    private final Runnable frameRunnable = new Runnable() {
        @Override public void run() {
            if (!animating) return;
            frameIndex += 1;
            // Wraps the counter long before int overflow; clearing currentState makes the next
            // frame draw directly with no cross-fade.
            if (frameIndex > 1_000_000) { frameIndex = 0; currentState = null; }
            showFrameAt(frameIndex);
            handler.postDelayed(this, ANIM_INTERVAL);
        }
    };

    /**
     * Redraws about every 16 ms so onDraw can recompute alpha from elapsed time; once the ratio
     * reaches 1 it drops the old frame and stops.
     */
    private final Runnable transitionRunnable = new Runnable() {
        @Override public void run() {
            if (!transitioning) return;
            float progress = PoolMath.progressRatio(
                    SystemClock.uptimeMillis() - transitionStartTime, TRANSITION_DURATION);
            if (progress >= 1f) {
                transitioning = false;
                previousFrame = null;
                invalidate();
                return;
            }
            invalidate();
            handler.postDelayed(this, 16);
        }
    };

    public MascotView(Context context) {
        super(context);
        // 92 dp in pixels, used as the height when the parent gives none and as the mascot size in
        // all position clamping.
        baseSize = computeBaseSize(context);
        defaultWidth = computeDefaultWidth(context);
        margin = UiKit.toPixels(context, SAFE_MARGIN_DP);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        animationsDisabled = areAnimationsDisabled(context);
        setWillNotDraw(false);
        // Starts hidden; updateVisibility shows it only once attached, shown and frames are
        // loaded.
        setVisibility(GONE);
        setClickable(true);
        setFocusable(true);
        setContentDescription("79AU 吉祥物：点一下提问，长按隐藏，可拖动");
        // With no app config available the mascot defaults to shown.
        shown = App.instance == null || App.instance.config == null || App.instance.config.showMascot;
    }

    private void updateVisibility() {
        setVisibility(shouldAnimate() ? VISIBLE : GONE);
    }

    public static int computeBaseSize(Context context) {
        return UiKit.toPixels(context, 92.0f);
    }

    public static int computeDefaultWidth(Context context) {
        return PoolMath.scaleCount(computeBaseSize(context));
    }

    private int[] clampPosition(int x, int y) {
        View parent = getParentView();
        // Without a parent View the requested position is returned unchanged.
        if (parent == null) return new int[] { x, y };
        return ClampUtil.rangeBounds(x, y, parent.getWidth(), parent.getHeight(), baseSize, margin);
    }

    /** Saves the current position as fractions of the parent's size. */
    private void restorePosition() {
        View parent = getParentView();
        // Nothing is saved without a parent or a store; updatePosition reads these same keys back.
        if (parent == null || App.instance == null || App.instance.store == null) return;
        int width = parent.getWidth(), height = parent.getHeight();
        // Positions are stored relative to the parent's size so the mascot keeps its place when
        // that size changes.
        float fx = ClampUtil.fractionOf(Math.round(getX()), width, baseSize, margin);
        float fy = ClampUtil.fractionOf(Math.round(getY()), height, baseSize, margin);
        App.instance.store.putKv("mascotFx", ClampUtil.formatUnit(fx));
        App.instance.store.putKv("mascotFy", ClampUtil.formatUnit(fy));
    }

    private View getParentView() {
        ViewParent parent = getParent();
        return parent instanceof View ? (View) parent : null;
    }

    /** Places the view from the saved fractional position. */
    private void updatePosition() {
        View parent = getParentView();
        if (parent == null) return;
        int width = parent.getWidth(), height = parent.getHeight();
        // Skips placement before the parent has been laid out; onSizeChanged calls this again once
        // the view has a size.
        if (width <= 0 || height <= 0) return;
        // Without a store both fractions stay 1, which is also the fallback for stored text that
        // cannot be parsed.
        float fx = 1f, fy = 1f;
        if (App.instance != null && App.instance.store != null) {
            fx = ClampUtil.parseUnitFloat(App.instance.store.getKv("mascotFx"), 1f);
            fy = ClampUtil.parseUnitFloat(App.instance.store.getKv("mascotFy"), 1f);
        }
        int scaledX = ClampUtil.scaleToPixels(fx, width, baseSize, margin);
        int scaledY = ClampUtil.scaleToPixels(fy, height, baseSize, margin);
        // Clamped again after scaling so a stored fraction never places the view outside the
        // parent.
        int[] clamped = ClampUtil.rangeBounds(scaledX, scaledY, width, height, baseSize, margin);
        setX(clamped[0]);
        setY(clamped[1]);
    }

    /**
     * Turns the mascot off persistently by clearing and saving the config flag, so a later attach
     * loads no frames until setShow(true).
     */
    private void hide() {
        shown = false;
        if (App.instance != null && App.instance.config != null) {
            App.instance.config.showMascot = false;
            if (App.instance.store != null) App.instance.store.saveConfig(App.instance.config);
        }
        stopAnimation();
        stopTransition();
        setVisibility(GONE);
        if (listener != null) listener.onHide();
    }

    private boolean shouldAnimate() {
        return attached && PoolMath.bothFlags(shown, hasFrames);
    }

    /**
     * Runs after a load finishes or when frames already exist; a failed load leaves idleFrames
     * null, so the view stays hidden.
     */
    private void refresh() {
        hasFrames = idleFrames != null;
        if (hasFrames) showFrameAt(frameIndex);
        updateVisibility();
        if (shouldAnimate()) startAnimation();
    }

    /**
     * Picks the set named by PoolMath.blinkState(index); without loaded blink frames it uses idle
     * frames and records the state as idle.
     */
    private void showFrameAt(int index) {
        Bitmap[] idle = idleFrames;
        if (idle == null || idle.length == 0) return;
        String newState = PoolMath.blinkState(index);
        Bitmap[] blink = blinkFrames;
        Bitmap[] frames;
        if ("blink".equals(newState) && blink != null && blink.length > 0) {
            frames = blink;
        } else {
            frames = idle;
            newState = "idle";
        }
        int cyclePos = PoolMath.cyclePosition(index);
        // A cycle position outside the chosen array falls back to frame 0 instead of throwing.
        int frameIdx = cyclePos < 0 || cyclePos >= frames.length ? 0 : cyclePos;
        Bitmap frame = frames[frameIdx];
        if (frame == null) return;
        // A state change only counts once a state has been recorded, so the first frame after a
        // reset or wrap draws without fading.
        boolean stateChanged = currentState != null && !newState.equals(currentState);
        // When the bitmap is already current, or none was set, the frame and state are taken
        // directly below.
        if (currentFrame != null && frame != currentFrame) {
            if (stateChanged) {
                // Cross-fade from the old frame when switching between idle and blink
                previousFrame = currentFrame;
                currentFrame = frame;
                currentState = newState;
                transitionStartTime = SystemClock.uptimeMillis();
                // If a fade is already running this call returns early, but the reset start time
                // makes that fade restart from the new previous frame.
                startTransition();
            } else {
                previousFrame = null;
                currentFrame = frame;
            }
            invalidate();
            return;
        }
        currentFrame = frame;
        previousFrame = null;
        currentState = newState;
        invalidate();
    }

    /**
     * Shows the idle set's first frame as a still image and clears the counter and any fade; used
     * while paused or when animation is not allowed.
     */
    private void resetFrame() {
        Bitmap[] idle = idleFrames;
        if (idle == null || idle.length == 0) return;
        int zero = PoolMath.idlePosition();
        int safeIdx = zero < 0 || zero >= idle.length ? 0 : zero;
        frameIndex = 0;
        currentState = PoolMath.idleState();
        currentFrame = idle[safeIdx];
        previousFrame = null;
        transitioning = false;
        invalidate();
    }

    public void onResume() {
        resumed = true;
        updateVisibility();
        if (shouldAnimate()) startAnimation();
    }

    public void onPause() {
        resumed = false;
        stopAnimation();
        stopTransition();
        // A shown view with frames falls back to its still frame while paused.
        if (hasFrames && shown) resetFrame();
    }

    public void onDetach() {
        attached = false;
        instances.remove(this);
        stopAnimation();
        stopTransition();
        // Also drops the long-press callback and any other pending message on this view's handler.
        handler.removeCallbacksAndMessages(null);
    }

    private void startTransition() {
        // Keeps at most one transition callback queued.
        if (transitioning) return;
        transitioning = true;
        handler.postDelayed(transitionRunnable, 16);
    }

    private void stopTransition() {
        transitioning = false;
        previousFrame = null;
        handler.removeCallbacks(transitionRunnable);
    }

    private void startAnimation() {
        if (!shouldAnimate()) return;
        // If the view may animate but PoolMath.isAllowedAndNotBlocked rejects the resumed state or
        // the system animation setting, a still frame is shown instead.
        if (!PoolMath.isAllowedAndNotBlocked(true, resumed, animationsDisabled)) { resetFrame(); return; }
        // Returning here stops a second call from queuing a second frameRunnable and doubling the
        // frame rate.
        if (animating) return;
        if (idleFrames == null) return;
        animating = true;
        showFrameAt(frameIndex);
        handler.postDelayed(frameRunnable, ANIM_INTERVAL);
    }

    private void stopAnimation() {
        animating = false;
        handler.removeCallbacks(frameRunnable);
    }

    private void loadFramesAsync() {
        if (idleFrames != null) { refresh(); return; }
        // After a finished load, even a failed one, nothing reloads until setShow clears loaded.
        if (loading || loaded) return;
        loading = true;
        Context appContext = getContext().getApplicationContext();
        Thread thread = new Thread(new Runnable() {
            @Override public void run() {
                File cacheDir = new File(appContext.getFilesDir(), "mascot-v3");
                boolean idleOk = MascotCache.isIdleCached(cacheDir);
                if (!idleOk) idleOk = MascotCache.ensureCached(cacheDir, "idle");
                final Bitmap[] idle = idleOk ? loadFrames(cacheDir, "idle") : null;
                // Blink frames are tried only after idle frames succeed; if they are missing the
                // idle animation still runs.
                final Bitmap[] blink = idle != null && MascotCache.ensureCached(cacheDir, "blink")
                        ? loadFrames(cacheDir, "blink") : null;
                idleFrames = idle;
                blinkFrames = blink;
                // The frame fields are written before the flags change, and the refresh is posted
                // to the main looper so views are touched only there.
                loading = false;
                loaded = true;
                mainHandler.post(new Runnable() { @Override public void run() {
                    for (MascotView v : instances) v.refresh();
                }});
            }
        }, "mascot-fetch");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Decodes files numbered 1 to FRAME_COUNT into slots 0 to FRAME_COUNT−1; if any file fails to
     * decode the result is null, so a set is either complete or absent.
     */
    private static Bitmap[] loadFrames(File cacheDir, String state) {
        Bitmap[] frames = new Bitmap[FRAME_COUNT];
        for (int i = 1; i <= frames.length; i++) {
            Bitmap bitmap = BitmapFactory.decodeFile(MascotCache.frameFile(cacheDir, state, i).getAbsolutePath());
            if (bitmap == null) {
                // Recycles the frames already decoded before returning null.
                for (int j = 0; j < i - 1; j++) if (frames[j] != null) frames[j].recycle();
                return null;
            }
            frames[i - 1] = normalizeFrame(bitmap);
        }
        return frames;
    }

    /** Scales a frame into a 232x240 canvas, bottom-aligned and horizontally centered. */
    public static Bitmap normalizeFrame(Bitmap source) {
        if (source == null) return null;
        // A source already at the target size is returned as it is.
        if (source.getWidth() == 232 && source.getHeight() == 240) return source;
        try {
            int width = 232, height = 240;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            // Fits by height first. A 116x120 source gets scale 2 and fills the canvas. A 300x100
            // source would become 720 wide, which is more than 232, so width is fitted instead:
            // scale about 0.773, height about 77, drawn at the bottom edge.
            float scale = (float) height / (float) source.getHeight();
            float targetW = source.getWidth() * scale, targetH = source.getHeight() * scale;
            if (targetW > width) { scale = (float) width / (float) source.getWidth(); targetW = width; targetH = source.getHeight() * scale; }
            float left = (width - targetW) / 2f;
            canvas.drawBitmap(source, null, new RectF(left, height - targetH, left + targetW, height), paint);
            // The source is recycled once drawn, so callers must not use it after a new bitmap is
            // returned; if a runtime exception is thrown, the source comes back unrecycled.
            source.recycle();
            return bitmap;
        } catch (RuntimeException ignored) { return source; }
    }

    /**
     * A zero animator duration scale counts as disabled; otherwise
     * ValueAnimator.areAnimatorsEnabled decides, and a failure there counts as enabled.
     */
    private static boolean areAnimationsDisabled(Context context) {
        try {
            if (Settings.Global.getFloat(context.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f) return true;
        } catch (RuntimeException ignored) {}
        try { return !ValueAnimator.areAnimatorsEnabled(); }
        catch (Throwable t) { return false; }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        instances.add(this);
        if (shown) loadFramesAsync();
        // Posted so the position is applied after the parent has had a layout pass.
        post(new Runnable() { @Override public void run() { updatePosition(); } });
    }

    @Override protected void onDetachedFromWindow() {
        attached = false;
        instances.remove(this);
        stopAnimation();
        stopTransition();
        handler.removeCallbacks(longPressRunnable);
        super.onDetachedFromWindow();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A missing or zero height falls back to baseSize; width is then derived from height
        // through PoolMath.scaleCount, with defaultWidth used if that result is not positive.
        if (mode == MeasureSpec.UNSPECIFIED || height <= 0) height = baseSize;
        int width = PoolMath.scaleCount(height);
        if (width <= 0) width = defaultWidth;
        setMeasuredDimension(width, height);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every frame is drawn scaled into this full-view rectangle.
        bounds.set(0, 0, w, h);
        if (w > 0 && h > 0) updatePosition();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap frame = currentFrame;
        if (frame == null || getWidth() <= 0 || getHeight() <= 0) return;
        int save = canvas.save();
        if (!animationsDisabled) {
            // The vertical offset, computed by PoolMath.cosineEase from frameIndex, is skipped
            // when system animations are off.
            canvas.translate(0, PoolMath.cosineEase(frameIndex, getHeight()));
        }
        // During a cross-fade the old frame is drawn opaque underneath, and the new frame goes
        // over it with an alpha taken from the elapsed share of TRANSITION_DURATION.
        if (previousFrame != null && previousFrame != frame) {
            paint.setAlpha(255);
            canvas.drawBitmap(previousFrame, null, bounds, paint);
        }
        float alpha = (previousFrame != null && previousFrame != frame)
                ? PoolMath.progressRatio(SystemClock.uptimeMillis() - transitionStartTime,
                        TRANSITION_DURATION)
                : 1f;
        paint.setAlpha(Math.round(alpha * 255));
        canvas.drawBitmap(frame, null, bounds, paint);
        canvas.restoreToCount(save);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Ignores touches while the view or an ancestor is not visible.
        if (!isShown()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                longPressTriggered = false;
                // Raw screen coordinates are used because the view moves during a drag, which
                // would shift view-relative coordinates.
                downX = event.getRawX();
                downY = event.getRawY();
                startX = getX();
                startY = getY();
                setPressed(true);
                handler.postDelayed(longPressRunnable, 550);
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // A drag starts only past the touch slop: with a slop of 16 px, a 10,13 move
                // measures about 16.4 px and starts it. From then on the long press is cancelled.
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    handler.removeCallbacks(longPressRunnable);
                }
                if (dragging) {
                    // The new position is the start position plus the total raw offset, clamped to
                    // the parent.
                    int[] pos = clampPosition(Math.round(startX + dx), Math.round(startY + dy));
                    setX(pos[0]);
                    setY(pos[1]);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPressRunnable);
                setPressed(false);
                // A long press has already hidden the view, so lifting the finger does nothing
                // more.
                if (longPressTriggered) return true;
                if (dragging) {
                    restorePosition();
                    return true;
                }
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPressRunnable);
                setPressed(false);
                // A cancelled drag still saves where the view ended up, but a cancelled touch
                // never counts as a tap.
                if (dragging) restorePosition();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override public boolean performClick() {
        super.performClick();
        if (listener != null) listener.onTap();
        return true;
    }

    public void setShow(boolean value) {
        // Turning the mascot on with no frames clears loaded so loadFramesAsync can try again
        // after an earlier failure.
        shown = PoolMath.secondFlag(shown, value);
        // Frames already loaded for another mascot view are shown at once.
        if (shown && idleFrames != null) refresh();
        if (shown && idleFrames == null) {
            loaded = false;
            loadFramesAsync();
        }
        updateVisibility();
        if (shouldAnimate()) startAnimation();
        else { stopAnimation(); stopTransition(); }
    }

    public void setListener(MascotListener listener) { this.listener = listener; }
}
