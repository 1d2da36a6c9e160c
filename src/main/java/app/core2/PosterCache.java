/*
 * Decides whether a poster must be redrawn by comparing the new snapshot with JSON metadata stored
 * beside a JPEG file, and reads and writes that metadata. Callers read the meta with readMeta and
 * pass it, with the snapshot and file, to decideAction. After rendering, they store a
 * CacheMeta.create result with writeMeta. migrateLegacy removes the old WebP file and any meta
 * that cannot describe the JPEG. Counters and timings are shared static volatile fields reported
 * through the optional logger.
 */
package app.core2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 海报缓存的判定、过期与读写.
 */
public abstract class PosterCache {

    /**
     * parse rejects any stored version other than this, so raising it discards every existing meta
     * and forces a render.
     */
    public static final int META_VERSION = 4;
    public static final int JPEG_QUALITY = 92;

    public static final String FORMAT_JPEG = "jpeg";

    /** 去重判定结果. */
    public enum CacheAction { RENDER, SKIP_SAME, SKIP_SAME_DAY, SKIP_OLDER }

    /** 元数据，存于 poster-cache.json. */
    public static final class CacheMeta {
        public int version = META_VERSION;
        public String day;
        public long at;
        public String sig;
        public long renderedAt;
        public int width;
        public int height;
        public long bytes;
        public int quality = JPEG_QUALITY;
        public String format = FORMAT_JPEG;
        public long renderMs;

        public static CacheMeta create(PosterData.PosterSnapshot snap, int w, int h, long bytes, long renderMs, long renderedAt, String format) {
            // A null snapshot leaves day and sig null and at 0, so the stored signature can never
            // match later. quality keeps its default.
            CacheMeta m = new CacheMeta();
            m.day = snap == null ? null : snap.day;
            m.at = snap == null ? 0 : snap.timeMillis;
            m.sig = snap == null ? null : snap.cacheKey();
            m.renderedAt = renderedAt;
            m.width = w;
            m.height = h;
            m.bytes = bytes;
            m.format = format;
            m.renderMs = renderMs;
            return m;
        }

        public static CacheMeta parse(String json) {
            Map map = Json.asMap(Json.parse(json));
            if (map == null) return null;
            // A missing or unreadable v reads as 0 and fails the version check, so null is
            // returned.
            int version = (int) readDouble(map.get("v"), 0);
            if (version != META_VERSION) return null;
            CacheMeta meta = new CacheMeta();
            meta.version = version;
            // day and sig are turned into strings whatever their JSON type.
            meta.day = map.get("day") == null ? null : String.valueOf(map.get("day"));
            meta.at = (long) readDouble(map.get("at"), 0);
            meta.sig = map.get("sig") == null ? null : String.valueOf(map.get("sig"));
            meta.renderedAt = (long) readDouble(map.get("renderedAt"), 0);
            meta.width = (int) readDouble(map.get("width"), 0);
            meta.height = (int) readDouble(map.get("height"), 0);
            meta.bytes = (long) readDouble(map.get("bytes"), 0);
            meta.quality = (int) readDouble(map.get("quality"), JPEG_QUALITY);
            // Key names here must match toJson, which stores the format under fmt and the version
            // under v.
            meta.format = map.get("fmt") == null ? FORMAT_JPEG : String.valueOf(map.get("fmt"));
            meta.renderMs = (long) readDouble(map.get("renderMs"), 0);
            return meta;
        }

        public String toJson() {
            LinkedHashMap map = new LinkedHashMap();
            map.put("v", version);
            map.put("day", day);
            map.put("at", at);
            map.put("sig", sig);
            map.put("renderedAt", renderedAt);
            map.put("width", width);
            map.put("height", height);
            map.put("bytes", bytes);
            map.put("quality", quality);
            map.put("fmt", format);
            map.put("renderMs", renderMs);
            return Json.toJson(map);
        }
    }

    /** 根据元数据、快照与图片文件决定是否重绘.
     * meta 为 null 或图片文件缺失/为空 → RENDER.
     * widthPx>0 且与 meta.width 不同 → RENDER.
     * snap 为 null → SKIP_OLDER.
     * 同一天且签名未变 → SKIP_SAME.
     * snap.timeMillis<=0，或 meta.at>0 且 snap.timeMillis<meta.at → SKIP_OLDER.
     * 同一天且 meta.at>0 → SKIP_SAME_DAY.
     * 其余 RENDER. */
    public static CacheAction decideAction(CacheMeta meta,
                                           PosterData.PosterSnapshot snap,
                                           int widthPx,
                                           File jpegFile) {
        if (meta == null) return CacheAction.RENDER;
        if (jpegFile == null || !jpegFile.isFile() || jpegFile.length() <= 0L) return CacheAction.RENDER;
        // A widthPx of 0 or less skips the width check.
        if (widthPx > 0 && meta.width != widthPx) return CacheAction.RENDER;
        if (snap == null) return CacheAction.SKIP_OLDER;
        String key = snap.cacheKey();
        boolean sameDay = snap.day != null && snap.day.equals(meta.day);
        if (sameDay && key != null && key.equals(meta.sig)) return CacheAction.SKIP_SAME;
        if (snap.timeMillis <= 0L) return CacheAction.SKIP_OLDER;
        if (meta.at > 0 && snap.timeMillis < meta.at) return CacheAction.SKIP_OLDER;
        // Example with a same-day meta at = 1000 and a different signature: a snapshot at 2000
        // gives SKIP_SAME_DAY, the same snapshot at 900 gives SKIP_OLDER, and a different day at
        // 2000 gives RENDER.
        if (sameDay && meta.at > 0) return CacheAction.SKIP_SAME_DAY;
        return CacheAction.RENDER;
    }

    /** 缓存日期存在且不是前一日时视为过期. */
    public static boolean isStale(CacheMeta meta, long nowMillis) {
        // A missing meta, or one with no day, is never stale. If now falls in day D, previousDay
        // gives D-1, so a meta for D-1 is fresh and a meta for D or D-2 is stale.
        if (meta == null) return false;
        String current = PosterData.previousDay(nowMillis);
        return meta.day != null && !meta.day.equals(current);
    }

    public static File jpegFile(File dir) {
        return dir == null ? null : new File(dir, "poster-cache.jpg");
    }

    public static File webpFile(File dir) {
        return dir == null ? null : new File(dir, "poster-cache.webp");
    }

    public static File metaFile(File dir) {
        return dir == null ? null : new File(dir, "poster-cache.json");
    }

    public interface CacheLogger { void log(String tag, String msg); }

    /**
     * Diagnostic state only: the record methods update these fields and pass them into log
     * messages.
     */
    public static volatile CacheLogger logger;
    public static volatile int renderCount;
    public static volatile int skipCount;
    public static volatile String lastSkipReason;
    public static volatile long lastRenderMs;
    public static volatile long lastEncodeMs;
    public static volatile long lastOutputBytes;
    public static volatile long lastLoadMs;
    public static volatile long lastLoadBytes;

    /** 记录缓存载入的耗时与大小. */
    public static void recordLoad(long ms, long bytes) {
        // Negative durations or sizes are clamped to 0 before being stored and logged.
        lastLoadMs = Math.max(0L, ms);
        lastLoadBytes = Math.max(0L, bytes);
        log("load " + lastLoadMs + "ms " + lastLoadBytes + "B");
    }

    /** 记录渲染、编码耗时与输出大小. */
    public static void recordRender(long drawMs, long encodeMs, long outputBytes) {
        renderCount++;
        lastRenderMs = Math.max(0L, drawMs);
        lastEncodeMs = Math.max(0L, encodeMs);
        lastOutputBytes = Math.max(0L, outputBytes);
        log("render #" + renderCount + " " + lastRenderMs + "ms + enc " + lastEncodeMs + "ms → " + lastOutputBytes + "B");
    }

    /** 记录跳过重绘的次数与原因. */
    public static void recordSkip(String reason) {
        skipCount++;
        lastSkipReason = reason;
        log("skip #" + skipCount + " " + reason);
    }

    public static boolean writeMeta(File dir, CacheMeta meta) {
        if (dir == null || meta == null) return false;
        File target = metaFile(dir);
        // The meta is written to a temporary file and renamed over the target, so the target is
        // replaced whole rather than rewritten in place.
        File tmp = new File(dir, "poster-cache.json.tmp");
        try {
            writeBytes(tmp, meta.toJson().getBytes(StandardCharsets.UTF_8));
            if (!tmp.renameTo(target)) {
                // If the first rename fails, the existing target is deleted and the rename is
                // retried. A failed delete returns false and leaves the temporary file; a failed
                // retry deletes it.
                if (target.exists() && !target.delete()) return false;
                if (!tmp.renameTo(target)) { tmp.delete(); return false; }
            }
            return true;
        } catch (Throwable t) {
            // Errors are logged by exception class name only and reported as false.
            tmp.delete();
            log("meta-write fail " + t.getClass().getSimpleName());
            return false;
        }
    }

    public static CacheMeta readMeta(File dir) {
        File f = metaFile(dir);
        // A missing or empty file returns null without being read. Read errors and version
        // mismatches also give null, which decideAction treats as RENDER.
        if (f == null || !f.isFile() || f.length() <= 0L) return null;
        try {
            return CacheMeta.parse(readText(f));
        } catch (Throwable t) {
            log("meta-read fail " + t.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Returns true only when at least one file was actually deleted.
     */
    public static boolean migrateLegacy(File dir) {
        if (dir == null) return false;
        boolean migrated = false;
        File webp = webpFile(dir);
        if (webp != null && webp.exists()) {
            boolean deleted = webp.delete();
            if (deleted) {
                migrated = true;
                log("migrate: 删除旧 WebP poster-cache.webp");
            }
        }
        File meta = metaFile(dir);
        if (meta != null && meta.isFile() && meta.length() > 0L) {
            CacheMeta parsed = null;
            try { parsed = CacheMeta.parse(readText(meta)); } catch (Throwable ignored) {}
            // parse returns null for any other version, so a meta of an older version is deleted,
            // as is one whose format is not jpeg.
            boolean obsolete = parsed == null || !FORMAT_JPEG.equals(parsed.format);
            if (obsolete && meta.delete()) {
                migrated = true;
                log("migrate: 作废旧元数据");
            }
        }
        return migrated;
    }

    /**
     * A Number that is NaN or infinite falls back, and so does text that fails to parse.
     */
    public static double readDouble(Object o, double fallback) {
        if (o instanceof Number) {
            double v = ((Number) o).doubleValue();
            return Double.isNaN(v) || Double.isInfinite(v) ? fallback : v;
        }
        if (o instanceof String) {
            try { return Double.parseDouble((String) o); } catch (NumberFormatException e) { return fallback; }
        }
        return fallback;
    }

    public static String readText(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            // The buffer is pre-sized to the file length, at least 64 bytes.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(64L, file.length()));
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // Bytes are decoded as UTF-8, matching how writeMeta encodes them.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static void writeBytes(File file, byte[] bytes) throws IOException {
        // Opening the stream truncates any existing file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            out.flush();
        }
    }

    public static void log(String msg) {
        // The volatile field is read once into a local so it cannot become null between the check
        // and the call. Logger exceptions are swallowed so logging never breaks a cache operation.
        CacheLogger l = logger;
        if (l != null) {
            try { l.log("PosterCache", msg); } catch (Throwable ignored) {}
        }
    }
}
