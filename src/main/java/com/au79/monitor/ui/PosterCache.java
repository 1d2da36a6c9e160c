/*
 * Keeps one rendered poster as a JPEG in the app's files directory, with a metadata record beside
 * it, and decodes it back for display. renderAsync and renderPoster ask decideAction whether the
 * stored copy should be replaced, render through PosterRenderer, and pass the bitmap to
 * savePosterCache. savePosterCache flattens transparency, writes a temporary file, renames it over
 * the target and then writes metadata. loadCachedPoster reads the JPEG and its metadata into a
 * CachedPoster. Background renders share one single-thread executor and the busy flag, and every
 * skipped or failed path reports a reason through recordSkip.
 */
package com.au79.monitor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;

import app.core2.PosterCache.CacheAction;
import app.core2.PosterCache.CacheMeta;
import app.core2.PosterData.PosterSnapshot;
import app.ask.PosterRenderer;

import static app.core2.PosterCache.decideAction;
import static app.core2.PosterCache.isStale;
import static app.core2.PosterCache.jpegFile;
import static app.core2.PosterCache.migrateLegacy;
import static app.core2.PosterCache.readMeta;
import static app.core2.PosterCache.recordLoad;
import static app.core2.PosterCache.recordRender;
import static app.core2.PosterCache.recordSkip;
import static app.core2.PosterCache.writeMeta;
import static app.core2.PosterData.previousDay;
import static app.core2.PosterFeed.fetchFeeds;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 海报位图缓存：渲染、落盘 JPEG 及读取本地缓存。
 */
public abstract class PosterCache {

    /**
     * Set by renderAsync before queuing and cleared in the task's finally block, or at once if the
     * executor refuses the task; a call made while it is true is skipped with reason busy.
     */
    public static final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * One worker thread, so queued renders run one after another and never overlap on the cache
     * files.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** 异步渲染忙标记（true=正在渲染）。 */
    public static AtomicBoolean isBusy() {
        // Returns the live flag object itself, not a copy of its value.
        return busy;
    }

    /** 异步渲染并写海报缓存。
     * Pass {@code null} snapshot to fetch the previous day's data, unless the cache
     * already holds that day. Pass a snapshot when the caller already fetched it. */
    public static void renderAsync(final Context context, final PosterSnapshot snapshot) {
        if (context == null) {
            return;
        }
        // compareAndSet claims the flag atomically: if two calls race, only one sees false and
        // goes on.
        if (!busy.compareAndSet(false, true)) {
            recordSkip("busy");
            return;
        }
        // The application context is captured instead of the caller's, so the queued task does not
        // keep an Activity alive.
        final Context appContext = context.getApplicationContext();
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap poster = null;
                    try {
                        PosterSnapshot use = snapshot;
                        // With no snapshot, the task first checks whether the metadata already
                        // names the previousDay string and the JPEG exists; if so it returns with
                        // same-day-cache and nothing is fetched.
                        if (use == null) {
                            File dir = appContext.getFilesDir();
                            String today = previousDay(System.currentTimeMillis());
                            CacheMeta meta = dir == null ? null : readMeta(dir);
                            File jpeg = dir == null ? null : jpegFile(dir);
                            if (meta != null && today.equals(meta.day) && jpeg != null && jpeg.isFile()) {
                                recordSkip("same-day-cache");
                                return;
                            }
                            // A null from fetchFeeds ends the task with prev-day-not-ready and no
                            // render.
                            use = fetchFeeds(false);
                            if (use == null) {
                                recordSkip("prev-day-not-ready");
                                return;
                            }
                        }
                        // The bitmap is only needed for its side effect of being saved; the
                        // finally block recycles it.
                        poster = PosterCache.renderPoster(appContext, use);
                    } catch (Throwable error) {
                        recordSkip("async-" + error.getClass().getSimpleName());
                    } finally {
                        if (poster != null && !poster.isRecycled()) {
                            poster.recycle();
                        }
                        // Runs on every exit, including the early returns inside the try, so the
                        // flag cannot stay set after the task ends.
                        busy.set(false);
                    }
                }
            });
        } catch (Throwable error) {
            // execute can throw, for example RejectedExecutionException after shutdown; the flag
            // is released so later calls are not blocked for good.
            busy.set(false);
        }
    }

    /** 按快照渲染海报并落盘；缓存无需更新或失败时返回 null。 */
    public static Bitmap renderPoster(Context context, PosterSnapshot snapshot) {
        if (context == null || snapshot == null) {
            recordSkip("no-data");
            return null;
        }
        File dir = context.getFilesDir();
        if (dir == null) {
            recordSkip("no-dir");
            return null;
        }
        // Creates the files directory if missing; failing to create it is treated like having no
        // directory.
        if (!dir.exists() && !dir.mkdirs()) {
            recordSkip("no-dir");
            return null;
        }
        // migrateLegacy is called before the metadata and JPEG are read, the same order used in
        // loadCachedPoster and savePosterCache.
        migrateLegacy(dir);
        int width = PosterRenderer.posterWidth(context);
        // The stored metadata, the snapshot, the target width and the JPEG file all go into the
        // decision; any action other than RENDER is logged by its enum name and yields null.
        CacheAction action = decideAction(readMeta(dir), snapshot, width, jpegFile(dir));
        if (action != CacheAction.RENDER) {
            recordSkip(action.name());
            return null;
        }

        // uptimeMillis is monotonic, so the measured render time is unaffected by wall-clock
        // changes.
        long renderStartTime = SystemClock.uptimeMillis();
        Bitmap poster = PosterRenderer.renderPoster(context, snapshot, width);
        long renderTime = SystemClock.uptimeMillis() - renderStartTime;
        if (poster == null) {
            recordSkip("render-null");
            return null;
        }
        // On a failed save the bitmap is recycled here, so a null return never leaves a live
        // bitmap behind; on success the caller owns it.
        if (!savePosterCache(context, snapshot, poster, renderTime)) {
            if (!poster.isRecycled()) {
                poster.recycle();
            }
            return null;
        }
        return poster;
    }

    /** 读取本地缓存 JPEG 及其元数据；无缓存或解码失败时返回 null。 */
    public static CachedPoster loadCachedPoster(Context context) {
        if (context == null) {
            return null;
        }
        File dir = context.getFilesDir();
        if (dir == null) {
            return null;
        }
        migrateLegacy(dir);
        File file = jpegFile(dir);
        // A missing, non-regular or zero-length file counts as no cache.
        if (file == null || !file.isFile() || file.length() <= 0L) {
            return null;
        }
        // Decode time is measured even when decoding throws or returns null.
        long decodeStart = SystemClock.uptimeMillis();
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (Throwable error) {
            // Caller decides fallback on null.
        }
        long decodeMillis = SystemClock.uptimeMillis() - decodeStart;
        // Metadata is optional: without it day and title stay null, sourceTime is 0, and stale
        // comes from isStale with a null meta.
        CacheMeta meta = readMeta(dir);
        if (bitmap == null) {
            recordSkip("decode-null");
            return null;
        }

        CachedPoster data = new CachedPoster();
        data.bitmap = bitmap;
        data.day = meta == null ? null : meta.day;
        data.sourceTime = meta != null ? meta.at : 0L;
        // title holds the metadata sig, which PosterController compares with a fresh snapshot's
        // cacheKey to decide whether a refresh is needed.
        data.title = meta != null ? meta.sig : null;
        data.stale = isStale(meta, System.currentTimeMillis());
        data.fileSize = file.length();
        data.decodeMillis = decodeMillis;
        recordLoad(data.decodeMillis, data.fileSize);
        return data;
    }

    /** Flatten onto an opaque background before JPEG encoding. */
    public static Bitmap flattenAlpha(final Bitmap source) {
        // Null, recycled or alpha-free bitmaps are returned unchanged, so a caller must compare
        // the result with its input before recycling it.
        if (source == null || source.isRecycled()) {
            return source;
        }
        if (!source.hasAlpha()) {
            return source;
        }
        Bitmap flat = null;
        try {
            // Paints a fixed background colour, draws the source over it at the origin and marks
            // the copy as having no alpha, because JPEG stores no alpha channel.
            flat = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(flat);
            canvas.drawColor(0xFFF4EFDF);
            canvas.drawBitmap(source, 0f, 0f, null);
            flat.setHasAlpha(false);
            return flat;
        } catch (Throwable ignored) {
            if (flat != null && !flat.isRecycled()) {
                flat.recycle();
            }
            return source;
        }
    }

    /** 先写临时文件再替换缓存 JPEG，并写入缓存元数据。 */
    public static boolean savePosterCache(Context context, PosterSnapshot snapshot, Bitmap bitmap,
            long renderMillis) {
        if (context == null || snapshot == null || bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        File dir = context.getFilesDir();
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return false;
        }
        migrateLegacy(dir);
        File target = jpegFile(dir);
        if (target == null) {
            return false;
        }
        // The action is checked again against the bitmap's own width, so a caller that rendered
        // without renderPoster's check, such as PosterController.showPosterForDay, still replaces
        // the cache only when decideAction returns RENDER.
        CacheMeta previous = readMeta(dir);
        CacheAction action = decideAction(previous, snapshot, bitmap.getWidth(), target);
        if (action != CacheAction.RENDER) {
            recordSkip("save-keep-" + action.name());
            return false;
        }

        // Encoding to a temporary name first means a failed or partial encode never overwrites the
        // existing JPEG.
        File tmp = new File(dir, "poster-cache.jpg.tmp");
        Bitmap flat = flattenAlpha(bitmap);
        long encodeStart = SystemClock.uptimeMillis();
        long byteSize;
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                // JPEG quality 92 on the 0 to 100 scale of Bitmap.compress.
                boolean compress = flat.compress(Bitmap.CompressFormat.JPEG, 92, out);
                if (!compress) {
                    tmp.delete();
                    recordSkip("compress-false");
                    return false;
                }
                out.flush();
                // Size is read after flush, while the stream is still open.
                byteSize = tmp.length();
            }
        } catch (Throwable error) {
            tmp.delete();
            recordSkip("compress-" + error.getClass().getSimpleName());
            return false;
        } finally {
            // Only the flattened copy is recycled; the caller's bitmap is left alone because it
            // may still be shown.
            if (flat != bitmap && flat != null && !flat.isRecycled()) {
                flat.recycle();
            }
        }

        // If the first rename fails, an existing target is deleted and the rename is tried again;
        // if that delete or the second rename fails, the temporary file is removed and false is
        // returned.
        if (!tmp.renameTo(target)) {
            if (!target.exists() || target.delete()) {
                if (!tmp.renameTo(target)) {
                    tmp.delete();
                    return false;
                }
            } else {
                tmp.delete();
                return false;
            }
        }
        // Encode timing covers compress and rename.
        long encodeMillis = SystemClock.uptimeMillis() - encodeStart;
        // Metadata is written only once the JPEG is in place, and the method returns writeMeta's
        // result, so true means both file and metadata were written.
        boolean committed = writeMeta(dir, CacheMeta.create(snapshot, bitmap.getWidth(), bitmap.getHeight(),
                byteSize, renderMillis, System.currentTimeMillis(), "jpeg"));
        recordRender(renderMillis, encodeMillis, byteSize);
        return committed;
    }

    /** Decoded poster plus cache metadata. */
    public static final class CachedPoster {
        public Bitmap bitmap;
        public String day;
        /**
         * The metadata's at value, or 0 when there is no metadata.
         */
        public long sourceTime;
        public String title;
        public long fileSize;
        public long decodeMillis;
        public boolean stale;
    }
}
