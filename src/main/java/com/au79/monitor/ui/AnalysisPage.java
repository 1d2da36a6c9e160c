/*
 * Builds and refreshes an analysis screen made of collapsible cards. Every figure comes from the
 * shared static state in MonitorSync plus the latest TokenSnapshot. buildContent creates each card
 * once and keeps that card's content column in a field. renderAll then clears and refills every
 * column, and it is called on first build, on resume, on each data push and by a polling task. The
 * polling task re-renders once a second while daily records are still being fetched or fewer than
 * two exist, and it stops once that wait ends or the page leaves the window. The comparison sort
 * mode is the only user choice kept across renders.
 */
package com.au79.monitor.ui;

import app.core.MonitorSync;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core2.CsvWriter;
import app.core2.DailyLedger;
import app.core2.HexWordUtils;
import app.core2.MetricsReport;
import app.core2.OrderCalendar;
import app.core2.PoolDashboard;
import app.core2.ReportBuilder;
import app.core2.PoolModel;
import app.core2.StageForecast;
import app.core2.TokenSnapshot;

import com.au79.monitor.App;

import java.math.BigInteger;
import java.util.Collections;
import java.util.List;
import java.util.Map;

// 分析页：可对比（今天/昨天/上周） · 健康度面板 · 阶段预测 · 新增质押 · DEX 池变化 · 比例 · 去向 · 每日出池记录 · 解锁数据
public class AnalysisPage extends BasePage {

    // 对比可排序：true=按变化量降序, false=按指标分组
    private boolean sortByDelta = true;

    /**
     * These containers stay null until buildContent assigns them, so any render reached before
     * that must check for null first. Each render method owns exactly one container: it clears it
     * and refills it in full, and it never appends to the previous contents.
     */
    private LinearLayout compareContainer;
    private UiKit.Section outflowSection;
    private LinearLayout thresholdContainer;
    private LinearLayout pledgeContainer;
    private LinearLayout poolContainer;
    private LinearLayout ratioContainer;
    private LinearLayout extraContainer;
    private LinearLayout sellContainer;
    private LinearLayout unlockContainer;
    /**
     * A separate column inside the outflow card, so that clearing it on each render leaves the
     * export button in place; that button is added to the card's own content column.
     */
    private LinearLayout outflowContainer;
    private LinearLayout healthContainer;

    // "等数据"自动刷新：每隔 1 秒重渲染一次当前数据，
    // 直到不再拉取且 dailyBars 凑够 ≥2 条再停。
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper, so it touches views on the UI thread. The attachment check stops
     * the chain after the page is torn down, since returning early also skips the repost. It
     * re-reads App.instance.market every time instead of holding a snapshot, so each tick shows
     * the newest cached data.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override public void run() {
            // contentLayout 还没 buildContent 或已 detach，跳过本次刷新并停止后续
            if (contentLayout == null || !contentLayout.isAttachedToWindow()) return;
            renderAll(App.instance == null ? null : App.instance.market);
            // 仍在等数据 → 继续排下一次；拿到后 isWaiting() 为 false 自动停
            if (isWaiting()) handler.postDelayed(this, 1_000L);
        }
    };

    // 仍在拉取逐日记录，或逐日记录不足 2 天
    private boolean isWaiting() {
        // Reads the static list once into a local, so the null check and the size check both see
        // the same list.
        List<Map> bars = MonitorSync.dailyBars;
        return MonitorSync.level2Running || bars == null || bars.size() < 2;
    }

    // 重排自动刷新（先撤掉已排的，避免重复）
    private void scheduleRefresh() {
        // Removing first keeps at most one pending refresh, however often this is called. The
        // first tick comes after 600 ms, and refreshTask then reposts itself every 1,000 ms while
        // isWaiting() stays true.
        handler.removeCallbacks(refreshTask);
        if (isWaiting()) handler.postDelayed(refreshTask, 600L);
    }

    @Override
    public void buildContent() {
        // The cards are added to contentLayout in a fixed order, and that order is the on-screen
        // order. Each card's content column is kept in a field so the render methods can refill it
        // later without rebuilding the card.
        contentLayout.addView(UiKit.createStatCard(context,
                "分析",
                "健康度评分 · 新增质押 · DEX 变化 · 比例 · 去向 · 解锁"));

        // ============================================================
        // 1. 可对比（今天 / 昨天 / 上周）
        // ============================================================
        UiKit.Section compareSection = UiKit.createCollapsibleRowWithInfo(
                context, "↔", "可对比（今天 / 昨天 / 上周）",
                "每个关键指标摆三个数：今天、昨天、上周同期，并标出**变化量**与**变化率**。\n\n"
                        + "默认按**变化量**从大到小排 —— 这样一进来第一行就是「今天最异常的那个指标」。也可以切到「按分组」（价格 / 池子 / 成交 / 供给 / 质押）逐项找。");

        // The two tags act as a two-way toggle. Each click sets sortByDelta, swaps the accent and
        // chip backgrounds between the tags, and re-renders only the comparison block.
        LinearLayout sortRow = new LinearLayout(context);
        sortRow.setOrientation(LinearLayout.HORIZONTAL);
        compareSection.content.addView(sortRow);

        TextView tabDelta = UiKit.createTagView(context, "按变化量排序", true);
        TextView tabGroup = UiKit.createTagView(context, "按分组", false);
        // renderCompare reads sortByDelta, so the flag must be assigned before it is called.
        // Otherwise the list would be drawn in the previous order.
        tabDelta.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                sortByDelta = true;
                tabDelta.setBackground(UiKit.createRoundedBackground(UiKit.accentColor, UiKit.borderColor, 16, context));
                tabDelta.setTextColor(UiKit.bgColor);
                tabGroup.setBackground(UiKit.createRoundedBackground(UiKit.chipBgColor, UiKit.borderColor, 16, context));
                tabGroup.setTextColor(UiKit.textMutedColor);
                renderCompare();
            }
        });
        tabGroup.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                sortByDelta = false;
                tabGroup.setBackground(UiKit.createRoundedBackground(UiKit.accentColor, UiKit.borderColor, 16, context));
                tabGroup.setTextColor(UiKit.bgColor);
                tabDelta.setBackground(UiKit.createRoundedBackground(UiKit.chipBgColor, UiKit.borderColor, 16, context));
                tabDelta.setTextColor(UiKit.textMutedColor);
                renderCompare();
            }
        });
        // tabDelta is added without a margin and tabGroup with a 6 dp left margin, which leaves a
        // small gap between the two tags.
        sortRow.addView(tabDelta);
        LinearLayout.LayoutParams gp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gp.leftMargin = dpToPx(6);
        sortRow.addView(tabGroup, gp);

        // The comparison rows go in their own column with an 8 dp top margin, below the sort row.
        // renderChanges can therefore replace them without touching the tags or the export
        // button.
        compareContainer = UiKit.createColumn(context);
        LinearLayout.LayoutParams clp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clp.topMargin = dpToPx(8);
        compareSection.content.addView(compareContainer, clp);

        // The row source rebuilds the MetricsReport each time rows() is called instead of
        // capturing one here. An export therefore reflects the daily records and OHLC data held at
        // that moment, not those from the time the page was built.
        compareSection.content.addView(PoolViews.createExportButton(context, "79au_compare",
                "today", "79AU 三期对照（今天/昨天/上周）", new PoolViews.CsvRowSource() {
            @Override public CsvWriter rows() {
                return PoolViews.comparePeriods(buildModel());
            }
        }));

        contentLayout.addView(compareSection.card);

        // ============================================================
        // 2. 健康度面板（比值 + 评分）
        //    把一组比值集中列出来：每项「比值 + 方向 + 评分 + 原始数值折叠」。
        // ============================================================
        UiKit.Section healthSection = UiKit.createCollapsibleRowWithInfo(
                context, "÷", "健康度面板（比值 + 评分）",
                "把一组比值集中列出来：每项给**比值 + 方向 + 评分（0–100）+ 原始分子/分母**"
                + "（原始数字在「展开」里，可以自己回算），再给一个总分。\n\n"
                + "① 先锋池回流 ÷ 真实发放（含「动态奖灼伤」分解；越小越安全）\n"
                + "② 主池 AU 净减少 ÷ 新增质押（> 1 = 有人囤现货；用户没给方向 ⇒ 不评分）\n"
                + "③ 主池 USDT 前日 : 昨日（USDT 流入 = 安全）\n"
                + "④ 自由流通量 前日 : 昨日（< 1 = 安全）\n"
                + "⑤ 池子深度 k ÷ 参考 k₀（k = 池内 AU × 池内 USDT；k₀ 是用户指定的原始参考 210万×1200万）\n"
                + "⑥ k 的日变化率（池子深度的变化）\n"
                + "⑦ 价格 × k 四象限（价格↑k↓ = 单边抽币／虚假上涨）\n"
                + "⑧ 买卖比 · ⑨ 回流率（方向未定 ⇒ 只列事实，不评分）\n\n"
                + "评分规则**公开**：每项的阈值、方向、权重与依据都写在「评分依据」里，不是黑箱。\n\n"
                + "⚠ 只取**已结束**的 UTC+8 自然日：日线里「当天（进行中）」那一行是半天数，拿它做比值会得出假结论，所以被排除。");
        // Health, stage, pledge, pool, ratio, sell and unlock rows are written straight into each
        // section's content column. Their render methods call removeAllViews on the whole column.
        healthContainer = healthSection.content;
        contentLayout.addView(healthSection.card);

        // ============================================================
        // 3. 阶段预测
        // ============================================================
        UiKit.Section stageCollapsible = UiKit.createCollapsibleRowWithInfo(
                context, "◷", "阶段预测（各阶段）",
                "利率按**先锋池余额**分四档，池子在净流出 → 会逐档下降。\n\n"
                        + "每一段都标明用的是**哪套口径**：\n"
                        + "· 主口径 = 最近 5 天先锋池净流出的速度均值（只取本阶段的单日样本）；\n"
                        + "· 桥接 = 本阶段实测不足 5 天时，用「质押总价值 × 加权日利率」估算（加权日利率 = Σ 档位金额占比 × 该档位在当前阶段的日利率）。\n\n"
                        + "⚠ 天数都是**预测**，不是已发生的事实；样本不足时不给天数、也不拿 2 天冒充 5 天。"
                        + "30 天 / 100 天档**当前未上线**（链上 NewStake 普查实测 0 笔），所以加权只有 300 / 600 两档。");
        thresholdContainer = stageCollapsible.content;
        contentLayout.addView(stageCollapsible.card);

        // ============================================================
        // 4. 新增质押
        // ============================================================
        UiKit.Section pledgeCollapsible = UiKit.createCollapsibleRowWithInfo(
                context, "◈", "新增质押",
                "「新增」看两个数：累计质押订单数**增加了多少笔**（笔数），以及质押池余额**涨了多少**（金额）。\n\n"
                        + "订单数只增不减，所以它的日增量就是当天新增的质押笔数。");
        pledgeContainer = pledgeCollapsible.content;
        contentLayout.addView(pledgeCollapsible.card);

        // ============================================================
        // 5. DEX 池变化
        // ============================================================
        UiKit.Section poolCollapsible = UiKit.createCollapsibleRowWithInfo(
                context, "⇄", "DEX 池变化",
                "主池的 79AU 与 USDT 余额相比昨天变了多少。\n\n"
                        + "池内 AU 变多 = 有人把 AU 卖进池子；USDT 变多 = 有人买走 AU。两个方向的组合才是完整的资金流画面。");
        poolContainer = poolCollapsible.content;
        contentLayout.addView(poolCollapsible.card);

        // ============================================================
        // 6. 比例
        // ============================================================
        UiKit.Section ratioCollapsible = UiKit.createCollapsibleRowWithInfo(
                context, "％", "比例",
                "各池持有量占**已发行总量**的比例。\n\n"
                        + "看的是「有多少 AU 锁在协议里、有多少在市场上流通」——锁仓比例越高，同样的卖出量对价格的冲击越大。");
        ratioContainer = ratioCollapsible.content;
        contentLayout.addView(ratioCollapsible.card);

        // Assigned null here, and no render method in this page reads it.
        extraContainer = null;

        // ============================================================
        // 7. 去向（卖出分配模型）
        // ============================================================
        UiKit.Section sellCollapsible = UiKit.createCollapsibleRowWithInfo(
                context, "↳", "去向（卖出分配模型）",
                "用户卖出后，AU 按项目方公布的模型分配到各处。\n\n"
                        + "⚠ 下面是按分配表算出来的**估算**，不是链上逐笔核对出来的流水 ——所以它会标出「可能再次卖回 DEX」的那部分：那才是真正会回来砸盘的量。");
        sellContainer = sellCollapsible.content;
        contentLayout.addView(sellCollapsible.card);

        // ============================================================
        // 8. 每日出池记录
        //    只做记录，不参与告警判定。
        // ============================================================
        UiKit.Section outflowCollapsible = UiKit.createCollapsibleRowWithInfo(
                context, "⛁", "每日出池记录",
                "主池（主交易对）每天流出了多少 AU、去了哪里 —— **只记录，不打扰**。\n\n"
                        + "与告警是两层：告警按「当日累计 ≥ 阈值」决定要不要通知你（低于阈值仍然不通知）；这份台账**每天都留档**，随时可以回看。\n\n"
                        + "口径：只算**单边出池**（同一笔交易里没有等量 USDT 成交）。正常买卖造成的 AU 出池**不算** —— 否则台账会被日常交易淹没。\n\n"
                        + "⚠ 数据源是**服务端自己的逐笔归档**：采集跑在服务器上，与你的 App 有没有开着、有没有刷新**完全无关**。");
        // The outflow card's content column holds this inner column plus the export button that
        // renderOutflow may append. Only the inner column is cleared and refilled.
        outflowContainer = UiKit.createColumn(context);
        outflowCollapsible.content.addView(outflowContainer);
        // Kept so renderOutflow can reach the card's content column and append the export button
        // after the first ledger has been parsed.
        outflowSection = outflowCollapsible;  // renderOutflow 里动态补导出按钮
        contentLayout.addView(outflowCollapsible.card);

        // 9. 解锁数据
        // ============================================================
        UiKit.Section unlockCollapsible = UiKit.createCollapsibleRowWithInfo(
                context, "🔓", "解锁数据",
                "到期订单的按日分布（云端普查结果）。\n\n"
                        + "⚠ 普查可能还没跑完 —— 那时「已普查到多少」必须如实写明，不能把「还没查完」当成「就这么少」。");
        unlockContainer = unlockCollapsible.content;
        contentLayout.addView(unlockCollapsible.card);

        // 首次渲染当前缓存
        renderAll(App.instance == null ? null : App.instance.market);
    }

    @Override
    public void onResume() {
        // Re-renders from the app's cached market snapshot. A page coming back into view then
        // shows current figures even if no update arrived while it was hidden.
        renderAll(App.instance == null ? null : App.instance.market);
        // 进入页面时若仍在等数据，确保定时器在跑（handler.removeCallbacks 防重）
        scheduleRefresh();
    }

    /**
     * Pushed data is rendered directly from the given snapshot rather than from
     * App.instance.market.
     */
    @Override
    public void onDataUpdated(TokenSnapshot snapshot) {
        // 拿到数据了 → 停掉本页的自动刷新轮询
        if (!isWaiting()) handler.removeCallbacks(refreshTask);
        // The pending refresh is cancelled only once isWaiting() is false. While records are still
        // loading, the polling continues alongside these pushes.
        renderAll(snapshot);
    }

    /**
     * Turns a missing daily list into an empty one, so callers can use size() and get() without a
     * null check.
     */
    private List<Map> getDailyRecords() {
        List<Map> bars = MonitorSync.dailyBars;
        return bars == null ? Collections.emptyList() : bars;
    }

    /**
     * poolContainer stands in for all the containers, since buildContent assigns every one before
     * its final renderAll. The order of calls is not significant for the output, because each
     * render writes only to its own container. renderPledges also fills poolContainer.
     */
    private void renderAll(TokenSnapshot snapshot) {
        // 保护：contentLayout 还没 buildContent 时 container 是 null
        if (poolContainer == null) return;
        renderCompare();
        renderHealthScore();
        renderOutflow();
        renderThresholds(snapshot);
        renderPledges();
        renderPools(snapshot);
        renderSell();
        renderUnlocks();
    }

    /**
     * The model is rebuilt from the daily records and OHLC data on every call, so a sort toggle
     * always redraws from current data.
     */
    private void renderCompare() {
        LinearLayout container = compareContainer;
        if (container == null) return;
        PoolViews.renderChanges(container, buildModel(), sortByDelta);
    }

    // ============================================================
    // 每日出池记录（服务端归档台账）
    // ============================================================
    //  · outflowMissing ⇒ 整块隐藏；
    //  · 只记录不判定：这里没有任何阈值，没有红绿灯。
    private void renderOutflow() {
        // When MonitorSync flags the outflow data as missing, the inner column is emptied and
        // hidden. Any export button already appended to the card stays.
        if (outflowContainer == null) return;
        if (MonitorSync.outflowMissing) {
            outflowContainer.removeAllViews();
            outflowContainer.setVisibility(View.GONE);
            return;
        }
        // Visibility is restored here because an earlier render may have hidden the column while
        // the data was missing.
        outflowContainer.setVisibility(View.VISIBLE);
        // The ledger is parsed from the raw outflow payload on every render, and the same instance
        // is captured by the export callback below.
        final DailyLedger ledger = DailyLedger.parseLedger(MonitorSync.outflowRaw);
        PoolViews.renderReconciliation(outflowContainer, ledger);
        // 每次渲染都换上跟随本次台账的导出按钮（已有则替换）
        if (outflowSection != null) {
            if (outflowSection.content.getChildCount() >= 2) outflowSection.content.removeViewAt(1);
            outflowSection.content.addView(PoolViews.createExportButton(context, "79au_outflow",
                    ledger.latestDetail != null ? ledger.latestDetail.date
                            : (ledger.latestOkDay() != null ? ledger.latestOkDay().date : "empty"),
                    "79AU 每日出池台账", new PoolViews.CsvRowSource() {
                @Override public CsvWriter rows() {
                    // At export time the ledger's latest detail day is preferred, with the latest
                    // OK day as the fallback.
                    DailyLedger.DaySummary pick = ledger.latestDetail != null
                            ? ledger.latestDetail : ledger.latestOkDay();
                    return DailyLedger.buildReport(pick, ledger);
                }
            }));
        }
    }

    /**
     * Only the ratio block is filled here. The DEX pool deltas are drawn by renderPledges from the
     * daily summary, so the snapshot parameter does not affect poolContainer.
     */
    private void renderPools(TokenSnapshot snapshot) {
        // 「比例」行：各池余额占已发行量
        ratioContainer.removeAllViews();
        if (snapshot == null) return;
        // A total supply of zero or below would make every percentage a division by zero, so the
        // block stays empty. It also stays empty when the supply read failed.
        if (!snapshot.supplyReadOk || snapshot.totalSupply.signum() <= 0) return;
        // The raw on-chain integer is scaled by 18 decimal places into AU. For example, 5 × 10^24
        // raw becomes 5,000,000 AU.
        double supplyAu = HexWordUtils.toScaledDouble(snapshot.totalSupply, 18);
        // Each pool row appears only when its own read succeeded, so a failed read drops that row
        // instead of showing a zero share.
        if (snapshot.stakeReadOk) ratioContainer.addView(buildPoolRow("质押池", snapshot.stakePoolAu, true, supplyAu));
        if (snapshot.vanguardReadOk) ratioContainer.addView(buildPoolRow("先锋池", snapshot.vanguardAu, true, supplyAu));
        if (snapshot.treasuryReadOk) ratioContainer.addView(buildPoolRow("国库池", snapshot.treasuryAu, true, supplyAu));
        if (snapshot.reserveReadOk) ratioContainer.addView(buildPoolRow("主池", snapshot.reserveAu, true, supplyAu));
        ratioContainer.addView(UiKit.createLightDivider(context));
        // The combined share is shown only when every read succeeded. A partial sum would
        // understate the allocated total.
        if (snapshot.allReadsOk()) ratioContainer.addView(buildRow("四池合计占总量",
                UiKit.formatPercent(snapshot.allocatedPercent), UiKit.textColor));
    }

    // ============================================================
    // 健康度面板（渲染 PoolDashboard.buildScorecard）
    //   每项给出比值 + 方向 + 评分 + 原始数值（可展开） + 详情
    //   评分规则公开，不是黑箱
    //   只聚合与评分，不改任何告警逻辑
    // ============================================================
    private final java.util.Set<String> expandedKeys = new java.util.HashSet<>();

    /**
     * The scorecard is rebuilt from the daily bars, the reflux and depth payloads and the current
     * time on every render. The whole panel is redrawn from scratch each time.
     */
    private void renderHealthScore() {
        if (healthContainer == null) return;
        healthContainer.removeAllViews();
        PoolDashboard.Scorecard card = PoolDashboard.buildScorecard(
                MonitorSync.dailyBars, MonitorSync.refluxRaw,
                MonitorSync.depthRaw, System.currentTimeMillis());
        // Keys are kept across renders, so rows the user expanded are rebuilt expanded.

        // 拿不到就写没拿到
        int total = card.totalScore();
        // A total of -1 means no metric could be scored. It gets the warn color and a text saying
        // so, never a number. Otherwise 70 or more is success, 40 to 69 is accent, and below 40 is
        // danger. For example, 65 gives the accent color.
        int totalColor = total == -1 ? UiKit.warnColor
                : total >= 70 ? UiKit.successColor
                : total >= 40 ? UiKit.accentColor : UiKit.dangerColor;
        healthContainer.addView(buildRow("健康度评分",
                total == -1 ? "无法给出（没有一项能评分）" : total + " / 100", totalColor));
        healthContainer.addView(UiKit.createTextView(context,
                card.summaryText(), 11, card.riskCount > 0 ? UiKit.dangerColor : UiKit.textSubtleColor, false));

        // 危险区须在总分旁边可见：加权平均会被满分项稀释，单看总分
        // 等于把「有一项已经报警」藏起来。
        if (card.riskCount > 0) {
            // Shown whenever at least one metric is in the danger band. A high weighted total can
            // hide one metric that is already failing.
            healthContainer.addView(buildWarning(
                    "总分旁边必须能看见单项：本次有 " + card.riskCount + " 项处于「危险」区（评分 < 40）"
                            + "—— 加权平均最容易把「某一项已经出问题」盖住。"));
        }

        healthContainer.addView(UiKit.createTextView(context,
                "口径表（每一项的分子/分母/方向都在下面逐项展开；阈值与依据写在该项的「评分依据」里）",
                11, UiKit.textSubtleColor, false));

        // Metrics are drawn in the order the scorecard lists them, each preceded by a light
        // divider.
        for (PoolDashboard.Indicator ind : card.metrics) {
            healthContainer.addView(UiKit.createLightDivider(context));
            healthContainer.addView(buildHealthRow(ind));
        }

        healthContainer.addView(UiKit.createLightDivider(context));
        healthContainer.addView(UiKit.createTextView(context,
                "⚠ 本面板只做聚合与评分，**不改任何告警逻辑**（阈值 / 级别 / 去重一个字节都没动；出池台账也仍然不参与告警判定）。",
                11, UiKit.textSubtleColor, false));
    }

    // 单项：比值 + 方向 + 评分 + 原始分子分母(可展开) + 详情
    private LinearLayout buildHealthRow(PoolDashboard.Indicator ind) {
        // Each row has an always-visible head (title, score, ratio, direction, source, coverage)
        // and a detail column whose visibility the toggle flips.
        LinearLayout col = UiKit.createColumn(context);

        // 标题行：名称 + 评分
        String scoreText = !ind.hasScore() ? "无法评分" : ind.score + " 分";
        // The score bands match the total's bands. A metric without a score shows "无法评分" in the
        // warn color instead of a number.
        int scoreColor = !ind.hasScore() ? UiKit.warnColor
                : ind.score >= 70 ? UiKit.successColor
                : ind.score >= 40 ? UiKit.accentColor : UiKit.dangerColor;
        col.addView(UiKit.createKeyValueRow(context, ind.ordinal + " " + ind.title, scoreText, scoreColor));

        // 比值 + 方向
        if (ind.isAvailable()) {
            // When the indicator has a plain ratio, it is shown as a percentage with two decimals,
            // so 0.6 becomes "60.00%". Otherwise the value is passed to PoolDashboard.formatK.
            String ratioText = ind.hasRatio
                    ? String.format(java.util.Locale.CHINA, "%.2f%%", ind.ratio() * 100)
                    : PoolDashboard.formatK(ind.ratio());
            String line = ind.formula + " = " + ratioText;
            if (ind.statusText != null && !ind.statusText.isEmpty()) line += "\n" + ind.statusText;
            // statusLevel 1 maps to success and 2 to danger. Any other level uses the normal text
            // color.
            int statusColor = ind.statusLevel == 1 ? UiKit.successColor
                    : ind.statusLevel == 2 ? UiKit.dangerColor : UiKit.textColor;
            col.addView(UiKit.createTextView(context, line, 13, statusColor, true));
        }

        // 方向
        col.addView(UiKit.createTextView(context, "方向：" + ind.rule, 11, UiKit.textSubtleColor, false));

        // 数据源 / 权重
        col.addView(UiKit.createTextView(context,
                "数据来源：" + ind.sourceNote + (ind.weight > 0 ? "　权重 " + ind.weight : "　（不参与总分）"),
                11, UiKit.textSubtleColor, false));

        // 这一套数字的覆盖范围——读者能据此判断可信度
        if (ind.detailNote != null) {
            col.addView(UiKit.createTextView(context, "覆盖：" + ind.detailNote, 11, UiKit.textSubtleColor, false));
        }

        // ---- 可展开：原始分子分母 + 子项 + 评分依据 ----
        LinearLayout detail = UiKit.createColumn(context);
        // expandedKeys survives re-renders, so a row the user expanded is rebuilt expanded.
        detail.setVisibility(expandedKeys.contains(ind.key) ? View.VISIBLE : View.GONE);
        TextView toggle = UiKit.createTextView(context,
                expandedKeys.contains(ind.key) ? "▲ 收起原始数字与评分依据"
                                               : "▼ 展开原始数字 / 分解步骤 / 评分依据",
                11, UiKit.accentColor, false);
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Open or closed is taken from the detail column's current visibility, not from
                // the set, so the toggle stays correct even if the two ever disagree.
                final boolean open = detail.getVisibility() != View.VISIBLE;
                detail.setVisibility(open ? View.VISIBLE : View.GONE);
                if (open) expandedKeys.add(ind.key); else expandedKeys.remove(ind.key);
                toggle.setText(open ? "▲ 收起原始数字与评分依据" : "▼ 展开原始数字 / 分解步骤 / 评分依据");
            }
        });
        col.addView(toggle);
        if (ind.whitePaperNote != null && !ind.whitePaperNote.isEmpty()) {
            detail.addView(UiKit.createTextView(context,
                    "规则出处：" + ind.whitePaperNote, 11, UiKit.textSubtleColor, false));
        }
        // "unread" (the data could have been fetched but was not) is colored as a warning, and
        // "notApplicable" gets its own explanation. Any other status is shown bare.
        detail.addView(UiKit.createTextView(context,
                "数据状态：" + ind.dataStatus
                        + ("unread".equals(ind.dataStatus) ? "（本来能拿、这次没拿到 —— 这是故障信号，不许藏）"
                        : "notApplicable".equals(ind.dataStatus) ? "（设计上不适用：例如还没有两个已结束的自然日）"
                        : ""),
                11, "unread".equals(ind.dataStatus) ? UiKit.warnColor : UiKit.textSubtleColor, false));
        detail.addView(UiKit.createTextView(context,
                "口径：" + ind.numeratorNote, 11, UiKit.textSubtleColor, false));
        detail.addView(UiKit.createTextView(context,
                describeSteps(ind), 11, UiKit.textMutedColor, false));

        // 分解步骤：逐项列出，每一步都可回算
        if (!ind.steps.isEmpty()) {
            // Each step goes on its own line after a full-width-space indent, using the step's own
            // describe() text.
            StringBuilder stepsText = new StringBuilder("分解步骤（每一项都可回算）：");
            for (PoolDashboard.Step step : ind.steps) {
                stepsText.append('\n');
                stepsText.append("　");
                stepsText.append(step.describe());
            }
            detail.addView(UiKit.createTextView(context,
                    stepsText.toString(), 11, UiKit.textMutedColor, false));
        }

        // 比值的百分比写法
        if (ind.ratioPercent != null) {
            // ratioPercent is boxed. A null skips the line, so only indicators that carry a
            // percentage form show it.
            detail.addView(UiKit.createTextView(context,
                    String.format(java.util.Locale.CHINA,
                            "%s = %.2f%%（用户算例「流出 10 万 / 回流 6 万 = 60%%」就是这一行）",
                            ind.ratioNote, ind.ratioPercent),
                    11, UiKit.textMutedColor, false));
        }

        if (ind.scoreRationale != null) {
            detail.addView(UiKit.createTextView(context,
                    "评分依据：" + ind.scoreRationale, 11, UiKit.textMutedColor, false));
        }
        // Free-form notes are always appended last, so they appear below the score rationale.
        for (String note : ind.notes) {
            detail.addView(UiKit.createTextView(context, "· " + note, 11, UiKit.textSubtleColor, false));
        }
        col.addView(detail);
        return col;
    }

    /**
     * Joins the primary, secondary and tertiary describe() texts with newlines and a bullet,
     * skipping null ones. With only primary and tertiary set, the result has two lines.
     */
    private String describeSteps(PoolDashboard.Indicator ind) {
        StringBuilder sb = new StringBuilder();
        if (ind.primary != null) sb.append("· ").append(ind.primary.describe());
        if (ind.secondary != null) {
            if (sb.length() > 0) sb.append('\n');
            sb.append("· ").append(ind.secondary.describe());
        }
        if (ind.tertiary != null) {
            if (sb.length() > 0) sb.append('\n');
            sb.append("· ").append(ind.tertiary.describe());
        }
        // With no parts and an unavailable indicator the result is "". With no parts and an
        // available indicator it is also "", because the builder is empty.
        if (!ind.isAvailable() && sb.length() == 0) return "";
        return sb.toString();
    }

    // ============================================================
    // 阶段预测
    // ============================================================
    private void renderThresholds(TokenSnapshot snapshot) {
        // Both balances fall back to 0 when there is no snapshot. Zero pledge-pool balance then
        // leads to the early return after the baseline is resolved.
        if (thresholdContainer == null) return;
        thresholdContainer.removeAllViews();
        double thisStake = snapshot == null ? 0 : HexWordUtils.toScaledDouble(snapshot.vanguardAu, 18);
        double totalStaked = snapshot == null ? 0 : HexWordUtils.toScaledDouble(snapshot.stakeTotalStaked, 18);

        // 读解锁订单；读取出错时按没有订单处理
        Map<Integer, double[]> orders = null;
        // A failure while reading the unlock orders is swallowed and leaves orders null.
        // StageForecast then works without per-order data instead of the page failing to render.
        try {
            if (app != null && app.unlockOrders != null && !app.unlockOrders.isEmpty()) {
                orders = app.unlockOrders.countByDuration();
            }
        } catch (Throwable ignored) {}

        // The baseline is resolved before the zero-balance check, so MonitorSync.resolveBaseline
        // is called on every render even when nothing will be shown.
        StageForecast.StageAnalysis a = MonitorSync.resolveBaseline(thisStake, totalStaked, orders);
        if (thisStake <= 0) { thresholdContainer.removeAllViews(); return; }

        // 卡片头：当前阶段 + 先锋池余额
        thresholdContainer.addView(UiKit.createTextView(context,
                String.format(java.util.Locale.CHINA, "%s · 先锋池 %s AU",
                        StageForecast.stageName(a.stageIndex), UiKit.formatNumber(thisStake)),
                17, UiKit.textStrongColor, true));

        // 阈值标注：各阶段的先锋池余额门槛
        thresholdContainer.addView(UiKit.createTextView(context,
                String.format(java.util.Locale.CHINA,
                        "阶段阈值：>%s 一阶 · >%s 二阶 · >%s 三阶 · 更低进第四阶段（算力挖矿）",
                        UiKit.formatNumber(6.72E7),
                        UiKit.formatNumber(4.032E7),
                        UiKit.formatNumber(1.6128E7)),
                11, UiKit.textMutedColor, false));

        // == 口径（写明白）
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(java.util.Locale.CHINA, "口径：%s（%s）\n", a.methodLabel, a.source));
        // Sample-day counts are printed only for the measured and bridge methods. Other methods do
        // not carry a sample window.
        if (a.method.equals("measured5d") || a.method.equals("bridge")) {
            sb.append(String.format(java.util.Locale.CHINA,
                    "本阶段实测样本 %d 天 / 要求 %d 天\n", a.sampleDays, a.requiredDays));
        }
        sb.append('\n');

        // The first phase is the current stage toward the next one, using the baseline's gap,
        // threshold and adopted drain. The measured drain is passed so a differing measurement can
        // be shown beside it.
        appendPhase(sb, 1, a.stageIndex, a.gapAu, a.thresholdAu,
                a.drainPerDay, a.methodLabel, a.measuredDrainPerDay);
        // 阶段分析只到下一个可预测的阶段；到第四阶段就停
        double nextThresh = StageForecast.stageThreshold(Math.max(0, a.thresholdAu - 1));
        if (a.stageIndex < 3 && nextThresh > 0) {
            double p2Drain;
            String p2Label;
            // In bridge mode the second phase's daily drain is recomputed with the next stage's
            // rates. An infeasible plan gives 0, and appendPhase then prints only the title. In
            // measured mode the current drain is reused on the assumption that speed is unchanged.
            if (a.method.equals("bridge")) {
                StageForecast.CollateralPlan plan2 = StageForecast.buildCollateralPlan(a.stageIndex + 1, totalStaked, orders);
                p2Drain = plan2.feasible ? plan2.collateralValue : 0;
                p2Label = "按" + StageForecast.stageName(a.stageIndex + 1) + "利率重算的桥接";
            } else {
                p2Drain = a.drainPerDay;
                p2Label = "沿用本阶段实测均值（假定流速不变）";
            }
            sb.append('\n');
            appendPhase(sb, 2, a.stageIndex + 1, a.thresholdAu - nextThresh,
                    nextThresh, p2Drain, p2Label, 0);
        } else if (a.stageIndex >= 3) {
            sb.append("\n（已到最后一档之前，没有更多可预测的阶段。）\n");
        }

        // 年化：当前阶段 → 下一阶段（日利率 × 365；第四阶段无利率故不显示）
        if (a.stageIndex <= 2) {
            sb.append(String.format(java.util.Locale.CHINA,
                    "\n进入%s后年化：600 天 %.2f%% → %.2f%%；300 天 %.2f%% → %.2f%%\n",
                    StageForecast.stageName(a.stageIndex + 1),
                    StageForecast.tierRatePct(a.stageIndex, 600)     * 365,
                    StageForecast.tierRatePct(a.stageIndex + 1, 600) * 365,
                    StageForecast.tierRatePct(a.stageIndex, 300)     * 365,
                    StageForecast.tierRatePct(a.stageIndex + 1, 300) * 365));
        }
        if (a.stageIndex == 3) {
            sb.append("\n进入第四阶段后：**百分比收益停止**，改为算力挖矿模型"
                    + "（每日奖励 = (资金池总额 ÷ 10) × (个人质押额 × 算力系数) ÷ 全网总算力）。\n");
        }
        // The prediction caveat is printed only when the analysis says it produced a day count.
        if (a.hasDaysEstimate()) {
            sb.append("\n⚠ 以上天数都是**预测**（按当前口径线性外推），实际速度会波动 ——不是已发生的事实。\n");
        }
        if (a.method.equals("bridge")) {
            sb.append("⚠ 本阶段实测不足 5 天，天数是**加权年化桥接**（模型估算），不是实测外推；本阶段满 5 天后**自动**改用实测。\n");
        }
        // A positive measured drain is shown with its sample window and source, even when bridge
        // mode was used. A negative one means the pool grew, which is stated instead of giving
        // days, and zero prints nothing.
        if (a.measuredDrainPerDay > 0) {
            sb.append(String.format(java.util.Locale.CHINA,
                    "实测对照：近 %d 天实测日均 %s AU（%s）—— 两个口径都摆出来，不挑好看的。\n",
                    a.sampleDays, UiKit.formatNumber(a.measuredDrainPerDay),
                    a.windowSource.equals("dailyDelta") ? "日线逐日变化" : "相邻日余额差分"));
        } else if (a.measuredDrainPerDay < 0) {
            sb.append(String.format(java.util.Locale.CHINA,
                    "实测对照：最近测得先锋池在**增加**（%s AU/天）—— 不给天数。\n",
                    UiKit.formatNumber(Math.abs(a.measuredDrainPerDay))));
        }

        TextView contentTv = UiKit.createTextView(context, sb.toString(), 12, UiKit.textMutedColor, false);
        // The 3 dp extra spacing goes through UiKit.toPixels here. Other rows use dpToPx.
        contentTv.setLineSpacing(UiKit.toPixels(context, 3), 1.0f);
        thresholdContainer.addView(contentTv);

        // ---- 加权口径说明：写清楚加权日利率是怎么算出来的、每档是否已上线 ----
        if (a.method.equals("bridge") && a.weightedRatePct > 0) {
            StringBuilder w = new StringBuilder();
            w.append("桥接算式（第 1 段）：\n");
            w.append(String.format(java.util.Locale.CHINA,
                    "  质押总价值 %s AU × 加权日利率 %.6f%%/日 = %s AU/天\n",
                    UiKit.formatNumber(a.totalStakedAu), a.weightedRatePct,
                    UiKit.formatNumber(a.bridgeDrainPerDay)));
            if (!a.tiers.isEmpty()) {
                // Tiers not yet eligible are still listed, tagged with a zero-share note. This way
                // the reader sees why only some tiers contribute.
                for (StageForecast.BridgeTier t : a.tiers) {
                    w.append(String.format(java.util.Locale.CHINA,
                            "  · %d 天档 金额占比 %.4f%% × %.2f%%/日 = %.6f%%/日%s\n",
                            t.days, t.share * 100, t.ratePct, t.contribPct,
                            t.eligible ? "" : "（当前未上线，占比 0）"));
                }
            }
            w.append(String.format(java.util.Locale.CHINA,
                    "  合计加权日利率 = %.6f%%/日\n", a.weightedRatePct));
            TextView wTv = UiKit.createTextView(context, w.toString(), 11, UiKit.textSubtleColor, false);
            wTv.setLineSpacing(UiKit.toPixels(context, 2), 1.0f);
            thresholdContainer.addView(wTv);
        }
    }

    /**
     * Writes one phase: always the title, then either a reason why no day count is given or the
     * projected days. gap is the AU still above the target threshold, and drain is AU per day.
     */
    private void appendPhase(StringBuilder sb, int phaseIndex,
            int currentStageIndex, double gap, double threshold,
            double drain, String methodLabel, double measuredDrain) {
        String cur = StageForecast.stageName(currentStageIndex);
        String nxt = StageForecast.stageName(currentStageIndex + 1);
        String title = "第 " + phaseIndex + " 段：" + cur + " → " + nxt;
        sb.append("○ ").append(title).append('\n');
        // 已在阈值之下：只写标题
        if (gap <= 0) return;
        // 流速为 0 不写；为负（池子在增加）写明不给天数
        if (!(drain > 0)) {
            // A NaN drain also reaches this branch, because !(NaN > 0) is true while NaN == 0 is
            // false. It then gets the "no net decrease" line rather than being skipped.
            if (drain == 0) return;
            sb.append(String.format(java.util.Locale.CHINA,
                "   暂不给出天数 —— %s\n", "池子没有净减少（或在增加）"));
            return;
        }
        // For example, a gap of 1,000,000 AU at 20,000 AU/day gives 50.0 days. At 2,000 AU/day it
        // gives 500 days, which falls in the over-a-year branch below.
        double daysToThreshold = gap / drain;
        // 超 365 天不给天数
        if (daysToThreshold > 365) {
            sb.append(String.format(java.util.Locale.CHINA,
                "   暂不给出天数 —— 按 %s AU/天外推需要 %.0f 天（超过一年）\n",
                UiKit.formatNumber(drain), daysToThreshold));
            return;
        }
        sb.append(String.format(java.util.Locale.CHINA,
                "   **预测**：约 %.1f 天后余额跌破 %s（差 %s AU）\n",
                daysToThreshold,
                UiKit.formatNumber(threshold),
                UiKit.formatNumber(gap)));
        sb.append("   口径：").append(methodLabel).append('\n');
        // The measured value is shown only when it is positive and differs from the adopted drain
        // by more than 1 AU, so rounding noise does not print a duplicate line.
        if (measuredDrain > 0 && Math.abs(measuredDrain - drain) > 1) {
            sb.append(String.format(java.util.Locale.CHINA,
                    "   实测均值 %s AU/天（与采用值不同，两个都摆出来）\n",
                    UiKit.formatNumber(measuredDrain)));
        }
    }

    // ============================================================
    // 新增质押
    // ============================================================
    private void renderPledges() {
        // A summary needs at least two daily bars. With fewer, both the pledge block and the pool
        // block switch to status or warning text.
        List<Map> bars = getDailyRecords();
        // 不足 2 天时没有可对比的 summary
        ReportBuilder.Summary summary = bars.size() >= 2 ? ReportBuilder.buildSummary(bars, 1) : null;
        pledgeContainer.removeAllViews();
        // renderNewPledges relies on hasSummary to guarantee two bars exist before it indexes the
        // last two.
        renderNewPledges(bars, summary != null);
        if (summary != null) {
            // Only the pledge-pool row from the AU rows is shown here. Any other row in auRows is
            // skipped.
            for (ReportBuilder.Row row : summary.auRows) {
                if (!"质押池".equals(row.label)) continue;
                pledgeContainer.addView(buildDeltaRow(row, "质押池余额变化"));
            }
        } else {
            pledgeContainer.addView(buildDailyStatus(bars));
        }

        // 同时更新 DEX 池区域（从同一份 summary）
        poolContainer.removeAllViews();
        // The pool block is filled from the same summary as the pledge block, which keeps both on
        // the same pair of days. A missing label simply drops that row.
        if (summary != null) {
            ReportBuilder.Row mainAu = findEntryByLabel(summary.auRows, "主池 79AU");
            ReportBuilder.Row mainUsdt = findEntryByLabel(summary.usdtRows, "主池 USDT");
            if (mainAu != null) poolContainer.addView(buildDeltaRow(mainAu, "主池 79AU"));
            if (mainUsdt != null) poolContainer.addView(buildDeltaRow(mainUsdt, "主池 USDT"));
        } else {
            poolContainer.addView(buildWarning("数据不足：没有可对比的昨日记录。"));
        }
    }

    /**
     * Returns the first row whose label matches exactly, or null when none does.
     */
    private static ReportBuilder.Row findEntryByLabel(List<ReportBuilder.Row> rows, String label) {
        for (ReportBuilder.Row row : rows) {
            if (label.equals(row.label)) return row;
        }
        return null;
    }

    // 逐日记录不足 2 天时的说明：正在拉取 / 尚未开始 / 拉取失败 / 只有 1 天 / 服务端确实为空，
    // 分开写——不把「确实没有」说成「在加载」，也不把「拉取失败」说成「服务端没有」。
    private TextView buildDailyStatus(List<Map> bars) {
        // The checks run from most to least transient: fetching, never attempted, failed, one day
        // only, then truly empty. Each state thus gets its own message. Elapsed seconds are
        // clamped at 0 in case the start time is later than now.
        if (MonitorSync.level2Running) {
            return buildWarning("正在拉取逐日记录…（数据量较大，需要 40–60 秒，期间本页会自动刷新，不用返回重进）。已拉取 "
                    + Math.max(0L, (System.currentTimeMillis() - MonitorSync.level2StartedAt) / 1000L) + " 秒。");
        }
        if (!MonitorSync.level2Attempted) {
            return buildWarning("尚未开始从服务端拉取。下拉刷新或等自动轮询（默认 180 秒一次）即可。");
        }
        if (MonitorSync.level2Failed()) {
            return buildWarning("拉取失败，本轮没有逐日记录 —— "
                    + MonitorSync.level2ErrorText()
                    + "。这与「服务端只有这么少」是两件事，等网络恢复再刷新。");
        }
        if (bars != null && !bars.isEmpty()) {
            return buildWarning("逐日记录只有 " + bars.size()
                    + " 天，算不出「今天 vs 昨天」（需要至少 2 天）。等积累到明天再看，或切到「详细显示版」在 logs 页看到本轮拿到几天的逐日记录。");
        }
        return buildWarning("服务端本轮下发的 daily 是空的 —— 这是**确实没有**逐日记录，不是加载中。可在「详细显示版 → logs 日志」里看到本轮下发了几天的逐日记录。");
    }

    private void renderNewPledges(List<Map> bars, boolean hasSummary) {
        if (!hasSummary) return;
        // The last two bars are taken as yesterday and today, and the order count difference is
        // the number of new pledges. For example, 1,250 → 1,280 shows "30 笔" in the success color.
        Map yesterday = bars.get(bars.size() - 2);
        Map today = bars.get(bars.size() - 1);
        Long prevOrder = ReportBuilder.getLong(yesterday, "orderCount");
        Long currOrder = ReportBuilder.getLong(today, "orderCount");
        // If either day lacks an order count, no row is added instead of showing a made-up zero.
        if (prevOrder != null && currOrder != null) {
            long diff = currOrder - prevOrder;
            pledgeContainer.addView(buildRow("新增质押笔数",
                    String.format(java.util.Locale.CHINA, "%,d 笔", diff),
                    diff > 0 ? UiKit.successColor : (diff < 0 ? UiKit.dangerColor : UiKit.textMutedColor)));
        }
    }

    // ============================================================
    // 去向（卖出分配模型）
    // ============================================================
    private void renderSell() {
        sellContainer.removeAllViews();
        // The allocation is shown only for the last bar, only when it covers the current moment,
        // has positive sell volume and has complete trade coverage. Any failing check leaves the
        // block empty.
        List<Map> bars = MonitorSync.dailyBars;
        if (bars == null || bars.isEmpty()) return;
        Map today = bars.get(bars.size() - 1);
        Double sellAu = ReportBuilder.getNumber(today, "sellAu");
        if (sellAu == null || sellAu <= 0) return;
        // 只给当天、且成交覆盖完整的那一行出分配
        if (!isCurrentDay(today)) return;
        if (!isTradeCoverageComplete(today)) return;
        TokenSnapshot snapshot = App.instance == null ? null : App.instance.market;
        // Without a snapshot the price is 0, and the USDT values are then left out of the rows
        // below.
        double price = snapshot == null ? 0.0 : snapshot.price;
        double sold = sellAu;
        PoolModel.PoolPlan split = PoolModel.buildPlan(sold, price);
        long asOf = resolveAsOfMillis(today);
        sellContainer.addView(UiKit.createMetricRow(context,
                "今日卖出量（基数 · DEX 卖出 · 当日 UTC+8）",
                UiKit.formatNumber(sold) + " AU", UiKit.textColor));
        sellContainer.addView(UiKit.createTextView(context,
                "**当日截至目前**（截至 " + formatUtc8Clock(asOf)
                        + "，UTC+8）—— 还会继续变大，不是全天数。仅 DEX 卖出（AU 卖进主池的成交），不含 OTC / CEX / 私下转账。\n"
                        + "下面六格 = 这**一个**基数 × 60 / 20 / 1 / 3 / 6 / 10%。",
                11, UiKit.textSubtleColor, false));
        sellContainer.addView(UiKit.createLightDivider(context));
        sellContainer.addView(UiKit.createMetricRow(context,
                "① 今日新增 · 进入释放队列（60%）",
                UiKit.formatNumber(split.firstStage) + " AU", UiKit.warnColor));
        sellContainer.addView(UiKit.createTextView(context,
                "这是**记账**：这 60% 今天并没有到先锋池，而是排进 10 天的释放队列，每天放 "
                        + UiKit.formatNumber(PoolModel.firstTenth(sold)) + " AU。",
                11, UiKit.textSubtleColor, false));

        // 往前最多 10 天的卖出量，遇到缺失即停
        double[] history = new double[10];
        int count = 0;
        for (int back = 1; back <= 10 && bars.size() - 1 - back >= 0; back++) {
            Double prev = ReportBuilder.getNumber(bars.get(bars.size() - 1 - back), "sellAu");
            if (prev == null) break;
            history[back - 1] = prev;
            count++;
        }
        PoolModel.PoolSummary release = PoolModel.summarizeRelease(history, count);
        // The released-today row appears only when PoolModel says the history was enough to
        // compute it.
        if (release.complete) {
            sellContainer.addView(UiKit.createMetricRow(context,
                    "② 今日实际释放到账（前 10 天份额）",
                    UiKit.formatNumber(release.sum) + " AU", UiKit.successColor));
            sellContainer.addView(UiKit.createTextView(context,
                    "= 过去 10 天每天卖出的 60%，各拿 1/10 相加。这才是**今天真正进先锋池**的模型值。",
                    11, UiKit.textSubtleColor, false));
        }
        sellContainer.addView(UiKit.createLightDivider(context));

        // 各去向：金额（有价格时附 USDT 估值）+ 说明
        for (int idx = 0; idx < PoolModel.stageNames.length; idx++) {
            String note = PoolModel.stageNotes[idx];
            if (note == null) note = "";
            int pct = (int) PoolModel.stagePercents[idx];
            String label = PoolModel.stageNames[idx] + "（设计目标比例 " + pct + "%）";
            // Entry 3 gets its own label and note, marking it as a theoretical amount computed
            // from the model.
            if (idx == 3) {
                label = PoolModel.stageNames[idx] + "（" + pct + "% · 理论值）";
                note = "预销毁 = 当日卖出 × " + pct
                        + "% —— **理论值**（按模型算），不是链上实测销毁";
            }
            String value = UiKit.formatNumber(split.stageAmounts[idx]) + " AU"
                    + (price > 0 ? "　" + UiKit.formatUsdAmount(split.stageValues[idx]) : "")
                    + (note.isEmpty() ? "" : "\n" + note);
            sellContainer.addView(UiKit.createMetricRow(context, label, value,
                    PoolModel.stageFlags[idx] ? UiKit.warnColor : UiKit.textMutedColor));
        }
        sellContainer.addView(UiKit.createLightDivider(context));
        sellContainer.addView(UiKit.createMetricRow(context, "可能再次卖回 DEX 的量",
                UiKit.formatNumber(split.releasedTotal) + " AU", UiKit.warnColor));
        sellContainer.addView(buildWarning("上面这一列是**按设计目标比例的推算**，不是链上实测。只有先锋池的实际流入能按天从链上核对。\n"
                + "⚠ 官方口径（2026-10-15）：**60% 是设计目标，目前实际没这么高、正在逐渐上移，而且是人工调控**（不是固定公式）—— 当前比例只能用**十天均价**估算（见网页版「回流去向数据板」）。\n"
                + "⚠ 三个口径别混：**设计目标 60%** ≠ **十天均价估算值** ≠ **链上实测到账**。\n"
                + "官网「70% 进国库储备」的说法尚未与这个模型对齐 —— 对齐前不要把它当定论。"));
    }

    // 当日卖出量的截至时间：同一天的时间戳优先，其次是最近一次同步时间
    private static long resolveAsOfMillis(Map today) {
        // A stamp is used only when its day equals the bar's day, so a stamp from another day
        // never labels today's figure. Otherwise the code falls back to the last daily sync, then
        // the last sync, then the current time.
        Map stamp = MonitorSync.todayStamp;
        if (stamp != null) {
            Double stampDay = ReportBuilder.getNumber(stamp, "day");
            Double barDay = ReportBuilder.getNumber(today, "day");
            if (stampDay != null && barDay != null && stampDay.longValue() == barDay.longValue()) {
                Double at = ReportBuilder.getNumber(stamp, "at");
                if (at != null && at > 0) return at.longValue();
            }
        }
        if (MonitorSync.lastDailySyncAt > 0) return MonitorSync.lastDailySyncAt;
        if (MonitorSync.serverSyncAt > 0) return MonitorSync.serverSyncAt;
        return System.currentTimeMillis();
    }

    /**
     * An explicit tradeCoverageComplete Boolean decides alone. Otherwise an explicit
     * tradeCoverageOk of false fails, and then any positive gapBlocks fails. For example,
     * {tradeCoverageOk: true, gapBlocks: 3} gives false, and a bar with neither key gives true.
     */
    private static boolean isTradeCoverageComplete(Map bar) {
        if (bar == null) return false;
        Object complete = bar.get("tradeCoverageComplete");
        if (complete instanceof Boolean) return (Boolean) complete;
        Object ok = bar.get("tradeCoverageOk");
        if (ok instanceof Boolean && !(Boolean) ok) return false;
        Double gaps = ReportBuilder.getNumber(bar, "gapBlocks");
        return gaps == null || gaps <= 0;
    }

    // 毫秒时间戳 → UTC+8 的 HH:mm
    private static String formatUtc8Clock(long millis) {
        // Adds eight hours to epoch seconds and keeps the result in 0..86399 with floorMod, which
        // also handles negative times. For example, millis 0 → 28,800 s → "08:00", and millis
        // -1,000 → 28,799 s → "07:59".
        long secondsOfDay = Math.floorMod(Math.floorDiv(millis, 1000L) + 8 * 3600L, 86400L);
        return String.format(java.util.Locale.CHINA, "%02d:%02d", secondsOfDay / 3600L, secondsOfDay % 3600L / 60L);
    }

    // 该日线的 day（秒）是否覆盖当前时刻
    private static boolean isCurrentDay(Map bar) {
        // day is an epoch second. The bar counts as current when now lies in [day × 1000, day ×
        // 1000 + 86,400,000) ms. A bar missing day is never current.
        Double day = ReportBuilder.getNumber(bar, "day");
        if (day == null) return false;
        long start = day.longValue() * 1000L;
        long now = System.currentTimeMillis();
        return start <= now && now < start + 86400000L;
    }

    // ============================================================
    // 解锁数据
    // ============================================================
    private void renderUnlocks() {
        // No schedule means an empty block. Every other case rebuilds the block from the schedule.
        unlockContainer.removeAllViews();
        OrderCalendar sch = MonitorSync.unlockSchedule;
        if (sch == null) return;
        //  · truncated → lastOrderId 是「已普查到的前缀」，不能当总数
        //  · orderCountKnown → orderCount 是链上总数
        if (sch.orderCountKnown && !sch.truncated && sch.orderCount == sch.lastOrderId) {
            // 普查完整：总数就是这个，单独画一行
            unlockContainer.addView(buildRow("订单数", sch.lastOrderId + " 个", UiKit.textColor));
        } else {
            unlockContainer.addView(buildRow("已普查到的订单数", sch.lastOrderId + " 个",
                    sch.truncated ? UiKit.warnColor : UiKit.textColor));
            if (sch.orderCountKnown) {
                unlockContainer.addView(buildRow("链上订单总数", sch.orderCount + " 个", UiKit.textColor));
            }
        }
        unlockContainer.addView(buildRow("有解锁安排的日期数", sch.dayCount() + " 天", UiKit.textColor));
        // The raw-entry row appears only when there are more entries than merged days. Counts
        // above 5,000 are colored as a warning.
        if (sch.rawEntries > sch.dayCount() && sch.rawEntries > 0) {
            unlockContainer.addView(buildRow("云端下发的日历条目", sch.rawEntries + " 条逐笔",
                    sch.rawEntries > 5000 ? UiKit.warnColor : UiKit.textMutedColor));
            unlockContainer.addView(UiKit.createTextView(context,
                    "拿到的原始记录是**逐笔**的，已按 UTC+8 归并成 " + sch.dayCount()
                    + " 天（归并只做加法，金额与笔数总额不丢）。",
                    11, UiKit.textSubtleColor, false));
        }
        if (sch.skippedEntries > 0) {
            unlockContainer.addView(buildRow("跳过的脏数据条目",
                    sch.skippedEntries + " 条（日期或数量不合法）", UiKit.warnColor));
        }
        // The windows start at the current second and span 7 × 86,400 = 604,800 s and 30 × 86,400
        // = 2,592,000 s. The sums are skipped when the schedule has no days.
        if (sch.dayCount() > 0) {
            long nowSec = System.currentTimeMillis() / 1000L;
            double next7d = sch.sumStaked(nowSec, nowSec + 7 * 86400L);
            double next30d = sch.sumStaked(nowSec, nowSec + 30 * 86400L);
            unlockContainer.addView(buildRow("未来 7 天解锁量", UiKit.formatNumber(next7d) + " AU", UiKit.textColor));
            unlockContainer.addView(buildRow("未来 30 天解锁量", UiKit.formatNumber(next30d) + " AU", UiKit.textColor));
        }
        // OrderCalendar 自带的口径说明
        unlockContainer.addView(UiKit.createTextView(context, sch.describe(),
                12, UiKit.textMutedColor, false));
        // 多久前取的
        if (sch.fetchedAt > 0) {
            String ago = UiKit.formatRelativeTime(sch.fetchedAt);
            unlockContainer.addView(UiKit.createTextView(context,
                    "这份普查收于 " + ago, 11, UiKit.textSubtleColor, false));
        }
    }

    // ============================================================
    // Helpers
    // ============================================================
    private LinearLayout buildPoolRow(String name, BigInteger rawValue, boolean succeeded, double totalAu) {
        // When succeeded is false an empty layout is returned, so the caller can add the result
        // without a check. renderPools always passes true.
        if (!succeeded) return new LinearLayout(context);
        double valueAu = HexWordUtils.toScaledDouble(rawValue, 18);
        // The share is value ÷ total × 100 with four decimals. For example, 5,000,000 AU of
        // 100,000,000 gives "5.0000%". The caller ensures total is positive.
        return buildRow(name,
                String.format(java.util.Locale.CHINA, "%s AU　%.4f%%",
                        UiKit.formatNumber(valueAu),
                        (valueAu / totalAu) * 100),
                UiKit.textColor);
    }

    // ============================================================
    // 可对比（今天 / 昨天 / 上周 逐指标并排）的数据模型
    // ============================================================
    private MetricsReport buildModel() {
        // Built fresh on every call from the null-safe daily list and the raw OHLC data, for both
        // the on-screen comparison and the CSV export.
        return MetricsReport.build(getDailyRecords(), MonitorSync.ohlcRaw);
    }

    private LinearLayout buildDeltaRow(ReportBuilder.Row row, String displayName) {
        // Missing rows and rows without a current value return an empty layout, so callers can add
        // them unconditionally. A row with only a current value shows that total with a warning
        // instead of inventing a zero change.
        if (row.isMissing()) return new LinearLayout(context);
        if (row.isCurrentOnly()) {
            // 冷启动只有当前一笔：显示总量，不造零变化
            return buildRow(displayName, "无对比基准 —— 当前 " + UiKit.formatMoneyCn(row.current) + "（不给变化量）",
                    UiKit.warnColor);
        }
        if (row.lacksCurrent()) return new LinearLayout(context);
        // For example, base 100,000 and current 120,000 give a range "100,000 → 120,000" and "▲
        // +20,000" in the success color. USDT rows format the absolute change as a dollar amount.
        double delta = row.current - row.base;
        String trend = delta > 0 ? "▲" : (delta < 0 ? "▼" : "＝");
        String range = UiKit.formatMoneyCn(row.base) + " → " + UiKit.formatMoneyCn(row.current);
        String delText = String.format(java.util.Locale.CHINA, "%s %s%s", trend,
                delta > 0 ? "+" : (delta < 0 ? "-" : ""),
                row.isUsdt() ? UiKit.formatUsdAmount(Math.abs(delta)) : UiKit.formatMoneyCn(Math.abs(delta)));
        return buildRow(displayName, range + "\n" + delText,
                delta > 0 ? UiKit.successColor : (delta < 0 ? UiKit.dangerColor : UiKit.textMutedColor));
    }

    private LinearLayout buildRow(String label, String value, int color) {
        LinearLayout row = UiKit.createKeyValueRow(context, label, value, color);
        // Assumes the value is the key-value row's second child. Extra line spacing is applied
        // only when that child is a TextView, so multi-line values do not crowd together.
        View v = row.getChildAt(1);
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            tv.setLineSpacing(dpToPx(3), 1.0f);
        }
        return row;
    }

    private TextView buildWarning(String text) {
        // Every warning gets the same prefix, 12 sp text in the warn color and 3 dp line spacing,
        // so all warnings on the page look alike.
        TextView tv = UiKit.createTextView(context, "⚠ " + text, 12, UiKit.warnColor, false);
        tv.setLineSpacing(dpToPx(3), 1.0f);
        return tv;
    }

}
