/*
 * Page 7 (监控报告): the monitor's server reports, one collapsible card each: the relationship
 * graph (GraphView on MemoryGraph), the anomaly feed, the verify stats, the rebate conversion
 * ratio, the supply statistics (SupplyPanel) and the 7-day pool flows. Each fetched report is a
 * SyncPanel session: its provider runs the class's own chain on the I/O pool (fetch, parse, keep
 * in memory, save to disk) and the card redraws from the kept copy on the UI thread. The disk copy
 * is read when the card is built, so the last report shows before the first fetch returns.
 * onDataUpdated redraws the supply card, which reads MonitorSync.
 */
package com.au79.monitor.ui;

import app.ask.SupplyPanel;
import app.ask.SyncPanel;
import app.core2.AnomalyReports;
import app.core2.AutoRefresher;
import app.core2.GraphParser;
import app.core2.HexWordUtils;
import app.core2.MemoryGraph;
import app.core2.PoolFlowReport;
import app.core2.PoolFormatter;
import app.core2.ReflectionRatios;
import app.core2.RemoteConfig;
import app.core2.TokenSnapshot;
import app.core2.VerifyStats;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

/**
 * The card columns are kept in fields so that each render method and onDataUpdated can clear and
 * refill its own card after buildContent has run. Until then they are null.
 */
public class MonitorPage extends BasePage {

    public GraphView graphView;
    public TextView graphStatus;
    public volatile MemoryGraph.GraphProbe graphProbe;
    public LinearLayout anomalyList, verifyList, ratioList, supplyContainer, flowList;

    @Override
    public void buildContent() {
        final File files = context.getFilesDir();
        final File cache = context.getCacheDir();
        // One timeout is shared by the anomaly, verify and ratio fetches. The graph fetch and the
        // node taps use their own graph timeouts.
        final int timeout = RemoteConfig.getExtraTimeout();
        contentLayout.addView(UiKit.createStatCard(context, "监控报告", "关系图 · 异常 · 核验 · 返利转化 · 供应 · 加池"));

        // When the remote flag is off, graphView and graphStatus stay null and renderGraph is
        // never handed to sync, so nothing dereferences them.
        if (RemoteConfig.getConfig().showGraph) {
            LinearLayout graph = addCard("◎", "关系图", "各个池子与数据之间的关系。点一个球，会现取它对应接口的数值。");
            graphView = new GraphView(context);
            graph.addView(graphView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(360)));
            graphStatus = note("");
            graph.addView(graphStatus);
            // A tap shows "读取中…" at once and runs the probe on the I/O pool. The TextView is only
            // updated from the posted main-thread task, which shows the value if found or else the
            // error, plus the time taken, e.g. "节点：… （120ms）".
            graphView.setOnNodeTap(new GraphView.OnNodeTapListener() {
                @Override public void onNodeTap(final GraphParser.GraphNode node) {
                    graphStatus.setText(node.label + "：读取中…");
                    AutoRefresher.ioPool.execute(() -> {
                        final MemoryGraph.PathProbe r = MemoryGraph.probePath(node, RemoteConfig.getGraphValueTimeout());
                        SyncPanel.postToMain(() -> graphStatus.setText(node.label + "：" + (r.found ? r.display : r.error)
                                + "（" + r.elapsedMs + "ms）"));
                    });
                }
            });
            // The disk copy is read only when nothing is kept in memory, so a graph already
            // fetched in this process is not replaced by the file.
            if (MemoryGraph.getLatestGraph() == null) MemoryGraph.loadGraphFile(files);
            sync(graph, "MemoryGraph", this::renderGraph, () -> {
                // The probe is stored even when it carries no graph, so renderGraph can describe
                // the failure. Returning false then leaves the kept graph and the file untouched.
                MemoryGraph.GraphProbe p = MemoryGraph.probeGraph(RemoteConfig.getGraphTimeout(), null);
                graphProbe = p;
                if (p.graph == null) return false;
                // The graph is kept in memory before its raw body is saved. This is the same
                // fetch, parse, keep, save order every provider here follows.
                MemoryGraph.setLatestGraph(p.graph);
                MemoryGraph.saveGraphFile(files, p.body);
                return true;
            });
        }

        anomalyList = addCard("⚠", "异常转账", "近 30 天超过门槛的大额转入 / 转出。");
        if (AnomalyReports.getCachedReport() == null) AnomalyReports.readCache(cache);
        sync(anomalyList, "Anomalies", this::renderAnomalies, () -> {
            String body = AnomalyReports.fetchReport(30, timeout);
            // Only a report that parses and reports ok replaces the kept one. The raw body is what
            // gets written, not a re-serialised report.
            AnomalyReports.Report r = AnomalyReports.parseReport(body);
            if (r == null || !r.isOk()) return false;
            AnomalyReports.cacheReport(r);
            AnomalyReports.writeCache(cache, body);
            return true;
        });

        verifyList = addCard("✓", "核验统计", "近 7 天的领取、卖出、加池、复投与新地址。");
        if (VerifyStats.getLatest() == null) VerifyStats.loadFile(files);
        sync(verifyList, "VerifyStats", this::renderVerify, () -> {
            String body = VerifyStats.fetchStats(7, timeout);
            VerifyStats v = VerifyStats.parse(body);
            // A parsed result with no data at all is rejected, so an empty reply never overwrites
            // the last good stats.
            if (v == null || !v.hasAnyData()) return false;
            VerifyStats.setLatest(v);
            VerifyStats.saveFile(files, body);
            return true;
        });

        ratioList = addCard("↻", "返利转化率", "返利流入 ÷ 纯卖出（不含复投），与设计值对比。");
        if (ReflectionRatios.getCache() == null) ReflectionRatios.loadCache(files);
        sync(ratioList, "ReflectionRatio", this::renderRatio, () -> {
            String body = ReflectionRatios.fetchRatio(30, timeout);
            ReflectionRatios.RatioReport r = ReflectionRatios.parseReport(body);
            // A report without today's figures is rejected even if it holds older days, which
            // keeps the previous report on screen.
            if (r == null || !r.hasTodayData()) return false;
            ReflectionRatios.setCache(r);
            ReflectionRatios.saveCache(files, body);
            return true;
        });

        supplyContainer = addCard("▤", "供应统计", "72 小时均价、锁定期加成与销毁周期。");
        // The supply card has no session of its own. It is drawn here and redrawn on each snapshot
        // by onDataUpdated.
        renderSupply();

        flowList = addCard("⇄", "加池 · 撤池（7 天）", "先锋池每天的复投、加池与撤池。");
        if (PoolFlowReport.getCachedReport() == null) PoolFlowReport.loadFrom(files);
        // LpPanelBuilder.fetchReport's result is the provider's success value, so that call
        // decides alone whether the card redraws.
        sync(flowList, "PoolFlows", this::renderFlows, () -> LpPanelBuilder.fetchReport(files));
    }

    @Override
    public void onDataUpdated(TokenSnapshot snapshot) {
        renderSupply();
    }

    private void renderSupply() {
        // This guards a snapshot that arrives before buildContent has created the card.
        if (supplyContainer == null) return;
        supplyContainer.removeAllViews();
        // A new SupplyPanel is built on every redraw, replacing the one just removed.
        supplyContainer.addView(new SupplyPanel(context).createStatsView());
    }

    /**
     * Puts a SyncPanel status line above the card's column, draws the kept report once and starts
     * the session; the session stops when the column leaves the window.
     */
    private void sync(LinearLayout column, String label, Runnable render, AutoRefresher.Provider load) {
        SyncPanel panel = new SyncPanel(context, render, label);
        ((ViewGroup) column.getParent()).addView(panel.getRoot(), 0);
        panel.stopOnDetach(column);
        // The kept copy, from memory or the disk read above, is drawn before the session starts,
        // so the card is filled while the first fetch is still running.
        render.run();
        panel.start(load);
    }

    private void renderGraph() {
        graphView.setGraph(MemoryGraph.getLatestGraph());
        // The volatile field is read once, so the null check and describe() use the same probe.
        MemoryGraph.GraphProbe p = graphProbe;
        graphStatus.setText(p == null ? "" : p.describe());
    }

    private void renderAnomalies() {
        AnomalyReports.Report r = AnomalyReports.getCachedReport();
        anomalyList.removeAllViews();
        // With no report, the card shows lastError, or "还没有数据" when that is null too.
        if (r == null) {
            anomalyList.addView(missing(AnomalyReports.lastError));
            return;
        }
        // For example, windowDays 30 and count 5 give "近 30 天 · 门槛 … AU · 5 条". When dataComplete
        // is false, the missing sources are appended joined by "、".
        anomalyList.addView(note(String.format(Locale.CHINA, "近 %d 天 · 门槛 %s AU · %d 条", r.windowDays,
                UiKit.formatMoneyCn(r.threshold), r.count)
                + (r.dataComplete ? "" : "\n⚠ 数据不全：" + String.join("、", r.missing))));
        // Each item becomes one row: inbound rows use the success colour and outbound rows the
        // danger colour. A null amount shows "—".
        for (AnomalyReports.AnomalyItem it : r.items) {
            anomalyList.addView(UiKit.createKeyValueRow(context,
                    it.date + (it.isInbound() ? " 转入" : " 转出") + "\n" + HexWordUtils.abbreviateAddress(it.counterparty)
                            + (it.note == null ? "" : " " + it.note),
                    it.au == null ? "—" : UiKit.formatMoneyCn(it.au) + " AU",
                    it.isInbound() ? UiKit.getSuccessColor() : UiKit.getDangerColor()));
        }
    }

    private void renderVerify() {
        VerifyStats v = VerifyStats.getLatest();
        verifyList.removeAllViews();
        if (v == null) {
            // A fetch error is shown in preference to a parse error.
            verifyList.addView(missing(VerifyStats.fetchError != null ? VerifyStats.fetchError : VerifyStats.parseError));
            return;
        }
        VerifyStats.Summary s = v.summary;
        if (s != null && s.headline != null) verifyList.addView(note(s.headline));
        // The summary is optional. Without it, only the new-address row, the daily rows and the
        // warnings are drawn.
        if (s != null) {
            String trend = VerifyStats.trendText(s.trendDir, s.trendLen);
            verifyList.addView(UiKit.createKeyValueRow(context, "领取 / 卖出",
                    VerifyStats.formatAmount(s.claimAu) + " / " + VerifyStats.formatAmount(s.sellAu)
                            + (trend == null ? "" : "\n" + trend), UiKit.textColor));
        }
        // A null average shows "—". Otherwise %.0f rounds, e.g. 12.6 becomes "13".
        Double avg = v.avgNewAddrPerDay();
        verifyList.addView(UiKit.createKeyValueRow(context, "新地址",
                VerifyStats.formatCount(v.totalNewAddr()) + " · 日均 " + (avg == null ? "—" : String.format(Locale.CHINA, "%.0f", avg))
                        + " · 占比 " + VerifyStats.formatPercent(v.newAddrShare()), UiKit.textColor));
        for (VerifyStats.DailyStats d : v.recentDays(7)) {
            verifyList.addView(UiKit.createKeyValueRow(context, d.date,
                    "领取 " + VerifyStats.formatAmount(d.claimAu) + " · 卖出 " + VerifyStats.formatAmount(d.sellAu)
                            + "\n加池 " + VerifyStats.formatAmount(d.addAu) + " · 复投 " + VerifyStats.formatAmount(d.recycleAu)
                            + " · 新地址 " + VerifyStats.formatNewAddr(d), UiKit.textColor));
        }
        // Each warning gets its own "⚠" note after the daily rows.
        for (String w : v.warnings) verifyList.addView(note("⚠ " + w));
    }

    private void renderRatio() {
        ReflectionRatios.RatioReport r = ReflectionRatios.getCache();
        ratioList.removeAllViews();
        if (r == null) {
            ratioList.addView(missing(ReflectionRatios.lastError));
            return;
        }
        // %.0f%% prints the design value with a literal percent sign, e.g. designPct 25.0 gives
        // "设计 25%".
        ratioList.addView(note(r.definition + String.format(Locale.CHINA, " · 设计 %.0f%%", r.designPct)
                + (r.stale ? " · ⚠ 数据不是最新" : "")));
        // The today row is always added. When today is missing, its ratio, inflow and sell are
        // passed as null and formatted as such.
        addRatioRow("今日" + (r.today != null && r.today.inProgress ? "（进行中）" : ""),
                r.today == null ? null : r.today.ratio, r.today == null ? null : r.today.inflow, r.today == null ? null : r.today.sell);
        // Each comparison window gets a row only when the report carries it.
        if (r.compare != null) {
            if (r.compare.yesterday != null) addRatioRow("昨日", r.compare.yesterday.ratio, r.compare.yesterday.inflow, r.compare.yesterday.sell);
            if (r.compare.avg7 != null) addRatioRow("近 7 天", r.compare.avg7.ratio, r.compare.avg7.inflow, r.compare.avg7.sell);
            if (r.compare.avg30 != null) addRatioRow("近 30 天", r.compare.avg30.ratio, r.compare.avg30.inflow, r.compare.avg30.sell);
        }
        if (r.cumulative != null) addRatioRow("累计", r.cumulative.ratio, r.cumulative.inflow, r.cumulative.sell);
    }

    private void addRatioRow(String label, Double ratio, Double inflow, Double sell) {
        ratioList.addView(UiKit.createKeyValueRow(context, label,
                VerifyStats.formatPercent(ratio) + "\n流入 " + VerifyStats.formatAmount(inflow) + " · 卖出 " + VerifyStats.formatAmount(sell),
                UiKit.textColor));
    }

    private void renderFlows() {
        PoolFlowReport r = PoolFlowReport.getCachedReport();
        flowList.removeAllViews();
        if (r == null) {
            // A fetch error is preferred over the last stored error.
            flowList.addView(missing(PoolFlowReport.fetchError != null ? PoolFlowReport.fetchError : PoolFlowReport.lastError));
            return;
        }
        flowList.addView(note(PoolFormatter.describeDataWindow(r) + (r.warning == null ? "" : "\n⚠ " + r.warning)));
        LpPanelBuilder.addWeekTable(context, flowList, r, null);
    }

    private TextView missing(String error) {
        // A null error means nothing has been fetched or read yet, so the note shows "还没有数据"
        // instead of "没取到：".
        return note(error == null ? "还没有数据" : "没取到：" + error);
    }

    private TextView note(String text) {
        return PoolViews.createNote(context, text, UiKit.textMutedColor);
    }
}
