/*
 * Pulls monitoring data from a server over HTTP and keeps the parsed results in static volatile
 * fields that other screens read, along with a deduplicated list of recent problems and a failure
 * state. runLevel2Sync wraps applySyncResponse, which fetches /sync, checks the latest snapshot,
 * fills each section independently, and then either marks success and persists state or records a
 * failure kind through markSyncFailed. Only a snapshot with a positive block height goes on to
 * fetchMonitorFlows, which merges watched-address flows into it, and then to onSnapshot, which
 * stores it, prunes storage, raises alerts and decides on speech. restoreSyncState and
 * persistSyncState share the same key-value entries, so daily records and the unlock schedule
 * survive a cold start.
 */
package app.core;

import android.util.Log;

import app.core2.AlertBuilder;
import app.core2.DailyStats;
import app.core2.DexOutStats;
import app.core2.HolderRanking;
import app.core2.HttpClient;
import app.core2.Json;
import app.core2.MarketData;
import app.core2.MetricsReport;
import app.core2.MonitorSettings;
import app.core2.OrderCalendar;
import app.core2.PriceUtils;
import app.core2.ReportBuilder;
import app.core2.ReportUtils;
import app.core2.StageForecast;
import app.core2.TokenSnapshot;

import com.au79.monitor.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** 监控数据同步与同步状态（/sync、/flows、/history）。 */
public abstract class MonitorSync {
    /**
     * Set to "server" only after a /sync whose snapshot has a positive block height.
     */
    public static volatile String dataSource;
    /**
     * Set by markSyncFailed and cleared only by a successful /sync. syncStatusText reads it together
     * with errorKind and dataAsOf.
     */
    public static volatile boolean syncFailed;
    // 数据时间：同步失败时展示的「数据同步于」时间，0 = 当前数据是最新的
    public static volatile long dataAsOf;
    /**
     * Failure category written by markSyncFailed, using the codes in describeErrorKind.
     * markSyncFailed turns 0 into 1, so 0 here means no failure is recorded.
     */
    public static volatile int errorKind;
    public static volatile String errorDetail;
    /**
     * Wall-clock milliseconds of the latest markSyncFailed call.
     */
    public static volatile long errorAt;
    // 最近的解析/同步问题（去重，最多 20 条）
    public static final List<String> recentLogs = Collections.synchronizedList(new ArrayList<String>());
    /**
     * True when the latest snapshot had no flows list at all. An empty list is tracked separately
     * by flowsEmpty.
     */
    public static volatile boolean flowsMissing = false;
    // 语音播报本轮判定说明（null = 已播报）
    public static volatile String alertStatus = null;
    /**
     * True only when flows is a present, empty list and flowsUpdatedAt is absent or zero.
     */
    public static volatile boolean flowsEmpty = false;
    public static volatile long flowsUpdatedAt = 0L;
    /**
     * Count from the most recent prune that removed at least one flow. A prune of zero leaves it
     * unchanged, while prunedFlowsTotal adds up every positive prune.
     */
    public static volatile int lastPrunedFlows = 0;
    public static volatile long prunedFlowsTotal = 0L;
    public static volatile int lastFlowCount = 0;
    /**
     * Set when a /flows response parses. flowQueryAt is stamped before each request and drives the
     * three-minute throttle.
     */
    public static volatile long flowsFetchedAt = 0L;
    public static volatile long flowQueryAt = 0L;
    /**
     * A single accumulator reused across snapshots. onSnapshot resets it for the day and rebuilds
     * it from stored flows when accumulatorDay no longer matches the start of today.
     */
    public static final DexOutStats flowAccumulator = new DexOutStats();
    /**
     * Start of the day, from DexOutStats.startOfDay, that flowAccumulator was last rebuilt for.
     * The initial 0 forces a rebuild on the first snapshot.
     */
    public static volatile long accumulatorDay = 0L;
    public static volatile String syncTicksNote = null;
    /**
     * toTs of the last market snapshot saved by saveTicks. The initial 0 means the first snapshot
     * is always written.
     */
    public static volatile long lastTicksSavedAt = 0L;
    public static volatile double avg72h = 0.0;
    public static volatile double min72h = 0.0;
    public static volatile double max72h = 0.0;
    public static volatile double coverageHours = 0.0;
    public static volatile int syncSampleCount = 0;
    /**
     * Copied from avg72h.sufficient. Any value other than Boolean true, including the string
     * "true", gives false.
     */
    public static volatile boolean avgSufficient = false;
    public static volatile String burnCycleStatus = null;
    public static volatile String burnCycleNote = null;
    public static volatile double hoursSinceBurn = 0.0;
    public static volatile double lastBurnAmount = 0.0;
    public static volatile double syncBurnCumulative = 0.0;
    public static volatile double burnWindow = 0.0;
    public static volatile double sellBurned = 0.0;
    public static volatile double otherBurned = 0.0;
    public static volatile double unknownBurned = 0.0;
    /**
     * Holds -1 when burnSplit has no sourceCoverage key. Otherwise it holds the parsed value, and
     * unparsable text becomes 0.
     */
    public static volatile double sourceCoverage = -1.0;
    public static volatile String syncSellBurnStatus = null;
    /**
     * The second-to-last and last entries of the /sync daily list. When the list is empty, both
     * keep their earlier values.
     */
    public static volatile Map previousDay = null;
    public static volatile Map latestDay = null;
    // 当日记录的收到时间：{day: 日（秒）, at: 收到时刻（毫秒）}
    public static volatile Map todayStamp = null;
    public static volatile int syncDailyCount = 0;
    public static volatile List dailyBars = null;
    public static volatile Object ohlcRaw = null;
    /**
     * Each *Raw field holds a section object as received. Its *Missing flag is true when that
     * section is absent or not a JSON object. All start as missing until a /sync is parsed.
     */
    public static volatile boolean syncOhlcMissing = true;
    public static volatile boolean syncOhlcAvailable = false;
    public static volatile int syncMergedCount = 0;
    public static volatile List<DailyStats> mergedBars = null;
    public static volatile Object depthRaw = null;
    public static volatile boolean depthMissing = true;
    public static volatile Object concentrationRaw = null;
    public static volatile boolean concentrationMissing = true;
    // 服务端关闭了持仓集中度（concentration.hidden = true）
    public static volatile boolean holdersHidden = false;
    public static volatile Object outflowRaw = null;
    public static volatile boolean outflowMissing = true;
    public static volatile Object refluxRaw = null;
    public static volatile boolean syncRefluxMissing = true;
    public static volatile Map syncTradesRaw = null;
    public static volatile boolean syncTradesMissing = true;
    public static volatile int coverageDays = 0;
    public static volatile long earliestDay = 0L;
    public static volatile long latestCoverageDay = 0L;
    public static volatile double syncStakingDrainPerDay = 0.0;
    public static volatile int syncStakingObservedDays = 0;
    public static volatile boolean syncStakingReliable = false;
    /**
     * Replaced or cleared on every /sync that reaches the staking section. resolveBaseline prefers
     * it over a local estimate.
     */
    public static volatile Map syncStakingPrediction = null;
    // /history 拉取结果
    public static volatile List historyDays = null;
    /**
     * The day count the server reports back in requestedDays, not the argument passed to
     * fetchHistory.
     */
    public static volatile int historyRequestedDays = 0;
    public static volatile int historyDayCount = 0;
    /**
     * When the response has no coverage object, recorded days and covered days both fall back to
     * the number of daily records returned.
     */
    public static volatile int historyRecordedDays = 0;
    public static volatile int historyCoveredDays = 0;
    public static volatile boolean historyComplete = false;
    public static volatile String historyNote = null;
    public static volatile long historyFetchedAt = 0L;
    public static volatile String historyError = null;

    /**
     * Each storage step has its own catch, so one failure is logged to recentLogs and the rest
     * still run. With no config, only the storage steps happen. The whole rule section shares one
     * outer catch, so an exception there skips the remaining alert and speech steps for this
     * snapshot.
     */
    public static void onSnapshot(App app, TokenSnapshot snap) {
        app.market = snap;
        // Wall-clock receive time. It is separate from snap.timestamp, which markSyncFailed falls
        // back to.
        app.marketTimestamp = System.currentTimeMillis();
        final MonitorSettings cfg = app.config;
        try {
            app.store.saveSnapshot(snap);
        } catch (Throwable t) {
            recordError("快照落盘（saveSnapshot）", t);
        }
        try {
            app.store.saveFlows(snap.flows);
        } catch (Throwable t) {
            recordError("流水落盘（saveFlows）", t);
        }
        try {
            // Any positive count updates both lastPrunedFlows and the running total. Zero or
            // negative counts leave both alone.
            int pruned = app.store.deleteFlowsBefore(System.currentTimeMillis());
            if (pruned > 0) {
                lastPrunedFlows = pruned;
                prunedFlowsTotal += pruned;
            }
        } catch (Throwable t) {
            recordError("流水裁剪（pruneFlows）", t);
        }
        // 快照历史只保留最近 3000 条
        try {
            app.store.pruneSnapshots(3000);
        } catch (Throwable t) {
            recordError("历史裁剪（pruneSnapshots）", t);
        }
        if (cfg == null) return;
        try {
            // Baseline snapshots for the normal and emergency price windows. The emergency window
            // is clamped to at least one minute, so a setting of 0 looks 60 000 ms back. The
            // normal window is used as configured.
            TokenSnapshot priceOld = app.store.loadSnapshotAt(System.currentTimeMillis() - cfg.priceChangeWindowMin * 60_000L);
            TokenSnapshot priceOldEmergency = app.store.loadSnapshotAt(System.currentTimeMillis() - Math.max(1, cfg.priceEmergencyWindowMin) * 60_000L);
            Set<String> sentKeys = app.store.loadAlertKeys();
            long nowMs = System.currentTimeMillis();
            long todayStart = DexOutStats.startOfDay(nowMs);
            DexOutStats stats = flowAccumulator;
            // resetForDay runs on every snapshot, before the day-change check below.
            stats.resetForDay(nowMs);
            // 跨天：用当天已落库的流水重建当日单边转出累计
            if (accumulatorDay != todayStart) {
                // The day marker is updated before the preload. A failed preload is therefore
                // logged once and not retried until the next day.
                accumulatorDay = todayStart;
                try {
                    // loadFlowsSince takes seconds, hence the millisecond day start is divided by
                    // 1000.
                    stats.addRecords(app.store.loadFlowsSince(todayStart / 1000L));
                } catch (Throwable t) {
                    recordError("当日单边转出累计重建（flowsSince）", t);
                }
            }
            if (snap.hasPendingFlows()) {
                Log.w("Monitor.diag", "本轮读取失败 " + snap.pendingFlows.size() + " 项: " + snap.pendingFlows);
            }
            // collectAlerts receives the shared accumulator, so flows counted in it carry over
            // between snapshots within the same day.
            List<AlertBuilder.Alert> alerts = AlertBuilder.collectAlerts(cfg, snap, priceOld, priceOldEmergency, sentKeys, stats);
            List<AlertBuilder.Alert> visible = new ArrayList<AlertBuilder.Alert>();
            for (AlertBuilder.Alert a : alerts) {
                // 角色/数据不完整类提示只记日志，不推给用户
                if ("ROLE_INCOMPLETE".equals(a.kind) || "DATA_INCOMPLETE".equals(a.kind)) {
                    Log.w("Monitor.diag", "隐藏的用户提示 " + a.kind + "｜" + a.title + "｜" + a.body);
                    continue;
                }
                visible.add(a);
            }
            // Visible alerts are stored whenever there are any. Notifications go out one per
            // alert, and only when notifyEnabled is set.
            if (!visible.isEmpty()) {
                app.store.saveAlerts(visible);
                if (cfg.notifyEnabled) {
                    for (AlertBuilder.Alert a : visible) AlertNotifier.notifyAlert(app, a);
                }
            }
            // 语音播报：开着才判定，没播时写明原因
            if (cfg.ttsEnabled) {
                try {
                    // Speech uses its own window, clamped to at least one minute. A missing
                    // baseline snapshot gives a baseline price of 0.
                    TokenSnapshot priceSpeak = app.store.loadSnapshotAt(nowMs - Math.max(1, cfg.speakPriceWindowMin) * 60_000L);
                    double priceSpeakOld = priceSpeak == null ? 0D : priceSpeak.price;
                    // PriceUtils.exceedsThreshold alone decides whether to speak. A null status
                    // records that the price was spoken this round.
                    if (PriceUtils.exceedsThreshold(priceSpeakOld, snap.price, cfg.speakPricePct)) {
                        SpeechManager.speakPrice(app, snap.price);
                        alertStatus = null;
                    } else {
                        // A zero or negative baseline or current price gets its own reason text,
                        // so no percentage is built from those values.
                        if (priceSpeakOld <= 0D || snap.price <= 0D) {
                            alertStatus = "价格或窗口基准未读到（基准 " + priceSpeakOld + " / 当前 " + snap.price + "），不播";
                        } else {
                            // Locale.US keeps the decimal separator a dot. %+.2f shows the signed
                            // change to two places, for example +1.25%.
                            alertStatus = String.format(Locale.US, "价格 %s → %s（%+.2f%%），未达到 %s%% / %d 分钟的门槛",
                                    PriceUtils.formatPrice(priceSpeakOld), PriceUtils.formatPrice(snap.price),
                                    PriceUtils.percentChange(priceSpeakOld, snap.price), PriceUtils.formatNumber(cfg.speakPricePct), cfg.speakPriceWindowMin);
                        }
                    }
                } catch (Throwable t) {
                    // Failures inside the speech decision become the status text and do not reach
                    // the outer catch.
                    alertStatus = "播报判定异常：" + describeThrowable(t);
                }
            } else {
                alertStatus = "语音播报已关闭（默认关闭，可在设置 → 提示方式里打开）";
            }
        } catch (Throwable throwable) {
            // Reached by failures in loading baselines, collecting alerts, saving or notifying.
            // recordMessage deduplicates, so a failure that repeats identically appears only once.
            recordMessage("告警规则判定", describeThrowable(throwable));
        }
    }

    /* ===================== 服务端同步（/sync） ===================== */

    // 最近一次同步成功的时间
    public static volatile long serverSyncAt = 0L;

    // 1=连接 2=解析 3=结构 4=读超时（数据较多）
    public static String describeErrorKind(int kind) {
        // Maps the codes stored by markSyncFailed to display text. Any other value, including 0,
        // reads as none.
        switch (kind) {
            case 1: return "连接异常";
            case 2: return "服务端响应解析失败（契约不匹配）";
            case 3: return "服务端响应结构不对（关键字段无效）";
            case 4: return "数据较多，同步未完成，稍后自动补上";
            default: return "无";
        }
    }

    public static String describeParseIssues(TokenSnapshot snapshot) {
        // Returns an empty string when there is nothing to add, so callers can append the result
        // directly to an error detail.
        if (snapshot == null || snapshot.parseProblems.isEmpty()) return "";
        return "；解析问题 " + snapshot.parseProblems.size() + " 项（见 logs 日志）";
    }

    /** 读超时（不含连接超时）：同步失败按「数据较多」归类。 */
    public static boolean isReadTimeout(String msg) {
        // Lower-cases the message, then rejects connect-phase wording before accepting any timeout
        // wording. For example, "Read timed out" gives true and "connect timed out" gives false. A
        // message containing "failed to connect" and "timeout" also gives false, because the
        // exclusions are checked first.
        if (msg == null) return false;
        String m = msg.toLowerCase(Locale.US);
        return !m.contains("connect timed out") && !m.contains("connection timed out")
                && !m.contains("failed to connect") && (m.contains("read timed out") || m.contains("timeout") || m.contains("timed out"));
    }

    public static boolean isShowingStaleData() {
        // dataAsOf is zeroed on success and set to a past time by markSyncFailed. This is
        // therefore true exactly while a failure has left cached data from an earlier time on
        // screen.
        return dataAsOf > 0L;
    }

    public static boolean isTimeoutMessage(String message) {
        // Unlike isReadTimeout, this also matches 超时 and does not exclude connect timeouts.
        // runLevel2Sync uses it only to label its log line.
        if (message == null) return false;
        String text = message.toLowerCase(Locale.US);
        return text.contains("timeout") || text.contains("timed out") || text.contains("超时");
    }

    /** 冷启动：从缓存还原逐日记录与解锁排程。 */
    public static void restoreSyncState(TokenDatabase db) {
        // Each block has its own catch, so a corrupt daily cache does not stop the unlock schedule
        // from loading. Errors here are dropped without logging.
        if (db == null) return;
        try { // 逐日记录
            String s = db.getKv("syncDailyJson");
            if (s != null && !s.isEmpty()) {
                Object parsed = Json.parse(s);
                // Only a non-empty JSON array replaces dailyBars. An empty or malformed cache
                // leaves the in-memory value as it is.
                if (parsed instanceof List && !((List) parsed).isEmpty()) dailyBars = (List) parsed;
            }
            // Read even when the JSON entry was absent; it defaults to 0.
            lastDailySyncAt = db.getLongKv("syncDailyAt", 0L);
        } catch (Throwable ignore) {
        }
        try { // 解锁排程
            String s = db.getKv("syncUnlockJson");
            if (s != null && !s.isEmpty()) {
                OrderCalendar oc = OrderCalendar.fromDays(Json.asMap(Json.parse(s)));
                // Requires at least one day, matching persistSyncState, which only writes
                // schedules that have days.
                if (oc != null && oc.hasDays()) unlockSchedule = oc;
            }
        } catch (Throwable ignore) {
        }
    }

    public static void markSyncFailed(App app, int kind, String detail) {
        syncFailed = true;
        // Kind 0 is reserved for no error, so a caller passing 0 is recorded as a connection
        // problem (1).
        errorKind = kind == 0 ? 1 : kind;
        errorDetail = detail;
        errorAt = System.currentTimeMillis();
        // 数据时间：优先上次同步成功时间，否则取内存中快照的时间
        long synced = 0L;
        // Prefers the last successful sync time, then the in-memory snapshot's own timestamp. With
        // neither, 0 is stored, which syncStatusText and isShowingStaleData treat as no stale data.
        if (serverSyncAt > 0L) synced = serverSyncAt;
        else if (app != null && app.market != null) synced = app.market.timestamp;
        dataAsOf = synced;
    }

    /** 拉取监控地址最近的流水并合并进快照，返回合并结果。 */
    public static int fetchMonitorFlows(App app, TokenSnapshot snap) {
        // Queries the server for flows of up to 20 watched addresses and merges them into the
        // given snapshot's flow list. It returns what mergeFlows returns, or 0 when skipped or
        // failed. Problems go to recentLogs and are never thrown.
        final MonitorSettings cfg = app.config;
        if (cfg == null || !cfg.alertAddressActive) return 0;
        java.util.List<MonitorSettings.WatchEntry> addrs = cfg.watchlist;
        if (addrs == null || addrs.isEmpty()) return 0;
        long nowMs = System.currentTimeMillis();
        // A call 120 s after the last query returns 0 at once. A call 180 s or more after it
        // proceeds.
        if (nowMs - flowQueryAt < 180_000L) return 0; // 每 3 分钟最多查一次
        StringBuilder qs = new StringBuilder();
        int cnt = 0;
        for (MonitorSettings.WatchEntry w : addrs) {
            // Null, missing or blank addresses are skipped and do not count toward the 20-address
            // cap.
            if (w == null || w.address == null) continue;
            String a = w.address.trim();
            if (a.isEmpty()) continue;
            if (cnt > 0) qs.append(',');
            qs.append(a);
            // The pre-increment stops the loop right after the 20th address is appended.
            if (++cnt >= 20) break;
        }
        if (cnt == 0) return 0;
        // flowScanBlocks 50 becomes 100 and 50 000 becomes 20 000. maxFlows 0 becomes 1 and 900
        // becomes 500.
        int blocks = Math.max(100, Math.min(20000, cfg.flowScanBlocks));
        int limit = Math.max(1, Math.min(500, cfg.maxFlows));
        // Stamped before the request, so a failed or empty response still waits out the
        // three-minute throttle.
        flowQueryAt = nowMs;
        try {
            // The request allows 15 000 ms. Trimmed addresses are joined with commas into the
            // query string.
            String body = HttpClient.getWithHeaders(
                    "https://monitor.example/api/flows?addr=" + qs + "&blocks=" + blocks + "&limit=" + limit,
                    null, 15_000);
            if (body == null || body.isEmpty()) {
                recordMessage("监控地址流水（/flows）", "服务端没有返回内容（网络或服务端问题）");
                return 0;
            }
            Map<String, Object> root = Json.asMap(Json.parse(body));
            if (root == null) {
                recordMessage("监控地址流水（/flows）", "返回的不是 JSON 对象");
                return 0;
            }
            List<Object> arr = Json.asList(root.get("flows"));
            if (arr == null) {
                recordMessage("监控地址流水（/flows）", "返回里没有 flows 数组");
                return 0;
            }
            java.util.List<TokenSnapshot.TransferFlow> fetched = new java.util.ArrayList<TokenSnapshot.TransferFlow>();
            for (Object o : arr) {
                Map<String, Object> m = Json.asMap(o);
                if (m == null) {
                    recordMessage("监控地址流水解析", "有一条 /flows 记录不是 JSON 对象，已跳过");
                    continue;
                }
                List<String> flowProblems = new ArrayList<String>();
                // Field problems reported by fromMap are logged, but the flow is still added.
                TokenSnapshot.TransferFlow f = TokenSnapshot.TransferFlow.fromMap(m, flowProblems);
                fetched.add(f);
                for (String problem : flowProblems) recordMessage("监控地址流水解析", problem);
            }
            int merged = TokenSnapshot.mergeFlows(snap.flows, fetched);
            // Counts parsed entries, not the number that mergeFlows reported.
            lastFlowCount = fetched.size();
            flowsFetchedAt = nowMs;
            return merged;
        } catch (Throwable throwable) {
            recordError("监控地址流水（/flows）", throwable);
            return 0;
        }
    }

    public static double toDouble(Object o) {
        // Numbers convert directly and null gives 0. Anything else is parsed from its string form,
        // and failures also give 0. For example, "3.5" gives 3.5 and "n/a" gives 0.
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o == null) return 0D;
        try {
            return Double.parseDouble(String.valueOf(o));
        } catch (Throwable t) {
            return 0D;
        }
    }

    /** 把逐日记录和解锁排程落盘，冷启动时可直接还原。 */
    public static void persistSyncState(App app) {
        // Writes daily records and the unlock schedule under the same keys restoreSyncState reads.
        // Empty data is never written, so an earlier good cache is not overwritten with nothing.
        if (app == null || app.store == null) return;
        try {
            if (dailyBars != null && !dailyBars.isEmpty()) {
                app.store.putKv("syncDailyJson", Json.toJson(dailyBars));
                app.store.putLongKv("syncDailyAt", System.currentTimeMillis());
                // The field and the stored value come from separate currentTimeMillis calls, so
                // they can differ slightly.
                lastDailySyncAt = System.currentTimeMillis();
            }
        } catch (Throwable t) {
            recordError("逐日记录落盘", t);
        }
        try {
            if (unlockSchedule != null && unlockSchedule.hasDays()) {
                app.store.putKv("syncUnlockJson", Json.toJson(unlockSchedule.toMap()));
            }
        } catch (Throwable t) {
            recordError("解锁日历落盘", t);
        }
    }

    /** 行情落盘：与上次落盘的结束时间相隔不足 1800 秒则跳过。 */
    public static void saveTicks(App app, MarketData.MarketSnapshot snap) {
        try {
            // Skips a null snapshot and a non-positive end time. Store errors go to recentLogs.
            if (app == null || app.store == null || snap == null || snap.toTs <= 0L) return;
            // With a last saved toTs of 10 000, a toTs of 11 000 is skipped and 11 800 is saved.
            // An older toTs is also skipped.
            if (lastTicksSavedAt > 0L && snap.toTs < lastTicksSavedAt + 1800L) return;
            app.store.saveMarket(snap);
            // Advanced only after a successful save, so a failed save is tried again with the next
            // snapshot.
            lastTicksSavedAt = snap.toTs;
        } catch (Throwable t) {
            recordError("行情落盘", t);
        }
    }

    public static boolean runLevel2Sync(App app) {
        // Wraps applySyncResponse with running flags and timing, then logs the outcome. The
        // finally block runs even if applySyncResponse throws, so level2Running is always
        // cleared.
        if (app == null) return false;
        level2Running = true;
        level2StartedAt = System.currentTimeMillis();
        // Stays true after the run ends, marking that at least one run has started.
        level2Attempted = true;
        String result = "fail";
        String detail = "";
        Log.i("SyncLevel2", "level2 /sync start at=" + level2StartedAt);
        boolean success = false;
        try {
            success = applySyncResponse(app);
            return success;
        } finally {
            level2Running = false;
            syncLevel2EndedAt = System.currentTimeMillis();
            long elapsed = syncLevel2EndedAt - level2StartedAt;
            if (success) result = "ok";
            else if (isTimeoutMessage(errorDetail)) result = "timeout";
            if (!success) detail = " kind=" + describeErrorKind(errorKind) + (errorDetail == null ? "" : " detail=" + errorDetail);
            Log.i("SyncLevel2", "level2 /sync " + result + " " + elapsed + "ms" + detail);
        }
    }

    // 解锁排程（/sync 的 unlock，或冷启动从缓存还原）
    public static volatile OrderCalendar unlockSchedule = null;
    // level2 /sync 运行状态与耗时
    public static volatile boolean level2Running = false;
    /**
     * Milliseconds. runLevel2Sync logs the end time minus the start time as the elapsed time.
     */
    public static volatile long level2StartedAt = 0L;
    public static volatile long syncLevel2EndedAt = 0L;
    public static volatile boolean level2Attempted = false;
    // 逐日记录最近一次落盘的时间
    public static volatile long lastDailySyncAt = 0L;
    // /sync 的 ticks 缺失 / 为空
    public static volatile boolean ticksMissing = false;
    /**
     * Missing means parseSnapshot returned null. Empty means a parsed snapshot with no ticks. Both
     * are false once a non-empty series arrives.
     */
    public static volatile boolean ticksEmpty = false;
    // ticks 采样粒度（秒，0=未知）
    public static volatile long syncTicksGranularity = 0L;

    /**
     * 请求并应用 /sync——阻塞调用，后台线程。
     * 返回是否真正成功（拿到有效的数据高度），失败时记录失败类别与原因。
     */
    public static boolean applySyncResponse(App app) {
        // Failure kinds recorded here are as follows: 1 for a connection error or empty body, 4
        // for a read timeout, 2 for unparsable JSON, a missing latest key or a snapshot parse
        // exception, and 3 for a snapshot without a positive block height. Section values from a
        // response are applied even when the snapshot check fails.
        String body;
        try {
            // Allows 90 000 ms, longer than the other requests here.
            body = HttpClient.getWithHeaders("https://monitor.example/api/sync", null, 90_000);
        } catch (Throwable t) {
            String detail = describeThrowable(t);
            // Only read timeouts become kind 4. Connect timeouts and other errors are kind 1.
            markSyncFailed(app, isReadTimeout(detail) ? 4 : 1, detail);
            return false;
        }
        if (body == null || body.isEmpty()) {
            markSyncFailed(app, 1, "响应体为空");
            return false;
        }
        // Cleared only after a non-empty body arrives, so a network failure keeps the previous
        // round's problems visible.
        recentLogs.clear();
        TokenSnapshot appSnap = null;
        try {
            Map<String, Object> root = Json.asMap(Json.parse(body));
            if (root == null) {
                markSyncFailed(app, 2, "响应体 " + body.length() + " 字节，顶层不是 JSON 对象");
                return false;
            }
            // 优先 appLatest，缺失才退到 latest
            Map<String, Object> latest = Json.asMap(root.get("appLatest"));
            if (latest == null) {
                latest = Json.asMap(root.get("latest"));
            }
            int errorKind;
            String syncError;
            boolean realSuccess;
            if (latest != null) {
                // flows 缺席与空列表区分记录
                Object flows = latest.get("flows");
                flowsMissing = !(flows instanceof List);
                Object fu = latest.get("flowsUpdatedAt");
                flowsUpdatedAt = fu instanceof Number ? ((Number) fu).longValue() : 0L;
                // Flows [] with flowsUpdatedAt absent or 0 gives empty. Flows [] with a positive
                // flowsUpdatedAt gives not empty.
                flowsEmpty = !flowsMissing && flowsUpdatedAt == 0L
                        && flows instanceof List && ((List<?>) flows).isEmpty();
                // 数据高度必须为正数才算同步成功
                try {
                    appSnap = TokenSnapshot.parse(latest);
                    if (appSnap != null && appSnap.bscBlock > 0L) {
                        errorKind = 0;
                        syncError = null;
                        realSuccess = true;
                    } else {
                        syncError = "appLatest.bscBlock=" + (appSnap == null ? "null" : appSnap.bscBlock)
                                + "（不是正数，无法确定数据高度）" + describeParseIssues(appSnap);
                        errorKind = 3;
                        realSuccess = false;
                        // appSnap is nulled on every failure path, so a non-null appSnap further
                        // down always means realSuccess.
                        appSnap = null;
                    }
                } catch (Throwable t) {
                    syncError = describeThrowable(t) + describeParseIssues(null);
                    realSuccess = false;
                    errorKind = 2;
                    appSnap = null;
                }
            } else {
                flowsMissing = true;
                syncError = "响应里没有 appLatest / latest 键（服务端契约变了？）";
                errorKind = 2;
                appSnap = null;
                realSuccess = false;
            }
            // 以下各段相互独立，单段失败只记录，不影响其它段
            try {
                Map<String, Object> burn = Json.asMap(root.get("burnSplit"));
                if (burn != null) {
                    syncBurnCumulative = toDouble(burn.get("cumulative"));
                    burnWindow = toDouble(burn.get("windowBurned"));
                    Map<String, Object> bySource = Json.asMap(burn.get("bySource"));
                    if (bySource != null) {
                        sellBurned = toDouble(bySource.get("sell"));
                        otherBurned = toDouble(bySource.get("other"));
                        // The three source values change only when bySource is present; otherwise
                        // they keep their previous values.
                        unknownBurned = toDouble(bySource.get("unknown"));
                    }
                    Object cov = burn.get("sourceCoverage");
                    // -1 keeps an absent key distinct from a reported 0.
                    sourceCoverage = cov == null ? -1D : toDouble(cov);
                    syncSellBurnStatus = Json.asString(burn.get("sellBurnStatus"));
                }
            } catch (Throwable t) {
                recordError("burnSplit", t);
            }
            try {
                Map<String, Object> cycle = Json.asMap(root.get("burnCycle"));
                if (cycle != null) {
                    burnCycleStatus = Json.asString(cycle.get("status"));
                    burnCycleNote = Json.asString(cycle.get("note"));
                    hoursSinceBurn = toDouble(cycle.get("hoursSince"));
                    lastBurnAmount = toDouble(cycle.get("lastAmount"));
                }
            } catch (Throwable t) {
                recordError("burnCycle", t);
            }
            try {
                Map<String, Object> avg = Json.asMap(root.get("avg72h"));
                if (avg != null) {
                    avg72h = toDouble(avg.get("avg"));
                    min72h = toDouble(avg.get("min"));
                    max72h = toDouble(avg.get("max"));
                    coverageHours = toDouble(avg.get("coverageHours"));
                    // The cast truncates, so 12.9 samples becomes 12.
                    syncSampleCount = (int) toDouble(avg.get("samples"));
                    avgSufficient = Boolean.TRUE.equals(avg.get("sufficient"));
                }
            } catch (Throwable t) {
                recordError("avg72h", t);
            }
            try {
                Object daily = root.get("daily");
                if (daily instanceof List) {
                    List<?> ds = (List<?>) daily;
                    syncDailyCount = ds.size();
                    // With 5 entries, previous is index 3 and latest is index 4. With 1 entry,
                    // latest is index 0 and previous is null. With none, both stay unchanged while
                    // the count becomes 0.
                    if (ds.size() >= 2) {
                        previousDay = Json.asMap(ds.get(ds.size() - 2));
                        latestDay = Json.asMap(ds.get(ds.size() - 1));
                    } else if (ds.size() == 1) {
                        latestDay = Json.asMap(ds.get(0));
                        previousDay = null;
                    }
                    if (!ds.isEmpty() && latestDay != null) {
                        Map<String, Object> stamp = new java.util.HashMap<String, Object>();
                        stamp.put("day", latestDay.get("day"));
                        stamp.put("at", System.currentTimeMillis());
                        todayStamp = stamp;
                    }
                    // 逐日原始记录，只保留最近 400 天
                    java.util.List<java.util.Map<String, Object>> recs = ReportBuilder.toMapList(daily);
                    // 450 records keep indices 50 to 449. The sublist is copied into a new list
                    // before it is stored.
                    if (recs.size() > 400) recs = new java.util.ArrayList<>(recs.subList(recs.size() - 400, recs.size()));
                    dailyBars = recs;
                }
            } catch (Throwable t) {
                recordError("daily", t);
            }
            try {
                Map<String, Object> cov = Json.asMap(root.get("coverage"));
                if (cov != null) {
                    coverageDays = (int) toDouble(cov.get("totalRecordedDays"));
                    // Day values are converted through double and truncated to long.
                    earliestDay = (long) toDouble(cov.get("earliestDay"));
                    latestCoverageDay = (long) toDouble(cov.get("latestDay"));
                }
            } catch (Throwable t) {
                recordError("coverage", t);
            }
            try {
                ohlcRaw = root.get("ohlc");
                // Recomputed on every response. A non-object ohlc leaves syncOhlcAvailable at its
                // previous value.
                syncOhlcMissing = !(ohlcRaw instanceof Map);
                if (ohlcRaw instanceof Map) {
                    Object avail = ((java.util.Map<?, ?>) ohlcRaw).get("available");
                    // 只有显式 false 才视为不可用
                    syncOhlcAvailable = !(avail instanceof Boolean) || ((Boolean) avail);
                }
            } catch (Throwable t) {
                recordError("ohlc", t);
                ohlcRaw = null;
                syncOhlcMissing = true;
            }
            try {
                depthRaw = root.get("depth");
                depthMissing = !(depthRaw instanceof Map);
            } catch (Throwable t) {
                recordError("depth", t);
                depthRaw = null;
                depthMissing = true;
            }
            try {
                concentrationRaw = root.get("concentration");
                concentrationMissing = !(concentrationRaw instanceof Map);
                holdersHidden = !concentrationMissing && Boolean.TRUE.equals(((Map<?, ?>) concentrationRaw).get("hidden"));
            } catch (Throwable t) {
                recordError("concentration", t);
                concentrationRaw = null;
                concentrationMissing = true;
            }
            try {
                outflowRaw = root.get("outflow");
                outflowMissing = !(outflowRaw instanceof Map);
            } catch (Throwable t) {
                recordError("outflow", t);
                outflowRaw = null;
                outflowMissing = true;
            }
            try {
                refluxRaw = root.get("reflux");
                syncRefluxMissing = !(refluxRaw instanceof Map);
            } catch (Throwable t) {
                recordError("reflux", t);
                refluxRaw = null;
                syncRefluxMissing = true;
            }
            try {
                Map<String, Object> tr = Json.asMap(root.get("trades"));
                // 顶层缺席时再看 latest 里的 trades
                if (tr == null && latest != null) tr = Json.asMap(latest.get("trades"));
                syncTradesRaw = tr;
                // Missing only when neither the top level nor latest has a trades object.
                syncTradesMissing = tr == null;
            } catch (Throwable t) {
                recordError("trades", t);
                syncTradesRaw = null;
                syncTradesMissing = true;
            }
            try {
                // 把 ohlc 的日统计合并进逐日记录；一条都没合上就不替换
                if (ohlcRaw != null && dailyBars != null && !dailyBars.isEmpty()) {
                    // dailyBars may come from restoreSyncState when this response had no daily
                    // list. The result replaces mergedBars only when at least one day merged;
                    // otherwise the previous merged bars stay.
                    List<DailyStats> merged = MetricsReport.toRecords(dailyBars);
                    syncMergedCount = DailyStats.applyDailyStats(merged, ohlcRaw);
                    if (syncMergedCount > 0) mergedBars = merged;
                }
            } catch (Throwable t) {
                recordError("ohlc-merge", t);
            }
            try {
                Map<String, Object> staking = Json.asMap(root.get("staking"));
                if (staking != null) {
                    syncStakingDrainPerDay = toDouble(staking.get("drainPerDay"));
                    syncStakingObservedDays = (int) toDouble(staking.get("observedDays"));
                    syncStakingReliable = Boolean.TRUE.equals(staking.get("drainReliable"));
                    syncStakingPrediction = Json.asMap(staking.get("prediction"));
                } else {
                    // A response without staking resets all four values, so an old prediction does
                    // not linger. An exception inside the section leaves them as they were.
                    syncStakingDrainPerDay = 0D;
                    syncStakingObservedDays = 0;
                    syncStakingReliable = false;
                    syncStakingPrediction = null;
                }
            } catch (Throwable t) {
                recordError("staking", t);
            }
            try {
                // 解析失败或为空时保留原排程
                Map<String, Object> uc = Json.asMap(root.get("unlock"));
                if (uc != null) {
                    OrderCalendar oc = OrderCalendar.fromCalendar(uc);
                    // A null result from fromCalendar keeps the previous schedule.
                    if (oc != null) unlockSchedule = oc;
                }
            } catch (Throwable t) {
                recordError("unlock", t);
            }
            try {
                // ticks 优先取顶层，缺席时再看 latest.ticks
                Object ticksCandidate = root.get("ticks");
                if (ticksCandidate == null && latest != null) ticksCandidate = latest.get("ticks");
                Object tg = root.get("ticksGranularitySec");
                // A non-numeric granularity gives 0, meaning unknown.
                long granularity = tg instanceof Number ? ((Number) tg).longValue() : 0L;
                String tn = Json.asString(root.get("ticksNote"));
                // An absent note keeps the previous one.
                if (tn != null) syncTicksNote = tn;
                MarketData.MarketSnapshot ticksSnapshot = MarketData.parseSnapshot(ticksCandidate, granularity);
                if (ticksSnapshot == null) {
                    ticksMissing = true;
                    ticksEmpty = false;
                } else {
                    ticksMissing = false;
                    ticksEmpty = ticksSnapshot.tickSeries.isEmpty();
                    // 优先用序列实测的采样间隔，没有才用服务端给的粒度
                    long evidentRadius = ticksSnapshot.sampleIntervalSec;
                    // A measured interval of 300 wins over a server value of 60. A measured 0
                    // falls back to 60.
                    syncTicksGranularity = evidentRadius > 0 ? evidentRadius : granularity;
                    if (!ticksEmpty) {
                        // 只有非空序列才覆盖内存中的行情并落盘
                        app.holdersData = ticksSnapshot;
                        app.marketAt = System.currentTimeMillis();
                        saveTicks(app, ticksSnapshot);
                    }
                }
            } catch (Throwable t) {
                recordError("ticks", t);
            }
            try {
                // 本地还没有持仓榜时才用服务端持仓榜
                if (app.statsConfig == null) {
                    // Makes a further blocking request for 200 entries. An empty result leaves
                    // statsConfig null, so the next sync tries again.
                    HolderRanking.Snapshot sh = HolderRanking.fetchServerHolders(200);
                    if (sh != null && !sh.holders.isEmpty()) {
                        app.statsConfig = sh;
                        app.holdersAt = System.currentTimeMillis();
                    }
                }
            } catch (Throwable t) {
                recordError("holders", t);
            }
            if (realSuccess) {
                serverSyncAt = System.currentTimeMillis();
                dataSource = "server";
                dataAsOf = 0L;
                syncFailed = false;
                MonitorSync.errorKind = 0;
                errorDetail = null;
                // State is persisted only on success, so a failed round never writes to the cache.
                persistSyncState(app);
            } else {
                // The failure paths always set a non-zero kind. This guard maps any 0 to 2.
                markSyncFailed(app, errorKind == 0 ? 2 : errorKind, syncError);
            }
            if (appSnap == null) return realSuccess;
            try {
                // Flows are merged before onSnapshot, so saveFlows and the alert rules see them.
                // fetchMonitorFlows already catches internally; this catch only logs anything that
                // escapes.
                fetchMonitorFlows(app, appSnap);
            } catch (Throwable t) {
                recordError("监控地址流水（/flows）", t);
            }
            onSnapshot(app, appSnap);
            // Published after onSnapshot, so app.market and the stored snapshot are already
            // updated.
            app.publishMarket(appSnap);
            return realSuccess;
        } catch (Throwable t) {
            // Catches anything else after the body arrived, including a JSON parse error. Parse
            // issues from appSnap are appended when it exists.
            markSyncFailed(app, 2, describeThrowable(t) + describeParseIssues(appSnap));
            return false;
        }
    }

    /** 按需查单天流水——阻塞调用，后台线程。 */
    public static ReportUtils.FetchResult fetchFlowsPage(long daySec, int limit, int offset) {
        // Returns an error result instead of throwing. URL construction and the request have
        // separate messages, so callers can tell bad arguments from an unreachable server. The
        // request allows 20 000 ms.
        String url;
        try {
            url = ReportUtils.dayUrl("https://monitor.example/api/flows", daySec, limit, offset);
        } catch (Throwable t) {
            // Only the exception class name is reported for a URL failure.
            return ReportUtils.FetchResult.error("请求 URL 构造失败：" + t.getClass().getSimpleName(), "服务端");
        }
        try {
            String body = HttpClient.getWithHeaders(url, null, 20_000);
            java.util.List<String> parseProblems = new java.util.ArrayList<String>();
            ReportUtils.FetchResult r = ReportUtils.parseResponse(body, parseProblems);
            // Parse problems are logged to recentLogs while the parsed result is still returned.
            for (String problem : parseProblems) recordMessage("按需流水解析", problem);
            return r;
        } catch (Throwable t) {
            return ReportUtils.FetchResult.error("服务端不可达 / 请求失败：" + describeThrowable(t)
                    + "（不是「这一天没有流水」）", "服务端");
        }
    }

    /** 拉取最近若干天的逐日记录（/history）——阻塞调用，后台线程。返回是否拿到了记录。 */
    public static boolean fetchHistory(int days) {
        // Zero or negative days become 1.
        int requested = Math.max(1, days);
        try {
            String body = HttpClient.getWithHeaders("https://monitor.example/api/history?days=" + requested, null, 20_000);
            if (body == null || body.isEmpty()) {
                historyError = "服务端没有返回内容";
                return false;
            }
            Map<String, Object> root = Json.asMap(Json.parse(body));
            if (root == null) {
                historyError = "返回的不是 JSON 对象";
                return false;
            }
            List<Map<String, Object>> daily = ReportBuilder.toMapList(root.get("daily"));
            Map<String, Object> cov = Json.asMap(root.get("coverage"));
            historyDays = daily;
            historyRequestedDays = (int) toDouble(root.get("requestedDays"));
            historyDayCount = daily.size();
            historyRecordedDays = cov == null ? daily.size() : (int) toDouble(cov.get("totalRecordedDays"));
            historyCoveredDays = cov == null ? daily.size() : (int) toDouble(cov.get("coveredCalendarDays"));
            historyComplete = cov != null && Boolean.TRUE.equals(cov.get("complete"));
            historyNote = cov == null ? null : Json.asString(cov.get("note"));
            historyFetchedAt = System.currentTimeMillis();
            historyError = null;
            // True only with at least one record. An empty but well-formed response clears
            // historyError yet returns false.
            return !daily.isEmpty();
        } catch (Throwable t) {
            String message = t.getMessage();
            // Uses the message, or the class name when the message is null or empty. Unlike
            // describeThrowable, it has no length cap.
            historyError = message == null || message.isEmpty() ? t.getClass().getSimpleName() : message;
            return false;
        }
    }

    /** 优先使用服务端给出的质押预测，没有时按逐日记录本地估算。 */
    public static StageForecast.StageAnalysis resolveBaseline(double baseValue, double factor, Map params) {
        // The server forecast is used when present and it has a non-empty label. Otherwise a local
        // estimate is built from dailyBars, which may come from the cache or be null.
        StageForecast.StageAnalysis forecast = StageForecast.buildStageAnalysis(syncStakingPrediction);
        if (forecast != null) {
            String label = forecast.method;
            if (label != null && !label.isEmpty()) {
                if (forecast.poolAu <= 0D) {
                    // Modifies the forecast object returned by buildStageAnalysis in place.
                    forecast.poolAu = baseValue;
                }
                return forecast;
            }
        }
        return StageForecast.analyzeStage(baseValue, dailyBars, factor, params);
    }

    /** 同步失败时的提示条文字；数据是最新的则返回 null。 */
    public static String syncStatusText() {
        if (dataAsOf <= 0L) return null;
        // A dataAsOf 45 minutes ago gives "45 分钟前". A dataAsOf 125 minutes ago gives 125/60 = 2,
        // so "2 小时前". Under one minute, including a negative difference, gives "刚刚".
        long minutes = (System.currentTimeMillis() - dataAsOf) / 60000L;
        return "⚠ 数据同步于 "
                + (minutes <= 0L ? "刚刚" : minutes < 60L ? minutes + " 分钟前" : minutes / 60L + " 小时前")
                + " · " + (errorKind == 0 ? "服务端不可达" : describeErrorKind(errorKind))
                + "，显示本地缓存";
    }

    public static boolean level2Failed() {
        return syncFailed;
    }

    /** 失败类别与原因，与 runLevel2Sync 日志里的一致。 */
    public static String level2ErrorText() {
        return describeErrorKind(errorKind) + (errorDetail == null ? "" : "：" + errorDetail);
    }

    public static void recordError(String label, Throwable t) {
        // A null throwable gives a placeholder reason in place of the description.
        String line = label + " 解析失败：" + (t == null ? "未知原因" : describeThrowable(t));
        addRecentLog(line);
    }

    public static void recordMessage(String label, String message) {
        String line = label + "：" + (message == null ? "未知原因" : message);
        addRecentLog(line);
    }

    // 去重追加，超过 20 条时丢弃最旧的
    private static void addRecentLog(String line) {
        // Locking the synchronized list itself makes the check, the add and the trim one step for
        // other code that also locks it.
        synchronized (recentLogs) {
            // A duplicate is skipped and stays at its original position; it is not moved to the
            // end.
            if (!recentLogs.contains(line)) {
                recentLogs.add(line);
            }
            // Drops from the front, so the oldest lines go first and at most 20 remain.
            while (recentLogs.size() > 20) {
                recentLogs.remove(0);
            }
        }
    }

    /** 异常的类名与消息，最长 200 字符。 */
    public static String describeThrowable(Throwable t) {
        if (t == null) return null;
        String message = t.getMessage();
        String text = t.getClass().getSimpleName() + (message != null && !message.isEmpty() ? ": " + message : "");
        // Text of 250 characters keeps its first 200. Null input gives null.
        return text.length() > 200 ? text.substring(0, 200) : text;
    }
}
