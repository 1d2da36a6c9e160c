/*
 * Holds the last successfully parsed home API response in static volatile fields that other
 * threads read directly. refresh() fetches the body through HttpClient and hands it to
 * parseAndApply. That method validates price, at and totals.totalSupply and computes every value
 * into locals before writing any shared field, so a rejected body leaves the previous snapshot as
 * it was. A successful body is then saved with its timing through the injected CacheStore. After a
 * restart, attachCacheStore re-parses that saved body and restores the original fetch timing, so
 * ages keep growing from the first fetch. Ages are computed when read, from fetchedAtMs plus a
 * base captured at parse time. currentSnapshot uses these fields to choose between this data and
 * an external TokenSnapshot.
 */
package app.core2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HomeStats —— GET /api/home 的 L1 热缓存。
 */
public abstract class HomeStats {

    /**
     * Read once, at class initialization, from a system property; the default applies only when
     * the property is unset.
     */
    public static final String apiUrl =
            System.getProperty("au79.home.api", "https://home-api.example/api/home");

    /** 日志回调，由 app 注入。 */
    public interface StatusLogger {
        /**
         * log() always passes "HomeLevel1" as the prefix.
         */
        void log(String prefix, String message);
    }

    /**
     * log() reads this once into a local, so it may be replaced or cleared at any time; while it
     * is null, messages are dropped.
     */
    public static volatile StatusLogger logger;

    /** 本地持久化门面，由 app 注入。 */
    public interface CacheStore {
        /**
         * The class passes 0 as def for both long keys, so a missing time reads as 0, which
         * restoreSnapshot treats as no usable cache.
         */
        String getString(String key);

        void putString(String key, String value);

        long getLong(String key, long def);

        void putLong(String key, long value);
    }

    /**
     * Set only by attachCacheStore; persistBody and reset read it once and skip all disk work
     * while it is null.
     */
    public static volatile CacheStore cacheStore;

    // ── 最近一次成功解析的快照 ──
    public static volatile boolean loaded = false;
    /**
     * After restoreSnapshot, this holds the fetch time stored on disk, not the time of the
     * restore.
     */
    public static volatile long fetchedAtMs = 0L;   // 本地：解析成功时写入
    /**
     * Clamped to at least 0, so a server clock running ahead of the local clock yields 0 rather
     * than a negative age.
     */
    public static volatile long ageAtFetchMs = 0L;  // 本地：解析瞬间 now - serverAt
    public static volatile long serverAt = 0L;      // API：at
    public static volatile long priceAt = 0L;       // API：priceAt（无效则 = serverAt）
    /**
     * Positive when the price is older than the snapshot. For example, at=1,000,000 and
     * priceAt=940,000 give 60,000; it is 0 when priceAt falls back to at.
     */
    public static volatile long priceLagMs = 0L;    // serverAt - priceAt（本地换龄用）
    /** 本地换龄基准 = ageAtFetch + priceLag。 */
    public static volatile long priceAgeBaseMs = 0L;
    public static volatile long block = 0L;
    public static volatile double price = 0.0;
    public static volatile double change24hPct = 0.0;
    public static volatile double pricePrevDay = 0.0;
    public static volatile double dexAu = 0.0;
    public static volatile double dexUsdt = 0.0;
    public static volatile double vanguardAu = 0.0;
    public static volatile double treasuryAu = 0.0;
    public static volatile double stakeAu = 0.0;
    public static volatile double totalStaked = 0.0;
    public static volatile double totalSupply = 0.0;
    public static volatile double burned = 0.0;
    public static volatile long orderCount = 0L;
    public static volatile double newStakeAu = 0.0;
    public static volatile long newStakeCount = 0L;
    public static volatile double burnedAuDelta = 0.0;
    public static volatile long holdersCount = 0L;       // today.holdersCount
    /**
     * True only when holders.count is above 0, so a count of 0, a negative count or a missing
     * count all mean unknown.
     */
    public static volatile boolean holdersKnown = false; // holders.count>0
    // api.holders.count
    public static volatile long holderCount = 0L;
    public static volatile boolean holderDeltaKnown = false; // holders.delta 存在
    public static volatile long holderDelta = 0L;
    /**
     * Also -1 when the holders object is missing, and after reset.
     */
    public static volatile long holderMinutesAgo = -1L;       // -1=缺省
    public static volatile boolean holdersStale = false;      // holders.stale

    /**
     * Returns -1 before any snapshot exists. Otherwise it adds the server-side age at fetch to the
     * local time elapsed since then. For example, with ageAtFetch 5,000 and 30 s elapsed, the
     * result is 35,000.
     */
    public static long currentAgeMs() {
        long fetched = fetchedAtMs;
        // fetchedAtMs is read once so that the check and the arithmetic use the same value.
        return !loaded || fetched <= 0 ? -1L : Math.max(0L, ageAtFetchMs + (System.currentTimeMillis() - fetched));
    }

    /** 解析并应用 /api/home 响应体；成功返回 null，失败返回错误描述。 */
    public static String parseAndApply(String body) {
        // Any Throwable is turned into an error string. The shared fields are written only after
        // every read below has succeeded, so a failure part-way leaves them untouched.
        try {
            Map<String, Object> root = Json.asMap(Json.parse(body));
            if (root == null) return "body-not-object";
            // A missing section yields null, and every field read from it below falls back to 0.
            Map<String, Object> pools = Json.asMap(root.get("pools"));
            Map<String, Object> totals = Json.asMap(root.get("totals"));
            Map<String, Object> today = Json.asMap(root.get("today"));

            double p =        toDouble(root.get("price"));
            long atServer =   (long) toDouble(root.get("at"));
            double supply =   totals == null ? 0.0 : toDouble(totals.get("totalSupply"));
            // The negated comparisons also reject NaN. Only these three fields are required;
            // everything else defaults.
            if (!(p > 0) || atServer <= 0 || !(supply > 0)) {
                return "shape price=" + p + " at=" + atServer + " totalSupply=" + supply;
            }

            // An invalid priceAt falls back to atServer, which makes priceLagMs 0.
            long priceAtServer = resolvePriceAt(root.get("priceAt"), atServer);

            long block_ =             (long) toDouble(root.get("block"));
            double change24hPct_ =    toDouble(root.get("change24hPct"));
            double pricePrevDay_ =    toDouble(root.get("pricePrevDay"));
            double dexAu_ =           pools == null ? 0.0 : toDouble(pools.get("dexAu"));
            double dexUsdt_ =         pools == null ? 0.0 : toDouble(pools.get("dexUsdt"));
            double vanguardAu_ =      pools == null ? 0.0 : toDouble(pools.get("vanguardAu"));
            double treasuryAu_ =      pools == null ? 0.0 : toDouble(pools.get("treasuryAu"));
            double stakeAu_ =         pools == null ? 0.0 : toDouble(pools.get("stakeAu"));
            double totalStaked_ =     totals == null ? 0.0 : toDouble(totals.get("totalStaked"));
            double burned_ =          totals == null ? 0.0 : toDouble(totals.get("burned"));
            long orderCount_ =        totals == null ? 0L : (long) toDouble(totals.get("orderCount"));
            double newStakeAu_ =      today == null ? 0.0 : toDouble(today.get("newStakeAu"));
            long newStakeCount_ =     today == null ? 0L : (long) toDouble(today.get("newStakeCount"));
            double burnedAuDelta_ =   today == null ? 0.0 : toDouble(today.get("burnedAuDelta"));
            // Comes from the today section and is kept separate from holders.count, which goes
            // into holderCount.
            long   holdersCount_ =    today == null ? 0L : (long) toDouble(today.get("holdersCount"));

            // api.holders 缺省→count=0 known=false；内层 delta/minutesAgo/stale 各自缺省
            Map<String, Object> holders = Json.asMap(root.get("holders"));
            double holdersCountRaw = holders == null ? 0.0 : toDouble(holders.get("count"));
            boolean holdersKnown_ = holdersCountRaw > 0;
            long holders_ = (long) holdersCountRaw;
            boolean holderDeltaKnown_ = holders != null && holders.get("delta") != null;
            long holderDelta_ = holderDeltaKnown_ ? (long) toDouble(holders.get("delta")) : 0L;
            long holderMinutesAgo_ = holders != null && holders.get("minutesAgo") != null
                    ? (long) toDouble(holders.get("minutesAgo")) : -1L;
            // Only a Boolean true value sets stale; any other value, such as a string, leaves it
            // false.
            boolean holdersStale_ = holders != null && Boolean.TRUE.equals(holders.get("stale"));

            // Every value was computed above, so these plain assignments cannot fail part-way.
            price = p; serverAt = atServer; priceAt = priceAtServer;
            priceLagMs = atServer - priceAtServer; block = block_;
            change24hPct = change24hPct_; pricePrevDay = pricePrevDay_;
            dexAu = dexAu_; dexUsdt = dexUsdt_; vanguardAu = vanguardAu_; treasuryAu = treasuryAu_; stakeAu = stakeAu_;
            totalStaked = totalStaked_; totalSupply = supply; burned = burned_; orderCount = orderCount_;
            newStakeAu = newStakeAu_; newStakeCount = newStakeCount_; burnedAuDelta = burnedAuDelta_;
            holdersCount = holdersCount_; holdersKnown = holdersKnown_;
            holderCount = holders_; holderDeltaKnown = holderDeltaKnown_; holderDelta = holderDelta_;
            holderMinutesAgo = holderMinutesAgo_; holdersStale = holdersStale_;
            // Local time is taken after parsing, so parse time counts toward the local elapsed
            // time, not toward ageAtFetch.
            long now = System.currentTimeMillis();
            fetchedAtMs = now;
            // For example, at = now - 4,000 gives 4,000. A server timestamp in the future gives 0.
            ageAtFetchMs = Math.max(0L, now - atServer);
            // For example, ageAtFetch 4,000 plus priceLag 60,000 gives 64,000, which priceAgeMs
            // then grows by local elapsed time.
            priceAgeBaseMs = Math.max(0L, ageAtFetchMs + priceLagMs); // 换龄基准 = ageAtFetch + priceLag
            // Set last; the age methods, isUsableFor and currentSnapshot all check it before using
            // the other fields.
            loaded = true;
            return null;
        } catch (Throwable t) {
            return "parse " + t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
        }
    }

    /** 以 day 为键的日线快照 map。 */
    public static Map<String, Object> toSnapshotMap(long localMs) {
        // Insertion order is kept, so keys come out as day, price, pools, burned, supply.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        // localMs is stored as given. The values are whatever the fields hold now, all zero if
        // nothing has loaded.
        m.put("day", localMs);
        m.put("price", price); m.put("dexAu", dexAu); m.put("dexUsdt", dexUsdt);
        m.put("stakeAu", stakeAu); m.put("vanguardAu", vanguardAu); m.put("treasuryAu", treasuryAu);
        // burned and totalSupply are renamed to burnedAu and totalSupplyAu in the map.
        m.put("burnedAu", burned); m.put("totalSupplyAu", totalSupply);
        return m;
    }

    /** 等待 completedAttempts 超过 target，最多等 maxMs；被中断则提前返回。 */
    public static void awaitAttempt(long target, long maxMs) {
        // A negative maxMs is clamped to 0, which makes the deadline now, so the loop never
        // sleeps.
        long deadline = System.currentTimeMillis() + Math.max(0L, maxMs);
        // completedAttempts advances only in refresh()'s finally block. Passing an attempt count
        // read before a refresh therefore waits until that refresh or a later one ends. For
        // example, target 3 returns once completedAttempts reaches 4.
        while (completedAttempts <= target && System.currentTimeMillis() < deadline) {
            // The interrupt flag is restored before the early return, so the caller can still see
            // it.
            try { Thread.sleep(25L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    /** 记录本次结果与耗时并写日志，返回 false。 */
    public static boolean recordOutcome(String outcome, long now, String detail) {
        status = outcome;
        // The duration runs from refresh()'s start time, passed in as now.
        lastFetchDurationMs = System.currentTimeMillis() - now;
        log(outcome + " " + lastFetchDurationMs + "ms " + detail);
        // Always false, so refresh's failure paths can return this call directly.
        return false;
    }

    /** 拉取 → 解析 → 落盘。 */
    public static boolean refresh() {
        // An overlapping call reports "skip" without touching the counters;
        // RetryPolicy.nextFailureCount does not count "skip" as a new failure.
        synchronized (HomeStats.class) {
            if (inFlight) {
                status = "skip";
                log("skip (in-flight)");
                return false;
            }
            inFlight = true;
            // Counted only for calls that actually start a fetch.
            attemptCount++;
        }
        long now = System.currentTimeMillis();
        log("start at=" + now);
        try {
            // openConnection applies this one value to both connect and read timeouts.
            int timeoutMs = RemoteConfig.getHomeTimeout();
            // fetchResponse does not throw on HTTP status, so error codes reach the isSuccess
            // check below.
            HttpClient.HttpResponse response = HttpClient.fetchResponse(apiUrl, timeoutMs);
            String body = response.body == null ? "" : response.body;
            // Measured in UTF-8 bytes, and recorded even when the fetch then fails.
            int bodyBytes = body.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
            lastBodyBytes = bodyBytes;
            // isSuccess accepts only 2xx, so a 3xx response counts as a failure here.
            if (!response.isSuccess()) return recordOutcome("fail", now, "http=" + response.statusCode + " bytes=" + bodyBytes);
            String parseErr = parseAndApply(body);
            if (parseErr != null) return recordOutcome("fail", now, parseErr + " bytes=" + bodyBytes);
            // Runs only after a successful parse, so this path never saves a body that failed to
            // parse. fetchedAtMs and ageAtFetchMs already hold the new values.
            persistBody(body);
            lastFetchDurationMs = System.currentTimeMillis() - now;
            status = "ok";
            log("ok " + bodyBytes + "B " + lastFetchDurationMs + "ms age=" + (currentAgeMs() / 1000L)
                    + "s priceAge=" + (priceAgeMs() / 1000L) + "s price=" + price + " chg24h=" + change24hPct
                    + " block=" + block + " priceAt=" + priceAt
                    + (priceAt == serverAt ? "(=at 回退)" : ""));
            return true;
        } catch (java.net.SocketTimeoutException e) {
            return recordOutcome("timeout", now, "connect/read " + RemoteConfig.getHomeTimeout() + "ms");
        } catch (Throwable t) {
            return recordOutcome("fail", now, t.getClass().getSimpleName()
                    + (t.getMessage() != null ? ": " + t.getMessage() : ""));
        } finally {
            // Runs on every exit path. Copying attemptCount into completedAttempts is what
            // releases awaitAttempt.
            synchronized (HomeStats.class) {
                completedAttempts = attemptCount;
                inFlight = false;
            }
        }
    }

    // ── 状态（app 读取） ──
    public static volatile String status = null;
    public static volatile long lastFetchDurationMs = 0L;
    public static volatile int lastBodyBytes = 0;
    /**
     * Incremented at the start of each real fetch; completedAttempts catches up to it when that
     * fetch ends.
     */
    public static volatile long attemptCount = 0L;
    public static volatile long completedAttempts = 0L;
    public static volatile boolean inFlight = false;

    public static void log(String msg) {
        StatusLogger l = logger;
        if (l == null) return;
        // Exceptions from the callback are swallowed, so logging can never abort refresh or
        // restore.
        try { l.log("HomeLevel1", msg); } catch (Throwable ignored) {}
    }

    /**
     * Returns 0.0 for null, Boolean, maps and anything else that is neither a Number nor a String.
     */
    public static double toDouble(Object n) {
        if (n instanceof Number) { double d = ((Number) n).doubleValue(); return (Double.isNaN(d) || Double.isInfinite(d)) ? 0.0 : d; }
        // Parsed strings are not filtered for NaN or infinity; resolvePriceAt checks for those
        // itself.
        if (n instanceof String) { try { return Double.parseDouble((String) n); } catch (NumberFormatException e) { return 0.0; } }
        return 0.0;
    }

    /**
     * Home 数据是否可用：须已加载且 serverAt >= sync.timestamp。
     * sync 为 null / timestamp<=0 视为暂无对比基准，放行。
     */
    public static boolean isUsableFor(TokenSnapshot sync) {
        if (!loaded || serverAt <= 0) return false;
        if (sync == null || sync.timestamp <= 0) return true;
        // Equal timestamps count as usable.
        return serverAt >= sync.timestamp;
    }

    /**
     * Works like currentAgeMs, but starts from priceAgeBaseMs. For example, a base of 64,000 and
     * 10 s elapsed give 74,000.
     */
    public static long priceAgeMs() {
        long fetched = fetchedAtMs;
        return !loaded || fetched <= 0 ? -1L : Math.max(0L, priceAgeBaseMs + (System.currentTimeMillis() - fetched)); // 换龄同 currentAgeMs 用 priceAgeBaseMs=ageAtFetch+priceLag
    }

    /** priceAt 归一 + 越界防护：非法（NaN/≤0）→ fallback(serverAt)；>now+10min → fallback。 */
    public static long resolvePriceAt(Object raw, long fallbackMs) {
        double r = toDouble(raw);
        if (Double.isNaN(r) || Double.isInfinite(r) || r <= 0) return fallbackMs;
        // Values at or above this bound fall back before the cast to long.
        if (r >= 9e15) return fallbackMs;
        // The cast drops any fractional milliseconds.
        long ms = (long) r;
        if (ms < 1_600_000_000_000L) return fallbackMs;                       // 2020 前——脏值
        long now = System.currentTimeMillis();
        // Allows up to 10 minutes ahead of the local clock: now+5 min is kept, now+11 min falls
        // back.
        if (ms > now + 10 * 60_000L) return fallbackMs;                       // 远超 now
        return ms;
    }

    /** 重置内存状态，并清空已注入 cacheStore 中持久化的首页快照。 */
    public static void reset() {
        loaded = false; fetchedAtMs = 0L; ageAtFetchMs = 0L; serverAt = 0L; priceAt = 0L; priceLagMs = 0L; priceAgeBaseMs = 0L; block = 0L;
        price = 0; change24hPct = 0.0; pricePrevDay = 0.0;
        dexAu = 0; dexUsdt = 0; vanguardAu = 0; treasuryAu = 0; stakeAu = 0;
        totalStaked = 0; totalSupply = 0; burned = 0; orderCount = 0; newStakeAu = 0;
        newStakeCount = 0; burnedAuDelta = 0;
        holdersCount = 0; holdersKnown = false;
        holderCount = 0; holderDeltaKnown = false; holderDelta = 0;
        holderMinutesAgo = -1; holdersStale = false;
        // attemptCount, completedAttempts and inFlight are left as they are, so a running
        // awaitAttempt is unaffected.
        status = "reset";
        CacheStore s = cacheStore;
        if (s != null) {
            // restoreSnapshot rejects both the empty body and the zero fetchedAt.
            try { s.putString(KEY_HOME_BODY, ""); s.putLong(KEY_HOME_FETCHED_AT, 0L); s.putLong(KEY_HOME_AGE_AT_FETCH_MS, 0L); } // body 置空 = 冷启动不复活
            catch (Throwable t) { log("cache-clear fail " + t.getClass().getSimpleName()); }
        }
    }

    // ── 本地缓存：存 live 回应原文，重启后用老 fetchedAtMs/ageAtFetchMs 表达、自然换龄 ──
    private static final String KEY_HOME_BODY = "homeBody";
    private static final String KEY_HOME_FETCHED_AT = "homeFetchedAt";
    private static final String KEY_HOME_AGE_AT_FETCH_MS = "homeAgeAtFetchMs";

    /**
     * The store is kept before the restore attempt, so later persistBody calls write to it even
     * when the restore fails. Returns true only when a stored snapshot was applied.
     */
    public static boolean attachCacheStore(CacheStore store) {
        if (store == null) return false;
        cacheStore = store;
        try {
            return restoreSnapshot(store.getString(KEY_HOME_BODY), store.getLong(KEY_HOME_FETCHED_AT, 0L), store.getLong(KEY_HOME_AGE_AT_FETCH_MS, 0L));
        } catch (Throwable t) {
            log("restore fail " + t.getClass().getSimpleName());
        }
        return false;
    }

    /**
     * parseAndApply sets fetchedAtMs to now; the lines after it replace that with the stored
     * timing. For example, a snapshot stored 2 h ago with age 3,000 then reports a currentAgeMs of
     * about 7,203,000.
     */
    public static boolean restoreSnapshot(String body, long fetchedAt, long ageAtFetch) {
        if (body == null || body.isEmpty() || fetchedAt <= 0) return false;
        String err = parseAndApply(body);
        if (err != null) return false;
        fetchedAtMs = fetchedAt; ageAtFetchMs = Math.max(0L, ageAtFetch);
        // priceLagMs here comes from the re-parse just above.
        priceAgeBaseMs = Math.max(0L, ageAtFetchMs + priceLagMs); // 换龄基准保留（加 priceLag 偏移），重启后不被压回老
        status = "cache";
        // No network call was made, so the duration is 0.
        lastFetchDurationMs = 0L;
        log("restore from disk age=" + (currentAgeMs() / 1000L) + "s price=" + price + " chg24h=" + change24hPct);
        return true;
    }

    public static void persistBody(String body) {
        CacheStore s = cacheStore;
        if (s == null) return;  // 未注入则跳，不影响内存态
        try {
            s.putString(KEY_HOME_BODY, body);
            s.putLong(KEY_HOME_FETCHED_AT, fetchedAtMs);
            s.putLong(KEY_HOME_AGE_AT_FETCH_MS, ageAtFetchMs);
        } catch (Throwable t) { log("cache-write fail " + t.getClass().getSimpleName()); }
    }

    public static long getAttemptCount() {
        return attemptCount;
    }

    /** 展示快照——Home 可用则取 Home，否则回落 sync，都无则用 Home 最后已知价。 */
    public static final class PriceSnapshot {
        /**
         * toString prints any value other than HOME or SYNC as "none".
         */
        public static final int SOURCE_NONE = 0;
        public static final int SOURCE_HOME = 1;
        public static final int SOURCE_SYNC = 2;
        public final int source;
        public final double price;
        public final long serverAt;   // 展示口径：Home 数据为 priceAt，sync 为 timestamp
        /**
         * -1 means the age is unknown.
         */
        public final long ageMs;

        public PriceSnapshot(int source, double price, long serverAt, long ageMs) {
            this.source = source; this.price = price; this.serverAt = serverAt; this.ageMs = ageMs;
        }
        @Override public String toString() {
            return "Shown{source=" + (source == SOURCE_HOME ? "home" : source == SOURCE_SYNC ? "sync" : "none")
                + ", price=" + price + ", serverAt=" + serverAt + ", ageMs=" + ageMs + "}";
        }
    }

    /**
     * 当前展示快照——仅在 price>0 且 serverAt>0 且 serverAt >= sync.timestamp 时取 Home；
     * 否则回落 sync；sync 无价时仍用 Home 价；都没有返回 NONE。
     */
    public static PriceSnapshot currentSnapshot(TokenSnapshot sync, long now) {
        // The shared fields are copied into locals once, so the checks and the result use the same
        // reads. Ages use the caller's now, not the system clock.
        boolean ok = loaded; long sAt = serverAt, pAt = priceAt; double hp = ok ? price : 0.0;
        long fAt = fetchedAtMs, base = priceAgeBaseMs;
        // The same formula as priceAgeMs, but evaluated at the given now.
        long hAge = (!ok || fAt <= 0) ? -1L : Math.max(0L, base + (now - fAt));
        // The same test as isUsableFor, with the extra requirement that the Home price is
        // positive.
        boolean homeGate = ok && sAt > 0
            && (sync == null || sync.timestamp <= 0 || sAt >= sync.timestamp)
            && hp > 0;
        // The serverAt slot carries priceAt, not the snapshot's serverAt.
        if (homeGate) return new PriceSnapshot(PriceSnapshot.SOURCE_HOME, hp, pAt, hAge);
        if (sync != null && sync.price > 0) {
            // -1 when sync has no timestamp.
            long sAge = sync.timestamp > 0 ? Math.max(0L, now - sync.timestamp) : -1L;
            return new PriceSnapshot(PriceSnapshot.SOURCE_SYNC, sync.price, sync.timestamp, sAge);
        }
        // Reached only when sync has no positive price; the Home price is then shown even if it is
        // older than sync.
        if (hp > 0) return new PriceSnapshot(PriceSnapshot.SOURCE_HOME, hp, pAt, hAge);
        return new PriceSnapshot(PriceSnapshot.SOURCE_NONE, 0, 0, -1);
    }
}
