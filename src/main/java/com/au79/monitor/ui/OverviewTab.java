/*
 * Builds and refreshes the overview screen: a price header with a change badge and a 72-hour
 * chart, pool reserves with day-over-day deltas, today's trade rows, a supply-structure pie, the
 * holder count, stake totals, an LP hint, a stage forecast and a role-check risk card.
 * buildContent creates every view once and keeps it in a field. The update methods later fill
 * those fields, and each returns early while its view is still null. onDataUpdated drives the
 * snapshot path and refreshHome the HomeStats-only path, each wrapping every section in its own
 * try so one failing section leaves the others drawn. loadDailyData returns the day summary and
 * also sets the baseline fields that deltaText and deltaColor read.
 */
package com.au79.monitor.ui;

import app.ask.CardDrawables;
import app.ask.FlowPanelFactory;
import app.ask.SellAlertBanner;

import app.core.CrashLog;
import app.core.MonitorSync;
import app.core.PriceState;

import app.core2.DailyStats;
import app.core2.HexWordUtils;
import app.core2.HomeStats;
import app.core2.PoolDailyStats;
import app.core2.PoolFormatter;
import app.core2.OrderSeries;
import app.core2.ReportBuilder;
import app.core2.StageForecast;
import app.core2.TokenSnapshot;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.au79.monitor.App;
import com.au79.monitor.MainActivity;
import com.au79.monitor.MonitorService;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OverviewTab extends BasePage {

    /**
     * Compared case-insensitively with snap.vanguardOperator in updateRisk. A match alone turns
     * the risk card to its warning state, before any role result is considered.
     */
    private static final String VANGUARD_OPERATOR = "0x019bd8ed017d11af0eb24d28dcdd0f9930c85ca3";

    /**
     * Created lazily by updateStructure and reused across updates. buildContent resets it to null
     * so that a rebuilt page makes a fresh chart.
     */
    public PieChartView pieChart;
    public SellAlertBanner refresher;
    public PriceChartView priceChart;
    public TextView lpHintText;
    public TextView priceView;
    public TextView priceChangeView;
    public TextView infoText;
    public TextView supplyText;
    public TextView riskText;
    public TextView destroyedText;
    public TextView statusText;
    public TextView stakeText;
    public TextView holdersText;
    /**
     * True only when today's row was synthesized from HomeStats and the merged history holds at
     * most one record. It selects the short "adjacent day" wording in updatePools.
     */
    public boolean baselineAdjacent;
    public LinearLayout pieContainer;
    public LinearLayout mainPoolRows;
    public LinearLayout usdtRows;
    public LinearLayout dailyRows;
    public TextView poolsWarningText;
    public TextView baselineText;
    public LinearLayout reserveLayout;
    public TextView stageText;
    public View riskCard;
    public TextView riskLink;

    /**
     * Rewritten on every loadDailyData call. It holds the ok flag from ReportBuilder.buildStatus,
     * and while it is false deltaText shows "—" and deltaColor uses the neutral colour.
     */
    public boolean baselineValid = false;
    /**
     * Always today's normalized day minus 86400 seconds, set by loadDailyData whether or not the
     * baseline holds.
     */
    public long baselineDay = 0L;
    /**
     * The status reason, or "" when buildStatus gives null. updatePools checks its
     * "latest-not-today" and "server-span-" prefixes.
     */
    public String baselineReason = "";
    /**
     * True when today's record was synthesized from HomeStats rather than found in the server
     * history. It lowers the coverage span by one.
     */
    public boolean baselineFromNeighbor = false;
    /**
     * Set while a poster is being generated so that repeated taps on the yesterday card are
     * ignored. Only the poster callback's onResult clears it.
     */
    public boolean generating = false;

    /**
     * NaN and both infinities count as not finite. Values are checked with this before they are
     * formatted or charted.
     */
    public static boolean finite(double d) {
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }

    /**
     * The live value wins only when live data is usable and the value is above zero. For example,
     * a live 0.0 still falls back even while live, so a missing live field never zeroes a pool.
     */
    public static double preferLive(double live, double fallback) {
        return isLive() && live > 0.0 ? live : fallback;
    }

    /**
     * HomeStats.isUsableFor decides this against the app's current market snapshot, or against
     * null when App.instance is not set.
     */
    public static boolean isLive() {
        return HomeStats.isUsableFor(App.instance == null ? null : App.instance.market);
    }

    /**
     * Delegates to formatPercent. The slice dialog uses this name.
     */
    public static String percentOf(double part, double whole) {
        return formatPercent(part, whole);
    }

    /**
     * Returns "—" when the whole is zero or negative, when the part is not finite, or when the
     * quotient is not finite. Otherwise it returns two decimals and a percent sign, e.g. part 25
     * and whole 200 give "12.50%".
     */
    public static String formatPercent(double part, double whole) {
        if (whole <= 0.0 || !finite(part)) return "—";
        double value = part / whole * 100.0;
        return finite(value) ? String.format(Locale.CHINA, "%.2f%%", value) : "—";
    }

    /**
     * Writes a live value into the first row whose label matches, then returns. A null list or a
     * non-positive live value changes nothing. With a base, delta and deltaPercent are recomputed:
     * base 1000 and live 1100 give delta 100 and deltaPercent 10.0, and a base of 0 leaves
     * deltaPercent null. filled is cleared only in that branch.
     */
    public static void updateLiveRow(List<ReportBuilder.Row> rows, String label, double liveValue) {
        if (rows == null || liveValue <= 0.0) return;
        for (ReportBuilder.Row row : rows) {
            if (row != null && label.equals(row.label)) {
                row.current = liveValue;
                if (row.base != null) {
                    row.delta = liveValue - row.base;
                    row.deltaPercent = row.base != 0 ? row.delta / row.base * 100.0 : null;
                    row.filled = false;
                }
                return;
            }
        }
    }

    @Override
    public void buildContent() {
        // Dropping the old chart here makes updateStructure create a new one for the rebuilt
        // layout.
        pieChart = null;
        contentLayout.addView(UiKit.createPageHeader(context, "总览", "价格 · 各池余额 · 今日变化"));
        refresher = new SellAlertBanner(context);
        contentLayout.addView(refresher.getView());
        // Refreshed once at build time; onShow and onDataUpdated refresh the banner again later.
        refresher.refreshAlerts();
        // The warning banner exists only while the service is off in config. Tapping it runs
        // startMonitorService, which turns the flag on and rebuilds the page, so the banner
        // disappears.
        if (!app.config.serviceEnabled) {
            LinearLayout banner = new LinearLayout(context);
            banner.setOrientation(LinearLayout.HORIZONTAL);
            banner.setGravity(Gravity.CENTER_VERTICAL);
            banner.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
            banner.setBackground(UiKit.isIceTheme() ? CardDrawables.createCard(context, 14) : UiKit.createCardBackground(context, 14));
            LinearLayout.LayoutParams bannerP = new LinearLayout.LayoutParams(-1, -2);
            bannerP.bottomMargin = dpToPx(12);
            banner.setLayoutParams(bannerP);
            TextView warn = UiKit.createBodyText(context, "⚠ 后台监控未开启 —— 退到后台就收不到任何预警", 14f, true);
            warn.setLineSpacing(dpToPx(2), 1.0f);
            warn.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
            banner.addView(warn);
            banner.addView(UiKit.createBodyText(context, "开启 ›", 14f, true));
            banner.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { startMonitorService(); }
            });
            contentLayout.addView(banner);
        }

        // The price card holds a title row with the change badge, the price text, a chart box of
        // fixed 54dp height, the reserve column that updatePoolsTotals fills, and the info line.
        ViewGroup priceCard = UiKit.createPanel(context);
        LinearLayout priceRow = new LinearLayout(context);
        priceRow.setOrientation(LinearLayout.HORIZONTAL);
        priceRow.setGravity(Gravity.CENTER_VERTICAL);
        View priceTitle = UiKit.createBodyText(context, "主池价格", 12f, true);
        priceTitle.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        priceRow.addView(priceTitle);
        priceChangeView = UiKit.createBadge(context, "—", valueColor(), 15f, true);
        priceChangeView.setTextSize(UiKit.textScale * 15f);
        priceChangeView.setPadding(dpToPx(10), dpToPx(4), dpToPx(10), dpToPx(4));
        priceRow.addView(priceChangeView);
        priceCard.addView(priceRow);
        priceView = UiKit.createPriceText(context, "—");
        priceView.setPadding(0, dpToPx(8), 0, 0);
        priceCard.addView(priceView);
        LinearLayout chartBox = new LinearLayout(context);
        chartBox.setOrientation(LinearLayout.VERTICAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The fixed height gives the chart a known
        // drawing area.
        LinearLayout.LayoutParams chartP = new LinearLayout.LayoutParams(-1, dpToPx(54));
        chartP.topMargin = dpToPx(4);
        chartBox.setLayoutParams(chartP);
        priceChart = new PriceChartView(context);
        chartBox.addView(priceChart, new LinearLayout.LayoutParams(-1, -1));
        priceCard.addView(chartBox);
        reserveLayout = UiKit.createColumn(context);
        LinearLayout.LayoutParams reserveP = new LinearLayout.LayoutParams(-1, -2);
        reserveP.topMargin = dpToPx(12);
        priceCard.addView(reserveLayout, reserveP);
        infoText = UiKit.createBodyText(context, "—", 11f, false);
        infoText.setLineSpacing(dpToPx(3), 1.0f);
        infoText.setPadding(0, dpToPx(8), 0, 0);
        priceCard.addView(infoText);
        contentLayout.addView(priceCard);
        // Page order is the price card, shortcuts, the LP card, the yesterday poster card, pools,
        // structure, risk, and finally the status line.
        contentLayout.addView(buildShortcuts());
        contentLayout.addView(buildHeaderCard());
        contentLayout.addView(buildYesterdayCard());

        UiKit.InfoCard poolsCard = UiKit.createInfoCard(context, "◇", "各池余额 · 当天 vs 昨天",
                "数据来自服务端的逐日快照（每天合并成一条）。\n\n⚠\ufe0f **只标数值方向，不代表好坏** —— 先锋池减少往往是在发放（正常运作），质押池增加通常说明有人在质押，国库池减少可能只是内部调度。");
        // Three columns filled by updatePools: AU balances, pool USDT, and today's main-pool
        // trades. They are followed by the coverage warning, the baseline note, and the stage
        // line, which opens the analytics section when tapped.
        poolsCard.body.addView(buildSectionLabel("AU 余额"));
        mainPoolRows = UiKit.createColumn(context);
        poolsCard.body.addView(mainPoolRows);
        poolsCard.body.addView(buildDivider());
        poolsCard.body.addView(buildSectionLabel("池内 USDT"));
        usdtRows = UiKit.createColumn(context);
        poolsCard.body.addView(usdtRows);
        poolsCard.body.addView(buildDivider());
        poolsCard.body.addView(buildSectionLabel("当天成交 · 主池"));
        dailyRows = UiKit.createColumn(context);
        poolsCard.body.addView(dailyRows);
        poolsWarningText = UiKit.createBodyText(context, "", 11f, false);
        poolsWarningText.setLineSpacing(UiKit.dp(context, 4f), 1.0f);
        LinearLayout.LayoutParams warnP = new LinearLayout.LayoutParams(-1, -2);
        warnP.topMargin = UiKit.dp(context, 8f);
        poolsCard.body.addView(poolsWarningText, warnP);
        baselineText = UiKit.createBodyText(context, "", 11f, false);
        baselineText.setLineSpacing(UiKit.dp(context, 4f), 1.0f);
        LinearLayout.LayoutParams baselineP = new LinearLayout.LayoutParams(-1, -2);
        baselineP.topMargin = UiKit.dp(context, 12f);
        poolsCard.body.addView(baselineText, baselineP);
        // Starts visible with a placeholder. updateStage hides it whenever no usable forecast
        // exists.
        stageText = UiKit.createBodyText(context, "阶段预测：—", 14f, true);
        stageText.setLineSpacing(UiKit.dp(context, 3f), 1.0f);
        stageText.setPadding(UiKit.dp(context, 10f), UiKit.dp(context, 8f), UiKit.dp(context, 10f), UiKit.dp(context, 8f));
        stageText.setBackground(UiKit.isIceTheme() ? CardDrawables.createCard(context, 8) : UiKit.createCardBackground(context, 8));
        stageText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openTab(DataPage.Section.ANALYTICS); }
        });
        LinearLayout.LayoutParams stageLp = new LinearLayout.LayoutParams(-1, -2);
        stageLp.topMargin = UiKit.dp(context, 12f);
        poolsCard.body.addView(stageText, stageLp);
        contentLayout.addView(poolsCard.card);

        UiKit.InfoCard structureCard = UiKit.createInfoCard(context, "◈", "持有结构",
                "质押池 / 先锋池 / 国库池 里的币锁在合约里，链上不能自由交易；DEX 池是提供流动性的那部分。\n\n外部流通 = 总供应 − 以上四项，也就是「在大家手里、随时可能被卖掉」的部分。\n\n总供应已经扣除了销毁量，不需要再减一次销毁地址。");
        pieContainer = UiKit.createColumn(context);
        structureCard.body.addView(pieContainer);
        supplyText = UiKit.createBodyText(context, "—", 12f, false);
        supplyText.setLineSpacing(dpToPx(3), 1.0f);
        supplyText.setPadding(0, dpToPx(4), 0, 0);
        structureCard.body.addView(supplyText);
        destroyedText = UiKit.createBodyText(context, "—", 12f, false);
        destroyedText.setPadding(0, dpToPx(8), 0, 0);
        structureCard.body.addView(destroyedText);
        stakeText = UiKit.createBodyText(context, "", 11f, false);
        stakeText.setLineSpacing(dpToPx(3), 1.0f);
        stakeText.setPadding(0, dpToPx(8), 0, 0);
        // stakeText and holdersText start hidden. updateToday and updateHolders show them only
        // when their data is present.
        stakeText.setVisibility(View.GONE);
        structureCard.body.addView(stakeText);
        holdersText = UiKit.createBodyText(context, "", 14f, true);
        holdersText.setLineSpacing(dpToPx(2), 1.0f);
        holdersText.setPadding(0, dpToPx(8), 0, 0);
        holdersText.setVisibility(View.GONE);
        structureCard.body.addView(holdersText);
        TextView holdersLink = UiKit.createBodyText(context, "持仓榜  ›", 14f, true);
        holdersLink.setPadding(0, dpToPx(12), 0, 0);
        holdersLink.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openTab(DataPage.Section.HOLDERS); }
        });
        structureCard.body.addView(holdersLink);
        contentLayout.addView(structureCard.card);

        UiKit.InfoCard riskInfo = UiKit.createInfoCard(context, "◇", "合约风险",
                "抽查 6 个已知地址对 79AU 代币 OPERATOR_ROLE（抽币权限）的持有情况。该角色可调用 transferFromDEX() 直接从主池抽走 79AU。\n\n合约未开源，无法列举角色的全部成员，这里是逐个地址抽查，不代表「没有其他人持有」。\n\n没读全时既不会说「有风险」，也不会说「没风险」——把「不知道」说成「安全」是最危险的。");
        riskText = UiKit.createBodyText(context, "—", 16f, true);
        riskInfo.body.addView(riskText);
        riskLink = UiKit.createBodyText(context, "逐地址核查明细  ›", 14f, true);
        // The whole card is kept so updateRisk can hide all of it, not just the verdict text.
        riskCard = riskInfo.card;
        riskLink.setPadding(0, dpToPx(8), 0, 0);
        riskLink.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openTab(DataPage.Section.RISK); }
        });
        riskInfo.body.addView(riskLink);
        contentLayout.addView(riskInfo.card);

        // Shows the developer-mode chain line written by updateHeader and the outcome message of
        // startMonitorService.
        statusText = UiKit.createBodyText(context, "", 11f, false);
        statusText.setPadding(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(12));
        contentLayout.addView(statusText);
    }

    /**
     * Two rows of two equal-width buttons. Three of them open data sections through openTab; the
     * fourth switches straight to tab index 1 through selectTab.
     */
    public final LinearLayout buildShortcuts() {
        LinearLayout wrap = UiKit.createColumn(context);
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(-1, -2);
        wp.topMargin = dpToPx(6); wp.bottomMargin = dpToPx(14);
        wrap.setLayoutParams(wp);
        wrap.addView(buildRow(
                buildPoolButton("🏦", "各池详情", "每日变化 · 时间对比", new Runnable() { @Override public void run() { openTab(DataPage.Section.POOLS); } }),
                buildPoolButton("📈", "分析", "新增质押 · DEX · 去向", new Runnable() { @Override public void run() { openTab(DataPage.Section.ANALYTICS); } })));
        wrap.addView(buildRow(
                buildPoolButton("◧", "行情", "K 线 · 成交量 · 资金流", new Runnable() { @Override public void run() { selectTab(1); } }),
                buildPoolButton("🎓", "每日学习", "模型解析 · 安全小知识", new Runnable() { @Override public void run() { openTab(DataPage.Section.LEARN); } })));
        return wrap;
    }

    /**
     * Adds the cells as given. Each cell already carries weight-1 layout params from
     * buildPoolButton, so the two share the width equally.
     */
    public final LinearLayout buildRow(LinearLayout a, LinearLayout b) {
        LinearLayout r = new LinearLayout(context);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = dpToPx(8); r.setLayoutParams(rp);
        r.addView(a); r.addView(b);
        return r;
    }

    /**
     * AU rows are searched before USDT rows, so a label present in both lists resolves to the AU
     * row.
     */
    public final ReportBuilder.Row findRow(ReportBuilder.Summary summary, String label) {
        ReportBuilder.Row row = findInList(summary.auRows, label);
        return row != null ? row : findInList(summary.usdtRows, label);
    }

    /**
     * Exact label match where the first hit wins; a null list gives null.
     */
    public final ReportBuilder.Row findInList(List<ReportBuilder.Row> rows, String label) {
        if (rows == null) return null;
        for (ReportBuilder.Row row : rows) if (row.label.equals(label)) return row;
        return null;
    }

    public final View buildDivider() {
        View divider = UiKit.createSpacer(context, dpToPx(1));
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-1, dpToPx(1));
        fp.topMargin = dpToPx(12); fp.bottomMargin = dpToPx(4);
        divider.setLayoutParams(fp);
        return divider;
    }

    public final TextView buildSectionLabel(String text) {
        TextView label = UiKit.createBodyText(context, text, 11f, true);
        label.setLetterSpacing(0.08f);
        label.setPadding(0, dpToPx(4), 0, 0);
        return label;
    }

    /**
     * Hides the pie and blanks both supply lines. It runs whenever structure data is missing or
     * non-finite, or an update throws, so stale numbers are not left on screen.
     */
    public final void clearPoolDetail() {
        if (pieContainer != null) pieContainer.setVisibility(View.GONE);
        if (supplyText != null) supplyText.setText("");
        if (destroyedText != null) destroyedText.setText("");
    }

    /** 距服务器上次采持币数分钟；未下到返回 -1。 */
    public final long minutesSinceSync() {
        // Adds the time since HomeStats was fetched to the server's reported age, so the figure
        // keeps growing between fetches. For example, 5 minutes at fetch plus 180000 ms elapsed
        // gives 8. A clock behind fetchedAtMs counts as 0 elapsed, and an unknown fetch time adds
        // nothing.
        if (HomeStats.holderMinutesAgo < 0) return -1;
        long elapsedMs = HomeStats.fetchedAtMs > 0
                ? Math.max(0, System.currentTimeMillis() - HomeStats.fetchedAtMs) : 0;
        return HomeStats.holderMinutesAgo + elapsedMs / 60000;
    }

    /**
     * In the ice theme the value colour is a fixed ARGB constant; otherwise it is the theme's
     * value colour. positive, negative, cautionColor and accentColor follow the same split.
     */
    public final int valueColor() {
        return UiKit.isIceTheme() ? 0xFF14245A : UiKit.getTextColor();
    }

    /**
     * Tapping the LP card opens LpPanelBuilder's pool dialog. The hint line is stored in
     * lpHintText so updateLp can rewrite it.
     */
    public final View buildHeaderCard() {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        card.setMinimumHeight(dpToPx(96));
        card.setBackground(UiKit.isIceTheme() ? CardDrawables.createCard(context, 14) : UiKit.createCardBackground(context, 14));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.bottomMargin = dpToPx(12); card.setLayoutParams(cp);
        card.setClickable(true); card.setFocusable(true);

        // 左侧水滴
        TextView drop = UiKit.createBodyText(context, "\uD83D\uDCA7", 26f, true);
        drop.setGravity(Gravity.CENTER);
        card.addView(drop, new LinearLayout.LayoutParams(dpToPx(38), -2));

        // 中部标题 + 副标题
        LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(dpToPx(6), 0, dpToPx(8), 0);
        TextView title = UiKit.createBodyText(context, "LP 加池 · 市场信心", 17f, true);
        title.setSingleLine(true); title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        text.addView(title);
        lpHintText = UiKit.createBodyText(context, "今天谁在加池 · 三种方式分开 · U 进出对比", 11f, false);
        lpHintText.setLineSpacing(dpToPx(3), 1.0f);
        lpHintText.setPadding(0, dpToPx(6), 0, 0);
        text.addView(lpHintText);
        card.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));

        // 右侧箭头
        card.addView(UiKit.createBodyText(context, "查看  ›", 14f, true));

        // poolFlows is read at tap time, not at build time, so the dialog gets the current
        // snapshot's flows, or null when there is no snapshot.
        card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            LpPanelBuilder.showPoolDialog(context,
                    app != null && app.market != null ? app.market.poolFlows : null);
        }});
        return card;
    }

    /**
     * Redraws from HomeStats alone, and does nothing until HomeStats has loaded and the views
     * exist. Price and change are written only while live data is usable. Pools, structure, today
     * and holders each run in their own try, and a structure failure also clears the pie.
     */
    public void refreshHome() {
        if (!HomeStats.loaded || priceView == null) {
            return;
        }
        if (isLive()) {
            try {
                // PriceState.price takes precedence over the HomeStats price when it is positive.
                // updatePriceText ignores a non-positive result and leaves the previous text in
                // place.
                double live = PriceState.price > 0.0 ? PriceState.price : HomeStats.price;
                updatePriceText(live);
                // A non-finite 24h change leaves the badge as it was instead of printing a
                // meaningless percent.
                if (priceChangeView != null && !Double.isNaN(HomeStats.change24hPct) &&
                        !Double.isInfinite(HomeStats.change24hPct)) {
                    priceChangeView.setText(String.format(Locale.CHINA, "24h %+.2f%%",
                            HomeStats.change24hPct));
                    priceChangeView.setTextColor(HomeStats.change24hPct >= 0
                            ? positive() : negative());
                }
            } catch (Throwable t) { CrashLog.log("OverviewTab.onHome/price", t); }
        }
        try { updatePools(app == null ? null : app.market); }
        catch (Throwable t) { CrashLog.log("OverviewTab.onHome/pools", t); }
        // Structure is drawn only from app.market; without a snapshot the pie keeps whatever it
        // showed before.
        try { if (app != null && app.market != null) updateStructure(app.market); }
        catch (Throwable t) { CrashLog.log("OverviewTab.onHome/structure", t); clearPoolDetail(); }
        try { updateToday(); }
        catch (Throwable t) { CrashLog.log("OverviewTab.onHome/today", t); }
        try { updateHolders(); }
        catch (Throwable t) { CrashLog.log("OverviewTab.onHome/holders", t); }
    }

    /**
     * Four decimals. A zero or negative price leaves the view unchanged rather than hiding it.
     */
    public void updatePriceText(double price) {
        if (priceView != null && price > 0) {
            priceView.setVisibility(View.VISIBLE);
            priceView.setText(String.format(Locale.CHINA, "%.4f", price));
            priceView.setTextColor(valueColor());
        }
    }

    /**
     * Both navigation helpers act only when the page is hosted by MainActivity; with any other
     * context a tap does nothing.
     */
    public final void openTab(DataPage.Section section) {
        if (context instanceof MainActivity) {
            ((MainActivity) context).showLogs(section);
        }
    }

    public final void selectTab(int index) {
        if (context instanceof MainActivity) {
            ((MainActivity) context).selectTab(index);
        }
    }

    public final View buildYesterdayCard() {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14));
        card.setBackground(UiKit.isIceTheme() ? CardDrawables.createCard(context, 14) : UiKit.createCardBackground(context, 14));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.bottomMargin = dpToPx(16); card.setLayoutParams(cp);

        TextView icon = UiKit.createBodyText(context, "▣", 26f, true);
        icon.setGravity(Gravity.CENTER);
        card.addView(icon, new LinearLayout.LayoutParams(dpToPx(40), -2));

        LinearLayout textCol = new LinearLayout(context);
        textCol.setOrientation(LinearLayout.VERTICAL);
        textCol.setPadding(dpToPx(4), 0, dpToPx(8), 0);
        final TextView mainText = UiKit.createBodyText(context, "昨日数据海报", 17f, true);
        final TextView subText = UiKit.createBodyText(context,
                "上一完整日 · 新增 LP · 年化 · 地址数 · 价格 · 72h 均价 · APR", 11f, false);
        subText.setPadding(0, dpToPx(4), 0, 0);
        textCol.addView(mainText);
        textCol.addView(subText);
        card.addView(textCol, new LinearLayout.LayoutParams(0, -2, 1f));

        TextView action = UiKit.createBodyText(context, "看大图  ›", 14f, true);
        card.addView(action);

        card.setClickable(true);
        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Taps are ignored while a poster is generating or when the context is not an
                // Activity. The flag is set before the call and cleared only in onResult, so only
                // one generation runs at a time. onStart shows progress on the sub line, and
                // onResult restores the default text whether ok is true or false.
                if (generating) return;
                if (!(context instanceof Activity)) return;
                generating = true;
                PosterController.showPosterManually((Activity) context, new PosterController.PosterCallback() {
                    @Override public void onResult(boolean ok) {
                        generating = false;
                        subText.setText("上一完整日 · 新增 LP · 年化 · 地址数 · 价格 · 72h 均价 · APR");
                    }
                    @Override public void onStart() { subText.setText("正在生成昨日海报…"); }
                });
            }
        });
        return card;
    }

    // ============== 各池净变化 ==============

    public final void updatePools(TokenSnapshot snap) {
        // Needs all five views from buildContent. loadDailyData runs first because it sets the
        // baseline fields that deltaText and deltaColor read while the reserve rows and day rows
        // are drawn.
        if (mainPoolRows == null || usdtRows == null || dailyRows == null
                || baselineText == null || poolsWarningText == null) return;
        ReportBuilder.Summary summary = loadDailyData();
        if (summary == null) return;
        // Reserve rows are drawn before the empty check, so the reserve band can appear even when
        // the summary has no rows.
        updatePoolsTotals(snap, summary);
        mainPoolRows.removeAllViews();
        usdtRows.removeAllViews();
        dailyRows.removeAllViews();

        // With no rows the three columns stay empty and both notes are cleared.
        if (summary.isEmpty()) {
            baselineText.setText("");
            poolsWarningText.setText("");
            return;
        }

        for (ReportBuilder.Row row : summary.auRows) addDayRow(mainPoolRows, row);
        for (ReportBuilder.Row row : summary.usdtRows) addDayRow(usdtRows, row);

        // Trade rows appear only when the summary counted at least one active day, and net inflow
        // is skipped when getNetChange is null. The sign is U+2212 for outflow, and the amount is
        // formatted from the absolute value, so -1500 shows as "−" followed by the formatted 1500.
        if (summary.activeDays > 0) {
            addLiveRow("买入", summary.buyCount, summary.buyAu, summary.buyUsdt);
            addLiveRow("卖出", summary.sellCount, summary.sellAu, summary.sellUsdt);
            Double net = summary.getNetChange();
            if (net != null) {
                boolean in = net >= 0;
                String sign = in ? "+" : "−";
                addLineRow(dailyRows, "净流入",
                        sign + UiKit.formatUsdAmount(Math.abs(net)),
                        valueColor(), "正 = 流入主池");
            }
        }

        // Missing coverage takes priority over block gaps, so at most one warning shows. With
        // neither, the line is cleared.
        if (!summary.coverageOk) {
            poolsWarningText.setText("⚠ 今天的成交还没开始统计（服务端本轮才启动）—— 上面的量会偏小。");
            poolsWarningText.setTextColor(cautionColor());
        } else if (summary.gapBlocks > 0) {
            poolsWarningText.setText(String.format(Locale.CHINA,
                    "⚠ 有 %,d 个区块没扫到（节点失败），买卖量会偏小 —— 这是数据缺口，不是真实成交。",
                    summary.gapBlocks));
            poolsWarningText.setTextColor(cautionColor());
        } else {
            poolsWarningText.setText("");
        }

        // Three cases. An invalid baseline explains why deltas read "—". An adjacent synthesized
        // day names the base day. The general case adds the coverage span and date range.
        if (!baselineValid) {
            StringBuilder sb = new StringBuilder();
            if (baselineReason.startsWith("latest-not-today")) {
                sb.append("⚠ 今天这一行还没到 —— 变化量显示「—」（不拿昨天或更早的数字顶替今天）");
            } else {
                sb.append("⚠ 缺基准日 —— 变化量显示「—」（**不拿更早的日期顶替**）");
                if (baselineDay > 0L) {
                    sb.append("：需要 ").append(OrderSeries.formatDay(baselineDay)).append(" 的逐日记录");
                }
            }
            // The text after the 12-character "server-span-" prefix is shown as the day count,
            // e.g. "server-span-3" shows 3.
            if (baselineReason.startsWith("server-span-")) {
                sb.append(" · 服务端记的是跨 ")
                        .append(baselineReason.substring(12))
                        .append(" 天的变化");
            }
            baselineText.setText(UiKit.applyBoldMarkup(sb.toString()));
            baselineText.setTextColor(cautionColor());
        } else if (baselineAdjacent) {
            baselineText.setText(UiKit.applyBoldMarkup("基准日 " + OrderSeries.formatDay(baselineDay)
                    + "（紧邻上一日） · 变化量 = 今天 − 该日"));
            baselineText.setTextColor(valueColor());
        } else {
            // The span counts daily records, minus one when today's record was synthesized, but
            // never falls below MonitorSync.coverageDays. For example, totalCount 10 with a
            // synthesized today gives 9, and coverageDays 14 raises it to 14.
            int span = summary.totalCount - (baselineFromNeighbor ? 1 : 0);
            span = Math.max(span, MonitorSync.coverageDays);
            StringBuilder sb = new StringBuilder();
            sb.append("基准日 ").append(OrderSeries.formatDay(baselineDay))
                    .append("（紧邻上一日） · 逐日记录覆盖 ").append(span).append(" 天");
            long earliestDay = MonitorSync.earliestDay;
            long latestDay = MonitorSync.latestCoverageDay;
            // When the synced range is unknown, the "day" fields of the first and last daily bars
            // are used. A missing field gives 0, and the range is then left out of the text.
            if (earliestDay <= 0 || latestDay <= 0) {
                List<Map<String, Object>> bars = MonitorSync.dailyBars;
                if (bars != null && !bars.isEmpty()) {
                    Double first = ReportBuilder.getNumber(bars.get(0), "day");
                    Double last = ReportBuilder.getNumber(bars.get(bars.size() - 1), "day");
                    earliestDay = first == null ? 0 : first.longValue();
                    latestDay = last == null ? 0 : last.longValue();
                }
            }
            if (earliestDay > 0 && latestDay > 0) {
                sb.append("（").append(OrderSeries.formatDay(earliestDay))
                        .append(" → ").append(OrderSeries.formatDay(latestDay)).append("）");
            }
            sb.append(" · ▲ 青=增加 ▼ 橙=减少 —— **只标方向，不代表好坏**");
            baselineText.setText(UiKit.applyBoldMarkup(sb.toString()));
            baselineText.setTextColor(valueColor());
        }
    }

    // ============== 价格头部 ==============

    public final void updateHeader(TokenSnapshot snap) {
        // Price comes from PriceState first, then the snapshot. A missing price hides the price
        // view; NaN keeps the old text.
        if (priceView == null || priceChangeView == null) return;
        double price = snap == null ? 0.0 : snap.price;
        if (PriceState.price > 0.0) price = PriceState.price;
        priceView.setVisibility(price > 0.0 ? View.VISIBLE : View.GONE);
        if (price > 0.0 && !Double.isNaN(price)) {
            priceView.setText(String.format(Locale.CHINA, "%.4f", price));
            priceView.setTextColor(valueColor());
        }
        // The change is taken, in order, from the live HomeStats 24h figure, the ticker's "24h"
        // entry, or else a 1h change against the stored snapshot from 3600000 ms ago. For example,
        // 1.10 now and 1.00 an hour ago gives "1h +10.00%". With no source, or a non-finite
        // result, the badge shows 0.00.
        String period = "24h";
        double change;
        if (isLive()) {
            change = HomeStats.change24hPct;
        } else if (app != null && app.holdersData != null && app.holdersData.changes.get("24h") != null) {
            change = (Double) app.holdersData.changes.get("24h");
        } else {
            period = "1h";
            change = 0.0;
            if (app != null && app.store != null && snap != null) {
                TokenSnapshot hourAgo = app.store.loadSnapshotAt(System.currentTimeMillis() - 3600000L);
                if (hourAgo != null && hourAgo.price > 0.0) {
                    change = 100.0 * ((snap.price - hourAgo.price) / hourAgo.price);
                }
            }
        }
        if (Double.isNaN(change) || Double.isInfinite(change)) change = 0.0;
        priceChangeView.setText(String.format(Locale.CHINA, "%s %+.2f%%", period, change));
        priceChangeView.setTextColor(change >= 0.0 ? positive() : negative());
        // Everything below needs a snapshot; with null, only the price and the badge change.
        if (snap == null) return;

        StringBuilder sb = new StringBuilder();
        if (UiKit.isDeveloperMode()) {
            sb.append("区块 ");
            sb.append(String.format(Locale.CHINA, "%,d", snap.bscBlock));
            sb.append(" · ");
        }
        // Today's latestCandle wins when its day equals today's normalized day and it has
        // prices. Otherwise the latest sampled price from the daily summary is used, and that
        // fallback call to loadDailyData also rewrites the baseline fields.
        DailyStats candle = PoolViews.latestCandle();
        long today = DailyStats.normalizeDay(System.currentTimeMillis() / 1000L);
        if (candle != null && candle.day == today && candle.hasOhlc()) {
            sb.append(String.format(Locale.CHINA, " · 最新 %.4f（今日高 %.4f / 低 %.4f）",
                    candle.close, candle.high, candle.low));
            if (candle.partial) {
                sb.append(" ⚠样本不全（今天还没结束）");
            }
        } else {
            ReportBuilder.Summary summary = loadDailyData();
            Double sampleTime = (double) summary.latestDay;
            if (sampleTime != null && summary.latestPrice != null && sampleTime > 0.0) {
                sb.append(String.format(Locale.CHINA, " · 最新采样价 %.4f", summary.latestPrice));
            }
        }
        infoText.setText(sb.toString());
        if (priceChart != null && app != null && app.store != null) {
            // Loads the last 72 hours (259200000 ms) of stored prices into the chart on every
            // snapshot update.
            priceChart.setData(app.store.loadPricePoints(System.currentTimeMillis() - 259200000L));
        }
        // Outside developer mode the status line is set to empty, which also replaces the message
        // left by startMonitorService.
        if (statusText != null) {
            StringBuilder chain = new StringBuilder();
            if (UiKit.isDeveloperMode()) {
                chain.append("BSC ");
                chain.append(snap.reportNote != null && !snap.reportNote.isEmpty() ? snap.reportNote : "—");
                if (snap.hasHistory) {
                    chain.append(" · PSC ");
                    chain.append(String.format(Locale.CHINA, "%,d", snap.pscBlock));
                }
            }
            statusText.setText(chain.toString());
            statusText.setTextColor(valueColor());
        }
    }

    // ============== 持币地址：价格旁一行 ==============

    public final void updateHolders() {
        // The live holder count is preferred, then the daily snapshot count; with neither, the
        // line is hidden. Data counts as stale when HomeStats flags it, when its age is unknown,
        // or when it is 120 minutes old or more.
        if (holdersText == null) return;
        if (HomeStats.holdersKnown && HomeStats.holderCount > 0) {
            long holders = HomeStats.holderCount;
            long minutes = minutesSinceSync();
            boolean stale = HomeStats.holdersStale || minutes < 0 || minutes >= 120;

            String numText = String.format(Locale.CHINA, "%,d", holders);
            final String delta;
            int deltaColor = 0;
            if (HomeStats.holderDeltaKnown) {
                long change = HomeStats.holderDelta;
                // The delta reads "0" for no change, a signed grouped number otherwise, and "—"
                // when unknown. It is coloured success when up and danger when down; zero and
                // unknown keep colour 0, which means no span is applied.
                delta = change == 0 ? "0" : String.format(Locale.CHINA, "%+,d", change);
                if (change > 0) deltaColor = UiKit.getSuccessColor();
                else if (change < 0) deltaColor = UiKit.getDangerColor();
            } else {
                delta = "—";
            }
            // Under 1 minute reads as just now, under 60 as minutes, otherwise whole hours. For
            // example, 125 minutes gives 2 hours, and that reading is also stale.
            final String time = minutes < 0 ? "时间未知"
                    : minutes < 1 ? "刚刚"
                    : minutes < 60 ? minutes + " 分钟前"
                    : (minutes / 60) + " 小时前";

            String prefix = "持币地址 · " + numText + "（" + delta + " · " + time + "）";
            String text = stale ? prefix + "  ·  数据可能过期" : prefix;
            android.text.SpannableString spannable = new android.text.SpannableString(text);
            if (deltaColor != 0) {
                // The delta always follows the first full-width opening parenthesis, so its span
                // starts one past it and runs for the delta's length.
                int deltaStart = text.indexOf("（") + 1;
                int deltaEnd = deltaStart + delta.length();
                spannable.setSpan(new android.text.style.ForegroundColorSpan(deltaColor),
                        deltaStart, deltaEnd,
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Stale data puts the count and the trailing warning in the accent colour, with the
            // warning in bold. indexOf finds the count because the fixed prefix before it holds no
            // digits.
            if (stale) {
                int numStart = text.indexOf(numText);
                int numEnd = numStart + numText.length();
                spannable.setSpan(
                        new android.text.style.ForegroundColorSpan(accentColor()),
                        numStart, numEnd,
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int riskStart = text.indexOf("数据可能过期");
                spannable.setSpan(
                        new android.text.style.ForegroundColorSpan(accentColor()),
                        riskStart, text.length(),
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(
                        new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                        riskStart, text.length(),
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holdersText.setText(spannable);
            holdersText.setTextColor(valueColor());
            holdersText.setVisibility(View.VISIBLE);
        } else if (HomeStats.loaded && HomeStats.holdersCount > 0) {
            // 没有实时持币数时，用每日快照里的地址数。
            holdersText.setVisibility(View.VISIBLE);
            holdersText.setText("持币地址 · " +
                    String.format(Locale.CHINA, "%,d", HomeStats.holdersCount) + "（每日快照）");
            holdersText.setTextColor(valueColor());
        } else {
            holdersText.setVisibility(View.GONE);
        }
    }

    // ============== LP 加池卡 ==============

    public final void updateLp(TokenSnapshot snap) {
        // Shows today's LP totals when the snapshot's poolFlows has data; otherwise restores the
        // default hint that buildContent set.
        if (lpHintText == null) return;
        PoolDailyStats flow = snap == null ? null : snap.poolFlows;
        if (flow != null && flow.hasData) {
            lpHintText.setText("今日加进 " + PoolFormatter.formatAmount(flow.totalLiquidityAu())
                    + " AU · 带入 U " + PoolFormatter.formatAmount(flow.totalLiquidityUsdt())
                    + " · 复投 " + PoolFormatter.formatCount(flow.recycleCount) + " 笔");
            return;
        }
        lpHintText.setText("今天谁在加池 · 三种方式分开 · U 进出对比");
    }

    /**
     * The live HomeStats pair is used only when live and when both values are positive. Otherwise
     * the snapshot reserves are used, which need reserveReadOk; with neither, the band is hidden.
     * Delta badges come from the summary rows with the same labels.
     */
    public final void updatePoolsTotals(TokenSnapshot snap, ReportBuilder.Summary summary) {
        if (reserveLayout == null) return;
        reserveLayout.removeAllViews();
        ReportBuilder.Row au = findRow(summary, "主池 79AU");
        ReportBuilder.Row usdt = findRow(summary, "主池 USDT");
        boolean liveBand = isLive()
                && HomeStats.dexAu > 0.0 && HomeStats.dexUsdt > 0.0;
        if (!liveBand && (snap == null || !snap.reserveReadOk)) {
            reserveLayout.setVisibility(View.GONE);
            return;
        }
        reserveLayout.setVisibility(View.VISIBLE);
        // snap is non-null here because the check above returned when both the live band and the
        // snapshot were unusable. Reserves go through HexWordUtils.toScaledDouble with 18.
        double mainAu = liveBand ? HomeStats.dexAu
                : HexWordUtils.toScaledDouble(snap.reserveAu, 18);
        double mainUsdt = liveBand ? HomeStats.dexUsdt
                : HexWordUtils.toScaledDouble(snap.reserveUsdt, 18);
        String auGross = UiKit.formatMoneyCn(mainAu) + " AU";
        String usdtGross = UiKit.formatUsdAmount(mainUsdt);
        addPoolRow("主池 79AU", auGross, au);
        addPoolRow("主池 USDT", usdtGross, usdt);
    }

    // ============== 抽币风险 ==============

    public final void updateRisk(TokenSnapshot snap) {
        // The card is hidden when there is no snapshot or the chain is not yet synced.
        if (riskText == null) return;
        if (snap == null) { if (riskCard != null) riskCard.setVisibility(View.GONE); return; }
        if (!snap.isChainSynced()) { if (riskCard != null) riskCard.setVisibility(View.GONE); return; }

        boolean hasOperator = snap.deployerIsOperator
                || snap.newWalletIsOperator
                || snap.hotWalletIsOperator
                || snap.whitelistAIsOperator
                || snap.whitelistBIsOperator
                || snap.multisigIsOperator;
        boolean paused = snap.paused;
        boolean hasError = snap.errors != null && !snap.errors.isEmpty();
        boolean operatorFlagged = snap.vanguardOperator != null
                && snap.vanguardOperator.equalsIgnoreCase(VANGUARD_OPERATOR);

        // Pause, any recorded error, or a flagged vanguard operator shows the warning regardless
        // of the role results.
        if (paused || hasError || operatorFlagged) {
            riskCard.setVisibility(View.VISIBLE);
            riskText.setText("⚠ 存在风险信号");
            riskText.setTextColor(negative());
            return;
        }
        // Any one of the six checked flags counts as a permission. The verdict shows only when the
        // role read succeeded; a failed read hides the card, so an unknown result is never shown
        // as no permission.
        if (snap.roleReadOk) {
            riskCard.setVisibility(View.VISIBLE);
            riskText.setText(hasOperator ? "⚠ 有抽币权限" : "无抽币权限");
            riskText.setTextColor(hasOperator ? negative() : positive());
        } else {
            riskCard.setVisibility(View.GONE);
        }
    }

    // ============== 阶段预测 ==============

    public final void updateStage(TokenSnapshot snap) {
        if (stageText == null || snap == null) return;
        // Unlock-plan counts by duration are passed only when unlockOrders has entries. A failure
        // while reading them drops the plan, and the forecast still runs.
        Map planByDays = null;
        try {
            if (app != null && app.unlockOrders != null && !app.unlockOrders.isEmpty()) {
                planByDays = app.unlockOrders.countByDuration();
            }
        } catch (Throwable ignored) {
            // 解锁计划读不到时不带计划预测
        }
        StageForecast.StageAnalysis fc = MonitorSync.resolveBaseline(
                HexWordUtils.toScaledDouble(snap.vanguardAu, 18),
                HexWordUtils.toScaledDouble(snap.stakeTotalStaked, 18),
                planByDays);
        // Shown only for a finite, non-negative days estimate. Methods "measured5d" and "bridge"
        // get labels with sampleDays, and any other method gets an empty hint. Otherwise the line
        // is hidden.
        if (fc != null && fc.hasDaysEstimate() && !Double.isNaN(fc.daysToThreshold)
                && !Double.isInfinite(fc.daysToThreshold) && !(fc.daysToThreshold < 0)) {
            String methodHint = "measured5d".equals(fc.method) ? "实测" + fc.sampleDays + "天"
                    : "bridge".equals(fc.method) ? "桥接估算 · 实测" + fc.sampleDays + "天" : "";
            stageText.setVisibility(View.VISIBLE);
            stageText.setText(String.format(Locale.CHINA,
                    "阶段预测：距%s 约 %.1f 天（%s）  ›", fc.nextStage, fc.daysToThreshold, methodHint));
            stageText.setTextColor(valueColor());
            return;
        }
        stageText.setVisibility(View.GONE);
    }

    // ============== 代币结构 ==============

    public final void updateStructure(TokenSnapshot snap) {
        // Needs positive max and total supply plus both read flags; any failure clears the pie and
        // the text.
        if (pieContainer == null) return;
        pieContainer.removeAllViews();
        if (snap == null) { clearPoolDetail(); return; }
        double maxSupply = HexWordUtils.toScaledDouble(snap.maxSupply, 18);
        // Total supply and each pool use the live HomeStats figure when it is usable and positive,
        // else the snapshot value. The black-hole balance always comes from snap.auBalance.
        double totalSupply = preferLive(HomeStats.totalSupply,
                HexWordUtils.toScaledDouble(snap.totalSupply, 18));
        if (!(maxSupply > 0) || !(totalSupply > 0) || !snap.structureReadOk || !snap.supplyReadOk) {
            clearPoolDetail();
            return;
        }

        pieContainer.setVisibility(View.VISIBLE);
        double burned = preferLive(HomeStats.burned, HexWordUtils.toScaledDouble(snap.burnedSupply, 18));
        double stakePool = preferLive(HomeStats.stakeAu, HexWordUtils.toScaledDouble(snap.stakePoolAu, 18));
        double vanguard = preferLive(HomeStats.vanguardAu, HexWordUtils.toScaledDouble(snap.vanguardAu, 18));
        double treasury = preferLive(HomeStats.treasuryAu, HexWordUtils.toScaledDouble(snap.treasuryAu, 18));
        double dex = preferLive(HomeStats.dexAu, HexWordUtils.toScaledDouble(snap.reserveAu, 18));
        double blackhole = HexWordUtils.toScaledDouble(snap.auBalance, 18);
        if (!finite(burned) || !finite(stakePool) || !finite(vanguard)
                || !finite(treasury) || !finite(dex) || !finite(blackhole)) {
            clearPoolDetail();
            return;
        }
        // Free float is max supply minus burned, the three pools, DEX and the black-hole balance,
        // floored at zero. For example, 100 − 10 − 20 − 15 − 5 − 10 − 5 = 35, and an overdrawn
        // total gives 0 instead of a negative slice.
        double free = Math.max(0.0, maxSupply - burned - stakePool - vanguard
                - treasury - dex - blackhole);
        if (!finite(free)) free = 0.0;
        // Lock rate is the three pools plus DEX over current total supply, not max supply:
        // (20+15+5+10)/90 gives 55.56%.
        double lockRate = totalSupply > 0
                ? (stakePool + vanguard + treasury + dex) / totalSupply * 100.0
                : snap.allocatedPercent;
        if (!finite(lockRate)) lockRate = 0.0;

        // The chart and its slice listener are made once and reused; a slice tap opens
        // showPoolDialog.
        if (pieChart == null) {
            pieChart = new PieChartView(context);
            pieChart.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(168)));
            pieChart.setOnSliceClickListener(new PieChartView.OnSliceClickListener() {
                @Override public void onSliceClick(PieChartView.Slice slice, int index) {
                    showPoolDialog(slice);
                }
            });
        }
        // A View can have only one parent, so the chart is detached from any other container
        // first. pieContainer was emptied above, so adding it back there is allowed.
        ViewGroup oldParent = pieChart.getParent() instanceof ViewGroup
                ? (ViewGroup) pieChart.getParent() : null;
        if (oldParent != null && oldParent != pieContainer) oldParent.removeView(pieChart);

        java.util.List<PieChartView.Slice> slices = new java.util.ArrayList<PieChartView.Slice>();
        slices.add(new PieChartView.Slice("质押池", stakePool, 0xFF9E5C00));
        slices.add(new PieChartView.Slice("先锋池", vanguard, 0xFF00738F));
        slices.add(new PieChartView.Slice("国库池", treasury, 0xFF6D28D9));
        slices.add(new PieChartView.Slice("DEX 池", dex, 0xFF006B51));
        slices.add(new PieChartView.Slice("外部流通", free, 0xFFA34A08));
        // The burned slice combines burnedSupply and the black-hole balance. The centre label
        // shows free float as a share of max supply.
        slices.add(new PieChartView.Slice("已销毁", burned + blackhole, 0xFF586880));
        pieChart.setData(slices, formatPercent(free, maxSupply), "外部流通");
        pieContainer.addView(pieChart);

        // Every share in these two lines is of max supply, while lockRate is of total supply.
        supplyText.setText(String.format(Locale.CHINA,
                "占最大供应 %s AU：在大家手里 %s（%s） · 质押池 %s · 先锋池 %s · 国库池 %s",
                UiKit.formatMoneyCn(maxSupply), UiKit.formatMoneyCn(free),
                formatPercent(free, maxSupply), formatPercent(stakePool, maxSupply),
                formatPercent(vanguard, maxSupply), formatPercent(treasury, maxSupply)));
        destroyedText.setText(String.format(Locale.CHINA,
                "已销毁 %s AU（%s） · 现有总供应 %s AU（%s） · 四池+主池锁仓 %s",
                UiKit.formatMoneyCn(burned + blackhole),
                formatPercent(burned + blackhole, maxSupply),
                UiKit.formatMoneyCn(totalSupply), formatPercent(totalSupply, maxSupply),
                finite(lockRate) ? String.format(Locale.CHINA, "%.2f%%", lockRate) : "—"));
    }

    // ============== 今日状态 ==============

    public final void updateToday() {
        // Shown only when HomeStats is loaded and live; this section never uses the snapshot.
        if (stakeText == null) return;
        if (!HomeStats.loaded || !isLive()) {
            stakeText.setVisibility(View.GONE);
            return;
        }
        stakeText.setVisibility(View.VISIBLE);
        stakeText.setText(String.format(Locale.CHINA,
                "质押总量 %s AU · 累计质押订单 %,d 笔\n今日新增质押 %s AU（%,d 笔） · 今日销毁 %s AU",
                UiKit.formatMoneyCn(HomeStats.totalStaked),
                HomeStats.orderCount,
                UiKit.formatMoneyCn(HomeStats.newStakeAu),
                HomeStats.newStakeCount,
                UiKit.formatMoneyCn(HomeStats.burnedAuDelta)));
        stakeText.setTextColor(valueColor());
    }

    /**
     * Recomputes the same figures as updateStructure at tap time, so the dialog reflects current
     * data. The body depends on the slice label, and an unknown label gets a generic line. Only
     * the vanguard slice adds the flow panel below the text.
     */
    public final void showPoolDialog(PieChartView.Slice slice) {
        TokenSnapshot snap = app == null ? null : app.market;
        if (snap == null || slice == null) return;
        double maxSupply = HexWordUtils.toScaledDouble(snap.maxSupply, 18);
        double totalSupply = preferLive(HomeStats.totalSupply,
                HexWordUtils.toScaledDouble(snap.totalSupply, 18));
        double burned = preferLive(HomeStats.burned, HexWordUtils.toScaledDouble(snap.burnedSupply, 18));
        double stakePool = preferLive(HomeStats.stakeAu, HexWordUtils.toScaledDouble(snap.stakePoolAu, 18));
        double vanguard = preferLive(HomeStats.vanguardAu, HexWordUtils.toScaledDouble(snap.vanguardAu, 18));
        double treasury = preferLive(HomeStats.treasuryAu, HexWordUtils.toScaledDouble(snap.treasuryAu, 18));
        double dex = preferLive(HomeStats.dexAu, HexWordUtils.toScaledDouble(snap.reserveAu, 18));
        double blackhole = HexWordUtils.toScaledDouble(snap.auBalance, 18);
        double free = Math.max(0.0, maxSupply - burned - stakePool - vanguard - treasury - dex - blackhole);
        if (!finite(free)) free = 0.0;

        StringBuilder body = new StringBuilder();
        String label = slice.label != null ? slice.label : "";
        LinearLayout extra = null;
        if ("先锋池".equals(label)) {
            body.append(String.format(Locale.CHINA,
                    "当前余额  %s AU（占最大供应 %s）\n",
                    UiKit.formatMoneyCn(vanguard), percentOf(vanguard, maxSupply)));
            if (snap.vanguardOperator != null) {
                body.append("operator  ").append(HexWordUtils.abbreviateAddress(snap.vanguardOperator)).append('\n');
            }
            body.append(snap.vanguardLocked ? "locked() = true（已锁定）\n" : "locked() = false（未锁定）\n");
            extra = FlowPanelFactory.createFlowPanel(context);
        } else if ("质押池".equals(label)) {
            body.append(String.format(Locale.CHINA,
                    "当前余额  %s AU（占最大供应 %s）\n",
                    UiKit.formatMoneyCn(stakePool), percentOf(stakePool, maxSupply)));
            // Chain staked prefers the live total and is left out when zero. The order count
            // prefers HomeStats whenever it has loaded.
            double chainStaked = preferLive(HomeStats.totalStaked,
                    HexWordUtils.toScaledDouble(snap.stakeTotalStaked, 18));
            if (chainStaked > 0.0) {
                body.append("链上 totalStaked()  ").append(UiKit.formatMoneyCn(chainStaked)).append(" AU\n");
            }
            body.append("累计质押订单  ").append(HomeStats.loaded ? Long.valueOf(HomeStats.orderCount) : snap.stakeOrderCount).append(" 笔\n");
            body.append("说明：这是先锋池（Vanguard / Mine Pool）合约地址上持有的 AU，");
            body.append("由质押与算力挖矿锁定；收益率按池子余额分阶段调节。");
        } else if ("国库池".equals(label)) {
            body.append(String.format(Locale.CHINA,
                    "当前余额  %s AU（占最大供应 %s）\n",
                    UiKit.formatMoneyCn(treasury), percentOf(treasury, maxSupply)));
            body.append("说明：国库池是协议金库合约持有的 AU，");
            body.append("与质押池 / 先锋池是三个独立合约，互不重叠。");
        } else if ("DEX 池".equals(label)) {
            // Price is taken from PriceState, then the live HomeStats price, then the snapshot.
            // Liquidity is twice the pool USDT once HomeStats has loaded, so 50,000 USDT gives
            // about 100,000; otherwise it is the snapshot's reserveValueUsd.
            double usdt = preferLive(HomeStats.dexUsdt, HexWordUtils.toScaledDouble(snap.reserveUsdt, 18));
            double price = PriceState.price > 0.0 ? PriceState.price : preferLive(HomeStats.price, snap.price);
            double liquidity = HomeStats.loaded && HomeStats.dexUsdt > 0.0
                    ? HomeStats.dexUsdt * 2.0 : snap.reserveValueUsd;
            body.append(String.format(Locale.CHINA,
                    "池内 AU  %s AU（占最大供应 %s）\n",
                    UiKit.formatMoneyCn(dex), percentOf(dex, maxSupply)));
            if (usdt > 0.0) body.append("池内 USDT  ").append(UiKit.formatMoneyCn(usdt)).append(" USDT\n");
            if (price > 0.0) body.append(String.format(Locale.CHINA, "价格  %.4f USDT/AU\n", price));
            if (liquidity > 0.0) body.append("流动性  ≈ ").append(UiKit.formatUsdAmount(liquidity)).append('\n');
            body.append("说明：DEX 池 = PancakeSwap 主池里锁着的 AU，是买卖盘的对手方。");
        } else if ("外部流通".equals(label)) {
            body.append(String.format(Locale.CHINA,
                    "当前  %s AU（占最大供应 %s）\n",
                    UiKit.formatMoneyCn(free), percentOf(free, maxSupply)));
            body.append("算法  最大供应 − 已销毁 − 质押池 − 先锋池 − 国库池 − DEX 池 − 黑洞地址\n");
            // Prints each term of the free-float subtraction so the shown total can be checked by
            // hand.
            body.append(String.format(Locale.CHINA,
                    "  %s − %s − %s − %s − %s − %s − %s\n",
                    UiKit.formatMoneyCn(maxSupply), UiKit.formatMoneyCn(burned),
                    UiKit.formatMoneyCn(stakePool), UiKit.formatMoneyCn(vanguard),
                    UiKit.formatMoneyCn(treasury), UiKit.formatMoneyCn(dex),
                    UiKit.formatMoneyCn(blackhole)));
            body.append("说明：这部分是**理论上**可自由流通的筹码（在交易所 / 个人钱包里），");
            body.append("不等于「现在都在卖」；黑名单 / 团队锁仓另行扣除。");
        } else if ("已销毁".equals(label)) {
            body.append(String.format(Locale.CHINA,
                    "已销毁  %s AU（占最大供应 %s）\n",
                    UiKit.formatMoneyCn(burned + blackhole), percentOf(burned + blackhole, maxSupply)));
            body.append(String.format(Locale.CHINA,
                    "  其中 burnedSupply()  %s AU\n", UiKit.formatMoneyCn(burned)));
            if (blackhole > 0.0) {
                body.append(String.format(Locale.CHINA,
                        "  其中黑洞地址余额  %s AU\n", UiKit.formatMoneyCn(blackhole)));
            }
            if (totalSupply > 0.0) {
                body.append(String.format(Locale.CHINA,
                        "现有总供应  %s AU（占最大供应 %s）\n",
                        UiKit.formatMoneyCn(totalSupply), percentOf(totalSupply, maxSupply)));
            }
            body.append("说明：销毁走 burn() 减少 totalSupply；转到零/死地址的 AU 也计入已销毁。");
        } else {
            body.append("这一块是该代币供应结构的一部分。");
        }

        // Only the four pool slices get a button to the pools section. The title uses slice.value,
        // the amount drawn in the pie.
        boolean offerDetailButton = "质押池".equals(label) || "先锋池".equals(label)
                || "国库池".equals(label) || "DEX 池".equals(label);
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(context)
                .setTitle(label + " · " + UiKit.formatMoneyCn(slice.value) + " AU")
                .setPositiveButton("关闭", null);
        if (offerDetailButton) {
            dialog.setNeutralButton("各池详情", new android.content.DialogInterface.OnClickListener() {
                @Override public void onClick(android.content.DialogInterface di, int which) {
                    openTab(DataPage.Section.POOLS);
                }
            });
        }
        // A ScrollView wraps the body so long text plus the flow panel still fits on short
        // screens.
        android.widget.ScrollView scroll = new android.widget.ScrollView(context);
        LinearLayout content = UiKit.createColumn(context);
        content.setPadding(dpToPx(18), dpToPx(8), dpToPx(18), dpToPx(4));
        TextView text = UiKit.createTextView(context, body.toString(), 13f, UiKit.textColor, false);
        text.setLineSpacing(dpToPx(4), 1.0f);
        content.addView(text);
        if (extra != null) content.addView(extra);
        scroll.addView(content);
        dialog.setView(scroll).show();
    }

    public final int accentColor() {
        return UiKit.isIceTheme() ? 0xFF586880 : UiKit.textMutedColor;
    }

    /**
     * 汇总逐日记录，并记下基准日（今日前一天）是否成立。
     */
    public final ReportBuilder.Summary loadDailyData() {
        // Day keys are DailyStats.normalizeDay of the current epoch second; the base day is one
        // 86400-second day earlier.
        long todayDay = DailyStats.normalizeDay(System.currentTimeMillis() / 1000);
        long baseDay = todayDay - 86400L;

        // 优先用全部逐日记录；没有就退回前一日/最新一日两条。
        java.util.List<java.util.Map<String, Object>> dailyHistory = null;
        // The list is copied so that adding to it here leaves MonitorSync.dailyBars untouched; the
        // record maps themselves are not copied.
        if (MonitorSync.dailyBars != null && !MonitorSync.dailyBars.isEmpty()) {
            dailyHistory = new java.util.ArrayList<java.util.Map<String, Object>>(MonitorSync.dailyBars);
        }
        if (dailyHistory == null) {
            dailyHistory = new java.util.ArrayList<java.util.Map<String, Object>>();
            if (MonitorSync.previousDay != null) dailyHistory.add(MonitorSync.previousDay);
            if (MonitorSync.latestDay != null) dailyHistory.add(MonitorSync.latestDay);
        }

        java.util.Map<String, Object> todayRecord = null;
        // todayRecord stays null when no server row has today's day. That null is what buildStatus
        // receives, even if a HomeStats row is merged in below.
        for (java.util.Map<String, Object> dayRecord : dailyHistory) {
            Double day = ReportBuilder.getNumber(dayRecord, "day");
            if (day != null && day.longValue() == todayDay) { todayRecord = dayRecord; break; }
        }

        java.util.Map<String, Object> todaySnapshot = todayRecord;
        boolean todayFromHome = false;
        // Today's row is synthesized from HomeStats only when live and when total supply is
        // positive. todayFromHome records this for the baseline wording.
        if (todaySnapshot == null && HomeStats.loaded
                && HomeStats.totalSupply > 0.0 && isLive()) {
            todaySnapshot = HomeStats.toSnapshotMap(todayDay);
            todayFromHome = true;
        }

        java.util.List<java.util.Map<String, Object>> merged =
                ReportBuilder.mergeHistory(dailyHistory, todaySnapshot, todayDay);
        // Live overrides run after the summary is built, so today's rows show HomeStats values
        // with deltas recomputed against each row's base.
        ReportBuilder.Summary summary = ReportBuilder.buildSummary(merged, 1);
        applyLiveOverrides(summary);
        ReportBuilder.CheckResult check =
                ReportBuilder.buildStatus(summary, todayDay, todayRecord);

        // These assignments run on every call, including the fallback call from updateHeader.
        baselineValid = check.ok;
        baselineDay = baseDay;
        baselineReason = check.reason == null ? "" : check.reason;
        if (!check.ok) {
            android.util.Log.w("Overview", "基准日不成立（" + check.reason
                    + "）today=" + todayDay
                    + " base=" + check.baseDay
                    + " serverBase=" + check.deltaBaseDay
                    + " serverSpan=" + check.deltaSpanDays);
        }
        baselineFromNeighbor = todayFromHome;
        // For example, a single synthesized record with no server history gives adjacent true.
        baselineAdjacent = todayFromHome && merged.size() <= 1;
        return summary;
    }

    @Override
    public void onShow() {
        // Banner refresh failures are swallowed so the page still updates. A snapshot goes through
        // onDataUpdated; without one, refreshHome draws from HomeStats.
        try {
            if (refresher != null) refresher.refreshAlerts();
        } catch (Throwable ignored) {
            // 横幅刷新失败不影响本页
        }
        try {
            TokenSnapshot snap = app == null ? null : app.market;
            if (snap != null) {
                onDataUpdated(snap);
            } else {
                refreshHome();
            }
        } catch (Throwable t) {
            CrashLog.log("OverviewTab.onShow", t);
        }
    }

    public final int positive() { return UiKit.isIceTheme() ? 0xFF087C78 : UiKit.getSuccessColor(); }

    /**
     * Sections update in a fixed order, with pools first so loadDailyData sets the baseline fields
     * before rows are drawn. Each section has its own try, so a failure is logged and the rest
     * still update; a structure failure also clears the pie.
     */
    @Override
    public void onDataUpdated(TokenSnapshot snap) {
        try {
            if (refresher != null) refresher.refreshAlerts();
        } catch (Throwable ignored) {
            // 横幅刷新失败不影响本页
        }
        try { updatePools(snap); }
        catch (Throwable t) { CrashLog.log("OverviewTab.onSnapshot/pools", t); }
        try { updateStage(snap); }
        catch (Throwable t) { CrashLog.log("OverviewTab.onSnapshot/stage", t); }
        try { updateHeader(snap); }
        catch (Throwable t) { CrashLog.log("OverviewTab.onSnapshot/header", t); }
        try { updateStructure(snap); }
        catch (Throwable t) { CrashLog.log("OverviewTab.onSnapshot/structure", t); clearPoolDetail(); }
        try { updateToday(); }
        catch (Throwable t) { CrashLog.log("OverviewTab.onSnapshot/today", t); }
        try { updateHolders(); }
        catch (Throwable t) { CrashLog.log("OverviewTab.onSnapshot/holders", t); }
        try { updateLp(snap); }
        catch (Throwable t) { CrashLog.log("OverviewTab.onSnapshot/lp", t); }
        try { updateRisk(snap); }
        catch (Throwable t) { CrashLog.log("OverviewTab.onSnapshot/risk", t); }
    }

    public final int cautionColor() { return UiKit.isIceTheme() ? 0xFFA34A08 : UiKit.getWarnColor(); }

    /**
     * The row is skipped when all three parts are null. Present parts are joined with " · ", so a
     * count of 12 plus an AU amount gives "12 笔 · <amount> AU".
     */
    public final void addLiveRow(String label, Long count, Double au, Double usdt) {
        if (count == null && au == null && usdt == null) return;
        StringBuilder sb = new StringBuilder();
        if (count != null) {
            sb.append(String.format(Locale.CHINA, "%,d 笔", count));
        }
        if (au != null) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(UiKit.formatMoneyCn(au.doubleValue())).append(" AU");
        }
        if (usdt != null) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(UiKit.formatUsdAmount(usdt.doubleValue()));
        }
        addLineRow(dailyRows, label, sb.toString(), valueColor(), null);
    }

    /**
     * A header holds the label and, when deltaText is non-empty, a badge; the gross amount sits
     * below it as a headline. These rows always go into reserveLayout.
     */
    public final void addPoolRow(String label, String gross, ReportBuilder.Row row) {
        LinearLayout block = new LinearLayout(context);
        block.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(UiKit.createBodyText(context, label, 12f, false),
                new LinearLayout.LayoutParams(0, -2, 1f));
        String deltaText = deltaText(row);
        if (!deltaText.isEmpty()) {
            header.addView(UiKit.createBadge(context, deltaText, deltaColor(row), 11f, true));
        }
        block.addView(header);
        TextView amount = UiKit.createHeadlineText(context, gross);
        amount.setPadding(0, dpToPx(4), 0, dpToPx(8));
        block.addView(amount);
        reserveLayout.addView(block, bp);
    }

    public final void addDayRow(LinearLayout target, ReportBuilder.Row row) {
        // Rows without a current value are skipped. USDT rows are formatted as dollar amounts and
        // AU rows get the unit appended; only the vanguard and burn rows become clickable.
        if (row.lacksCurrent()) return;
        String amount = row.isUsdt()
                ? UiKit.formatUsdAmount(row.current)
                : UiKit.formatMoneyCn(row.current) + " AU";
        LinearLayout block = new LinearLayout(context);
        block.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.topMargin = dpToPx(8);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(UiKit.createBodyText(context, row.label, 11f, false),
                new LinearLayout.LayoutParams(0, -2, 1f));
        String badgeText = deltaText(row);
        if (!badgeText.isEmpty()) {
            header.addView(UiKit.createBadge(context, badgeText, deltaColor(row), 11f, true));
        }
        block.addView(header);

        TextView amountView = UiKit.createBodyText(context, amount, 16f, true);
        amountView.setPadding(0, dpToPx(4), 0, 0);
        block.addView(amountView);
        attachRowAction(block, header, row.label);
        target.addView(block, bp);
    }

    /**
     * The weights sum to 1 either way: 0.22 + 0.78 without a note, or 0.22 + 0.5 + 0.28 with one.
     */
    public final void addLineRow(LinearLayout target, String label, String text, int color, String note) {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dpToPx(8);
        TextView nameView = UiKit.createBodyText(context, label, 12f, false);
        nameView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 0.22f));
        line.addView(nameView);
        TextView valueView = UiKit.createBodyText(context, text, 12f, true);
        valueView.setTextColor(color);
        valueView.setGravity(Gravity.END);
        valueView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, note == null ? 0.78f : 0.5f));
        line.addView(valueView);
        if (note != null) {
            TextView noteView = UiKit.createBodyText(context, note, 10f, false);
            noteView.setGravity(Gravity.END);
            noteView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 0.28f));
            line.addView(noteView);
        }
        target.addView(line, lp);
    }

    /** 实时首页数据可用时，用它覆盖今日各行的当前值。 */
    public final void applyLiveOverrides(ReportBuilder.Summary summary) {
        // Replaces today's current values with live HomeStats figures, matching rows by label. A
        // non-positive live figure leaves its row unchanged.
        if (summary == null || !isLive()) return;
        updateLiveRow(summary.auRows, "主池 79AU", HomeStats.dexAu);
        updateLiveRow(summary.auRows, "质押池", HomeStats.stakeAu);
        updateLiveRow(summary.auRows, "先锋池", HomeStats.vanguardAu);
        updateLiveRow(summary.auRows, "国库池", HomeStats.treasuryAu);
        updateLiveRow(summary.auRows, "累计销毁", HomeStats.burned);
        updateLiveRow(summary.auRows, "现有总供应", HomeStats.totalSupply);
        updateLiveRow(summary.usdtRows, "主池 USDT", HomeStats.dexUsdt);
    }

    public final void attachRowAction(LinearLayout block, LinearLayout marginHeader, String label) {
        // Only the vanguard and cumulative-burn rows get a chevron, a 48dp minimum height, and a
        // click that opens the matching PoolReport dialog. Dialog failures are logged rather than
        // thrown.
        final boolean vanguard = "先锋池".equals(label);
        final boolean burned = "累计销毁".equals(label);
        if (!vanguard && !burned) return;
        TextView chevron = UiKit.createBodyText(context, "›", 15f, true);
        chevron.setPadding(dpToPx(6), 0, 0, 0);
        marginHeader.addView(chevron);
        block.setMinimumHeight(dpToPx(48));
        block.setClickable(true); block.setFocusable(true);
        block.setContentDescription(vanguard ? "查看先锋池收支" : "查看销毁与抛压");
        block.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    if (vanguard) PoolReport.showPoolFlowDialog(context);
                    else PoolReport.showDestructionDialog(context);
                } catch (Throwable t) {
                    CrashLog.log("OverviewTab.poolDetail", t);
                }
            }
        });
    }

    public final int deltaColor(ReportBuilder.Row row) {
        // The neutral colour is used for an invalid baseline, a missing row, a null or NaN delta,
        // or a change under 0.5, the same threshold at which deltaText shows flat. Otherwise the
        // colour is positive for up and negative for down.
        if (!baselineValid || row == null || row.isMissing() || row.delta == null
                || Double.isNaN(row.delta) || Math.abs(row.delta) < 0.5) {
            return valueColor();
        }
        return row.delta > 0 ? positive() : negative();
    }

    public final String deltaText(ReportBuilder.Row row) {
        // Returns empty for rows without a current value or with a null delta. Returns "—" for an
        // invalid baseline, current-only rows, or a non-finite delta. For example, delta -1234
        // with deltaPercent -2.5 gives "−" plus the formatted 1234 plus " (-2.50%)".
        if (row == null || row.lacksCurrent()) return "";
        if (!baselineValid) return "—";
        if (row.isCurrentOnly()) return "—";
        if (row.delta == null) return "";
        if (Double.isNaN(row.delta) || Double.isInfinite(row.delta)) return "—";
        if (Math.abs(row.delta) < 0.5) return "持平";
        String sign = row.delta >= 0 ? "+" : "−";
        double absDelta = Math.abs(row.delta);
        String amount = row.isUsdt()
                ? UiKit.formatUsdAmount(absDelta)
                : UiKit.formatMoneyCn(absDelta);
        String text = sign + amount;
        if (row.deltaPercent != null && !Double.isNaN(row.deltaPercent) && !Double.isInfinite(row.deltaPercent)) {
            text += String.format(Locale.CHINA, " (%+.2f%%)", row.deltaPercent);
        }
        return text;
    }

    public final int negative() { return UiKit.isIceTheme() ? 0xFFAD4C11 : UiKit.getDangerColor(); }

    public final void startMonitorService() {
        // Saves serviceEnabled, reloads config and starts MonitorService in the foreground. A
        // RuntimeException anywhere in this sequence shows its message in the status line instead.
        try {
            app.config.serviceEnabled = true;
            app.store.saveConfig(app.config);
            app.refreshConfig();
            Intent intent = new Intent(context, MonitorService.class);
            context.startForegroundService(intent);
            statusText.setText("已开启后台监控：退到后台也会继续采集与预警");
            statusText.setTextColor(positive());
            // After 1200 ms the page is rebuilt, so the banner is dropped now that the flag is
            // set. The current snapshot is then reapplied, because the new views start empty.
            contentLayout.postDelayed(new Runnable() {
                @Override public void run() {
                    // Every card, the banner included, is removed before buildContent adds them
                    // again under the new config.
                    contentLayout.removeAllViews();
                    buildContent();
                    if (app.market != null) onDataUpdated(app.market);
                }
            }, 1200L);
        } catch (RuntimeException ex) {
            statusText.setText("开启失败：" + ex.getMessage());
            statusText.setTextColor(negative());
        }
    }

    public final LinearLayout buildPoolButton(String icon, String title, String subtitle,
                                              final Runnable action) {
        // Weight-1 layout params let two cells in a row split the width evenly; a tap runs the
        // given action.
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14));
        cell.setBackground(UiKit.isIceTheme() ? CardDrawables.createCard(context, 14) : UiKit.createCardBackground(context, 14));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1f);
        cp.leftMargin = dpToPx(4); cp.rightMargin = dpToPx(4);
        cell.setLayoutParams(cp);
        cell.setClickable(true);
        cell.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { action.run(); }});
        cell.addView(UiKit.createBodyText(context, icon, 20f, true));
        TextView name = UiKit.createBodyText(context, title, 17f, true);
        name.setPadding(0, dpToPx(6), 0, 0);
        cell.addView(name);
        TextView desc = UiKit.createBodyText(context, subtitle, 11f, false);
        desc.setPadding(0, dpToPx(2), 0, 0); desc.setLineSpacing(dpToPx(1), 1.0f);
        cell.addView(desc);
        return cell;
    }

}
