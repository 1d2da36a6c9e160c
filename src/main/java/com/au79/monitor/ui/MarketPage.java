/*
 * Page 1 (行情): the K-line with its volume strip from the market ticks App keeps in holdersData,
 * the buy/sell money flow of the 5m/1h/4h/24h windows, and the pool trade preview of
 * LiquidityPanel. buildContent lays out the three cards once; render refills the chart and the
 * flow rows on resume and on every data update, and the preview gets each new snapshot.
 * describeSnapshot writes the market-sampling note that DiagnosticsPage also shows.
 */
package com.au79.monitor.ui;

import app.ask.LiquidityPanel;
import app.core.MonitorSync;
import app.core2.MarketData;
import app.core2.TokenSnapshot;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class MarketPage extends BasePage {

    public CandleChartView chart;
    public TextView sampleText;
    public LinearLayout flowContainer;
    public LiquidityPanel liquidityPanel;

    @Override
    public void buildContent() {
        contentLayout.addView(UiKit.createStatCard(context, "行情", "K 线 · 成交量 · 资金流"));

        LinearLayout kline = addCard("◧", "K 线 · 成交量",
                "K 线由服务端下发的主池价格采样拼成，每根的宽度等于采样间隔（至少 1 分钟）。\n\n"
                + "下方柱子是成交量；按住图表可看单根的开高低收。");
        chart = new CandleChartView(context);
        kline.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(260)));
        sampleText = UiKit.createTextView(context, "", 11, UiKit.textMutedColor, false);
        sampleText.setLineSpacing(dpToPx(2), 1.0f);
        kline.addView(sampleText);

        flowContainer = addCard("⇅", "资金流",
                "按时间窗口汇总主池的买入量与卖出量（AU）。\n\n只有采样里带了买卖量时才有这一栏。");

        liquidityPanel = new LiquidityPanel(context);
        addCard("⚖", "交易预览", "按主池当前储备（恒定乘积）估算：买卖多少会把价格推到哪里。")
                .addView(liquidityPanel.buildView(app.market));

        render();
    }

    @Override
    public void onResume() {
        render();
    }

    @Override
    public void onDataUpdated(TokenSnapshot snapshot) {
        if (liquidityPanel != null) liquidityPanel.bindState(snapshot);
        render();
    }

    private void render() {
        if (chart == null) return;
        MarketData.MarketSnapshot ms = app.holdersData;
        chart.setCandles(ms == null ? null : ms.candles);
        sampleText.setText(describeSnapshot(ms, app.marketAt));
        flowContainer.removeAllViews();
        if (ms == null || !ms.tradesKnown) {
            flowContainer.addView(UiKit.createTextView(context, "本轮行情采样没有带买卖量", 13, UiKit.textMutedColor, false));
            return;
        }
        addFlowRow("5 分钟", ms.bs5m);
        addFlowRow("1 小时", ms.bs1h);
        addFlowRow("4 小时", ms.bs4h);
        addFlowRow("24 小时", ms.bs24h);
    }

    private void addFlowRow(String window, MarketData.FlowSummary f) {
        String text = String.format(Locale.CHINA, "买 %s · 卖 %s · 买占 %.0f%%",
                UiKit.formatMoneyCn(f.buyVolume), UiKit.formatMoneyCn(f.sellVolume), f.buyVolumeShare() * 100);
        if (f.detailed && f.tradeCount() > 0) text += "\n" + f.buyCount + " 笔买 / " + f.sellCount + " 笔卖";
        flowContainer.addView(UiKit.createKeyValueRow(context, window, text,
                f.buyVolume >= f.sellVolume ? UiKit.getSuccessColor() : UiKit.getDangerColor()));
    }

    /**
     * The sampling note for a market snapshot: sample count and spacing, covered time span, whether
     * buy/sell volume came with it, when it was fetched (marketAtMs, 0 = unknown) and the server's
     * ticks note.
     */
    public static String describeSnapshot(MarketData.MarketSnapshot ms, long marketAtMs) {
        String note = MonitorSync.syncTicksNote == null ? "" : "\n" + MonitorSync.syncTicksNote;
        if (ms == null || ms.tickSeries.isEmpty()) return "还没有行情采样（等待服务端下发）" + note;
        return String.format(Locale.CHINA, "%d 个采样点 · 间隔 %d 秒 · %d 根 K 线\n%s ~ %s",
                ms.tickSeries.size(), ms.bucketSeconds(), ms.candles.size(),
                UiKit.formatTimestamp(ms.fromTs), UiKit.formatTimestamp(ms.toTs))
                + (ms.tradesKnown ? "" : " · 没有买卖量")
                + (marketAtMs > 0 ? "\n采集于 " + UiKit.formatRelativeTime(marketAtMs) : "")
                + note;
    }
}
