/*
 * Decides when to show the poster dialog and fills it from the disk cache or from a fresh render.
 * showDailyPosterIfNeeded gates on stored keys and the remote posterSeconds interval, while
 * showPosterManually runs on request; both load the cache on a background thread, then either show
 * it through showCachedPoster or fetch and render through showPosterForDay. Dialog work is posted
 * to the UI thread, and finishRequest clears the matching in-flight flag and reports to the
 * callback. When the shown cached poster is not the previous day's, refreshPosterAsync renders a
 * new one and swaps it into the open dialog.
 */
package com.au79.monitor.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import app.core.TokenDatabase;
import app.core2.PosterData;
import app.core2.PosterFeed;
import app.core2.RemoteConfig;
import app.ask.PosterRenderer;

import com.au79.monitor.App;

import static app.core2.PosterCache.recordSkip;

/**
 * Daily and manual poster display: shows the cached poster when present,
 * otherwise renders the previous day's poster and shows it.
 */
public abstract class PosterController {
    /**
     * Volatile so the clear done on the UI thread in finishRequest is visible to the thread that
     * next checks it; daily and manual requests have separate flags, so one does not block the
     * other.
     */
    public static volatile boolean dailyInFlight;
    public static volatile boolean manualInFlight;

    /**
     * Used only for manual requests: onStart before the background work, and onResult once through
     * finishRequest, or directly with false when a manual request is already running.
     */
    public interface PosterCallback {
        void onStart();
        void onResult(boolean success);
    }

    public static void showDailyPosterIfNeeded(final Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        final TokenDatabase db = App.instance == null ? null : App.instance.store;
        if (db == null) return;
        // Runs before the day checks so that a version change has already cleared the shown and
        // tried days.
        resetOnVersionChange(db, activity);
        final String today = PosterData.formatDate(System.currentTimeMillis());
        final int posterSeconds = RemoteConfig.getConfig().posterSeconds;
        // When already shown today, it goes on only if posterSeconds is positive, a show time
        // exists and that many seconds have passed; for example, posterSeconds 3600 and a show two
        // hours ago gives 7200000 ms, which is not below 3600000 ms, so it continues.
        if (today.equals(db.getKv("posterShownDay"))) {
            long shownAt = db.getLongKv("posterShownAt", 0L);
            // Multiplying by 1000L makes the product a long, so large intervals do not overflow
            // int.
            if (posterSeconds <= 0 || shownAt <= 0 || System.currentTimeMillis() - shownAt < posterSeconds * 1000L) return;
            Log.i("79AU.cfg", "refresh.posterSeconds=" + posterSeconds + " → 海报按间隔再弹一次（上次 " + (shownAt / 1000) + "s）");
        }
        // When not yet shown today, an attempt already recorded for today stops here.
        if (!today.equals(db.getKv("posterShownDay")) && today.equals(db.getKv("posterTriedDay"))) return;
        if (dailyInFlight) return;
        dailyInFlight = true;
        // For the daily path the cache counts only when it holds the previous day's poster;
        // otherwise a fresh fetch and render follow.
        final String yesterday = PosterData.previousDay(System.currentTimeMillis());
        new Thread(new Runnable() {
            @Override public void run() {
                PosterCache.CachedPoster cached = null;
                try { cached = PosterCache.loadCachedPoster(activity); } catch (Throwable ignored) { }
                if (cached != null && cached.bitmap != null && yesterday.equals(cached.day)) {
                    showCachedPoster(activity, db, today, cached, true, null);
                    return;
                }
                showPosterForDay(activity, db, today, null, true);
            }
        }, "poster-daily").start();
    }

    /**
     * Unlike the daily path, any cached poster is shown whatever its day; an older one is then
     * refreshed by showCachedPoster.
     */
    public static void showPosterManually(final Activity activity, final PosterCallback callback) {
        if (activity == null || activity.isFinishing()) return;
        if (manualInFlight) {
            if (callback != null) callback.onResult(false);
            return;
        }
        manualInFlight = true;
        if (callback != null) callback.onStart();
        new Thread(new Runnable() {
            @Override public void run() {
                PosterCache.CachedPoster cached = null;
                try { cached = PosterCache.loadCachedPoster(activity); } catch (Throwable ignored) { }
                if (cached != null && cached.bitmap != null) {
                    showCachedPoster(activity, App.instance == null ? null : App.instance.store, null, cached, false, callback);
                    return;
                }
                showPosterForDay(activity, App.instance == null ? null : App.instance.store, null, callback, false);
            }
        }, "poster-manual").start();
    }

    /**
     * Stores the installed versionCode and, when it differs from the last one seen, clears the
     * shown and tried days so the daily poster can appear again after an update; a failed lookup
     * or a non-positive code leaves the keys unchanged.
     */
    public static void resetOnVersionChange(TokenDatabase db, Activity activity) {
        long versionCode;
        try {
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Throwable ignored) {
            return;
        }
        if (versionCode <= 0) return;
        if (db.getLongKv("posterSeenVc", 0L) == versionCode) return;
        db.putLongKv("posterSeenVc", versionCode);
        db.putKv("posterShownDay", "");
        db.putKv("posterTriedDay", "");
    }

    private static void showCachedPoster(final Activity activity, final TokenDatabase db,
                                         final String day, final PosterCache.CachedPoster cached,
                                         final boolean daily, final PosterCallback callback) {
        final String title = cached.title;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // The bitmap is owned here until a dialog takes it, so every path that opens no
                // dialog recycles it.
                if (activity.isFinishing()) {
                    recycleQuietly(cached.bitmap);
                    finishRequest(daily, callback, false);
                    return;
                }
                PosterDialogs.PosterHandle handle = null;
                try { handle = PosterDialogs.showPoster(activity, cached.bitmap, cached.day, null); }
                catch (Throwable ignored) { handle = null; }
                if (handle == null) {
                    recycleQuietly(cached.bitmap);
                    finishRequest(daily, callback, false);
                    return;
                }
                // Any opened daily dialog marks the day as tried, but only a previous-day cache
                // marks it as shown with a timestamp.
                if (daily && db != null && day != null) {
                    db.putKv("posterTriedDay", day);
                    if (cached.day != null && cached.day.equals(PosterData.previousDay(System.currentTimeMillis()))) {
                        db.putKv("posterShownDay", day);
                        db.putLongKv("posterShownAt", System.currentTimeMillis());
                    }
                }
                finishRequest(daily, callback, true);
                // A previous-day cache is current and needs no refresh; anything older starts a
                // background fetch whose result replaces the dialog's bitmap.
                if (cached.day != null && cached.day.equals(PosterData.previousDay(System.currentTimeMillis()))) {
                    recordSkip("same-day-cache");
                } else {
                    refreshPosterAsync(activity, handle, title);
                }
            }
        });
    }

    private static void refreshPosterAsync(final Activity activity, final PosterDialogs.PosterHandle handle,
                                           final String shownTitle) {
        new Thread(new Runnable() {
            @Override public void run() {
                PosterData.PosterSnapshot freshPoster;
                try {
                    freshPoster = PosterFeed.fetchFeeds(false);
                } catch (Throwable error) {
                    return;
                }
                if (freshPoster == null) {
                    recordSkip("prev-day-not-ready");
                    return;
                }
                // shownTitle is the cached metadata sig; if it equals the fresh snapshot's
                // cacheKey, the dialog already shows this data.
                if (shownTitle != null && shownTitle.equals(freshPoster.cacheKey())) {
                    recordSkip("same-as-shown");
                    return;
                }
                Bitmap freshBitmap = null;
                try {
                    // renderPoster also saves the new poster, and returns null when decideAction
                    // declines or saving fails, in which case nothing is swapped in.
                    freshBitmap = PosterCache.renderPoster(App.instance, freshPoster);
                } catch (Throwable error) {
                    freshBitmap = null;
                }
                if (freshBitmap == null) return;
                final Bitmap finalBitmap = freshBitmap;
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Posted to the UI thread because the dialog's views may only be changed
                        // there.
                        handle.setBitmap(finalBitmap);
                    }
                });
            }
        }, "poster-refresh").start();
    }

    private static void showPosterForDay(final Activity activity, final TokenDatabase db, final String day,
                                         final PosterCallback callback, final boolean daily) {
        PosterData.PosterSnapshot rendered;
        Bitmap bitmap;
        long renderMillis = 0L;
        try {
            // Unlike the cache paths, which call fetchFeeds(false), this path calls it with true;
            // a null snapshot leads to the not-ready toast.
            rendered = PosterFeed.fetchFeeds(true);
            if (rendered == null) {
                bitmap = null;
            } else {
                long renderStart = SystemClock.uptimeMillis();
                // This render does not consult decideAction; savePosterCache performs that check
                // before writing.
                bitmap = PosterRenderer.renderPoster(App.instance, rendered,
                        PosterRenderer.posterWidth(activity));
                renderMillis = SystemClock.uptimeMillis() - renderStart;
            }
        }
        catch (Throwable error) {
            rendered = null;
            bitmap = null;
        }
        if (bitmap != null && rendered != null) {
            try {
                // A failed save is ignored and the bitmap is still shown; savePosterCache recycles
                // only its own flattened copy, never the bitmap passed in.
                PosterCache.savePosterCache(App.instance, rendered, bitmap, renderMillis);
            }
            catch (Throwable ignored) { }
        }
        final Bitmap finalBitmap = bitmap;
        final PosterData.PosterSnapshot finalSnapshot = rendered;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (finalBitmap == null || finalSnapshot == null || activity.isFinishing()) {
                    // The toast appears only when the snapshot itself was missing; a render that
                    // returns null without throwing shows no message.
                    if (!activity.isFinishing() && finalSnapshot == null) {
                        try { Toast.makeText(activity, "昨日数据未就绪", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) { }
                    }
                    // A failed daily attempt still marks the day as tried, so it is not retried
                    // until the next day or a version change.
                    if (daily && db != null && day != null) db.putKv("posterTriedDay", day);
                    recycleQuietly(finalBitmap);
                    finishRequest(daily, callback, false);
                    return;
                }
                PosterDialogs.PosterHandle handle = null;
                try {
                    handle = PosterDialogs.showPoster(activity, finalBitmap, finalSnapshot.day, null);
                }
                catch (Throwable ignored) { handle = null; }
                if (handle == null) {
                    recycleQuietly(finalBitmap);
                    finishRequest(daily, callback, false);
                    return;
                }
                if (daily && db != null && day != null) {
                    db.putKv("posterTriedDay", day);
                    db.putKv("posterShownDay", day);
                    db.putLongKv("posterShownAt", System.currentTimeMillis());
                }
                finishRequest(daily, callback, true);
            }
        });
    }

    /**
     * Daily requests only clear their flag; manual ones clear theirs and report the result to the
     * callback, which happens on the UI thread for every path through showCachedPoster and
     * showPosterForDay.
     */
    private static void finishRequest(boolean daily, PosterCallback callback, boolean success) {
        if (daily) {
            dailyInFlight = false;
            return;
        }
        manualInFlight = false;
        if (callback != null) callback.onResult(success);
    }

    /**
     * Skips null or already recycled bitmaps and swallows any error from recycle.
     */
    private static void recycleQuietly(Bitmap bitmap) {
        try { if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle(); }
        catch (Throwable ignored) { }
    }
}
