/*
 * Page 8 (数据): a row of section tags over one shown section, plus a row of links to the pages
 * that have no bottom-bar slot. Each Section is one page object, kept for the life of this page
 * and drawn with its bare createView into sectionContainer; select switches the shown one, and
 * onResume, onDataUpdated and handleBack are passed on to it. Callers pass Section.ordinal().
 */
package com.au79.monitor.ui;

import app.core2.HexWordUtils;
import app.core2.TokenSnapshot;

import android.view.View;
import android.widget.LinearLayout;

import com.au79.monitor.MainActivity;

public class DataPage extends BasePage {

    public enum Section { LOGS, ANALYTICS, HOLDERS, RISK, POOLS, LEARN }

    /** Tag titles, indexed by Section ordinal. */
    public static final String[] SECTION_TITLES = {"日志", "分析", "持仓榜", "合约风险", "各池详情", "每日学习"};
    /** Pages without a bar slot, opened through MainActivity.selectTab with these indices. */
    public static final int[] LINK_PAGES = {2, 3, 4, 5, 7};
    public static final String[] LINK_TITLES = {"⏳ 解锁", "⇄ 资金流", "🏦 各池", "👁 地址监控", "◎ 监控报告"};

    public final BasePage[] sections = {
            new DiagnosticsPage(), new AnalysisPage(), new HoldingsPage(), new RoleCheck(), new PoolsPage(), new EduView()};
    public int mode = Section.ANALYTICS.ordinal();
    public LinearLayout tabRow;
    public LinearLayout sectionContainer;

    @Override
    public void buildContent() {
        contentLayout.addView(UiKit.createStatCard(context, "数据", "分析 · 持仓 · 风险 · 各池 · 学习 · 日志"));
        contentLayout.addView(UnlockView.buildChipRow(context, LINK_TITLES, -1, i -> {
            if (context instanceof MainActivity) ((MainActivity) context).selectTab(LINK_PAGES[i]);
        }));
        tabRow = UiKit.createColumn(context);
        contentLayout.addView(tabRow);
        sectionContainer = UiKit.createColumn(context);
        contentLayout.addView(sectionContainer);
        showSection();
    }

    public void select(int mode) {
        this.mode = mode;
        if (sectionContainer == null) return;
        showSection();
        onResume();
        if (app.market != null) onDataUpdated(app.market);
    }

    private void showSection() {
        tabRow.removeAllViews();
        tabRow.addView(UnlockView.buildChipRow(context, SECTION_TITLES, mode, this::select));
        sectionContainer.removeAllViews();
        View view = sections[mode].createView(context);
        // The section's own panel padding would double the one of this page.
        view.setPadding(0, 0, 0, 0);
        sectionContainer.addView(view);
    }

    @Override
    public void onResume() {
        sections[mode].onResume();
    }

    @Override
    public void onDataUpdated(TokenSnapshot snapshot) {
        sections[mode].onDataUpdated(snapshot);
    }

    /** True when the shown section consumed the back press (only the study page's detail does). */
    public boolean handleBack() {
        return mode == Section.LEARN.ordinal() && ((EduView) sections[mode]).handleBack();
    }

    /**
     * RISK: whether each of the six known addresses holds OPERATOR_ROLE on the token, from the
     * snapshot's role flags. Without a full role read no verdict is given.
     */
    public static class RoleCheck extends BasePage {
        public static final String[] ADDRESSES = {
                "0x019bd8ed017d11af0eb24d28dcdd0f9930c85ca3", "0xe45c0199a65f55ce2efbb865025a52b3c75440bc",
                "0x205b99cbc8d0d756e68d70c67da0ef156c63dd07", "0xca8a228066fa810a593010a166ebac758b2af2df",
                "0xDA8745fbc0E74d75CCD19493949Db86903932fd7", "0x7772C40c9d3e58f31bdB6a480d03b33DdFAD8777"};
        public static final String[] LABELS = {"被盗运营热钱包", "部署者 deployer", "当前 operator", "团队多签", "白名单钱包 A", "白名单钱包 B"};
        public LinearLayout rows;

        @Override
        public void buildContent() {
            contentLayout.addView(UiKit.createStatCard(context, "逐地址核查明细", "6 个已知地址 · OPERATOR_ROLE（抽币权限）"));
            rows = UiKit.createPanel(context);
            contentLayout.addView(rows);
            onDataUpdated(app.market);
        }

        @Override
        public void onDataUpdated(TokenSnapshot s) {
            if (rows == null) return;
            rows.removeAllViews();
            if (s == null || !s.roleReadOk) {
                rows.addView(UiKit.createTextView(context, "本轮抽币权限没有读全 —— 不下「有」或「没有」的结论。", 13, UiKit.warnColor, false));
                return;
            }
            boolean[] flags = {s.hotWalletIsOperator, s.deployerIsOperator, s.newWalletIsOperator,
                    s.multisigIsOperator, s.whitelistAIsOperator, s.whitelistBIsOperator};
            for (int i = 0; i < flags.length; i++) {
                rows.addView(UiKit.createKeyValueRow(context, LABELS[i] + "\n" + HexWordUtils.abbreviateAddress(ADDRESSES[i]),
                        flags[i] ? "⚠ 持有" : "未持有", flags[i] ? UiKit.getDangerColor() : UiKit.getSuccessColor()));
            }
            rows.addView(UiKit.createKeyValueRow(context, "合约暂停", !s.pausedReadOk ? "—" : (s.paused ? "⚠ 已暂停" : "未暂停"),
                    s.paused ? UiKit.getDangerColor() : UiKit.textColor));
            rows.addView(UiKit.createKeyValueRow(context, "先锋池 operator",
                    s.vanguardOperator == null ? "—" : HexWordUtils.abbreviateAddress(s.vanguardOperator), UiKit.textColor));
        }
    }
}
