/*
 * Builds a vertical Android panel showing the AU staking state: the stage derived from the
 * vanguard pool balance, a per-tier rate or compute-coefficient table, a runway and
 * days-to-next-stage forecast, and where 100 AU of pool inflow is routed. createContainer must run
 * first to create rootLayout. render then clears and rebuilds everything from a TokenSnapshot.
 * Before calling renderEstimate, render stores measurements and auBalance and creates
 * detailLayout, all of which renderEstimate reads. That lets renderEstimate be re-run on its own
 * to refresh just the estimate block.
 */
package com.au79.monitor.ui;

import app.ask.CardBuilder;
import app.core.MonitorSync;
import app.core2.HexWordUtils;
import app.core2.PoolModel;
import app.core2.StageForecast;
import app.core2.TokenSnapshot;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.au79.monitor.MainActivity;

import java.util.Locale;
import java.util.Map;

public class AuStakingPanel {
    public final Context context;
    public LinearLayout rootLayout;
    public LinearLayout detailLayout;
    /**
     * Set by render and read by renderEstimate through MonitorSync.resolveBaseline; it stays null
     * until the first render.
     */
    public Map measurements;
    /**
     * Total staked AU, scaled down by 18 decimals from the snapshot; it is the staked-amount input
     * to resolveBaseline.
     */
    public double auBalance;

    public AuStakingPanel(Context context) {
        this.context = context;
    }

    public View createContainer() {
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        return rootLayout;
    }

    /**
     * Used only when the stage is 4 or higher, where percentage yield no longer applies; each tier
     * row shows its required sample days instead of a rate.
     */
    public final View buildStageFourTable() {
        int rowCount = StageForecast.STAGE_THRESHOLDS.length;
        String[][] rows = new String[rowCount][2];
        int[] spans = new int[rowCount];
        String[] flags = new String[rowCount];
        // rows, spans and flags are parallel arrays, one entry per threshold. Short-term tiers get
        // span 2 and the not-yet-live label, all others span 0 and a null flag.
        for (int t = 0; t < StageForecast.STAGE_THRESHOLDS.length; t++) {
            int tenor = StageForecast.STAGE_THRESHOLDS[t];
            rows[t][0] = tenor + " 天档";
            rows[t][1] = String.valueOf(StageForecast.requiredSampleDays(tenor));
            boolean shortTerm = StageForecast.isShortTerm(tenor);
            spans[t] = shortTerm ? 2 : 0;
            flags[t] = shortTerm ? "尚未上线" : null;
        }
        return new CardBuilder(context)
            .l("算力系数（第四阶段）")
            .e("锁定期", "算力系数")
            .k(rows, spans, flags)
            .h("每日奖励 = (资金池总额 ÷ 10) × (个人质押额 × 算力系数) ÷ 全网总算力；ROI 收益基数每 24 小时重置一次。")
            .b();
    }

    /**
     * Runs when the days estimate is tapped. It navigates only when the hosting context is
     * MainActivity, and any Throwable is swallowed so a failed navigation cannot break the panel.
     */
    public final void openAnalytics() {
        try {
            if (context instanceof MainActivity) {
                ((MainActivity) context).showLogs(DataPage.Section.ANALYTICS);
            }
        } catch (Throwable ignored) {
            // 导航失败时忽略，不影响页面渲染
        }
    }

    /** @param stage 当前收益阶段编号 */
    public final View buildRateTable(int stage) {
        int rowCount = StageForecast.STAGE_THRESHOLDS.length;
        String[][] rows = new String[rowCount][3];
        int[] spans = new int[rowCount];
        String[] flags = new String[rowCount];
        for (int t = 0; t < StageForecast.STAGE_THRESHOLDS.length; t++) {
            int tenor = StageForecast.STAGE_THRESHOLDS[t];
            // The rate depends on both the stage and the tier, so the table changes as the pool
            // crosses stage thresholds.
            double daily = StageForecast.tierRatePct(stage, tenor);
            rows[t][0] = tenor + " 天档";
            rows[t][1] = String.format(Locale.CHINA, "%.2f%%/日", daily);
            rows[t][2] = String.format(Locale.CHINA, "年化 %.1f%%", StageForecast.yearsToDays(daily));
            boolean shortTerm = StageForecast.isShortTerm(tenor);
            spans[t] = shortTerm ? 2 : 0;
            flags[t] = shortTerm ? "尚未上线" : null;
        }
        return new CardBuilder(context)
            .l("当前日化 / 年化")
            .e("锁定期", "日利率", "年化（单利）")
            .k(rows, spans, flags)
            .h("年化 = 日利率 × 365（单利）。按复利算会大得多（0.35%/日 → 258%），但那种算法假设收益立刻复投且利率一年不变，不现实。\n"
                + "⚠ 标「尚未上线」的档位链上实测 **0 笔** —— 数字来自模型，但目前下不了单。")
            .b();
    }

    /**
     * Does nothing if createContainer has not run. A null snapshot, or one whose vanguard read
     * failed, hides the whole panel instead of showing stale or zero figures.
     */
    public void render(TokenSnapshot snapshot, double vanguardAu, double totalAu, Map measurements) {
        if (rootLayout == null) return;
        rootLayout.removeAllViews();
        // Stored before the early return so renderEstimate always sees the latest measurements,
        // even when it is called later on its own.
        this.measurements = measurements;

        if (snapshot == null || !snapshot.vanguardReadOk) {
            rootLayout.setVisibility(View.GONE);
            return;
        }
        rootLayout.setVisibility(View.VISIBLE);

        double currentPool = HexWordUtils.toScaledDouble(snapshot.vanguardAu, 18);
        // Must be set before renderEstimate runs further down, because that method reads this
        // field rather than taking it as a parameter.
        auBalance = HexWordUtils.toScaledDouble(snapshot.stakeTotalStaked, 18);
        // Price falls back to 0 when the reserve read failed, so the value conversions further
        // down show zero rather than a stale price.
        double resolvedPrice = snapshot.reserveReadOk ? snapshot.price : 0;
        // Only slots 2 and 3 carry data (vanguardAu, totalAu); slots 0 and 1 are passed as zero.
        double[] balances = new double[]{0, 0, vanguardAu, totalAu};
        int stage = StageForecast.stageOf(currentPool);

        // Stage colour: 4 and above is danger, 3 is warning, and lower stages are success.
        TextView stageText = UiKit.createTextView(context, StageForecast.stageName(stage), 26, stage >= 4 ? UiKit.dangerColor : (stage >= 3 ? UiKit.warnColor : UiKit.successColor), true);
        rootLayout.addView(stageText);

        // These threshold literals are only printed; the stage itself comes from
        // StageForecast.stageOf above, not from these numbers.
        TextView poolText = UiKit.createTextView(context, String.format(Locale.CHINA, "先锋池 %s AU\n阶段阈值：>%s 一阶 · >%s 二阶 · >%s 三阶 · 更低进第四阶段",
            UiKit.formatNumber(currentPool),
            UiKit.formatNumber(6.72E07),
            UiKit.formatNumber(4.032E07),
            UiKit.formatNumber(1.6128E07)), 12, UiKit.textColor, false);
        rootLayout.addView(poolText);

        rootLayout.addView(this.createDivider());

        if (stage >= 4) {
            TextView algoNote = UiKit.createTextView(context, "第四阶段：百分比收益已停止，改为算力挖矿模型。\n每日奖励 = (资金池总额 ÷ 10) × (个人质押额 × 算力系数) ÷ 全网总算力", 12, UiKit.warnColor, false);
            rootLayout.addView(algoNote);
            rootLayout.addView(this.buildStageFourTable());
        } else {
            rootLayout.addView(this.buildRateTable(stage));
        }

        rootLayout.addView(this.createDivider());

        TextView forecastTitle = UiKit.createTextView(context, "阶段预测", 13, UiKit.textColor, true);
        rootLayout.addView(forecastTitle);

        // Break-even sell volume is daily payout divided by the 0.20 circulation assumption: a
        // drain of 1,000 AU/day gives 1,000 ÷ 0.20 = 5,000 AU/day.
        TextView runwayText = UiKit.createTextView(context, String.format(Locale.CHINA, "每天发放 %s AU（各档质押量 × 当前日利率）· 盈亏平衡卖出 %s AU/天", UiKit.formatNumber(StageForecast.forecastRunway(currentPool, balances, 0.20 * 0, 0.20).bridgeOffsetAu),
            UiKit.formatNumber(StageForecast.forecastRunway(currentPool, balances, 0.20 * 0, 0.20).bridgeOffsetAu / 0.20)), 12, UiKit.textColor, false);
        rootLayout.addView(runwayText);

        // Recreated on every render and attached before renderEstimate fills it, so the estimate
        // sits between the forecast text and the divider that follows.
        detailLayout = new LinearLayout(context);
        detailLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(detailLayout);
        this.renderEstimate(currentPool, balances);

        rootLayout.addView(this.createDivider());

        TextView detailTitle = UiKit.createTextView(context, "回流机制 · 卖出 AU 的去向", 13, UiKit.textColor, true);
        rootLayout.addView(detailTitle);

        String mechText = String.format(Locale.CHINA,
            "以**实际进入主池的 100 AU** 为基数（不是用户卖出量）。\n"
            + "用户卖 100 AU 时有 93 AU 进主池（按本地常量扣 7%%），这两套口径不一样，别混。\n\n"
            + "⚠ 下面这些比例是**设计目标（模型计划值）**，不是当前实际——\n"
            + "占 60%% 的先锋池那一份，**计划**分 %d 天线性释放（卖出 100 AU，计划当天进 %s AU，%d 天合计 60 AU）。\n"
            + "但官方口径（2026-10-15）：**目前实际没这么高，正在逐渐上移，而且是人工调控**（不是固定公式），所以「今天回流了多少」只能用**十天均价**大概估算 —— 见网页版「回流去向数据板」。\n"
            + "⚠ 三个口径别混：**设计目标 60%%** ≠ **十天均价估算值** ≠ **链上实测到账**。\n"
            + "按当前价 %.4f USDT 折算：", 10, UiKit.formatNumber(PoolModel.firstTenth(100.0)), 10, resolvedPrice);
        TextView mechNote = UiKit.createTextView(context, mechText, 12, UiKit.textColor, false);
        rootLayout.addView(mechNote);

        // Plans the split of a 100 AU inflow. A non-positive price is passed as 0.
        PoolModel.PoolPlan plan = PoolModel.buildPlan(100.0, resolvedPrice > 0 ? resolvedPrice : 0);
        for (int i = 0; i < PoolModel.stageNames.length; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, UiKit.toPixels(context, 4), 0, 0);

            TextView stageName = UiKit.createTextView(context, PoolModel.stageNames[i], 12, PoolModel.stageFlags[i] ? UiKit.highlightColor : UiKit.successColor, false);
            String detail;
            // Row 0 is the vanguard-pool share. Only plan.firstTenth of it lands the same day, and
            // the remainder is spread over 10 days.
            if (i == 0) {
                detail = String.format(Locale.CHINA, "%s AU · %s U\n（当天到账 %s AU，其余 %s AU 分 %d 天）",
                    UiKit.formatNumber(plan.stageAmounts[i]), UiKit.formatNumber(plan.stageValues[i]),
                    UiKit.formatNumber(plan.firstTenth), UiKit.formatNumber(plan.stageAmounts[i] - plan.firstTenth), 10);
            } else {
                detail = String.format(Locale.CHINA, "%s AU · %s U",
                    UiKit.formatNumber(plan.stageAmounts[i]), UiKit.formatNumber(plan.stageValues[i]));
            }
            TextView detailText = UiKit.createTextView(context, detail, 12, UiKit.textColor, true);
            detailText.setGravity(Gravity.END);

            row.addView(stageName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(detailText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            rootLayout.addView(row);
        }

        // stageAmounts[1] is the share that stays in the DEX, so 100 minus it is the diverted
        // amount. stageAmounts[0] is the vanguard share released over 10 days.
        TextView dexNote = UiKit.createTextView(context, String.format(Locale.CHINA, "\n只有 %s AU 留在 DEX，其余 %s AU 被分流。其中先锋池那 %s AU **不是当天到账**，是 %d 天里每天 %s AU 摊进来的。\n\n"
            + "⚠ 但「留在 DEX 的少」不等于「流通盘小」—— 分流出去的那 %s AU 里，先锋池、商学院、技术团队、MCAT 都**可以在允许时再卖回池子**。项目方公告里这些去向都带「取决于权限」的前提。\n\n"
            + "所以：**实际进入流通的比例是不确定的 —— 20%% 只是一个假设值，不是承诺。**", UiKit.formatNumber(plan.stageAmounts[1]), UiKit.formatNumber(100 - plan.stageAmounts[1]), UiKit.formatNumber(plan.stageAmounts[0]), 10, UiKit.formatNumber(plan.firstTenth), UiKit.formatNumber(plan.releasedTotal)), 12, UiKit.warnColor, false);
        rootLayout.addView(dexNote);
    }

    /** @param currentPool 先锋池当前 AU 余额 */
    public final void renderEstimate(double currentPool, double[] balances) {
        if (detailLayout == null) return;
        detailLayout.removeAllViews();
        StageForecast.StageAnalysis est = MonitorSync.resolveBaseline(currentPool, auBalance, measurements);
        String tag = est.method.equals("measured5d") ? "实测 " + est.sampleDays + " 天" : (est.method.equals("bridge") ? "桥接估算 · 实测 " + est.sampleDays + " 天" : "");
        if (!est.hasDaysEstimate()) {
            detailLayout.setVisibility(View.GONE);
            return;
        }
        detailLayout.setVisibility(View.VISIBLE);
        String text = String.format(Locale.CHINA, "距%s 约 %.1f 天 · %s", est.nextStage, est.daysToThreshold, tag);
        TextView daysText = UiKit.createTextView(context, text, 16, est.hasDaysEstimate() ? UiKit.accentColor : UiKit.warnColor, true);
        daysText.setLineSpacing(UiKit.toPixels(context, 3), 1.0f);
        daysText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { AuStakingPanel.this.openAnalytics(); }
        });
        detailLayout.addView(daysText);

        TextView detailText = UiKit.createTextView(context, "明细（各阶段天数 / 桥接算式 / 利率变化）见「数据 › 分析」。预测按当前口径线性外推，实际速度会波动 —— 不是已发生的事实。", 11, UiKit.textSubtleColor, false);
        detailLayout.addView(detailText);
    }

    /**
     * A new View is returned on every call because an Android view can have only one parent. It is
     * 4dp tall with 12dp margins above and below.
     */
    public final View createDivider() {
        View divider = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.toPixels(context, 4));
        params.topMargin = UiKit.toPixels(context, 12);
        params.bottomMargin = UiKit.toPixels(context, 12);
        divider.setLayoutParams(params);
        divider.setBackgroundColor(UiKit.borderColor);
        return divider;
    }
}
