/*
 * Builds and refreshes a holdings screen with three collapsible cards: per-address trade cost
 * basis, circulating versus locked supply with concentration figures, and a ranked list of the
 * largest circulating holders. buildContent creates the views once and keeps the containers in
 * fields. render() then clears and refills them from the app's market, holdersData,
 * statsConfig and the static MonitorSync concentration data, on resume and on every data update.
 * The scan button runs PositionScanner on a background thread and posts a re-render to the UI
 * thread when it returns.
 */
package com.au79.monitor.ui;

import app.core.MonitorSync;
import app.core.PositionScanner;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core2.CsvWriter;
import app.core2.HexWordUtils;
import app.core2.HolderRanking;
import app.core2.MarketData;
import app.core2.OrderSeries;
import app.core2.TokenSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HoldingsPage extends BasePage {

    /**
     * Containers are filled by the update methods and stay null until buildContent has run;
     * render() relies on that to detect an unbuilt page.
     */
    public LinearLayout chartContainer;
    /**
     * Held so updateConcentrationChart can append the export button under the chart.
     */
    public UiKit.Section concentrationSection;
    public LinearLayout costContainer;
    public LinearLayout supplyContainer;
    public LinearLayout topHoldersContainer;
    public TextView concentrationText;
    public LinearLayout rankingContainer;
    public TextView statusText;

    @Override
    public void buildContent() {
        // Header card at the top of the page; the cost, supply and ranking cards follow in the
        // order they are added.
        contentLayout.addView(UiKit.createStatCard(context, "持仓榜", "筹码在谁手里 · 成本多少"));

        UiKit.Section costSection = UiKit.createCollapsibleRowWithInfo(
                context,
                "💰",
                "持仓成本估算",
                "只**逐个地址查**：谁在主池成交过，就算出他自己的买入均价。\n\n"
                + "**做不到的事**：\n"
                + "· 空投、转账、团队分发拿到的币没有成交价，成本无法从链上推断；\n"
                + "· 成交对手方在经聚合器时可能是合约而非最终用户，所以是「按成交对手方统计」，不是严格的钱包归属；\n"
                + "· 记录从本版开始累积，装之前的历史成交还没有。"
        );
        // Emptied and rebuilt on every updateCostBasis call, so it never accumulates old rows.
        costContainer = UiKit.createColumn(context);
        costSection.content.addView(costContainer);
        contentLayout.addView(costSection.card);

        // This local shadows the field of the same name; the field is only assigned at the end of
        // the block, once the card's children are in place.
        UiKit.Section concentrationSection = UiKit.createCollapsibleRowWithInfo(
                context,
                "🥧",
                "流通盘",
                "锁仓 = 质押池 + 先锋池 + 国库池 + 主池 + 销毁地址。\n"
                        + "流通盘 = 总供应 − 锁仓，也就是理论上可自由买卖的那部分。"
        );
        // Emptied by every updateSupplySection call before it is refilled.
        supplyContainer = UiKit.createColumn(context);
        concentrationSection.content.addView(supplyContainer);
        concentrationText = UiKit.createTextView(context, "", 13f, UiKit.textColor, true);
        concentrationText.setLineSpacing(dp(3f), 1f);
        LinearLayout.LayoutParams concentrationParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        concentrationParams.topMargin = dp(8f);
        concentrationText.setLayoutParams(concentrationParams);
        concentrationSection.content.addView(concentrationText);
        concentrationSection.content.addView(UiKit.createLightDivider(context));
        concentrationSection.content.addView(UiKit.createTextView(context, "锁仓 / 池子地址", 12f, UiKit.textMutedColor, true));
        topHoldersContainer = UiKit.createColumn(context);
        // Filled from snapshot.lockedHolders, not from the circulating ranking.
        concentrationSection.content.addView(topHoldersContainer);
        concentrationSection.content.addView(UiKit.createLightDivider(context));
        concentrationSection.content.addView(UiKit.createTextView(context, "持币集中度（Top10/50/100 · HHI · Gini）", 12f, UiKit.textMutedColor, true));
        chartContainer = UiKit.createColumn(context);
        // After this, the section content holds exactly eight children; updateConcentrationChart
        // counts on that number to add its export button only once.
        concentrationSection.content.addView(chartContainer);
        this.concentrationSection = concentrationSection;
        contentLayout.addView(concentrationSection.card);

        UiKit.Section rankingSection = UiKit.createCollapsibleRowWithInfo(
                context,
                "📊",
                "流通盘持仓排行",
                "地址集合来自已知地址 + 扫描窗口内出现过的转账地址，是近似榜单，不是完整快照。\n\n"
                + "「窗口净流入」为正表示该地址在这段时间增持，为负表示减持。\n"
                + "「买入均价」只对窗口内**有 DEX 成交**的地址显示 —— 没有成交就没有可观测的成本。"
        );
        View scanButton = UiKit.createPill(context, "📊", "扫描持仓榜", UiKit.infoColor);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is only read here, not set, so this check stops a second start only if
                // the scanner itself marks the scan as running.
                if (app.keepCache) {
                    showMessage(HoldingsPage.this, "持仓扫描进行中…");
                    return;
                }

                // The scan runs off the UI thread so the page does not freeze during a scan that
                // can take a minute or two.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PositionScanner.scanPositions(app);
                        // Views can only be changed on the UI thread, so the re-render is posted
                        // through a view from this page rather than called from the worker.
                        if (getRankingContainer(HoldingsPage.this) != null) {
                            getRankingContainer(HoldingsPage.this).post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshView(HoldingsPage.this);
                                }
                            });
                        }
                    }
                }).start();
                // Shown right after the thread starts, not when the scan finishes; the finished
                // result only shows up through the posted refresh.
                showMessage(HoldingsPage.this, "已开始扫描，约 1-2 分钟");
            }
        });
        rankingSection.content.addView(scanButton);

        statusText = UiKit.createTextView(context, "", 11f, UiKit.textMutedColor, false);
        statusText.setLineSpacing(dp(2f), 1f);
        statusText.setPadding(0, dp(8f), 0, 0);
        rankingSection.content.addView(statusText);
        rankingContainer = UiKit.createColumn(context);
        rankingSection.content.addView(rankingContainer);
        contentLayout.addView(rankingSection.card);
    }

    @Override
    public void onResume() {
        render();
    }

    @Override
    public void onDataUpdated(TokenSnapshot snapshot) {
        render();
    }

    /**
     * A null costContainer means buildContent has not run yet; without this return the update
     * methods would throw on their null containers. The update order does not matter, as each one
     * clears and fills only its own views.
     */
    private void render() {
        if (costContainer == null) {
            return;
        }
        updateCostBasis();
        updateSupplySection();
        updateConcentrationChart();
    }

    /**
     * Builds one ranking row in three lines: a header with the rank, the label and the balance; a
     * meta line with the share of circulating supply and the net flow; and a cost line taken from
     * the market snapshot.
     */
    public final View createPoolRow(int rank, HolderRanking.Holder holder) {
        LinearLayout row = UiKit.createPanel(context);
        row.setPadding(dp(12f), dp(12f), dp(12f), dp(12f));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView rankText = UiKit.createTextView(
                context,
                "#" + rank,
                12f,
                UiKit.textMutedColor,
                true
        );
        rankText.setLayoutParams(new LinearLayout.LayoutParams(dp(32f), LinearLayout.LayoutParams.WRAP_CONTENT));
        header.addView(rankText);

        // Falls back to the shortened address when the holder has no label, whether the label is
        // null or empty.
        TextView labelText = UiKit.createTextView(
                context,
                holder.label == null || holder.label.isEmpty() ? HexWordUtils.abbreviateAddress(holder.address) : holder.label,
                13f,
                UiKit.textColor,
                true
        );
        labelText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(labelText);

        header.addView(UiKit.createTextView(
                context,
                UiKit.formatMoneyCn(holder.balance) + " AU",
                13f,
                UiKit.textColor,
                true
        ));
        row.addView(header);

        LinearLayout meta = new LinearLayout(context);
        meta.setOrientation(LinearLayout.HORIZONTAL);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        meta.setPadding(dp(32f), dp(3f), 0, 0);

        // Four decimals because a single holder's share of circulating supply can be well under
        // one percent.
        TextView ratioText = UiKit.createTextView(
                context,
                String.format(Locale.CHINA, "占流通 %.4f%%", holder.floatPercent),
                11f,
                UiKit.textMutedColor,
                false
        );
        ratioText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        meta.addView(ratioText);

        // The arrow and color show the sign and the number shows the absolute value; for example
        // netChange -1500 renders as a down arrow with 1500 in the danger color, and exactly zero
        // gets a dash in the muted color.
        TextView netFlowText = UiKit.createTextView(
                context,
                String.format(
                        Locale.CHINA,
                        "%s%s AU",
                        holder.netChange > 0 ? "▲ " : (holder.netChange < 0 ? "▼ " : "— "),
                        UiKit.formatMoneyCn(Math.abs(holder.netChange))
                ),
                11f,
                holder.netChange > 0 ? UiKit.successColor : (holder.netChange < 0 ? UiKit.dangerColor : UiKit.textMutedColor),
                true
        );
        meta.addView(netFlowText);
        row.addView(meta);

        // cost entry: [0] bought AU, [1] USDT spent on buys, [2] sold AU
        MarketData.MarketSnapshot market = app.holdersData;
        // addrCost keys are looked up in lower case, so a mixed-case holder address still finds
        // its entry; with no market snapshot, the row takes the no-record branch.
        double[] cost = market == null ? null : market.addrCost.get(holder.address.toLowerCase());
        final TextView costText;
        // The average is shown only when some amount was bought, which also keeps cost[0] from
        // being a zero divisor.
        if (cost != null && cost[0] > 0) {
            // Example: bought 2000, spent 100 USDT gives avg 0.05; at a latest price of 0.06 the
            // suffix reads +20.0% and the text turns to the success color.
            double avg = cost[1] / cost[0];
            // A missing token snapshot counts as price 0, which hides the percent suffix and keeps
            // the accent color.
            double latestPrice = app.market != null ? app.market.price : 0;
            String pnl = "";
            if (latestPrice > 0 && avg > 0) {
                pnl = String.format(Locale.CHINA, "   现价 %+.1f%%", (latestPrice - avg) / avg * 100);
            }
            costText = UiKit.createTextView(
                    context,
                    String.format(Locale.CHINA, "买入均价 %.4f USDT/AU%s", avg, pnl),
                    11f,
                    (avg > 0 && latestPrice > avg) ? UiKit.successColor : UiKit.accentColor,
                    true
            );
        } else if (cost != null && cost[2] > 0) {
            costText = UiKit.createTextView(
                    context,
                    String.format(Locale.CHINA, "只有卖出记录（卖 %s AU）", UiKit.formatMoneyCn(cost[2])),
                    11f,
                    UiKit.textSubtleColor,
                    false
            );
        } else {
            // Covers both a missing entry and an entry whose bought and sold amounts are both
            // zero.
            costText = UiKit.createTextView(context, "暂无成交记录（窗口内没在主池交易过）", 11f, UiKit.textSubtleColor, false);
        }
        costText.setPadding(dp(32f), dp(2f), 0, 0);
        row.addView(costText);
        return row;
    }

    /**
     * Hides the chart entirely when MonitorSync flags the concentration data as missing, and
     * otherwise redraws it from the raw data.
     */
    public final void updateConcentrationChart() {
        if (chartContainer == null) {
            return;
        }

        if (MonitorSync.concentrationMissing) {
            // Clearing before hiding ensures a later valid update never shows stale chart views.
            chartContainer.removeAllViews();
            chartContainer.setVisibility(android.view.View.GONE);
            return;
        }

        chartContainer.setVisibility(android.view.View.VISIBLE);
        PoolViews.renderHolderConcentration(chartContainer, MonitorSync.concentrationRaw);
        // add the export button only once
        if (concentrationSection != null && concentrationSection.content.getChildCount() < 9) {
            // The CSV is built when the export button is pressed, from the concentration data
            // current at that moment.
            concentrationSection.content.addView(PoolViews.createExportButton(
                    context,
                    "79au_concentration",
                    CsvWriter.formatDay(System.currentTimeMillis()),
                    "79AU 持币集中度（含剔除协议地址前后对照）",
                    new PoolViews.CsvRowSource() {
                        @Override
                        public CsvWriter rows() {
                            return PoolViews.toCsvTable(MonitorSync.concentrationRaw);
                        }
                    }
            ));
        }
    }

    /**
     * Shows overall buy and sell averages and the twelve addresses with the largest traded volume,
     * all from market.addrCost. A placeholder is shown instead when there is no snapshot or the
     * map is empty.
     */
    public final void updateCostBasis() {
        costContainer.removeAllViews();
        MarketData.MarketSnapshot market = app.holdersData;
        if (market == null || market.addrCost.isEmpty()) {
            costContainer.addView(UiKit.createTextView(
                    context,
                    "持仓成本需要**逐笔主池成交**（成交对手方 + 金额），现在拿到的是池子储备量，所以这一项暂无数据。\n"
                    + "口径说明（能算什么、算不出什么）在「数据 → 分析 → 持仓均价（成本）」。",
                    12f,
                    UiKit.textMutedColor,
                    false
            ));
            return;
        }

        // Both averages come from the market snapshot; a value of 0 or less is treated as
        // unavailable and shown as a dash or left out.
        double avgBuy = market.averageBuyCost();
        double avgSell = market.averageSellCost();
        double latestPrice = app.market != null ? app.market.price : 0;

        ViewGroup sec = UiKit.createSectionColumn(context);
        sec.addView(UiKit.createTextView(
                context,
                "整体买入均价（成交量加权，累计）",
                12f,
                UiKit.textMutedColor,
                false
        ));
        String avgText = avgBuy > 0
                ? String.format(Locale.CHINA, "%.4f USDT/AU", avgBuy)
                : "—";
        TextView costNum = UiKit.createMonoText(context, avgText, 22f, UiKit.accentColor);
        costNum.setPadding(0, dp(4f), 0, 0);
        sec.addView(costNum);

        // Percent versus the buy average: avgBuy 0.05 and price 0.045 give -10.00% and the loss
        // wording in the danger color; exactly 0 counts as a gain.
        if (latestPrice > 0 && avgBuy > 0) {
            double pnl = (latestPrice - avgBuy) / avgBuy * 100.0;
            TextView pnlText = UiKit.createTextView(
                    context,
                    String.format(
                            Locale.CHINA,
                            "现价 %.4f，相对该均价 %+.2f%% —— %s",
                            latestPrice,
                            pnl,
                            pnl >= 0 ? "买入者整体浮盈" : "买入者整体浮亏"
                    ),
                    12f,
                    pnl >= 0 ? UiKit.successColor : UiKit.dangerColor,
                    true
            );
            pnlText.setPadding(0, dp(4f), 0, 0);
            sec.addView(pnlText);
        }
        costContainer.addView(sec);

        // The sell card appears only when there is a sell average, and the buy/sell spread inside
        // it only when a buy average exists too.
        if (avgSell > 0) {
            ViewGroup sellSec = UiKit.createSectionColumn(context);
            sellSec.addView(UiKit.createTextView(context, "整体卖出均价（累计）", 12f, UiKit.textMutedColor, false));
            sellSec.addView(UiKit.createMonoText(context, String.format(Locale.CHINA, "%.4f USDT/AU", avgSell), 17f, UiKit.infoColor));
            if (avgBuy > 0) {
                double spread = (avgSell - avgBuy) / avgBuy * 100.0;
                sellSec.addView(UiKit.createTextView(
                        context,
                        String.format(Locale.CHINA, "卖出均价相对买入均价 %+.2f%%（来回做的整体盈亏）", spread),
                        11f,
                        UiKit.textSubtleColor,
                        false
                ));
            }
            costContainer.addView(sellSec);
        }

        // largest traded volume (bought + sold) first
        List<Map.Entry<String, double[]>> rows = new ArrayList<>(market.addrCost.entrySet());
        // Arguments are swapped in Double.compare to sort in descending order. Example:
        // [500,25,300] totals 800 and [0,0,1000] totals 1000, so the sell-only address comes
        // first.
        Collections.sort(rows, new Comparator<Map.Entry<String, double[]>>() {
            @Override
            public int compare(Map.Entry<String, double[]> a, Map.Entry<String, double[]> b) {
                double totalB = b.getValue()[0] + b.getValue()[2];
                double totalA = a.getValue()[0] + a.getValue()[2];
                return Double.compare(totalB, totalA);
            }
        });

        ViewGroup whoSec = UiKit.createSectionColumn(context);
        whoSec.addView(UiKit.createTextView(context, "成交额最大的地址", 12f, UiKit.textMutedColor, true));
        int shown = 0;
        for (Map.Entry<String, double[]> e : rows) {
            // Caps the list at twelve rows; the counter goes up before the row is built, so
            // exactly twelve are shown when there are more.
            if (shown >= 12) break;
            shown++;
            double[] c = e.getValue();
            LinearLayout one = new LinearLayout(context);
            one.setOrientation(LinearLayout.HORIZONTAL);
            one.setGravity(Gravity.CENTER_VERTICAL);
            one.setPadding(0, dp(8f), 0, 0);

            TextView name = UiKit.createMonoText(context, HexWordUtils.abbreviateAddress(e.getKey()), 12f, UiKit.textColor);
            name.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            one.addView(name);

            // An address that never bought gets 0 here and is labeled as sell-only rather than
            // dividing by zero.
            double costPer = c[0] > 0 ? c[1] / c[0] : 0;
            TextView cost = UiKit.createMonoText(
                    context,
                    costPer > 0 ? String.format(Locale.CHINA, "买均 %.4f", costPer) : "只卖",
                    12f,
                    costPer > 0 ? UiKit.accentColor : UiKit.textSubtleColor
            );
            one.addView(cost);
            whoSec.addView(one);

            TextView detail = UiKit.createTextView(
                    context,
                    String.format(
                            Locale.CHINA,
                            "买 %s AU / 卖 %s AU",
                            UiKit.formatMoneyCn(c[0]),
                            UiKit.formatMoneyCn(c[2])
                    ),
                    11f,
                    UiKit.textSubtleColor,
                    false
            );
            detail.setPadding(dp(0f), 0, 0, 0);
            whoSec.addView(detail);
        }
        costContainer.addView(whoSec);

        // The trade count is the size of pendingTicks, and the address count covers every addrCost
        // entry, not only the twelve shown.
        TextView footer = UiKit.createTextView(
                context,
                String.format(
                        Locale.CHINA,
                        "本次行情窗口：%s ~ %s（%d 笔成交 / 累计 %d 个地址）",
                        OrderSeries.formatDay(market.fromTs),
                        OrderSeries.formatDay(market.toTs),
                        market.pendingTicks.size(),
                        market.addrCost.size()
                ),
                11f,
                UiKit.textSubtleColor,
                false
        );
        footer.setPadding(0, dp(8f), 0, 0);
        costContainer.addView(footer);
    }

    /**
     * Fills the supply figures, the concentration line, the locked addresses, the status line and
     * the circulating ranking from app.statsConfig.
     */
    public final void updateSupplySection() {
        HolderRanking.Snapshot snapshot = app.statsConfig;
        supplyContainer.removeAllViews();
        // A total of 0 or less counts as no scan yet; this also keeps the percent below from
        // dividing by zero. Every dependent view is cleared so nothing from an older snapshot
        // stays visible.
        if (snapshot == null || snapshot.totalSupply <= 0) {
            supplyContainer.addView(UiKit.createTextView(
                    context,
                    "还没有扫描过持仓。点下方「扫描持仓榜」可手动触发一次。",
                    12f,
                    UiKit.textMutedColor,
                    false
            ));
            concentrationText.setText("");
            topHoldersContainer.removeAllViews();
            rankingContainer.removeAllViews();
            statusText.setText("");
            return;
        }

        supplyContainer.addView(UiKit.createKeyValueRow(
                context,
                "总供应",
                UiKit.formatNumber(snapshot.totalSupply) + " AU",
                UiKit.textColor
        ));
        supplyContainer.addView(UiKit.createKeyValueRow(
                context,
                "锁仓（池子+主池+销毁）",
                UiKit.formatNumber(snapshot.lockedAmount) + " AU",
                UiKit.textColor
        ));
        supplyContainer.addView(UiKit.createKeyValueRow(
                context,
                "流通盘",
                UiKit.formatNumber(snapshot.floatSupply) + " AU（"
                        + String.format(Locale.CHINA, "%.2f%%", snapshot.floatSupply / snapshot.totalSupply * 100) + "）",
                UiKit.warnColor
        ));

        // The percentages are taken as precomputed by the snapshot; nothing here recomputes them
        // from the holder lists.
        concentrationText.setText(String.format(
                Locale.CHINA,
                "集中度（占流通盘）：前 10 名 %.2f%%   前 50 名 %.2f%%   前 100 名 %.2f%%",
                snapshot.top10Percent, snapshot.top50Percent, snapshot.top100Percent
        ));

        topHoldersContainer.removeAllViews();
        // Unlike createPoolRow, this path calls isEmpty directly on the label.
        for (HolderRanking.Holder holder : snapshot.lockedHolders) {
            String label = holder.label.isEmpty() ? HexWordUtils.abbreviateAddress(holder.address) : holder.label;
            topHoldersContainer.addView(UiKit.createKeyValueRow(
                    context,
                    label,
                    UiKit.formatMoneyCn(holder.balance) + " AU",
                    UiKit.infoColor
            ));
        }

        // The time shown comes from app.holdersAt, not from the holder snapshot.
        String meta = String.format(
                Locale.CHINA,
                "候选地址 %d 个 · 实读余额 %d 个 · 更新于 %s",
                snapshot.candidateCount, snapshot.scannedCount, UiKit.formatRelativeTime(app.holdersAt)
        );
        if (snapshot.failedLookups > 0) {
            statusText.setTextColor(UiKit.textMutedColor);
        } else {
            statusText.setTextColor(UiKit.textMutedColor);
        }
        statusText.setText(meta);

        rankingContainer.removeAllViews();
        // Ranks start at 1 and follow the order of snapshot.floatTopHolders; no sorting is done
        // here.
        int rank = 0;
        for (HolderRanking.Holder holder : snapshot.floatTopHolders) {
            rank++;
            rankingContainer.addView(createPoolRow(rank, holder));
        }
    }

    /**
     * Static helpers that take the page explicitly; the anonymous listeners and runnables above
     * call them with HoldingsPage.this.
     */
    public static void showMessage(HoldingsPage page, String message) {
        page.showToast(message);
    }

    public final void showToast(String message) {
        // Uses the short duration; calling it from a worker thread is avoided, since both callers
        // run on the UI thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static LinearLayout getRankingContainer(HoldingsPage page) {
        return page.rankingContainer;
    }

    /**
     * Entry point for the posted runnable after a scan; it shares render()'s guard, so it does
     * nothing if the page was never built.
     */
    public static void refreshView(HoldingsPage page) {
        page.render();
    }
}
