/*
 * Builds a page about future token unlocks: a pressure-indicator panel, totals over several
 * horizons, a filtered per-day unlock calendar with monthly and yearly breakdowns, a lookup by
 * staking date, and a price-impact scenario against the main pool's reserves. Amounts come from
 * the shared cloud calendar whenever it holds days. Otherwise they come from the built-in sample
 * ledger in app.unlockOrders, and every lookup method applies the same precedence. buildContent
 * creates the views and keeps them in fields, and refreshData then fills them. Chip clicks change
 * a selection field and call rebuild, which discards every view and repeats both steps, so only
 * the selection fields persist.
 */
package com.au79.monitor.ui;

import app.core.MonitorSync;
import app.core2.HexWordUtils;
import app.core2.I18n;
import app.core2.OrderCalendar;
import app.core2.OrderSeries;
import app.core2.TokenSnapshot;
import app.ask.UnlockPanelBuilder;

import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.au79.monitor.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Relies on the inherited context, app, contentLayout and dpToPx. Every section is drawn into
 * contentLayout, which this class clears and refills itself.
 */
public class UnlockView extends BasePage {
    /**
     * Each row pairs a chip label with a horizon length in days. The day count is stored boxed and
     * read back through Number.longValue, so index 3 yields 365 days, or 31,536,000 seconds.
     */
    public static final Object[][] HORIZON_PRESETS = {
        {"未来 30 天", 30}, {"未来 90 天", 90}, {"未来 6 个月", 182}, {"未来 12 个月", 365}, {"未来 24 个月", 730},
    };
    /**
     * Fractions of the scenario's unlock amount that are assumed to be sold. sellRatioIndex picks
     * one, so the default index 1 models selling 30%.
     */
    public static final double[] SELL_RATIOS = {0.10, 0.30, 0.50, 0.80};
    /**
     * Parallel to AMOUNT_LABELS, and amountFilter indexes both. A day passes only if its selected
     * amount is at least the threshold, so index 0 admits every day, including zero-amount ones.
     */
    public static final double[] AMOUNT_THRESHOLDS = {0, 10000, 100000, 1000000};
    public static final String[] AMOUNT_LABELS = {"不限金额", "≥ 1 万", "≥ 10 万", "≥ 100 万"};

    /**
     * View references are assigned by buildContent and replaced on every rebuild. refreshData and
     * its helpers null-check them, so nothing is written before the first build.
     */
    public TextView unlockAuText;
    public TextView summaryText;
    public LinearLayout periodContainer;
    public LinearLayout monthListContainer;
    public TextView sourceText;
    public LinearLayout dayListContainer;
    public TextView filterStatus;
    public TextView dayCountSummary;
    public LinearLayout redemptionContainer;
    public EditText dateInput;
    public LinearLayout scenarioContainer;
    /**
     * Bound only inside buildContent, so it picks up new data when the page rebuilds rather than
     * on refreshData.
     */
    public UnlockPanelBuilder pressurePanel;

    /**
     * Index into HORIZON_PRESETS for the day list; the default 3 selects the 365-day preset.
     */
    public int horizonIndex = 3;
    /**
     * Zero means all tenors; otherwise it holds a literal tenor in days, 300 or 600, matching the
     * two fields selectedAmount reads.
     */
    public int tenorFilter = 0;
    public int amountFilter = 0;
    /**
     * Zero, or a year compared against the first four characters of each day's label.
     */
    public int yearFilter = 0;
    /**
     * Also counted by filterBadge as an active filter, although it only reorders the list.
     */
    public boolean sortByAmount = false;
    public boolean filterExpanded = false;
    /**
     * Index into SELL_RATIOS.
     */
    public int sellRatioIndex = 1;
    /**
     * 0 is the busiest single month, 1 the next 12 months, and any other value the next 24 months
     * in buildScenario.
     */
    public int scenarioIndex = 0;
    /**
     * Tenor in days for the staking-date lookup, with 0 meaning every tenor. A value not among the
     * chip choices leaves chip index 3 highlighted.
     */
    public int redemptionTenor = 300;

    /**
     * Creates the five section cards and stores the views refreshData needs. It writes no data
     * apart from binding pressurePanel, so callers follow it with refreshData, as rebuild does.
     */
    @Override
    public void buildContent() {
        contentLayout.addView(UiKit.createPageHeader(
            context,
            "解锁数据",
            "什么时候解锁 · 卖压吃得下吗"
        ));

        UiKit.Section pressureSection = UiKit.createCollapsibleRowWithInfo(
            context,
            "◈",
            "关键指标",
            "三个问题：下一波大解锁什么时候来（倒计时）、来了主池吃得下吗（压力比）、内部人在怎么选质押期限（领先指标）。\n\n"
            + "压力比 = 窗口内解锁量 ÷ 主池「跌 2% 前能吸收的量」。这个比值比「池子里有多少 USDT」有用得多 —— 池子大不等于承接得住。\n\n"
            + "理论跌幅是恒定乘积模型算出来的理想值，不含滑点、MEV 等实际因素，所以**只能当量级参考，不是预测**。"
        );
        // A fresh panel is created on every build, and the previous one leaves with the old views.
        pressurePanel = new UnlockPanelBuilder(context);
        pressureSection.content.addView(pressurePanel.createContainer());
        contentLayout.addView(pressureSection.card);

        UiKit.Section summarySection = UiKit.createCollapsibleRowWithInfo(
            context,
            "◈",
            "解锁总览",
            "数据来源：**云端解锁普查**（按日日历），内置抽样账本只用于「期限构成」与「按质押日反查」。\n\n"
            + "解锁日期 = 质押日期 + 期限天数，是固定不变的结构性数据。"
        );
        // Shows the 24-month unlock total once refreshData runs, and "—" until then.
        unlockAuText = UiKit.createNumericText(context, "—", UiKit.accentColor, 32);
        summarySection.content.addView(unlockAuText);

        summaryText = UiKit.createTextView(context, "", 13, UiKit.textColor, false);
        summaryText.setLineSpacing(dpToPx(3), 1);
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        summaryParams.topMargin = dpToPx(8);
        summaryText.setLayoutParams(summaryParams);
        summarySection.content.addView(summaryText);

        // Filled by updateSourceStatus, which also switches its colour between muted and warning.
        sourceText = UiKit.createTextView(context, "", 12, UiKit.textMutedColor, true);
        sourceText.setLineSpacing(dpToPx(2), 1);
        sourceText.setPadding(0, dpToPx(6), 0, 0);
        summarySection.content.addView(sourceText);

        summarySection.content.addView(UiKit.createLightDivider(context));
        periodContainer = UiKit.createColumn(context);
        summarySection.content.addView(periodContainer);

        summarySection.content.addView(UiKit.createLightDivider(context));
        summarySection.content.addView(UiKit.createTextView(context, "按月解锁节奏", 12, UiKit.textMutedColor, true));
        monthListContainer = UiKit.createColumn(context);
        summarySection.content.addView(monthListContainer);
        contentLayout.addView(summarySection.card);

        UiKit.Section listSection = UiKit.createCollapsibleRow(
            context,
            "解锁日历 · 按日",
            "列出所选时间范围内每一天的解锁量（只显示有解锁的日子）。数值为该日到期的订单金额之和；括号里是当天的期限构成。\n\n"
            + "解锁时间按质押池记录的开始时间 + 期限推算，展示时区为 UTC+8。实际能否领取还取决于合约与项目方。"
        );

        // Labels are copied from HORIZON_PRESETS in order, so the chip index maps straight back to
        // the preset row.
        String[] horizonLabels = new String[HORIZON_PRESETS.length];
        for (int i = 0; i < HORIZON_PRESETS.length; i++) {
            horizonLabels[i] = (String) HORIZON_PRESETS[i][0];
        }
        // Each chip handler on this page writes its field and calls rebuild, so the recreated chip
        // row draws the new selection highlighted.
        listSection.content.addView(buildChipRow(horizonLabels, horizonIndex, index -> {
            horizonIndex = index;
            rebuild();
        }));

        // A single chip toggles the filter chips. While collapsed, its label carries filterBadge,
        // for example "筛选 ●2" with two active filters.
        String filterLabel = filterExpanded ? "收起筛选" : "筛选" + filterBadge();
        listSection.content.addView(buildChipRow(new String[]{filterLabel}, 0, index -> {
            filterExpanded = !filterExpanded;
            rebuild();
        }));

        dayCountSummary = UiKit.createTextView(context, "", 12, UiKit.textMutedColor, false);
        listSection.content.addView(dayCountSummary);

        // Filter chips exist only while expanded, but the selection fields keep applying in
        // refreshData even when the chips are collapsed.
        if (filterExpanded) {
            listSection.content.addView(buildChipRow(new String[]{"按日期排序", "按金额排序"}, sortByAmount ? 1 : 0, index -> {
                sortByAmount = index == 1;
                rebuild();
            }));
            // The highlighted chip is derived from tenorFilter: 0 gives 0, 300 gives 1, and
            // anything else gives 2. The handler maps back from index to days.
            listSection.content.addView(buildChipRow(
                new String[]{"全部期限", "只看 300 天", "只看 600 天"},
                tenorFilter == 0 ? 0 : (tenorFilter == 300 ? 1 : 2),
                index -> {
                    tenorFilter = index == 0 ? 0 : (index == 1 ? 300 : 600);
                    rebuild();
                }
            ));
            listSection.content.addView(buildChipRow(AMOUNT_LABELS, amountFilter, index -> {
                amountFilter = index;
                rebuild();
            }));
            // Same mapping as the tenor row, but with two fixed years in place of tenors; 0 means
            // every year.
            listSection.content.addView(buildChipRow(
                new String[]{"全部年份", "2027 年", "2028 年"},
                yearFilter == 0 ? 0 : (yearFilter == 2027 ? 1 : 2),
                index -> {
                    yearFilter = index == 0 ? 0 : (index == 1 ? 2027 : 2028);
                    rebuild();
                }
            ));
        }

        // Written by refreshData with the active filters and any truncation warning, or left
        // empty.
        filterStatus = UiKit.createTextView(context, "", 11, UiKit.accentColor, false);
        filterStatus.setPadding(0, dpToPx(4), 0, dpToPx(2));
        listSection.content.addView(filterStatus);

        dayListContainer = UiKit.createColumn(context);
        listSection.content.addView(dayListContainer);
        contentLayout.addView(listSection.card);

        UiKit.Section redemptionSection = UiKit.createCollapsibleRowWithInfo(
            context,
            "◇",
            "查询与预测",
            "上半部分：输入质押日期 + 期限，算出这一批哪天解锁、解锁多少。\n例：2026-06-05 质押 300 天 → 解锁日 2027-04-01。\n\n"
            + "下半部分：把「解锁后卖出比例」当变量，用恒定乘积公式估算价格冲击。未计手续费、分批释放、买盘承接，而且「解锁」不等于「卖出」"
            + "——它回答的是「如果这些量一次性砸进这个池子会怎样」，不是结论。\n\n"
            + "注意：内置账本是 7.5% 的抽样，已按链上总量标定 —— 量级可靠，单个日期的精确值需要全量数据。"
        );

        // The input takes the remaining width through weight 1. The search button reruns only
        // refreshRedemption, without a full rebuild.
        LinearLayout dateRow = new LinearLayout(context);
        dateRow.setOrientation(LinearLayout.HORIZONTAL);
        dateRow.setGravity(Gravity.CENTER_VERTICAL);

        dateInput = new EditText(context);
        dateInput.setHint("2026-06-05");
        dateInput.setTextColor(UiKit.textColor);
        dateInput.setHintTextColor(UiKit.textMutedColor);
        dateInput.setTextSize(13);
        // Date-time keyboard only; the text is still parsed and rejected later if unreadable.
        dateInput.setInputType(android.text.InputType.TYPE_CLASS_DATETIME | android.text.InputType.TYPE_DATETIME_VARIATION_NORMAL);
        dateInput.setBackground(UiKit.createRoundedBackground(UiKit.chipBgColor, UiKit.borderColor, 8, context));
        dateInput.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
        dateInput.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        dateRow.addView(dateInput);

        View searchButton = UiKit.createPill(context, "🔍", "查询", UiKit.accentColor);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        searchParams.leftMargin = dpToPx(8);
        searchButton.setLayoutParams(searchParams);
        searchButton.setOnClickListener(v -> refreshRedemption());
        dateRow.addView(searchButton);
        redemptionSection.content.addView(dateRow);

        // tenorChoices and tenorChoiceLabels are parallel arrays. The loop finds the chip matching
        // redemptionTenor and keeps index 3 when none matches.
        int[] tenorChoices = {0, 30, 100, 300, 600};
        String[] tenorChoiceLabels = {"全部期限", "30 天", "100 天", "300 天", "600 天"};
        int selectedIndex = 3;
        for (int i = 0; i < tenorChoices.length; i++) {
            if (tenorChoices[i] == redemptionTenor) {
                selectedIndex = i;
            }
        }
        redemptionSection.content.addView(buildChipRow(
            tenorChoiceLabels,
            selectedIndex,
            index -> {
                // Unlike the other chips, this handler refreshes only the lookup result.
                redemptionTenor = tenorChoices[index];
                refreshRedemption();
            }
        ));

        redemptionContainer = UiKit.createColumn(context);
        redemptionSection.content.addView(redemptionContainer);

        redemptionSection.content.addView(UiKit.createLightDivider(context));
        redemptionSection.content.addView(UiKit.createTextView(context, "解锁对价格的冲击", 12, UiKit.textMutedColor, true));

        redemptionSection.content.addView(buildChipRow(
            new String[]{"最集中的单月", "未来 12 个月", "未来 24 个月"},
            scenarioIndex,
            index -> {
                scenarioIndex = index;
                rebuild();
            }
        ));

        String[] sellLabels = new String[SELL_RATIOS.length];
        for (int i = 0; i < SELL_RATIOS.length; i++) {
            // Each ratio becomes a percent label, for example 0.30 × 100 = 30 gives "卖出 30%". The
            // pattern passes through I18n.translate before formatting, and %% yields a literal
            // percent sign.
            sellLabels[i] = String.format(Locale.CHINA, I18n.translate("卖出 %.0f%%"), SELL_RATIOS[i] * 100);
        }
        redemptionSection.content.addView(buildChipRow(sellLabels, sellRatioIndex, index -> {
            sellRatioIndex = index;
            rebuild();
        }));

        scenarioContainer = UiKit.createColumn(context);
        redemptionSection.content.addView(scenarioContainer);
        contentLayout.addView(redemptionSection.card);

        UiKit.Section relatedSection = UiKit.createCollapsibleRowWithInfo(context, "◇", "相关", null);
        TextView holdersLink = UiKit.createTextView(context, "打开持仓榜  ›", 13, UiKit.accentColor, true);
        holdersLink.setPadding(0, dpToPx(8), 0, 0);
        // The link acts only when the context is a MainActivity; otherwise the click does nothing.
        holdersLink.setOnClickListener(v -> {
            if (context instanceof MainActivity) {
                ((MainActivity) context).showLogs(DataPage.Section.HOLDERS);
            }
        });
        relatedSection.content.addView(holdersLink);

        TextView relatedHintHighlight = UiKit.createTextView(
            context,
            "持仓榜回答「币现在在谁手里、成本多少」，与本页的「未来什么时候有多少币能卖」是两件事。",
            12,
            UiKit.textMutedColor,
            false
        );
        relatedHintHighlight.setLineSpacing(dpToPx(2), 1);
        relatedHintHighlight.setPadding(0, dpToPx(8), 0, 0);
        relatedSection.content.addView(relatedHintHighlight);
        contentLayout.addView(relatedSection.card);

        // The layout is cleared and the five cards are re-added in this fixed order. As a result,
        // the page header added at the top is not part of the final layout.
        contentLayout.removeAllViews();
        contentLayout.addView(pressureSection.card);
        contentLayout.addView(summarySection.card);
        contentLayout.addView(listSection.card);
        contentLayout.addView(redemptionSection.card);
        contentLayout.addView(relatedSection.card);

        // Binds the panel on every build with the current snapshot, the sample ledger and the
        // current Unix time in seconds.
        if (pressurePanel != null) {
            pressurePanel.bind(this, app.market, app.unlockOrders, System.currentTimeMillis() / 1000L);
        }
    }

    /**
     * Both lifecycle hooks route to refreshData. That method reads app.market itself rather than
     * any argument.
     */
    @Override
    public void onResume() {
        refreshData();
    }

    /**
     * The snapshot argument is not used; refreshData reads app.market.
     */
    @Override
    public void onDataUpdated(TokenSnapshot snapshot) {
        refreshData();
    }

    /**
     * Views must be cleared before buildContent appends new ones. refreshData must come after,
     * because it writes into the fields buildContent has just replaced.
     */
    public final void rebuild() {
        contentLayout.removeAllViews();
        buildContent();
        refreshData();
    }

    /**
     * Fills every section from the current source. It returns early when the views are not built
     * (unlockAuText null), or when neither the cloud calendar nor the sample ledger has data.
     */
    private void refreshData() {
        if (unlockAuText == null) {
            return;
        }

        OrderSeries series = app.unlockOrders;
        updateSourceStatus();
        // The empty state appears only when both sources are empty. If the cloud calendar has
        // days, the ledger may be null and the summary still renders.
        if (!isCloudAvailable() && (series == null || series.isEmpty())) {
            unlockAuText.setText("—");
            summaryText.setText("解锁账本尚未载入。");
            return;
        }

        long nowSec = System.currentTimeMillis() / 1000;
        // A price of 0 marks a missing snapshot. Every dollar conversion below checks for a
        // positive price and is omitted otherwise.
        double priceUsdtPerAu = app.market != null ? app.market.price : 0;
        // Totals for 730 and 365 days from now, each day counted as 86,400 seconds. Both are
        // reused below, for the scenario.
        double horizon2y = sumAuBetween(nowSec, nowSec + 730L * 86400L);
        double horizon12m = sumAuBetween(nowSec, nowSec + 365L * 86400L);
        // Pool reserves are converted by HexWordUtils.toScaledDouble with scale 18. Both are 0
        // when there is no snapshot.
        double poolUsdtForScenario = app.market != null ? HexWordUtils.toScaledDouble(app.market.reserveUsdt, 18) : 0;
        double poolAuForScenario = app.market != null ? HexWordUtils.toScaledDouble(app.market.reserveAu, 18) : 0;

        unlockAuText.setText(UiKit.formatMoneyCn(horizon2y) + " AU");
        StringBuilder summary = new StringBuilder();
        summary.append("未来 24 个月解锁 ≈ ").append(UiKit.formatMoneyCn(horizon2y)).append(" AU");
        if (priceUsdtPerAu > 0) {
            summary.append("（≈ ").append(UiKit.formatUsdAmount(horizon2y * priceUsdtPerAu)).append("）");
        }
        summary.append('\n');
        summary.append(String.format(
            Locale.CHINA,
            "未来 12 个月 %s AU · 未来 90 天 %s AU · 未来 30 天 %s AU",
            UiKit.formatMoneyCn(horizon12m),
            UiKit.formatMoneyCn(sumAuBetween(nowSec, nowSec + 90L * 86400L)),
            UiKit.formatMoneyCn(sumAuBetween(nowSec, nowSec + 30L * 86400L))
        ));
        summary.append('\n');
        // The pool line appears only when the AU reserve is positive.
        if (poolAuForScenario > 0) {
            summary.append(String.format(
                Locale.CHINA,
                "主池现有 %s AU / %s USDT（约 %s 可承接）",
                UiKit.formatMoneyCn(poolAuForScenario),
                UiKit.formatMoneyCn(poolUsdtForScenario),
                UiKit.formatUsdAmount(poolUsdtForScenario)
            ));
        }
        // Names whichever source isCloudAvailable selects, so it always matches the source the
        // sums above used.
        summary.append('\n')
            .append(isCloudAvailable() ? "日历来源：服务端普查（按日聚合）" : "日历来源：内置抽样账本（本轮没拿到云端日历）");
        summaryText.setText(summary.toString());

        // End of the day-list window: now plus the preset's days times 86,400.
        long horizonSec = nowSec + ((Number) HORIZON_PRESETS[horizonIndex][1]).longValue() * 86400L;
        // loadUnlocksCapped fills slot 0 with the full day count and slot 1 with the capped flag.
        int[] truncation = new int[2];
        List<OrderSeries.DayTotals> daysRaw = loadUnlocksCapped(nowSec, horizonSec, truncation);
        List<OrderSeries.DayTotals> days = new ArrayList<>();
        double minAmount = AMOUNT_THRESHOLDS[amountFilter];
        for (OrderSeries.DayTotals day : daysRaw) {
            double amount = selectedAmount(day);
            // With a tenor filter active, days whose tenor amount is zero are dropped. Days below
            // the amount threshold are dropped too: with "≥ 10 万", a day of 95,000 is dropped and
            // one of 100,000 is kept.
            if ((tenorFilter != 0 && amount <= 0) || amount < minAmount) {
                continue;
            }
            // The year filter compares the integer value of the first four characters of dayLabel.
            if (yearFilter != 0 && Integer.parseInt(day.dayLabel().substring(0, 4)) != yearFilter) {
                continue;
            }
            days.add(day);
        }
        // Computes the filtered total and the largest single day; the maximum scales each row's
        // bar.
        double totalAmount = 0;
        double maxDayAmount = 0;
        for (OrderSeries.DayTotals day : days) {
            double amount = selectedAmount(day);
            totalAmount += amount;
            maxDayAmount = Math.max(maxDayAmount, amount);
        }
        // The percentage denominator is the total for the selected horizon. For example, 50,000
        // AU passing the filters against 400,000 gives 12.5%, and the value is 0 when that total is
        // 0.
        double horizonTotal = sumAuBetween(nowSec, horizonSec);
        dayCountSummary.setText(String.format(
            Locale.CHINA,
            "%s 内共 %d 天有解锁，合计 %s AU（占该期间全部解锁量的 %.1f%%）",
            HORIZON_PRESETS[horizonIndex][0],
            days.size(),
            UiKit.formatMoneyCn(totalAmount),
            horizonTotal > 0 ? totalAmount / horizonTotal * 100 : 0
        ));
        // When the list was capped, the warning is appended on a new line.
        String truncationMsg = truncationWarning(truncation);
        if (truncationMsg != null) {
            dayCountSummary.setText(dayCountSummary.getText() + "\n" + truncationMsg);
        }

        // Lists each active filter prefixed with "· ", then the hit count and total. With no
        // filters, only the truncation warning or nothing is shown.
        if (filterStatus != null) {
            StringBuilder filters = new StringBuilder();
            if (tenorFilter != 0) {
                filters.append("· 只看 ").append(tenorFilter).append(" 天档 ");
            }
            if (amountFilter != 0) {
                filters.append("· ").append(AMOUNT_LABELS[amountFilter]).append(" AU ");
            }
            if (yearFilter != 0) {
                filters.append("· 只看 ").append(yearFilter).append(" 年 ");
            }
            if (filters.length() > 0) {
                filters.insert(0, "筛选生效：");
                filters.append(String.format(Locale.CHINA, "→ 命中 %d 天 / %s AU", days.size(), UiKit.formatMoneyCn(totalAmount)));
                if (truncationMsg != null) {
                    filters.append("\n").append(truncationMsg);
                }
                filterStatus.setText(filters.toString());
            } else {
                filterStatus.setText(truncationMsg == null ? "" : truncationMsg);
            }
            // With the cloud calendar active, selectedAmount ignores tenorFilter. This note
            // replaces the status text to say the tenor filter has no effect there.
            if (isCloudAvailable() && tenorFilter != 0) {
                filterStatus.setText(filters.toString() + "\n（服务端日历不含期限构成，期限筛选未生效；期限构成见下方饼图，来自内置抽样账本）");
            }
        }

        // Sorts a fresh copy in descending order of selected amount. Without sorting, days keep
        // the order loadUnlocks returned.
        if (sortByAmount) {
            days = new ArrayList<>(days);
            List<OrderSeries.DayTotals> finalDays = days;
            java.util.Collections.sort(finalDays, (a, b) -> Double.compare(selectedAmount(b), selectedAmount(a)));
            days = finalDays;
        }

        if (dayListContainer != null) {
            dayListContainer.removeAllViews();
            // An empty list gets a placeholder, and the loop below then adds nothing.
            if (days.isEmpty()) {
                dayListContainer.addView(UiKit.createTextView(
                    context,
                    "所选范围内没有符合筛选条件的解锁记录。",
                    12,
                    UiKit.textMutedColor,
                    false
                ));
            }

            // Shows at most 20 rows. The 21st iteration adds a note counting the rest, for example
            // 57 days leaves "还有 37 天".
            int shown = 0;
            int maxShow = 20;
            for (OrderSeries.DayTotals day : days) {
                if (shown >= maxShow) {
                    dayListContainer.addView(UiKit.createTextView(
                        context,
                        String.format(Locale.CHINA, "…… 还有 %d 天未显示。可缩小时间范围、加筛选条件，或看上面的月度汇总", days.size() - maxShow),
                        12,
                        UiKit.textMutedColor,
                        false
                    ));
                    break;
                }
                dayListContainer.addView(buildUnlockRow(day, maxDayAmount, nowSec));
                shown++;
            }
        }

        // The monthly rhythm, composition pies and scenario ignore the day-list filters and always
        // use the 24-month window.
        buildMonthlyRhythm(nowSec);
        buildPeriodComposition(nowSec);

        buildScenario(nowSec, horizon12m, horizon2y, priceUsdtPerAu, poolAuForScenario, poolUsdtForScenario);

        // The lookup result is filled only while its container is empty, which is true right after
        // each rebuild. Ordinary data refreshes leave an existing result alone.
        if (redemptionContainer != null && redemptionContainer.getChildCount() == 0) {
            refreshRedemption();
        }
    }

    /**
     * Shows muted text when there is no cloud calendar. A truncated calendar gets the warning
     * colour with a ⚠ prefix, and more than 5000 raw entries get the warning colour without a
     * prefix. Otherwise the calendar's own description is shown in muted colour. Only null is
     * tested here, not hasDays.
     */
    public final void updateSourceStatus() {
        if (sourceText == null) {
            return;
        }
        OrderCalendar cloud = getCloudSource();
        if (cloud == null) {
            sourceText.setText("服务端尚未下发解锁普查数据，当前显示内置抽样账本（量级可靠，单日精确值需全量）。");
            sourceText.setTextColor(UiKit.textMutedColor);
            return;
        }
        if (cloud.truncated) {
            sourceText.setText("⚠ " + cloud.describe());
            sourceText.setTextColor(UiKit.warnColor);
            return;
        }
        if (cloud.rawEntries > 5000) {
            sourceText.setText(cloud.describe());
            sourceText.setTextColor(UiKit.warnColor);
            return;
        }
        sourceText.setText(cloud.describe());
        sourceText.setTextColor(UiKit.textMutedColor);
    }

    /**
     * Uses the same test as sumAuBetween and loadUnlocks, so "cloud available" always means those
     * methods read the cloud calendar.
     */
    public final boolean isCloudAvailable() {
        OrderCalendar cloud = getCloudSource();
        return cloud != null && cloud.hasDays();
    }

    /**
     * Reads the static MonitorSync.unlockSchedule on every call; nothing in this class caches it.
     */
    public final OrderCalendar getCloudSource() {
        return MonitorSync.unlockSchedule;
    }

    /**
     * Returns the cloud calendar's sumStaked when it has days. Otherwise it returns the ledger's
     * sumBetween, or 0 when no ledger is loaded.
     */
    public final double sumAuBetween(long fromSec, long toSec) {
        OrderCalendar cloud = getCloudSource();
        if (cloud != null && cloud.hasDays()) {
            return cloud.sumStaked(fromSec, toSec);
        }
        return app.unlockOrders == null ? 0 : app.unlockOrders.sumBetween(fromSec, toSec);
    }

    /**
     * Applies the same precedence, returning the cloud entries or the ledger's daily totals, and a
     * new empty list when no ledger is loaded.
     */
    public final List<OrderSeries.DayTotals> loadUnlocks(long fromSec, long toSec) {
        OrderCalendar cloud = getCloudSource();
        if (cloud != null && cloud.hasDays()) {
            return cloud.entriesInRange(fromSec, toSec);
        }
        return app.unlockOrders == null ? new ArrayList<>() : app.unlockOrders.dailyTotals(fromSec, toSec);
    }

    /**
     * Cloud entries carry no tenor split, so they always use stakedTotal. For ledger days, a tenor
     * filter of 300 or 600 picks the matching field, and anything else falls back to stakedTotal.
     */
    public final double selectedAmount(OrderSeries.DayTotals day) {
        if (isCloudAvailable()) {
            return day.stakedTotal;
        }
        if (tenorFilter == 300) {
            return day.stake300;
        }
        if (tenorFilter == 600) {
            return day.stake600;
        }
        return day.stakedTotal;
    }

    // Caps the list at 5000 days; truncation[0] gets the full count, truncation[1] is 1 when capped.
    public final List<OrderSeries.DayTotals> loadUnlocksCapped(long fromSec, long toSec, int[] truncation) {
        // A null list records a count of 0 and is returned as null. Capping keeps the first 5000
        // entries as a subList view of the loaded list.
        List<OrderSeries.DayTotals> days = loadUnlocks(fromSec, toSec);
        truncation[0] = days == null ? 0 : days.size();
        truncation[1] = 0;
        if (days != null && days.size() > 5000) {
            truncation[1] = 1;
            days = days.subList(0, 5000);
        }
        return days;
    }

    /**
     * Returns null when not capped; callers test for that to decide whether to show a warning.
     * Otherwise the message quotes the full count from slot 0.
     */
    public final String truncationWarning(int[] truncation) {
        if (truncation[1] == 0) {
            return null;
        }
        return "⚠ 数据量过大：本视图只统计了最早的 5000 天，完整日历共 "
            + truncation[0] + " 天 —— 下面的汇总**不是全量**。（拿到的原始条数超出视图上限，已在 App 侧聚合，但天数仍然太多）";
    }

    /**
     * Counts whole days until the day start, truncated toward zero by integer division. A day 36
     * hours ahead gives 1 and gets the today/tomorrow suffix, 59 days ahead gets "（59 天后）", and 60
     * or more gets no suffix.
     */
    public final String formatDayLabel(long dayStartSec, long nowSec) {
        long daysFromNow = (dayStartSec - nowSec) / 86400L;
        String base = OrderSeries.formatDay(dayStartSec);
        if (daysFromNow <= 1) {
            return base + "（就是今天/明天）";
        }
        if (daysFromNow < 60) {
            return base + "（" + daysFromNow + " 天后）";
        }
        return base;
    }

    /**
     * Builds one calendar row: the label and amount, a detail line, and a bar whose fill is the
     * day's amount over maxDayAmount.
     */
    public final View buildUnlockRow(OrderSeries.DayTotals day, double maxDayAmount, long nowSec) {
        LinearLayout row = UiKit.createColumn(context);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        rowParams.topMargin = dpToPx(8);
        row.setLayoutParams(rowParams);

        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        TextView dayLabel = UiKit.createTextView(context, formatDayLabel(day.dayStart, nowSec), 13, UiKit.textColor, true);
        dayLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        line.addView(dayLabel);

        TextView dayAmount = UiKit.createTextView(
            context,
            UiKit.formatMoneyCn(selectedAmount(day)) + " AU",
            13,
            UiKit.accentColor,
            true
        );
        line.addView(dayAmount);
        row.addView(line);

        StringBuilder breakdown = new StringBuilder();
        // Cloud rows show the raw order count. Ledger rows scale the sample count by the ledger's
        // scale, so 40 samples at scale 13.3 gives 532, printed with grouping separators, followed
        // by the non-zero tenor amounts.
        if (isCloudAvailable()) {
            breakdown.append("共 ").append(day.count).append(" 笔（服务端普查）");
        } else {
            double boost = app.unlockOrders == null ? 1 : app.unlockOrders.scale;
            breakdown.append("共 ").append(day.count).append(" 笔样本 ⇒ 约 ")
                .append(String.format(Locale.CHINA, "%,d", Math.round(day.count * boost))).append(" 笔");
            if (day.stake300 > 0) {
                breakdown.append("   · 300 天档 ").append(UiKit.formatMoneyCn(day.stake300));
            }
            if (day.stake600 > 0) {
                breakdown.append("   · 600 天档 ").append(UiKit.formatMoneyCn(day.stake600));
            }
            if (day.stakeOther > 0) {
                breakdown.append("   · 其它期限 ").append(UiKit.formatMoneyCn(day.stakeOther));
            }
        }
        TextView breakdownText = UiKit.createTextView(context, breakdown.toString(), 11, UiKit.textMutedColor, false);
        breakdownText.setPadding(0, dpToPx(2), 0, 0);
        row.addView(breakdownText);

        // Any row that reaches maxDayAmount, ties included, is drawn in the danger colour. A zero
        // maximum gives an empty bar instead of a division by zero.
        row.addView(UiKit.createProgressBar(
            context,
            maxDayAmount > 0 ? selectedAmount(day) / maxDayAmount : 0,
            selectedAmount(day) >= maxDayAmount ? UiKit.dangerColor : UiKit.accentColor,
            6
        ));
        return row;
    }

    /**
     * Groups 24 months of unlocks by the first seven characters of dayLabel. It keeps the six
     * heaviest months, then re-sorts them by key so they read in key order.
     */
    public final void buildMonthlyRhythm(long nowSec) {
        if (monthListContainer == null) {
            return;
        }
        monthListContainer.removeAllViews();

        int[] truncation = new int[2];
        List<OrderSeries.DayTotals> days = loadUnlocksCapped(nowSec, nowSec + 730L * 86400L, truncation);
        Map<String, Double> monthAu = new TreeMap<>();
        for (OrderSeries.DayTotals day : days) {
            String month = day.dayLabel().substring(0, 7);
            Double previous = monthAu.get(month);
            // Always sums stakedTotal, so the tenor filter has no effect here.
            monthAu.put(month, (previous == null ? 0 : previous) + day.stakedTotal);
        }

        String truncationMsg = truncationWarning(truncation);
        double maxMonthAu = 0;
        for (double amount : monthAu.values()) {
            maxMonthAu = Math.max(maxMonthAu, amount);
        }

        List<Map.Entry<String, Double>> entries = new ArrayList<>(monthAu.entrySet());
        // With eight months, the descending sort and the cut drop the two smallest, and the six
        // survivors return to key order for display.
        java.util.Collections.sort(entries, (a, b) -> Double.compare(b.getValue(), a.getValue()));
        if (entries.size() > 6) {
            entries = entries.subList(0, 6);
        }
        java.util.Collections.sort(entries, (a, b) -> a.getKey().compareTo(b.getKey()));

        for (Map.Entry<String, Double> entry : entries) {
            LinearLayout row = UiKit.createColumn(context);
            LinearLayout.LayoutParams monthParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            monthParams.topMargin = dpToPx(8);
            row.setLayoutParams(monthParams);

            LinearLayout line = new LinearLayout(context);
            line.setOrientation(LinearLayout.HORIZONTAL);
            TextView name = UiKit.createTextView(context, entry.getKey(), 13, UiKit.textColor, true);
            name.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            line.addView(name);

            TextView amount = UiKit.createTextView(
                context,
                UiKit.formatMoneyCn(entry.getValue()) + " AU",
                13,
                UiKit.textColor,
                true
            );
            line.addView(amount);
            row.addView(line);
            // Bars are relative to the heaviest month, which is drawn in the danger colour.
            row.addView(UiKit.createProgressBar(
                context,
                maxMonthAu > 0 ? entry.getValue() / maxMonthAu : 0,
                entry.getValue() >= maxMonthAu ? UiKit.dangerColor : UiKit.accentColor,
                6
            ));
            monthListContainer.addView(row);
        }

        if (truncationMsg != null) {
            monthListContainer.addView(UiKit.createTextView(context, truncationMsg, 12, UiKit.warnColor, false));
        }
    }

    /**
     * Draws two pies. The tenor split always comes from the built-in sample ledger, even when the
     * cloud calendar is active, while the year split comes from whichever source loadUnlocksCapped
     * uses.
     */
    public final void buildPeriodComposition(long nowSec) {
        if (periodContainer == null) {
            return;
        }
        periodContainer.removeAllViews();

        OrderSeries series = app.unlockOrders;
        double total300 = 0;
        double total600 = 0;
        double totalOther = 0;
        if (series != null && !series.isEmpty()) {
            List<OrderSeries.DayTotals> nextTwoYears = series.dailyTotals(nowSec, nowSec + 730L * 86400L);
            for (OrderSeries.DayTotals day : nextTwoYears) {
                total300 += day.stake300;
                total600 += day.stake600;
                totalOther += day.stakeOther;
            }
        }

        int[] truncation = new int[2];
        List<OrderSeries.DayTotals> days = loadUnlocksCapped(nowSec, nowSec + 730L * 86400L, truncation);
        Map<String, Double> yearAu = new TreeMap<>();
        for (OrderSeries.DayTotals day : days) {
            String year = day.dayLabel().substring(0, 4);
            Double previous = yearAu.get(year);
            yearAu.put(year, (previous == null ? 0 : previous) + day.stakedTotal);
        }

        String truncationMsg = truncationWarning(truncation);
        double totalAmount = total300 + total600 + totalOther;
        // When both the tenor totals and the year totals are empty, only a possible truncation
        // warning is drawn.
        if (totalAmount > 0 || !yearAu.isEmpty()) {
            LinearLayout pieRow = new LinearLayout(context);
            pieRow.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout periodPieCard = UiKit.createColumn(context);
            periodPieCard.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            periodPieCard.addView(buildCenteredLabel("期限构成（内置抽样）"));

            PieChartView periodPie = new PieChartView(context);
            LinearLayout.LayoutParams periodPieParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(130)
            );
            periodPie.setLayoutParams(periodPieParams);
            List<PieChartView.Slice> periodSlices = new ArrayList<>();
            periodSlices.add(new PieChartView.Slice("300 天档", total300, UiKit.accentColor));
            periodSlices.add(new PieChartView.Slice("600 天档", total600, UiKit.infoColor));
            // The 300- and 600-day slices are always added; the other-tenor slice is added only
            // when positive.
            if (totalOther > 0) {
                periodSlices.add(new PieChartView.Slice("其它期限", totalOther, UiKit.highlightColor));
            }
            // The tenor pie's centre shows the 600-day share. With 300-day 60, 600-day 40 and
            // other 0, it reads "40%".
            periodPie.setData(
                periodSlices,
                String.format(Locale.CHINA, "%.0f%%", totalAmount > 0 ? total600 / totalAmount * 100 : 0),
                "600 天档"
            );
            periodPieCard.addView(periodPie);
            pieRow.addView(periodPieCard);

            LinearLayout yearPieCard = UiKit.createColumn(context);
            LinearLayout.LayoutParams yearPieCardParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
            );
            yearPieCardParams.leftMargin = dpToPx(12);
            yearPieCard.setLayoutParams(yearPieCardParams);
            yearPieCard.addView(buildCenteredLabel("年份构成"));

            PieChartView yearPie = new PieChartView(context);
            LinearLayout.LayoutParams yearPieParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(130)
            );
            yearPie.setLayoutParams(yearPieParams);
            List<PieChartView.Slice> yearSlices = new ArrayList<>();
            String biggestYear = "";
            double biggestYearAmount = 0;
            int colorIndex = 0;
            // Colours cycle through UiKit.chartPalette by modulo. The year with the strictly
            // largest amount becomes the centre label, so on a tie the earlier key wins, and "—"
            // shows when every year is zero.
            for (Map.Entry<String, Double> entry : yearAu.entrySet()) {
                yearSlices.add(new PieChartView.Slice(
                    entry.getKey() + " 年",
                    entry.getValue(),
                    UiKit.chartPalette[colorIndex % UiKit.chartPalette.length]
                ));
                if (entry.getValue() > biggestYearAmount) {
                    biggestYearAmount = entry.getValue();
                    biggestYear = entry.getKey();
                }
                colorIndex++;
            }
            yearPie.setData(yearSlices, biggestYear.isEmpty() ? "—" : biggestYear, "压力最大");
            yearPieCard.addView(yearPie);
            pieRow.addView(yearPieCard);
            periodContainer.addView(pieRow);

            // Joins the tenor shares and the per-year amounts with " · ". The tenor part is
            // skipped when there are no ledger totals.
            StringBuilder legend = new StringBuilder();
            if (totalAmount > 0) {
                legend.append(String.format(
                    Locale.CHINA,
                    "600 天档 %s（%.1f%%）· 300 天档 %s（%.1f%%）",
                    UiKit.formatMoneyCn(total600),
                    total600 / totalAmount * 100,
                    UiKit.formatMoneyCn(total300),
                    total300 / totalAmount * 100
                ));
            }
            for (Map.Entry<String, Double> entry : yearAu.entrySet()) {
                if (legend.length() > 0) {
                    legend.append(" · ");
                }
                legend.append(String.format(
                    Locale.CHINA,
                    "%s 年 %s",
                    entry.getKey(),
                    UiKit.formatMoneyCn(entry.getValue())
                ));
            }
            if (legend.length() > 0) {
                TextView legendText = UiKit.createTextView(context, legend.toString(), 11, UiKit.textMutedColor, false);
                legendText.setLineSpacing(dpToPx(2), 1);
                legendText.setPadding(0, dpToPx(8), 0, 0);
                periodContainer.addView(legendText);
            }
        }

        if (truncationMsg != null) {
            TextView warning = UiKit.createTextView(context, truncationMsg, 12, UiKit.warnColor, false);
            warning.setLineSpacing(dpToPx(2), 1);
            warning.setPadding(0, dpToPx(8), 0, 0);
            periodContainer.addView(warning);
        }
    }

    public final TextView buildCenteredLabel(String label) {
        TextView view = UiKit.createTextView(context, label, 12, UiKit.textMutedColor, true);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Runs the staking-date lookup on the sample ledger only. It parses the input and fetches
     * matching orders, then groups their amounts by unlock day and by tenor.
     */
    public final void refreshRedemption() {
        OrderSeries series = app.unlockOrders;
        if (redemptionContainer == null) {
            return;
        }
        redemptionContainer.removeAllViews();
        if (series == null || series.isEmpty()) {
            redemptionContainer.addView(UiKit.createTextView(
                context,
                "按质押日反查需要内置抽样账本，当前没有读到。",
                12,
                UiKit.textMutedColor,
                false
            ));
            return;
        }

        // An empty input is replaced by the default date used as the hint, both in the field and
        // for this lookup.
        String text = dateInput == null ? "" : dateInput.getText().toString().trim();
        if (text.isEmpty()) {
            dateInput.setText("2026-06-05");
            text = "2026-06-05";
        }
        // parseDate receives 2026 as its second argument. A result of zero or below is treated as
        // unparseable.
        long stakeDay = OrderSeries.parseDate(text, 2026);
        if (stakeDay <= 0) {
            redemptionContainer.addView(UiKit.createTextView(
                context,
                "日期格式看不懂，请用 2026-06-05 这种写法",
                12,
                UiKit.dangerColor,
                false
            ));
            return;
        }

        // Passes the staking day and redemptionTenor. A tenor of 0 is labelled as all tenors in
        // the output.
        List<OrderSeries.OrderEntry> orders = series.entriesOnDay(stakeDay, redemptionTenor);
        if (orders.isEmpty()) {
            redemptionContainer.addView(UiKit.createTextView(
                context,
                OrderSeries.formatDay(stakeDay) + " 没有符合条件的质押记录",
                12,
                UiKit.textMutedColor,
                false
            ));
            return;
        }

        // The TreeMaps keep unlock days and tenors ascending, so the earliest unlock days are
        // listed first.
        Map<Long, Double> byUnlockDay = new TreeMap<>();
        Map<Integer, Double> byDuration = new TreeMap<>();
        double totalAmount = 0;
        for (OrderSeries.OrderEntry order : orders) {
            totalAmount += order.amount;
            // Orders are bucketed by the dayStart of their unlock time, so orders unlocking on the
            // same day sum into one line.
            long unlockDay = OrderSeries.dayStart(order.endTime);
            Double perDay = byUnlockDay.get(unlockDay);
            byUnlockDay.put(unlockDay, (perDay == null ? 0 : perDay) + order.amount);

            Double perDuration = byDuration.get(order.duration);
            byDuration.put(order.duration, (perDuration == null ? 0 : perDuration) + order.amount);
        }

        long nowSec = System.currentTimeMillis() / 1000;
        StringBuilder output = new StringBuilder();
        // The sample count is scaled by series.scale and rounded, as in the calendar rows.
        output.append(String.format(
            Locale.CHINA,
            "%s 质押的这批（%s）\n共 %d 笔样本 ⇒ 约 %s 笔，合计 %s AU\n",
            OrderSeries.formatDay(stakeDay),
            redemptionTenor > 0 ? redemptionTenor + " 天档" : "全部期限",
            orders.size(),
            String.format(Locale.CHINA, "%,d", Math.round(orders.size() * series.scale)),
            UiKit.formatMoneyCn(totalAmount)
        ));
        output.append("\n解锁日期：\n");
        int shown = 0;
        // Lists at most 12 unlock days; 15 days prints 12 lines and "另有 3 个解锁日未列出".
        for (Map.Entry<Long, Double> entry : byUnlockDay.entrySet()) {
            if (shown >= 12) {
                output.append(String.format(Locale.CHINA, "  …… 另有 %d 个解锁日未列出\n", byUnlockDay.size() - 12));
                break;
            }
            // Days left come from integer division. Zero or below shows as expired.
            long daysLeft = (entry.getKey() - nowSec) / 86400L;
            output.append(String.format(
                Locale.CHINA,
                "  %s   解锁 %s AU   %s\n",
                OrderSeries.formatDay(entry.getKey()),
                UiKit.formatMoneyCn(entry.getValue()),
                daysLeft > 0 ? "（" + daysLeft + " 天后）" : "（已到期）"
            ));
            shown++;
        }
        // The tenor breakdown appears only when the orders span more than one tenor.
        if (byDuration.size() > 1) {
            output.append("\n期限构成：");
            for (Map.Entry<Integer, Double> entry : byDuration.entrySet()) {
                output.append(String.format(
                    Locale.CHINA,
                    "%d 天 %s AU  ",
                    entry.getKey(),
                    UiKit.formatMoneyCn(entry.getValue())
                ));
            }
        }

        TextView result = UiKit.createTextView(context, output.toString().trim(), 12, UiKit.textColor, false);
        result.setLineSpacing(dpToPx(3), 1);
        result.setPadding(0, dpToPx(12), 0, 0);
        redemptionContainer.addView(result);
    }

    /**
     * Picks the unlock amount for the chosen scenario and applies the chosen sell ratio. It then
     * passes the sold amount and the pool reserves to OrderSeries.projectStake and lists the
     * fields of the result.
     */
    public final void buildScenario(long nowSec, double focusedAu, double horizon24mAu, double price18, double poolAu, double poolUsdt) {
        if (scenarioContainer == null) {
            return;
        }
        scenarioContainer.removeAllViews();

        double selectedAu = horizon24mAu;
        String selectedLabel = "未来 24 个月解锁";
        // The busiest month is recomputed from the capped 24-month list. Strict > keeps the
        // earlier month on ties, and with no data the amount stays 0 and the label stays generic.
        if (scenarioIndex == 0) {
            TreeMap<String, Double> monthAu = new TreeMap<>();
            int[] truncation = new int[2];
            for (OrderSeries.DayTotals day : loadUnlocksCapped(nowSec, nowSec + 730L * 86400L, truncation)) {
                String month = day.dayLabel().substring(0, 7);
                Double previous = monthAu.get(month);
                monthAu.put(month, (previous == null ? 0 : previous) + day.stakedTotal);
            }
            String bestMonth = "";
            double bestAmount = 0;
            for (Map.Entry<String, Double> entry : monthAu.entrySet()) {
                if (entry.getValue() > bestAmount) {
                    bestAmount = entry.getValue();
                    bestMonth = entry.getKey();
                }
            }
            selectedAu = bestAmount;
            selectedLabel = bestMonth.isEmpty() ? "最集中的单月" : bestMonth + " 单月解锁";
        } else if (scenarioIndex == 1) {
            selectedAu = focusedAu;
            selectedLabel = "未来 12 个月解锁";
        }

        double sellRatio = SELL_RATIOS[sellRatioIndex];
        // For example, 1,000,000 AU at the 30% ratio sends 300,000 AU into projectStake.
        OrderSeries.StakeSplit split = OrderSeries.projectStake(selectedAu * sellRatio, poolAu, poolUsdt);
        // A non-positive priceBefore is taken to mean reserve data is missing, and nothing else is
        // shown.
        if (split.ratio <= 0) {
            scenarioContainer.addView(UiKit.createTextView(
                context,
                "等待主池储备数据…",
                12,
                UiKit.textMutedColor,
                false
            ));
            return;
        }

        addStat(scenarioContainer, "情景", selectedLabel);
        // The dollar value is appended only when the price is positive.
        addStat(scenarioContainer, "该情景解锁量", UiKit.formatMoneyCn(selectedAu) + " AU" + (price18 > 0 ? "（≈ " + UiKit.formatUsdAmount(selectedAu * price18) + "）" : ""));
        addStat(scenarioContainer, "假设卖出比例", String.format(Locale.CHINA, "%.0f%%", sellRatio * 100));
        addStat(scenarioContainer, "卖出量", UiKit.formatMoneyCn(split.stake) + " AU");
        addStat(scenarioContainer, "池子付出 USDT", UiKit.formatUsdAmount(split.remainder));
        // The after-price is floored at 0 for display. The impact below uses %+, so its sign is
        // always printed.
        addStat(scenarioContainer, "价格", String.format(Locale.CHINA, "%.4f → %.4f USDT/AU", split.ratio, Math.max(0, split.share)));

        TextView impact = UiKit.createTextView(
            context,
            String.format(Locale.CHINA, "冲击 %+.2f%%", split.returnPercent),
            20,
            UiKit.dangerColor,
            true
        );
        impact.setPadding(0, dpToPx(8), 0, 0);
        scenarioContainer.addView(impact);

        // Shown when projectStake flags the sold amount as beyond the pool's AU reserve.
        if (split.stakeExceedsPool) {
            TextView warning = UiKit.createTextView(
                context,
                "⚠ 卖出量已超过池内 AU 储备，模型在这个量级已失真（现实中池子会被抽干、无法按此价格成交）。",
                12,
                UiKit.accentColor,
                false
            );
            warning.setLineSpacing(dpToPx(2), 1);
            warning.setPadding(0, dpToPx(4), 0, 0);
            scenarioContainer.addView(warning);
        }
    }

    /**
     * Counts active filters, including amount sorting. Tenor 300 plus amount sorting gives " ●2",
     * and none gives an empty string, so the chip reads just "筛选".
     */
    public final String filterBadge() {
        int count = (tenorFilter != 0 ? 1 : 0) + (amountFilter != 0 ? 1 : 0) + (yearFilter != 0 ? 1 : 0) + (sortByAmount ? 1 : 0);
        return count > 0 ? " ●" + count : "";
    }

    /**
     * Builds a row of tag chips with the one at selected highlighted. The row is wrapped in a
     * horizontal scroller with its bar hidden, so long rows can scroll.
     */
    public final View buildChipRow(String[] labels, int selected, SelectListener listener) { return buildChipRow(context, labels, selected, listener); }

    public static View buildChipRow(android.content.Context context, String[] labels, int selected, SelectListener listener) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < labels.length; i++) {
            // Copies the loop variable so that each click lambda captures its own chip position.
            int index = i;
            View chip = UiKit.createTagView(context, labels[i], i == selected);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.rightMargin = UiKit.toPixels(context, 8);
            chip.setLayoutParams(params);
            chip.setOnClickListener(v -> listener.onSelect(index));
            row.addView(chip);
        }
        android.widget.HorizontalScrollView scrollView = new android.widget.HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.addView(row);
        return scrollView;
    }

    public final void addStat(LinearLayout parent, String key, String value) {
        parent.addView(UiKit.createKeyValueRow(context, key, value, UiKit.textColor));
    }

    /**
     * Receives the clicked chip's index; every handler in buildContent supplies one as a lambda.
     */
    @FunctionalInterface
    public interface SelectListener {
        void onSelect(int index);
    }
}
