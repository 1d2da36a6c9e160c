/*
 * Builds a collapsible diagnostics panel and refills it with sync, block, market-sampling,
 * read-failure, parse, endpoint, speech and raw-amount rows. buildContent creates the panel once
 * and draws it with no snapshot, and every onDataUpdated call redraws it from the new snapshot.
 * Each redraw clears the column and rebuilds every section in a fixed order. It reads shared
 * static state from MonitorSync and SpeechManager, fields on App.instance, and the snapshot,
 * falling back to App.instance.market when no snapshot is passed. Missing values consistently
 * become "—" through the small row and formatting helpers at the end of the class.
 */
package com.au79.monitor.ui;

import app.core.CrashLog;
import app.core.MonitorSync;
import app.core.SpeechManager;
import app.core2.HexWordUtils;
import app.core2.MarketData;
import app.core2.TokenSnapshot;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.au79.monitor.App;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Page shown under the base page's contentLayout, whose only dynamic area is techLayout.
 */
public class DiagnosticsPage extends BasePage {

    /**
     * Column nested inside the collapsible section's content. It stays null until buildContent
     * runs, and renderDiagnostics treats null as "nothing to draw yet".
     */
    public LinearLayout techLayout;

    /**
     * Adds the header card and collapsible section, then does a first render with a null snapshot
     * so the panel already shows cached or "—" values.
     */
    @Override public void buildContent() {
        contentLayout.addView(UiKit.createStatCard(context, "logs 日志",
            "排查用的技术信息（普通使用不需要看）"));

        UiKit.Section techSection = UiKit.createCollapsibleRowWithInfo(
            context,
            "🗒", "logs 日志（技术信息）",
            "给排查用的技术信息：同步状态、区块高度、行情采集诊断、读取失败项、字段解析问题、节点端点、原始读数。\n\n普通使用不需要看这些；它们从主界面移到这里，是为了让数字本身占更大位置。\n\n⚠ 状态信息保留在本页；缺少的数值统一以「—」呈现。"
        );
        techLayout = UiKit.createColumn(context);
        // The column is placed inside the section body, so the rows appear only when the section
        // is expanded.
        techSection.content.addView(techLayout);
        contentLayout.addView(techSection.card);

        renderDiagnostics(null);
    }

    /**
     * Each data push triggers a full redraw; no incremental update is done.
     */
    @Override public void onDataUpdated(TokenSnapshot snap) {
        renderDiagnostics(snap);
    }

    /**
     * Sections are appended in the order ⓪ to ⑦, so the order of these blocks is the on-screen
     * order.
     */
    private void renderDiagnostics(TokenSnapshot snap) {
        // Guards against updates that arrive before buildContent has created the column.
        if (techLayout == null) return;
        // Clearing first is required because every row is re-added below; without it each update
        // would duplicate the whole panel.
        techLayout.removeAllViews();

        // Explicit snapshot first, then the app-wide cached market snapshot; s may still be null,
        // and every later use checks for that.
        TokenSnapshot s = snap != null ? snap : (App.instance == null ? null : App.instance.market);

        techLayout.addView(makeSectionHeader("⓪ 上次崩溃（自动记录）"));
        String crash = null;
        // Any failure reading the crash log is swallowed, so a broken log only leads to the "no
        // crash recorded" row instead of breaking the page.
        try { crash = CrashLog.readRecent(14); } catch (Throwable ignored) {}
        if (crash != null && !crash.isEmpty()) {
            techLayout.addView(makeValueRow("日志文件", CrashLog.getLogFilePath()));
            TextView tv = UiKit.createTextView(context, crash, 11, UiKit.warnColor, false);
            tv.setLineSpacing(dpToPx(2), 1.0f);
            tv.setTextIsSelectable(true);
            techLayout.addView(tv);
        } else {
            techLayout.addView(makeWarningRow("崩溃记录", "这一份安装还没有记录到崩溃"));
        }

        techLayout.addView(makeSectionHeader("① 数据同步"));
        techLayout.addView(makeValueRow("数据来源", "云端同步（域名 cloud-sync.example）"));
        long syncAt = MonitorSync.serverSyncAt;
        // formatTimestamp receives seconds (milliseconds divided by 1000) while formatRelativeTime
        // receives the raw millisecond value; the same split is used for s.timestamp below. A
        // value of 0 or less means no successful sync.
        techLayout.addView(makeValueRow("上次同步成功",
            syncAt > 0
                ? UiKit.formatTimestamp(syncAt / 1000) + "（" + UiKit.formatRelativeTime(syncAt) + "）"
                : "还没有成功过"));
        if (s != null && s.timestamp > 0) {
            techLayout.addView(makeValueRow("当前显示的数据",
                UiKit.formatTimestamp(s.timestamp / 1000) + "（" + UiKit.formatRelativeTime(s.timestamp) + "）"));
        } else {
            techLayout.addView(makeInfoRow("当前显示的数据", "没有（连缓存都没有）"));
        }
        if (MonitorSync.isShowingStaleData()) {
            techLayout.addView(makeInfoRow("同步状态", humanizeError(MonitorSync.syncStatusText())));
            // The relative error time is appended only when errorAt is positive, and the combined
            // string then goes through humanizeError.
            techLayout.addView(makeInfoRow("失败分类", humanizeError(
                MonitorSync.describeErrorKind(MonitorSync.errorKind)
                + (MonitorSync.errorAt > 0 ? "（" + UiKit.formatRelativeTime(MonitorSync.errorAt) + "）" : ""))));
            if (MonitorSync.errorDetail != null && !MonitorSync.errorDetail.isEmpty()) {
                techLayout.addView(makeInfoRow("失败原因", humanizeError(MonitorSync.errorDetail)));
            }
            techLayout.addView(UiKit.createTextView(context,
                "连接异常：当前无法连接服务端；\n同步未完成：本轮处理时间较长；\n响应解析异常：返回的数据格式需要检查。",
                11, UiKit.textSubtleColor, false));
        } else {
            techLayout.addView(makeWarningRow("同步状态", "正常（数据来自最近一次成功同步）"));
        }
        if (App.instance != null && App.instance.statusMessage != null && !App.instance.statusMessage.isEmpty()) {
            techLayout.addView(makeInfoRow("最近一次采集错误", humanizeError(App.instance.statusMessage)));
        }
        // Because ?: binds looser than +, the "最后产出" suffix attaches only to the inner branch.
        // When flowsMissing is true the row is exactly "服务端本轮未下发"; otherwise the empty text or the
        // count, for example "12 条", gets the suffix when flowsUpdatedAt is positive.
        techLayout.addView(makeValueRow("流水（flows）",
            MonitorSync.flowsMissing ? "服务端本轮未下发"
             : (MonitorSync.flowsEmpty ? "服务端尚未产出（flowsUpdatedAt=0 且为空）"
                : (s == null ? "—" : s.flows.size() + " 条"))
             + (MonitorSync.flowsUpdatedAt > 0 ? "  最后产出 " + UiKit.formatTimestamp(MonitorSync.flowsUpdatedAt/1000) : "")));

        techLayout.addView(makeSectionHeader("② 区块与链头"));
        // 0 stands for "unknown" and shows "—"; Locale.CHINA grouping renders 12345678 as
        // "12,345,678".
        long bmr = (s != null && s.bscBlock > 0) ? s.bscBlock : 0;
        techLayout.addView(makeValueRow("BSC 区块高度",
            bmr > 0 ? String.format(Locale.CHINA, "%,d", bmr) : "—"));
        // bscBlockTime goes to formatTimestamp without the /1000 applied to the millisecond
        // fields.
        techLayout.addView(makeValueRow("链头出块时间",
            (s != null && s.bscBlockTime > 0)
                ? UiKit.formatTimestamp(s.bscBlockTime) : "—"));
        // PSC height is gated on hasHistory rather than on a positive value, so a zero height is
        // still printed when hasHistory is true.
        techLayout.addView(makeValueRow("PSC 区块高度",
            (s != null && s.hasHistory) ? String.format(Locale.CHINA, "%,d", s.pscBlock) : "—"));
        techLayout.addView(makeValueRow("数据新鲜度",
            (s != null && s.timestamp > 0)
                ? UiKit.formatRelativeTime(s.timestamp) + "（超过 5 分钟会在顶部标「陈旧」）"
                : "—"));

        techLayout.addView(makeSectionHeader("③ 行情（K 线）采集"));
        // The sample count comes from App.instance.holdersData, not from the snapshot s, so it can
        // differ from the snapshot being shown.
        techLayout.addView(makeValueRow("行情数据",
            (App.instance != null && App.instance.holdersData != null)
                ? App.instance.holdersData.tickSeries.size() + " 个采样点"
                : "—"));
        MarketData.MarketSnapshot ms =
            (App.instance != null) ? App.instance.holdersData : null;
        // The description is built by MarketPage.describeSnapshot, which gets marketAt, or 0 when
        // there is no App instance, then reworded by humanizeError.
        TextView note = UiKit.createTextView(context,
            humanizeError(MarketPage.describeSnapshot(ms, App.instance != null ? App.instance.marketAt : 0)),
            12, UiKit.textMutedColor, false);
        note.setLineSpacing(dpToPx(3), 1.0f);
        note.setTextIsSelectable(true);
        techLayout.addView(note);
        // The ticksMissing and ticksEmpty flags are checked independently, so both rows can appear
        // together.
        if (MonitorSync.ticksMissing) {
            techLayout.addView(makeInfoRow("行情下发", "本轮没有下发行情数据"));
        }
        if (MonitorSync.ticksEmpty) {
            techLayout.addView(makeInfoRow("行情下发", "服务端本轮下发的采样为空"));
        }

        techLayout.addView(makeSectionHeader("④ 本轮读取失败项"));
        if (s == null) {
            techLayout.addView(makeInfoRow("读取状态", "没有快照 —— 什么都不知道"));
        } else if (s.warnings.isEmpty() && s.pendingFlows.isEmpty()) {
            techLayout.addView(makeWarningRow("读取状态", "本轮没有失败的读取项"));
        } else {
            techLayout.addView(makeInfoRow("失败项数",
                (s.warnings.size() + s.pendingFlows.size()) + " 项"
                    + (s.scanFailed ? "（整轮采集失败）" : "")));
            for (String w : s.pendingFlows) techLayout.addView(makeBulletLine("· "+w, UiKit.warnColor));
            for (String w : s.warnings)     techLayout.addView(makeBulletLine("· "+w, UiKit.warnColor));
        }
        if (s != null) {
            // Each read flag becomes "读到" or "—" and is packed into two lines of text instead of
            // one row per flag.
            String rOk = formatReadResult(s.reserveReadOk),
                   sOk = formatReadResult(s.stakeReadOk),
                   vOk = formatReadResult(s.vanguardReadOk),
                   tOk = formatReadResult(s.treasuryReadOk),
                   suOk = formatReadResult(s.supplyReadOk),
                   pOk = formatReadResult(s.pausedReadOk),
                   oOk = formatReadResult(s.orderCountReadOk),
                   roOk = formatReadResult(s.roleReadOk),
                   icoOk = formatReadResult(s.icoReadOk);
            TextView tv = UiKit.createTextView(context,
                    "主池 " + rOk + "　质押池 " + sOk + "　先锋池 " + vOk + "　国库池 " + tOk + "\n"
                            + "供应量 " + suOk + "　暂停位 " + pOk + "　订单数 " + oOk + "　权限 " + roOk + "　ICO " + icoOk,
                    12, UiKit.textMutedColor, false);
            techLayout.addView(tv);
        }

        techLayout.addView(makeSectionHeader("⑤ 字段解析问题"));
        // A null snapshot is shown as "no parse failures" here, unlike section ④, which reports it
        // as unknown.
        if (s == null || (s.parseProblems.isEmpty() && s.skippedFlowCount == 0)) {
            techLayout.addView(makeWarningRow("解析", "没有字段解析失败"));
        } else {
            for (String p : s.parseProblems)
                techLayout.addView(makeBulletLine("· " + p, UiKit.dangerColor));
            if (s.skippedFlowCount > 0)
                techLayout.addView(makeBulletLine("· 有 "+s.skippedFlowCount+" 条流水结构损坏被丢弃"
                        + "（丢弃 ≠ 没发生：这些流水不参与告警判断）", UiKit.dangerColor));
        }
        TextView parseHint = UiKit.createTextView(context,
                "字段缺少或格式不适用时以「—」表示；内部仍保留读取状态，失败明细也会列在这里。"
                        + "这一栏可能来自本地缓存（重启后仍保留）。", 11, UiKit.textSubtleColor, false);
        techLayout.addView(parseHint);

        techLayout.addView(makeSectionHeader("⑤b 子结构 / 落盘 / 告警判定失败"));
        List<String> pLogs;
        // The list is copied while holding its monitor, and the loop below walks only the copy, so
        // it does not iterate the shared list during concurrent changes.
        synchronized (MonitorSync.recentLogs) { pLogs = new ArrayList<>(MonitorSync.recentLogs); }
        if (pLogs.isEmpty()) {
            techLayout.addView(makeWarningRow("子结构", "本轮没有子结构解析失败"));
        } else {
            for (String pl : pLogs) {
                techLayout.addView(makeBulletLine("· " + humanizeError(pl), UiKit.dangerColor));
            }
        }
        techLayout.addView(UiKit.createTextView(context,
                "这一轮同步里除主快照之外的每一块（销毁拆分、销毁周期、72h 均价、逐日、覆盖范围、"
                        + "质押、解锁、行情采样、持仓榜、监控地址流水）都在这里点名：任何一块失败都会写出来，"
                        + "不会静默消失。",
                11, UiKit.textSubtleColor, false));

        techLayout.addView(makeSectionHeader("⑥ 节点与端点"));
        // The "端点" rows display reportNote and statusText from the snapshot, each falling back to
        // "—" when null or empty.
        String bscRpcEp = (s != null && s.reportNote != null && !s.reportNote.isEmpty()) ? s.reportNote : "—";
        String pscRpcEp = (s != null && s.statusText != null && !s.statusText.isEmpty()) ? s.statusText : "—";
        techLayout.addView(makeValueRow("BSC 读取端点", bscRpcEp));
        techLayout.addView(makeValueRow("PSC 读取端点", pscRpcEp));
        TextView epHint = UiKit.createTextView(context,
            "服务端负责真实的链上采集；App 侧只保留本机缓存与告警判定。", 11, UiKit.textSubtleColor, false);
        techLayout.addView(epHint);

        techLayout.addView(makeSectionHeader("⑥b 语音播报（只播价格）"));
        // The status text is humanized before the prefix test, so the test matches the reworded
        // text.
        String eng = humanizeError(SpeechManager.getStatusText());
        // Only a status starting with that phrase gets the success-coloured row; anything else
        // uses the warning-coloured row.
        if (eng.startsWith("系统语音引擎可用")) {
            techLayout.addView(makeWarningRow("引擎状态", eng));
        } else {
            techLayout.addView(makeInfoRow("引擎状态", eng));
        }
        // A null alertStatus is shown as a completed broadcast; any other value is humanized and
        // shown as it is.
        techLayout.addView(makeValueRow("本轮播报判定",
                MonitorSync.alertStatus == null ? "已播报（价格达到门槛，已提交给系统语音引擎）"
                    : humanizeError(MonitorSync.alertStatus)));
        List<String> plogs = SpeechManager.getLogs();
        if (plogs.isEmpty()) {
            techLayout.addView(makeValueRow("播报记录", "还没有（还没触发过价格播报，也没点过「试听」）"));
        } else {
            for (String pl : plogs) {
                // A log line containing any of the three markers is coloured warnColor, every
                // other line textMutedColor.
                int fail = (pl.contains("✗") || pl.contains("未播报") || pl.contains("跳过")) ? 1 : 0;
                techLayout.addView(makeBulletLine("· " + pl,
                        fail != 0 ? UiKit.warnColor : UiKit.textMutedColor));
            }
        }
        techLayout.addView(UiKit.createTextView(context,
                "播报是通知之外的**附加通道**：它不改告警判定、不抑制通知；被静默时段挡下、未到波动门槛、"
                + "或因引擎不可用而没播的，都在上面逐条写明（不静默）。", 11, UiKit.textSubtleColor, false));

        // Amounts are printed as raw integers, with an 18-decimal scaled value beside them; the
        // order count uses 0 decimals, so only the raw digits show.
        techLayout.addView(makeSectionHeader("⑦ 本轮关键数值（原始 wei）"));
        if (s == null) {
            techLayout.addView(makeInfoRow("原始值", "—"));
        } else {
            techLayout.addView(makeValueRow("主池 79AU", formatAmount(s.reserveAu, 18, s.reserveReadOk)));
            techLayout.addView(makeValueRow("主池 USDT", formatAmount(s.reserveUsdt, 18, s.reserveReadOk)));
            techLayout.addView(makeValueRow("质押池", formatAmount(s.stakePoolAu, 18, s.stakeReadOk)));
            techLayout.addView(makeValueRow("先锋池", formatAmount(s.vanguardAu, 18, s.vanguardReadOk)));
            techLayout.addView(makeValueRow("国库池", formatAmount(s.treasuryAu, 18, s.treasuryReadOk)));
            techLayout.addView(makeValueRow("总供应", formatAmount(s.totalSupply, 18, s.supplyReadOk)));
            techLayout.addView(makeValueRow("已销毁", formatAmount(s.burnedSupply, 18, s.supplyReadOk)));
            techLayout.addView(makeValueRow("累计质押订单数", formatAmount(s.stakeOrderCount, 0, s.orderCountReadOk)));
        }
    }

    /**
     * Despite the name, the value is drawn in successColor; the "no problem" rows above use it.
     */
    public final View makeWarningRow(String label, String value) {
        return makeColoredValueRow(label, value, UiKit.successColor);
    }

    /**
     * Bold accent-coloured header whose 16dp top margin separates consecutive sections.
     */
    public final View makeSectionHeader(String text) {
        TextView t = UiKit.createTextView(context, text, 13, UiKit.accentColor, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dpToPx(16);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * Value drawn in warnColor; used for problem and unknown states.
     */
    public final View makeInfoRow(String label, String value) {
        return makeColoredValueRow(label, value, UiKit.warnColor);
    }

    /**
     * Same layout as makeColoredValueRow with the fixed textColor: a small subtle label above a
     * bold, selectable 13sp value.
     */
    public final View makeValueRow(String label, String value) {
        LinearLayout row = UiKit.createColumn(context);
        row.setPadding(0, dpToPx(4), 0, 0);
        row.addView(UiKit.createTextView(context, label, 11, UiKit.textSubtleColor, false));
        TextView v = UiKit.createTextView(context, value, 13, UiKit.textColor, true);
        v.setTextIsSelectable(true);
        row.addView(v);
        return row;
    }

    public final View makeColoredValueRow(String label, String value, int valueColor) {
        LinearLayout row = UiKit.createColumn(context);
        row.setPadding(0, dpToPx(4), 0, 0);
        row.addView(UiKit.createTextView(context, label, 11, UiKit.textSubtleColor, false));
        TextView v = UiKit.createTextView(context, value, 13, valueColor, true);
        v.setTextIsSelectable(true);
        row.addView(v);
        return row;
    }

    /**
     * Unbolded 12sp line with extra spacing, used for lists of failures and log entries.
     */
    public final View makeBulletLine(String text, int color) {
        TextView tv = UiKit.createTextView(context, text, 12, color, false);
        tv.setLineSpacing(dpToPx(3), 1.0f);
        tv.setPadding(0, dpToPx(3), 0, 0);
        return tv;
    }

    // Rewrites internal status wording into user-facing text; null or empty becomes "—".
    public static String humanizeError(String s) {
        if (s == null || s.isEmpty()) return "—";
        return s.replace("未读到", "—")
                .replace("没读到", "—")
                .replace("重试", "稍后再试")
                .replace("限流", "请求较多")
                .replace("老服务端", "当前服务版本")
                .replaceAll("(?i)ohlc", "行情统计")
                .replace("网络不可达", "连接异常")
                .replace("同步超时", "同步未完成")
                .replace("其余数据", "其他数据");
    }

    /**
     * Used for the compact read-status summary in section ④.
     */
    public static String formatReadResult(boolean ok) { return ok ? "读到" : "—"; }

    /**
     * A false read flag wins over the value, so an unread amount shows "—" even when v is
     * non-null. For 42 with 0 decimals the result is "42"; with 18 decimals the raw digits are
     * followed by "  =  " and the value scaled by HexWordUtils.toScaledDouble and formatted by
     * UiKit.formatNumber.
     */
    public final String formatAmount(BigInteger v, int decimals, boolean ok) {
        if (!ok) return "—";
        if (v == null) return "—";
        return v.toString()
            + (decimals > 0 ? "  =  " + UiKit.formatNumber(HexWordUtils.toScaledDouble(v, decimals)) : "");
    }
}
