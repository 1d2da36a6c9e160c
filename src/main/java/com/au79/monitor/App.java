/*
 * Holds process-wide state for the monitor: the store, the loaded settings, the RPC pair, the
 * latest snapshots and their fetch times, and the two listener lists. onCreate wires these up in a
 * fixed order: the static instance, the store, cached and then fetched remote config, the
 * settings, the RPC clients, and state restored from the store, after which the static helpers get
 * loggers and store-backed adapters. Services, receivers and screens read and write the public
 * volatile fields directly. They broadcast changes through publishMarket and publishStatus, and
 * resetState drops the cached snapshots and timestamps.
 */
package com.au79.monitor;

import app.core.AlertNotifier;
import app.core.CrashLog;
import app.core.MonitorSync;
import app.core.PriceState;
import app.core.SpeechManager;
import app.core.TokenDatabase;
import app.core2.HolderRanking;
import app.core2.HomeStats;
import app.core2.I18n;
import app.core2.MarketData;
import app.core2.MonitorSettings;
import app.core2.OrderSeries;
import app.core2.PosterCache;
import app.core2.PosterFeed;
import app.core2.RemoteConfig;
import app.core2.RpcClient;
import app.core2.TokenPair;
import app.core2.TokenSnapshot;

import com.au79.monitor.ui.UiKit;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 应用全局状态：持久层、偏好配置、RPC 实例、内存里的最新快照，以及市场/状态监听器。
 *
 * <p>{@link MonitorService}、广播接收器和界面都从这里读写公共状态。
 * {@link #resetState()} 清空当前缓存的快照与时间戳。
 */
public class App extends Application {
    /**
     * Assigned before anything else in onCreate, so code that runs from CrashLog.install onward
     * can already reach the instance.
     */
    public static App instance;

    /** 持久层：偏好配置与状态快照写入它。 */
    public TokenDatabase store;
    /** 当前偏好配置。 */
    public MonitorSettings config;
    /** 两条 RPC 实例。 */
    public TokenPair sync;

    /** 最新快照(可能来自上一会话持久化)。 */
    public volatile TokenSnapshot market;
    /**
     * Restored from store.loadMarket at startup and set to null by resetState, together with
     * marketAt.
     */
    public volatile MarketData.MarketSnapshot holdersData;
    public volatile HolderRanking.Snapshot statsConfig;
    /** holders/market 数据的抓取时间戳。 */
    public volatile long marketAt;
    public volatile long holdersAt;
    /** 出现状态广播时置为 false。 */
    public volatile boolean ready;
    public volatile boolean refreshing;
    /** 提示文案。 */
    public volatile String notice = "";
    /** 最新快照的时间戳(ms)。 */
    public volatile long marketTimestamp;

    public interface MarketListener {
        void onMarketChanged(TokenSnapshot snapshot);
    }

    public interface StatusListener {
        void onStatusChanged(String status);
    }

    /**
     * Copy-on-write lists let listeners register or leave from any thread, while the publish loops
     * iterate a stable snapshot without locking.
     */
    public final CopyOnWriteArrayList<MarketListener> marketListeners = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<StatusListener> statusListeners = new CopyOnWriteArrayList<>();

    /**
     * Set by refreshConfig when the previous settings report a token problem, and cleared by
     * resetState.
     */
    public volatile String statusMessage;
    /**
     * Null when the bundled order data could not be loaded; unlockLastId is then 0.
     */
    public volatile OrderSeries unlockOrders;
    public volatile long unlockLastId;
    public volatile long lastPolledAt;
    /** 持仓扫描进行中（PositionScanner 置位，防重入）。 */
    public volatile boolean keepCache;

    @Override
    public void onCreate() {
        instance = this;
        CrashLog.install(this);
        super.onCreate();
        store = new TokenDatabase(this);
        // The anonymous listener overrides nothing, so it relies only on the interface's default
        // methods.
        RemoteConfig.listener = new RemoteConfig.ConfigListener() {};
        // 先载入缓存配置, 再在后台线程拉取远程配置.
        RemoteConfig.loadCachedConfig(getFilesDir());
        startRemoteConfigFetch();
        // Must run before the UiKit and I18n calls further down, because they read fields of
        // config.
        refreshConfig();
        // With speech on from an earlier run the engine is made now, as the settings switch does,
        // so that the first price move after a start is spoken.
        if (config.ttsEnabled) SpeechManager.initEngineAsync(this);
        sync = new TokenPair(RpcClient.ofBsc(), RpcClient.ofPolySmart());
        AlertNotifier.createChannels(this);

        // Restores the last session's snapshots and fetch times; the missing keys default to 0,
        // which marks them as never fetched.
        holdersData = store.loadMarket();
        statsConfig = store.loadHolders();
        marketAt = store.getLongKv("marketAt", 0L);
        holdersAt = store.getLongKv("holdersAt", 0L);
        market = store.loadLatestSnapshot();
        // With no stored snapshot, marketTimestamp stays at its default of 0.
        if (market != null) marketTimestamp = market.timestamp;
        MonitorSync.restoreSyncState(store);
        HomeStats.logger = new HomeStats.StatusLogger() {
            @Override public void log(String tag, String message) { Log.i(tag, message); }
        };
        // Routes every HomeStats cache read and write to the store's key-value table, so those
        // values persist across restarts.
        HomeStats.attachCacheStore(new HomeStats.CacheStore() {
            @Override public String getString(String key) { return store.getKv(key); }
            @Override public long getLong(String key, long fallback) { return store.getLongKv(key, fallback); }
            @Override public void putString(String key, String value) { store.putKv(key, value); }
            @Override public void putLong(String key, long value) { store.putLongKv(key, value); }
        });
        // The quote is rebuilt from the restored market only when HomeStats reports that it has
        // loaded.
        if (HomeStats.loaded) {
            PriceState.refreshQuote(market, System.currentTimeMillis());
        }
        PosterCache.logger = new PosterCache.CacheLogger() {
            @Override public void log(String tag, String message) { Log.i(tag, message); }
        };
        PosterFeed.applySettings(new PosterFeed.StringSource() {
            @Override public String lookup(String key) { return store.getKv(key); }
        });
        UiKit.setTextScale(config.fontScale);
        UiKit.applyTheme(config.theme);
        I18n.setLang(config.lang);
        try {
            // A missing or unreadable i18n.json is ignored, and I18n keeps whatever table it
            // already had.
            I18n.loadTranslations(getAssets().open("i18n.json"));
        } catch (Exception e) { /* 翻译表读取失败时忽略 */ }
        unlockOrders = loadUnlockOrders();
        unlockLastId = unlockOrders != null ? unlockOrders.lastOrderId : 0;
    }

    /**
     * Builds the unlock order series from the bundled CSV and meta asset, then appends increments
     * kept in the store. Any exception on the way makes it return null.
     */
    public final OrderSeries loadUnlockOrders() {
        try {
            OrderSeries series = OrderSeries.load(getAssets().open("unlock_orders.csv"),
                readAssetText("unlock_meta.json"));
            List delta = store.loadUnlockIncrements();
            if (!delta.isEmpty()) {
                series.append(delta);
                // The default is the series' own lastOrderId, so a missing key leaves it as is;
                // with 120 in the series and 150 persisted, the result is 150.
                long persisted = store.getLongKv("unlockLastId", series.lastOrderId);
                series.lastOrderId = Math.max(series.lastOrderId, persisted);
            }
            return series;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads a whole asset in 8 KB chunks and decodes it as UTF-8, returning null on any failure.
     */
    public String readAssetText(String name) {
        try (java.io.InputStream in = getAssets().open(name)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) out.write(buffer, 0, len);
            return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Stores the snapshot before notifying, so listeners that read market see the new value; it
     * does not update marketTimestamp.
     */
    public void publishMarket(TokenSnapshot snapshot) {
        market = snapshot;
        for (MarketListener listener : marketListeners) {
            try {
                // A RuntimeException from one listener is swallowed, so the remaining listeners
                // are still called.
                listener.onMarketChanged(snapshot);
            } catch (RuntimeException ignored) {
            }
        }
    }

    public void publishStatus(String message) {
        // Clears ready before the listeners run; the message itself is passed along but not kept
        // in statusMessage.
        ready = false;
        for (StatusListener listener : statusListeners) {
            try {
                listener.onStatusChanged(message);
            } catch (RuntimeException ignored) {
            }
        }
    }

    public void resetState() {
        holdersData = null;
        marketAt = 0;
        statsConfig = null;
        holdersAt = 0;
        market = null;
        marketTimestamp = 0;
        statusMessage = null;
        lastPolledAt = 0;
        // Unlock data is dropped only when a current token exists and is not built in; for
        // built-in tokens the bundled series is kept.
        if (config != null && config.currentToken() != null && !config.currentToken().rich) {
            unlockOrders = null;
            unlockLastId = 0;
        }
        HomeStats.reset();
        PriceState.reset();
    }

    public void refreshConfig() {
        // Checks the settings being replaced; on the first call config is still null, so this
        // check is skipped.
        if (config != null) {
            String err = config.currentTokenName();
            if (err != null) statusMessage = "代币配置有误：" + err;
        }
        // Replaces config with a fresh object from the store, so code holding the old reference
        // keeps the old values.
        config = store.loadConfig();
        // 让合约地址跟随所选代币（重启后也一样）。
        config.currentTokenName();
        // 把用户选的风格送进界面层.
        UiKit.setSkinName(config.style);
    }

    /** 下拉刷新：交给主界面做一次手动拉取。 */
    public void onConfigReloaded() {
        for (MarketListener listener : marketListeners) {
            if (listener instanceof MainActivity) ((MainActivity) listener).requestServerRefresh();
        }
    }

    public final void startRemoteConfigFetch() {
        final File filesDir = getFilesDir();
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                // 同步阻塞拉取, 失败时沿用现有配置.
                RemoteConfig.FetchResult result = RemoteConfig.fetchRemoteConfig(filesDir, 3000);
                Log.d("79AU.cfg", result.toLogLine());
                if (result.isSuccess()) {
                    Log.d("79AU.cfg", "生效 → " + result.config.describe());
                } else {
                    Log.w("79AU.cfg", "拉取失败，继续用现有配置 → " + RemoteConfig.getConfig().describe());
                }
            }
        }, "remote-config");
        // As a daemon thread it does not keep the process alive if the fetch hangs.
        t.setDaemon(true);
        t.start();
    }
}
