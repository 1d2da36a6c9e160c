/*
 * Caches the store's 80 most recent alerts with the market snapshot current when they were read;
 * alerts(app) rereads them on the calling thread when nothing is cached or app.market has since
 * changed.
 */
package com.au79.monitor.ui;

import app.core2.TokenSnapshot;

import com.au79.monitor.App;

import java.util.List;

/**
 * 资金流页从本地库读的内容（告警页签的最近 80 条告警）。服务每轮同步成功后在后台线程重读，
 * 页面直接取；最新快照换了而这里还没跟上时，页面取的时候现读。
 */
public abstract class FlowContentCache {
    public static volatile List<String[]> alerts;
    /** alerts 读取时的最新快照。 */
    public static volatile TokenSnapshot alertsFor;

    /** 重读；done 不为 null 时读完调用。 */
    public static void refresh(App app, Runnable done) {
        TokenSnapshot snap = app.market;
        alerts = app.store.loadRecentAlerts(80);
        alertsFor = snap;
        if (done != null) done.run();
    }

    public static List<String[]> alerts(App app) {
        // Compares by reference, so any new snapshot object forces a reread.
        if (alerts == null || alertsFor != app.market) refresh(app, null);
        return alerts;
    }
}
