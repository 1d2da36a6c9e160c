/*
 * Holds the client's remote settings as one swappable Config snapshot and feeds it from two
 * sources. loadCachedConfig reads the last saved JSON from a cache directory. fetchRemoteConfig
 * downloads fresh JSON, parses it, swaps it in and then rewrites the cache file. Both paths go
 * through parseConfig, which starts from built-in defaults and overlays each field it recognizes
 * after clamping or sanitizing it, so a partial or bad document still yields a usable Config. The
 * static getters and buildUrl read whatever snapshot cachedConfig holds at call time, and a failed
 * fetch or load leaves that snapshot as it was.
 */
package app.core2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** 远程配置：拉取、本地缓存与解析。 */
public abstract class RemoteConfig {

    private static final String CONFIG_URL =
            "https://service.example/api/client/config";
    /**
     * File name under the caller's cache directory. loadCachedConfig and saveCache both use it,
     * and saveCache writes it through a sibling file with a ".tmp" suffix.
     */
    static final String CACHE_FILE = "remote-config.json";
    /**
     * Used by fetchRemoteConfig only when the caller passes a non-positive timeout. READ_TIMEOUT
     * only seeds FetchResult.timeoutMs before that value is overwritten.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 3000;

    /**
     * Mutable settings snapshot whose field initializers are the built-in fallback. parseConfig
     * creates one and overwrites only the fields it can read, so every field holds either a
     * default or a checked remote value.
     */
    public static final class Config {
        public int configVersion = 1;
        public String updatedAt = "2026-11-18T00:00:00+08:00";
        public int minVersion = 70;
        public boolean forceUpdate = false;

        /**
         * Timeouts are in milliseconds, and parseConfig clamps remote values to 1000..60000.
         */
        public int homeTimeout = 12000;
        public int extraTimeout = 12000;
        public int poolDetailTimeout = 12000;
        public int graphTimeout = 12000;
        public int graphValueTimeout = 12000;

        /**
         * Seconds between panel refreshes. parseConfig clamps remote values to 15..3600, and
         * getPanelRefreshMillis converts the value to milliseconds.
         */
        public int panelSeconds = 60;
        /** 0 = 海报不自动刷新；>0 = 自动刷新间隔秒数。 */
        public int posterSeconds = 0;
        /** 图刷新间隔秒数；0 = 不定时刷新。 */
        public int graphSeconds = 0;

        /**
         * These are replaced only by real JSON booleans, so a string such as "false" leaves the
         * default in place.
         */
        public boolean showSpecial = true;
        public boolean showGraph = true;
        public boolean autoSync = true;

        /**
         * Base for buildUrl. A remote value replaces it only after passing sanitizeBaseUrl.
         */
        public String apiBase = "https://service.example/api";

        /**
         * Remote texts are stripped of control characters and cut to 24 characters.
         */
        public String syncOkText = "已同步";
        public String syncFailText = "同步失败";

        /** 配置是否来自远端（false = 内置兜底默认值；远端字段缺失时仍保留默认）。 */
        public boolean fromRemote;

        /**
         * Builds a one-line readable summary of every value, ending with a marker that says
         * whether the snapshot came from remote data or the built-in defaults.
         */
        public String describe() {
            StringBuilder b = new StringBuilder();
            b.append("v").append(configVersion);
            b.append(" 超时(home/extra/pool)=").append(homeTimeout)
             .append("/").append(extraTimeout).append("/").append(poolDetailTimeout).append("ms");
            b.append(" 图=").append(graphTimeout)
             .append("/").append(graphValueTimeout).append("ms");
            b.append(" 面板=").append(panelSeconds).append("s");
            b.append(" 海报=").append(posterSeconds).append("s");
            b.append(" 图刷新=").append(graphSeconds).append("s");
            b.append(" flags(特殊/图表/自动)=")
             .append(showSpecial).append("/").append(showGraph).append("/").append(autoSync);
            b.append(" 文案(").append(syncOkText).append("/").append(syncFailText).append(")");
            b.append(" api=").append(apiBase);
            b.append(fromRemote ? " [远端]" : " [内置]");
            return b.toString();
        }
    }

    /** 远程配置拉取结果。 */
    public static final class FetchResult {
        public String url = CONFIG_URL;
        public int httpCode;
        /**
         * Starts at READ_TIMEOUT, but fetchRemoteConfig always overwrites it with the timeout
         * actually used.
         */
        public int timeoutMs = READ_TIMEOUT;
        public long elapsedMs;
        /**
         * Length of the body re-encoded as UTF-8, so a multi-byte character counts several bytes.
         * It is 0 when there is no body.
         */
        public int byteCount;
        /**
         * Set on every failure path: "HTTP <code>", a parse-failure text, or the exception's
         * simple class name plus its message.
         */
        public String error;
        public Config config;

        /**
         * Requires both a parsed config and no error. fetchRemoteConfig sets config only after
         * every check passes, so on that path the two conditions agree.
         */
        public boolean isSuccess() {
            return config != null && error == null;
        }

        /** 单行日志：GET url → HTTP/错误 · bytes · ms。 */
        public String toLogLine() {
            StringBuilder b = new StringBuilder();
            b.append("GET ").append(url).append(" → ");
            // An HTTP failure also sets error, so its status code appears inside the error text
            // rather than after "HTTP".
            if (error == null) {
                b.append("HTTP ").append(httpCode);
            } else {
                b.append("失败:").append(error);
            }
            b.append(" · ").append(byteCount).append(" B");
            b.append(" · ").append(elapsedMs).append(" ms");
            return b.toString();
        }
    }

    /**
     * Each range is an inclusive {min, max} pair read by asClampedInt, with index 0 as the floor
     * and index 1 as the ceiling.
     */
    public static final int[] VER_RANGE = {1, 1_000_000};
    public static final int[] MIN_VER_RANGE = {0, 1_000_000};
    public static final int[] HOME_TIMEOUT_RANGE = {1000, 60_000};
    public static final int[] EXTRA_TIMEOUT_RANGE = {1000, 60_000};
    public static final int[] POOL_TIMEOUT_RANGE = {1000, 60_000};
    public static final int[] GRAPH_TIMEOUT_RANGE = {1000, 60_000};
    public static final int[] GRAPH_VALUE_TIMEOUT_RANGE = {1000, 60_000};
    public static final int[] PANEL_SEC_RANGE = {15, 3600};
    /**
     * Poster and graph refresh ranges start at 0 because 0 means no timed refresh.
     */
    public static final int[] POSTER_SEC_RANGE = {0, 86400};
    public static final int[] GRAPH_SEC_RANGE = {0, 3600};
    /** 顶层契约 9 字段：空对象或命中任意一个即视为远端配置（不要求版本号）。 */
    public static final String[] TOP_LEVEL_KEYS = {
            "configVersion", "updatedAt", "minVersion", "forceUpdate",
            "timeouts", "refresh", "flags", "api", "texts"
    };

    /**
     * Current snapshot, replaced as a whole object so a reader holding one reference sees a
     * consistent set of values. volatile makes a newly assigned reference visible to other
     * threads.
     */
    public static volatile Config cachedConfig = new Config();
    public static volatile ConfigListener listener;

    /**
     * When the public field has been set to null, returns a fresh default Config without storing
     * it, so each such call gets a new object.
     */
    public static Config getConfig() {
        Config c = cachedConfig;
        return c != null ? c : new Config();
    }

    /** 读取本地缓存的配置；解析成功时设为当前配置。 */
    public static Config loadCachedConfig(File cacheDir) {
        // Returns null without touching the current config when there is no directory, no file, an
        // empty file, or a file over 64 KiB.
        if (cacheDir == null) return null;
        File f = new File(cacheDir, CACHE_FILE);
        if (!f.isFile() || f.length() <= 0 || f.length() > 65_536) return null;
        try {
            // The size check above keeps this int cast and allocation bounded.
            byte[] buf = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            try {
                int off = 0;
                // read may return fewer bytes than asked, so the loop runs until the buffer is
                // full or the stream ends. An early end leaves zero bytes at the tail, and
                // parseConfig's trim removes them because trim drops every char up to U+0020.
                while (off < buf.length) {
                    int n = in.read(buf, off, buf.length - off);
                    if (n <= 0) break;
                    off += n;
                }
            } finally {
                try { in.close(); } catch (Throwable ignored) {}
            }
            String raw = new String(buf, StandardCharsets.UTF_8);
            // The file's modification time stands in for updatedAt when the cached JSON has none.
            Config c = parseConfigAt(raw, f.lastModified());
            if (c != null) cacheConfig(c);
            return c;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 拉取远程配置并保存结构化结果。失败时不覆盖旧缓存。
     */
    public static FetchResult fetchRemoteConfig(File cacheDir, int timeoutMs) {
        FetchResult r = new FetchResult();
        // A non-positive timeout falls back to CONNECT_TIMEOUT, so 0 or -1 becomes 3000 ms.
        r.timeoutMs = timeoutMs > 0 ? timeoutMs : CONNECT_TIMEOUT;
        long t0 = System.currentTimeMillis();
        try {
            HttpClient.HttpResponse resp =
                    HttpClient.fetchResponse(CONFIG_URL, r.timeoutMs);
            r.elapsedMs = System.currentTimeMillis() - t0;
            r.httpCode = resp.statusCode;
            r.byteCount = resp.body == null ? 0 : resp.body.getBytes(StandardCharsets.UTF_8).length;
            // A non-success status returns before parsing, so neither the in-memory snapshot nor
            // the cache file changes.
            if (!resp.isSuccess()) {
                r.error = "HTTP " + resp.statusCode;
                return r;
            }
            // A body that is not a recognized JSON object yields null here and also leaves both
            // caches untouched. Unlike loadCachedConfig, this path calls parseConfig directly, so
            // a body without updatedAt keeps the built-in default.
            Config c = parseConfig(resp.body);
            if (c == null) {
                r.error = "JSON 解析失败";
                return r;
            }
            r.config = c;
            // The in-memory swap happens first. The disk write after it is best effort, and a
            // failure there still reports success.
            cacheConfig(c);
            saveCache(cacheDir, resp.body);
            return r;
        } catch (Throwable ex) {
            r.elapsedMs = System.currentTimeMillis() - t0;
            // Records the exception as its simple class name, plus ":" and the message when there
            // is one.
            r.error = ex.getClass().getSimpleName()
                    + (ex.getMessage() == null ? "" : ":" + ex.getMessage());
            return r;
        }
    }

    /**
     * Null is ignored, so this path never clears the current snapshot.
     */
    public static void cacheConfig(Config c) {
        if (c == null) return;
        cachedConfig = c;
    }

    public static void saveCache(File cacheDir, String raw) {
        // Null or empty text is not written, so an existing cache file is never replaced with
        // nothing.
        if (cacheDir == null || raw == null || raw.isEmpty()) return;
        File f = new File(cacheDir, CACHE_FILE);
        // Writing a temporary file and then renaming it means an interrupted write leaves the old
        // cache file rather than a truncated one.
        File tmp = new File(cacheDir, CACHE_FILE + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(raw.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } finally {
                try { out.close(); } catch (Throwable ignored) {}
            }
            // When the rename fails, the temporary file is deleted so no partial file is left. All
            // errors here are dropped silently.
            if (!tmp.renameTo(f)) {
                tmp.delete();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns null for anything that is not JSON object text: null, blank, not wrapped in braces
     * after trimming, unparsable, or not a map.
     */
    public static Config parseConfig(String raw) {
        if (raw == null) return null;
        raw = raw.trim();
        if (raw.isEmpty()) return null;
        if (raw.charAt(0) != '{' || raw.charAt(raw.length() - 1) != '}') return null;
        Object root;
        try {
            root = Json.parse(raw);
        } catch (Throwable ignored) {
            return null;
        }
        Map m = Json.asMap(root);
        if (m == null) return null;

        // An empty object counts as recognized and yields a pure default Config marked fromRemote.
        // A non-empty object needs at least one known top-level key, so {"foo":1} is rejected.
        boolean recognized = m.isEmpty();
        if (!recognized) {
            for (int i = 0; i < TOP_LEVEL_KEYS.length; i++) {
                if (m.containsKey(TOP_LEVEL_KEYS[i])) {
                    recognized = true;
                    break;
                }
            }
        }
        if (!recognized) return null;

        Config c = new Config();
        c.fromRemote = true;
        // Each field keeps its default when its value is missing or cannot be converted. Numbers
        // are clamped rather than rejected, so a home timeout of 500 becomes 1000 and 90000
        // becomes 60000.
        c.configVersion = asClampedInt(Json.getPath(m, "configVersion"), VER_RANGE, c.configVersion);
        c.updatedAt = sanitizeText(asString(Json.getPath(m, "updatedAt")), c.updatedAt, 40);
        c.minVersion = asClampedInt(Json.getPath(m, "minVersion"), MIN_VER_RANGE, c.minVersion);
        c.forceUpdate = asBoolean(Json.getPath(m, "forceUpdate"), c.forceUpdate);

        c.homeTimeout = asClampedInt(Json.getPath(m, "timeouts", "home"), HOME_TIMEOUT_RANGE, c.homeTimeout);
        c.extraTimeout = asClampedInt(Json.getPath(m, "timeouts", "extra"), EXTRA_TIMEOUT_RANGE, c.extraTimeout);
        c.poolDetailTimeout = asClampedInt(Json.getPath(m, "timeouts", "poolDetail"), POOL_TIMEOUT_RANGE, c.poolDetailTimeout);
        c.graphTimeout = asClampedInt(Json.getPath(m, "timeouts", "graph"), GRAPH_TIMEOUT_RANGE, c.graphTimeout);
        c.graphValueTimeout = asClampedInt(Json.getPath(m, "timeouts", "graphValue"), GRAPH_VALUE_TIMEOUT_RANGE, c.graphValueTimeout);

        c.panelSeconds = asClampedInt(Json.getPath(m, "refresh", "panelSeconds"), PANEL_SEC_RANGE, c.panelSeconds);
        c.posterSeconds = asClampedInt(Json.getPath(m, "refresh", "posterSeconds"), POSTER_SEC_RANGE, c.posterSeconds);
        c.graphSeconds = asClampedInt(Json.getPath(m, "refresh", "graphSeconds"), GRAPH_SEC_RANGE, c.graphSeconds);

        c.showSpecial = asBoolean(Json.getPath(m, "flags", "showSpecial"), c.showSpecial);
        c.showGraph = asBoolean(Json.getPath(m, "flags", "showGraph"), c.showGraph);
        c.autoSync = asBoolean(Json.getPath(m, "flags", "autoSync"), c.autoSync);

        c.apiBase = sanitizeBaseUrl(asString(Json.getPath(m, "api", "base")), c.apiBase);

        c.syncOkText = sanitizeText(asString(Json.getPath(m, "texts", "syncOk")), c.syncOkText, 24);
        c.syncFailText = sanitizeText(asString(Json.getPath(m, "texts", "syncFail")), c.syncFailText, 24);

        return c;
    }


    /**
     * Parses as parseConfig does. When the JSON has no string updatedAt and a positive timestamp
     * is given, it replaces updatedAt with that timestamp formatted. An updatedAt that is present
     * but sanitized back to the default is not replaced.
     */
    public static Config parseConfigAt(String raw, long modifiedMillis) {
        Config parsed = parseConfig(raw);
        // Parses the text a second time to check whether updatedAt was a string in the input,
        // because the parsed Config cannot tell a default from a supplied value.
        if (parsed != null && modifiedMillis > 0 && asString(Json.getPath(parseJsonMap(raw), "updatedAt")) == null) {
            parsed.updatedAt = formatTimestamp(modifiedMillis);
        }
        return parsed;
    }

    public static String formatTimestamp(long millis) {
        // Creates a new formatter per call because SimpleDateFormat instances are not thread-safe.
        // XXX prints the offset with a colon, such as +08:00, for the fixed Asia/Shanghai zone.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return format.format(new Date(millis));
    }
    /**
     * Returns null when the text fails to parse or is not an object.
     */
    public static Map parseJsonMap(String raw) {
        try {
            return Json.asMap(Json.parse(raw));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Strings are parsed as double and then truncated toward zero, so "12.9" gives 12 and "1e12"
     * saturates to Integer.MAX_VALUE under Java's cast rules. Other types and unparsable strings
     * give null.
     */
    public static Integer toInteger(Object v) {
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof String) {
            try { return (int) Double.parseDouble(((String) v).trim()); }
            catch (Throwable ignored) { return null; }
        }
        return null;
    }

    /**
     * A null from toInteger keeps def, and out-of-range values snap to the nearest bound. With
     * PANEL_SEC_RANGE, an input of 5 returns 15.
     */
    public static int asClampedInt(Object v, int[] range, int def) {
        Integer n = toInteger(v);
        if (n == null) return def;
        int x = n;
        if (x < range[0]) return range[0];
        if (x > range[1]) return range[1];
        return x;
    }

    /**
     * Only a real Boolean counts, and strings and numbers fall back to def.
     */
    public static boolean asBoolean(Object v, boolean def) {
        if (v instanceof Boolean) return ((Boolean) v).booleanValue();
        return def;
    }

    /** 值是 String 则返回，否则 null（调用方自定义默认）。 */
    public static String asString(Object v) {
        if (v instanceof String) return (String) v;
        return null;
    }

    /** 去控制字符、trim、截断到 maxLen；null 或空串走 def。 */
    public static String sanitizeText(String s, String def, int maxLen) {
        if (s == null) return def;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Drops C0 control characters and DEL before trimming, so "  同步\n成功 " becomes "同步成功".
            // Truncation counts UTF-16 chars after trimming.
            if (ch < 0x20 || ch == 0x7f) continue;
            sb.append(ch);
        }
        String out = sb.toString().trim();
        if (out.isEmpty()) return def;
        if (out.length() > maxLen) out = out.substring(0, maxLen);
        return out;
    }

    /** apiBase 校验：去末尾斜杠后非空、≤200 字符、http(s) 起头、仅允许字母数字与 . - : / _。 */
    public static String sanitizeBaseUrl(String s, String def) {
        if (s == null) return def;
        String out = s.trim();
        while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
        if (out.isEmpty() || out.length() > 200) return def;
        if (!(out.startsWith("https://") || out.startsWith("http://"))) return def;
        // Any other character, such as '?', '%', '@' or a space, rejects the whole value in favor
        // of def.
        for (int i = 0; i < out.length(); i++) {
            char ch = out.charAt(i);
            boolean ok = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9')
                    || ch == '.' || ch == '-' || ch == ':' || ch == '/' || ch == '_';
            if (!ok) return def;
        }
        return out;
    }


    /**
     * These read the current snapshot on each call, so a config swapped in later takes effect on
     * the next call.
     */
    public static int getHomeTimeout() { return getConfig().homeTimeout; }
    public static int getExtraTimeout() { return getConfig().extraTimeout; }
    public static int getPoolDetailTimeout() { return getConfig().poolDetailTimeout; }
    public static int getGraphTimeout() { return getConfig().graphTimeout; }
    public static int getGraphValueTimeout() { return getConfig().graphValueTimeout; }
    public static long getPanelRefreshMillis() {
        int s = getConfig().panelSeconds;
        // The one-second floor covers values written directly to the public field, since values
        // from parseConfig already start at 15. For example, 60 gives 60000 ms.
        if (s < 1) s = 1;
        return ((long) s) * 1000L;
    }

    /** >0 启用定时刷新；=0 仅手动刷新。 */
    public static long getGraphRefreshMillis() {
        int s = getConfig().graphSeconds;
        // Negative values are treated as 0, which means manual refresh only.
        if (s < 0) s = 0;
        return ((long) s) * 1000L;
    }

    public static String buildUrl(String path) {
        String base = getConfig().apiBase;
        // A null or empty base set directly on the snapshot falls back to the built-in default.
        if (base == null || base.isEmpty()) base = new Config().apiBase;
        String p = path == null ? "" : path;
        while (p.startsWith("/")) p = p.substring(1);
        return base + "/" + p;
    }

    /** null 时取配置的 autoSync；否则返回取反的值。 */
    public static boolean resolveFlag(Boolean mcat) {
        if (mcat == null) return getConfig().autoSync;
        return !mcat;
    }

    public interface ConfigListener {
    }
}
