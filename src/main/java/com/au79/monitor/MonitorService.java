/*
 * Runs a repeating poll cycle inside a foreground service. The main-thread handler hands each
 * cycle to a single background thread, which runs the sync and, when the sync returns true,
 * refreshes the flow content cache. It then posts back to the main thread to apply a quote
 * computed from the latest market, update the service notification and schedule the next cycle.
 * The static isRunning flag is checked at each stage, so after onDestroy clears it a cycle in flight
 * stops at its next check.
 */
package com.au79.monitor;

import app.core.AlertNotifier;
import app.core.MonitorSync;
import app.core.PriceState;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.core2.HomeStats;
import app.core2.TokenSnapshot;

import com.au79.monitor.ui.FlowContentCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 前台服务：按配置的间隔(至少 15 秒)轮询。
 *
 * <p>每一轮先在后台线程同步数据，再回主线程刷新报价与服务通知，并排下一轮。
 * {@link #onDestroy()} 会停止轮询并清掉主线程上所有待执行的任务。
 */
public class MonitorService extends Service {
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps sync rounds serial; the next round is scheduled only after the current
     * one finishes, so rounds never overlap.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!isRunning) return;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (MonitorSync.runLevel2Sync(App.instance)) {
                        FlowContentCache.refresh(App.instance, null);
                    }
                    // 回主线程推送结果并排下一轮, 服务已停止则不再继续.
                    final TokenSnapshot m = App.instance.market;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isRunning || executor.isShutdown()) return;
                            PriceState.applyQuote(HomeStats.currentSnapshot(m, System.currentTimeMillis()));
                            AlertNotifier.notifyServiceStatus(MonitorService.this);
                            rescheduleDelayed();
                        }
                    });
                }
            });
        }
    };

    /**
     * Volatile so that the background and main-thread stages see the value onDestroy writes.
     */
    public static volatile boolean isRunning = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            startForeground(1001, AlertNotifier.buildServiceNotification(this, "正在连接节点…"));
        } catch (RuntimeException ignored) {
            // 前台通知失败不应让服务启动本身失败，忽略即可。
        }
        // Repeated start commands only refresh the notification; the check keeps a second poll
        // chain from starting.
        if (!isRunning) {
            isRunning = true;
            rescheduleDelayed();
        }
        // START_STICKY：进程被回收后系统自动重建。
        return START_STICKY;
    }

    public final void rescheduleDelayed() {
        // Settings below 15 are raised to it: 5 gives a delay of 15000 ms, and 60 gives 60000 ms.
        int poll = Math.max(15, App.instance.config.pollIntervalSec);
        // removeCallbacks 先撤掉旧排期，再用当前间隔开新的，保证“配置改完下轮就采用新节奏”。
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, poll * 1000L);
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        // Removes the pending poll and any posted result step, so no further round is scheduled.
        handler.removeCallbacksAndMessages(null);
        executor.shutdown();
        try {
            stopForeground(true);
        } catch (RuntimeException ignored) {
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
