/*
 * Runs a refresh session: start() fetches once at once and, while autoRefresh is on, schedules
 * tick() at a fixed rate on the shared single timer thread. Each fetch runs Provider.load on the
 * shared I/O pool, then moves to callbackExecutor to update counters, call render, push a status
 * label and turn the stale hint on or off. The inFlight flag keeps at most one load outstanding
 * per instance, so a tick that comes during a load is dropped, not queued. The running flag gates
 * ticks and rescheduling, but stop() never cancels a load already sent, and that load's callback
 * still updates the counters.
 */
package app.core2;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class AutoRefresher {

    /**
     * 数据来源。
     *
     * load() 会在独立的 I/O 工作线程上被调用，实现内部可以做网络请求、解析等耗时动作。
     *
     * @return true 表示这次拿到了可用的数据（之后会调用 Reporter.render）；
     *         false 表示这次取数失败，此时界面保留上一次的值并报告失败状态。
     */
    public interface Provider {
        boolean load();
    }

    /**
     * 日志、渲染与状态回调。
     *
     * render、showStatus 与 showStaleHint（默认为空）在构造传入的 callbackExecutor 上被调用；
     * log 可能在任意线程上被调用。
     */
    public interface Reporter {
        void log(String msg);
        void render();
        void showStatus(String label, boolean stale);
        default void showStaleHint(boolean show, String hint) {}
    }

    /** 定时器线程：只负责按间隔触发 tick。 */
    public static final ScheduledExecutorService timerPool = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                // Numbers the threads 1, 2, … so thread names stay distinct. Daemon threads do not
                // keep the JVM alive once other threads finish.
                public final AtomicInteger n = new AtomicInteger();
                @Override public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "demo-sync-timer-" + n.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }
            });

    /** 取数（Provider.load）在这里执行，不占用定时器线程。 */
    public static final ExecutorService ioPool = Executors.newCachedThreadPool(
            new ThreadFactory() {
                // A cached pool makes threads on demand and reuses idle ones, so a slow load never
                // delays the timer thread or loads from other instances.
                public final AtomicInteger n = new AtomicInteger();
                @Override public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "demo-sync-io-" + n.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }
            });

    /**
     * Used as both the initial delay and the period of the timer; after construction it is always
     * positive.
     */
    public final long intervalMs;
    public final Provider provider;
    public final Executor callbackExecutor;
    public final Reporter reporter;
    public final String label;

    /**
     * Set by start() and cleared by stop(). tick() and scheduleTimer() return early while it is
     * false.
     */
    public volatile boolean running;
    /**
     * True from the moment fetch() sends a load until its callback runs on callbackExecutor.
     */
    public volatile boolean inFlight;
    /**
     * Null whenever no timer is scheduled; scheduleTimer replaces it and cancelTimer clears it.
     */
    public volatile ScheduledFuture<?> timerFuture;
    public volatile long lastRequestTime;
    public volatile long lastSuccessTime;
    public volatile long lastFailureTime;

    /**
     * Neither start nor stop resets these, so the totals span every start/stop cycle of this
     * instance.
     */
    public volatile int successCount;
    public volatile int failCount;
    /**
     * Reset to 0 by any success. A value of 2 or more shows the stale hint.
     */
    public volatile int consecutiveFailures;

    /** 是否自动刷新（定时器）。手动 start() 调用的一次 fetch 永远会立即发出，与此开关无关。 */
    public volatile boolean autoRefresh = true;

    public boolean isRunning() {
        return running;
    }

    public int getFailCount() {
        return failCount;
    }

    public int getConsecutiveFailures() {
        return consecutiveFailures;
    }

    public AutoRefresher(Provider provider,
                         Executor callbackExecutor,
                         Reporter reporter,
                         String label) {
        // Takes the interval from RemoteConfig; a value of zero or less falls back to 60 s in the
        // other constructor.
        this(provider, callbackExecutor, reporter, label, RemoteConfig.getPanelRefreshMillis());
    }

    public AutoRefresher(Provider provider,
                         Executor callbackExecutor,
                         Reporter reporter,
                         String label,
                         long intervalMs) {
        // For example, 0 or -5 becomes 60000 ms. scheduleAtFixedRate rejects a period of zero or
        // less with IllegalArgumentException.
        this.intervalMs = intervalMs > 0 ? intervalMs : 60_000L;
        this.provider = provider;
        // With no executor, callbacks run inline on the calling thread: the I/O thread for load
        // results, or the caller of fetch for the first status.
        this.callbackExecutor = callbackExecutor != null ? callbackExecutor : new Executor() {
            @Override public void execute(Runnable command) {
                command.run();
            }
        };
        // A no-op reporter lets every later call skip null checks; showStaleHint keeps its empty
        // default.
        this.reporter = reporter != null ? reporter : new Reporter() {
            @Override public void log(String msg) {}
            @Override public void render() {}
            @Override public void showStatus(String label, boolean stale) {}
        };
        this.label = label != null ? label : "SyncSession";
    }

    /** 连续失败时显示的提示文字。 */
    public static String staleHint() {
        return "数据可能不是最新 · 点更新重试";
    }

    public final void cancelTimer() {
        // Copies the future to a local and clears the field before cancelling. cancel(false) lets
        // a tick that is already running finish.
        ScheduledFuture<?> f = timerFuture;
        timerFuture = null;
        if (f != null) {
            f.cancel(false);
        }
    }

    public final void showStale(boolean show) {
        try {
            // Failures in the reporter are swallowed so a broken UI callback cannot stop the
            // session.
            reporter.showStaleHint(show, staleHint());
        } catch (Throwable ignored) {
        }
    }

    /** 开始会话：立即发出第一次请求，随后按开关决定是否自动定时。已在运行时不做任何事。 */
    public void start() {
        if (running) {
            return;
        }
        // running must be true before scheduleTimer, which returns when it is false.
        running = true;
        lastRequestTime = System.currentTimeMillis();
        // intervalMs / 1000.0 prints seconds with a fraction, e.g. 30000 gives "30.0".
        logMessage("打开 → 立刻取一次（之后每 " + intervalMs / 1000.0 + " 秒自动刷新）");
        scheduleTimer();
        // The first tick comes only after intervalMs, so this call covers time zero.
        fetch();
    }

    /** 结束会话：只做“取消定时器 + 汇总日志”，不中断后台已在进行的请求。 */
    public void stop() {
        // Returns only when both the flag and the timer are cleared, so a leftover timer is still
        // cancelled.
        if (!running && timerFuture == null) {
            return;
        }
        running = false;
        cancelTimer();
        logMessage("关闭 → 定时器已取消（本次会话共 " + (successCount + failCount) + " 次请求：成功 "
                + successCount + " / 失败 " + failCount + "）");
    }

    /**
     * 是否自动刷新。关闭后定时器不会再 tick，但已发出但未返回的那次请求不受影响（会正常收到回调）；
     * 手动调用 {@link #fetch()} 仍然可以按需发起请求。
     */
    public void setAutoRefresh(boolean enabled) {
        // Stored even while stopped, so the next start() schedules, or skips, the timer to match.
        autoRefresh = enabled;
        if (!running) {
            return;
        }
        // Cancelling first means turning the flag on twice never leaves two timers running.
        cancelTimer();
        if (enabled) {
            scheduleTimer();
        }
        logMessage(enabled
                ? "自动刷新已开（" + intervalMs / 1000.0 + " 秒）"
                : "自动刷新已关（只保留「更新」按钮）");
    }

    public final void scheduleTimer() {
        if (!running || !autoRefresh) {
            return;
        }
        // Fixed-rate runs never overlap on the single timer thread; tick only submits work to
        // ioPool, so it returns fast.
        timerFuture = timerPool.scheduleAtFixedRate(new Runnable() {
            @Override public void run() {
                tick();
            }
        }, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    /** 实例已停止时到来的 tick 直接丢掉。 */
    public final void tick() {
        if (!running) {
            return;
        }
        fetch();
    }

    /**
     * 尝试发起一次请求。
     *
     * 如果上一次还没回来（inFlight=true），这次会被跳过（并在日志中注明）。
     */
    public void fetch() {
        final boolean busy;
        synchronized (this) {
            busy = inFlight;
            if (!busy) {
                inFlight = true;
            }
        }
        if (busy) {
            logMessage("上一次还在取数，跳过这一次（不叠请求）");
            return;
        }
        // Captured so the callback can log the elapsed time in ms.
        final long startedAt = System.currentTimeMillis();

        // Shows a status before the load starts; currentLabel keeps the failure text while a
        // failure run goes on.
        dispatchValueAsync(currentLabel(), false);

        ioPool.execute(new Runnable() {
            @Override public void run() {
                // Starts false, so a load that throws counts as a failure.
                boolean ok = false;
                try {
                    ok = provider.load();
                } catch (Throwable t) {
                    logMessage("取数异常：" + t.getClass().getSimpleName());
                }
                final boolean okFinal = ok;
                callbackExecutor.execute(new Runnable() {
                    @Override public void run() {
                        // inFlight is cleared before render, so a fetch started from render or
                        // status code is not skipped.
                        inFlight = false;
                        long now = System.currentTimeMillis();
                        if (okFinal) {
                            lastSuccessTime = now;
                            successCount++;
                            consecutiveFailures = 0;
                            try {
                                reporter.render();
                            } catch (Throwable t) {
                                logMessage("重画失败：" + t.getClass().getSimpleName());
                            }
                            dispatchValueAsync(successLabel(now), false);
                            showStale(false);
                            // The ordinal is successes plus failures, e.g. 3 successes and 1
                            // failure give "第 4 次".
                            logMessage("第 " + (successCount + failCount)
                                    + " 次请求成功 · " + formatClock(now)
                                    + "（用时 " + (now - startedAt) + " ms）");
                        } else {
                            lastFailureTime = now;
                            failCount++;
                            consecutiveFailures++;
                            dispatchValueAsync(failureLabel(now), true);
                            // A single failure only marks the label stale; the hint appears from
                            // the second failure in a row.
                            if (consecutiveFailures >= 2) {
                                showStale(true);
                            }
                            logMessage("第 " + (successCount + failCount)
                                    + " 次请求失败 · " + formatClock(now)
                                    + "（用时 " + (now - startedAt) + " ms；"
                                    + "连续失败 " + consecutiveFailures + " 次；"
                                    + "界面保留上一次的值）");
                        }
                    }
                });
            }
        });
    }

    public final String successLabel(long now) {
        // A null or empty remote prefix falls back to the built-in text; the clock time is always
        // appended.
        String prefix = RemoteConfig.getConfig().syncOkText;
        return (prefix == null || prefix.isEmpty() ? "已同步" : prefix) + " · " + formatClock(now);
    }

    public final String failureLabel(long now) {
        String tail = RemoteConfig.getConfig().syncFailText;
        return (tail == null || tail.isEmpty() ? "同步失败" : tail) + " · " + formatClock(now);
    }

    /** 发出请求时显示的状态：仍在连续失败时显示上次失败的时间，否则显示“同步中”。 */
    public final String currentLabel() {
        // Keeps the last failure time in view until a success resets consecutiveFailures.
        if (failCount > 0 && lastFailureTime > 0 && consecutiveFailures > 0) {
            return failureLabel(lastFailureTime);
        }
        return "同步中";
    }

    public final void dispatchValueAsync(final String label, final boolean stale) {
        // Status updates always go through callbackExecutor, even when called from the I/O thread.
        callbackExecutor.execute(new Runnable() {
            @Override public void run() {
                try {
                    reporter.showStatus(label, stale);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    public final void logMessage(String msg) {
        try { reporter.log(msg); } catch (Throwable ignored) {}
    }

    /** 把毫秒时间戳格式化为北京时间（UTC+8）的 HH:mm；非正数显示为 —。 */
    public static String formatClock(long ts) {
        if (ts <= 0) {
            return "—";
        }
        // Adds 8 h of seconds and wraps to one day. For example, ts = 61000 gives 61 + 28800 =
        // 28861 s, which is 8 h and 1 min, printed "08:01".
        long shifted = Math.floorMod((ts / 1000) + 8 * 60 * 60, 86400L);
        return String.format(Locale.CHINA, "%02d:%02d", shifted / 3600, (shifted % 3600) / 60);
    }
}
