/*
 * Builds and refreshes a page of on-chain pool readings. buildContent lays out each panel once and
 * keeps the value TextViews in fields. Each onDataUpdated call then pushes a TokenSnapshot into
 * those views and rebuilds the depth, history-comparison and extra-detail sections from data
 * cached in MonitorSync. The history comparison is driven by dayRange: tab clicks change it and
 * then re-run renderHistory. A background thread can fetch longer history and posts a re-render
 * back through the list's UI queue. buildContent must run before onDataUpdated, because the latter
 * dereferences the created views without null checks.
 */
package com.au79.monitor.ui;

import app.ask.PoolStatusView;
import app.core.MonitorSync;
import app.core2.ContractAddresses;
import app.core2.CsvWriter;
import app.core2.HexWordUtils;
import app.core2.I18n;
import app.core2.OrderSeries;
import app.core2.PoolDailyStats;
import app.core2.ReportBuilder;
import app.core2.TokenSnapshot;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigInteger;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds its views in public fields so the static helpers and the anonymous listeners below can
 * reach them. All view mutation happens on the UI thread, except for the history fetch, which
 * hands its result back with post.
 */
public class PoolsPage extends BasePage {
    /**
     * These two views are hidden, not blanked, when the snapshot reports that the matching read
     * failed.
     */
    public TextView speakerCountView, studioCountView;
    public TextView totalSupplyView, burnedSupplyView, maxSupplyView, tokenSupplyView, lockedRatioView;
    /**
     * Panel in the yield-and-outflow section. onDataUpdated feeds it the snapshot plus
     * unlock-order totals split at a 300-day duration.
     */
    public AuStakingPanel depthChart;
    // 主池深度与滑点
    public LinearLayout depthContainer;
    /**
     * Kept as the whole Section, not only depthContainer, so refreshDepth can append the CSV
     * export button to its content.
     */
    public UiKit.Section depthCard;
    public LinearLayout tabRow, historyList;
    /**
     * Compared against each Period.days to highlight one tab, and passed to buildSummary as the
     * comparison window. A tab shows as selected only when some period has exactly this value.
     */
    public int dayRange = 1;   // 变化对比默认 1 天

    public TextView reserve79auView, reserveUsdtView, priceView, liquidityView;

    public TextView todayView;   // LP 池今日变动行（嵌在 LP 池面板内）
    public LinearLayout extraContainer;   // LP 池面板下的附加详情区
    public TextView stakedAmountView, totalStakedView, stakeOrderCountView, stakedUsdView;
    public TextView vanguardAmountView, vanguardUsdView, operatorView, lockedView;
    public TextView treasuryAmountView, treasuryUsdView, pairAddressView;
    public TextView auPriceView, soldAmountView, totalAmountView;

    @Override
    public void buildContent() {
        // Sections are appended to contentLayout in the order they appear on screen, so reordering
        // these blocks reorders the page.
        contentLayout.addView(UiKit.createStatCard(context, "各池详情", "每个池子有多少 · 相比昨天变了多少"));

        // 各池每日变化：时段切换 + 变化对比列表
        UiKit.Section recap = UiKit.createCollapsibleRowWithInfo(context, "↕", "各池每日变化 · 时间对比",
                "选一个时间范围，看每个池子在这段时间里**变了多少**。\n\n"
                + "范围比数据库覆盖的时间还长时，界面会如实写明「实际只有 N 天」，不拿几天的数据冒充一个月。");
        // 时段 Tab
        tabRow = new LinearLayout(context);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        recap.content.addView(tabRow);

        historyList = UiKit.createColumn(context);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hlp.topMargin = dpToPx(6);
        // historyList is cleared and refilled on every renderHistory. tabRow sits above it and is
        // rebuilt alongside it.
        recap.content.addView(historyList, hlp);
        contentLayout.addView(recap.card);

        // 质押收益率与回流
        UiKit.Section sy = UiKit.createCollapsibleRowWithInfo(context, "◈", "质押收益率与回流",
                "收益率按**先锋池余额**分阶段动态调节，池子越少利率越低。\n\n"
                + "第四阶段（先锋池 < 1612.8 万 AU）百分比收益停止，改走算力挖矿模型。\n\n"
                + "⚠ 这些是项目方公布的模型，不是链上可验证的事实。本页按模型给出流向拆解；**天数只看实测**"
                + "（最近几天先锋池余额的实际变化），并标出实测与模型对不上的那部分差额。");

        // 质押流向拆解面板
        depthChart = new AuStakingPanel(context);
        // createContainer is attached here. The panel's later render calls fill it in place.
        sy.content.addView(depthChart.createContainer());
        contentLayout.addView(sy.card);

        // DEX 流动性池（PancakeSwap V2 · USDT/79AU）
        LinearLayout lpCard = UiKit.createPanel(context);
        lpCard.addView(UiKit.createSectionTitle(context, "DEX 流动性池（PancakeSwap V2 · USDT/79AU）"));
        reserve79auView = addValueRow(lpCard, "79AU", UiKit.textColor);
        reserveUsdtView = addValueRow(lpCard, "USDT", UiKit.textColor);
        lpCard.addView(UiKit.createLightDivider(context));
        priceView = addStatRow(lpCard, "池内价格", "—");
        liquidityView = addStatRow(lpCard, "流动性（≈2×USDT）", "—");
        lpCard.addView(UiKit.createLightDivider(context));
        // Starts as a placeholder; onDataUpdated replaces it with the daily summary or the dash
        // when poolFlows is null.
        todayView = UiKit.createTextView(context, "今日：—", 12, UiKit.textMutedColor, false);
        todayView.setLineSpacing(dpToPx(2), 1.0f);
        // 「今日」文字 + 「LP 加池面板  ›」入口——两段同一行，入口靠右；点开 LP 加池专项面板
        LinearLayout lpTodayRow = new LinearLayout(context);
        lpTodayRow.setOrientation(LinearLayout.HORIZONTAL);
        lpTodayRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        lpTodayRow.setMinimumHeight(dpToPx(48));   // 整行可点，给足触摸目标（≥48dp）
        // Zero width with weight 1 lets the summary take all remaining space, so the link is
        // pushed to the right edge.
        todayView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        lpTodayRow.addView(todayView);
        TextView lpPanelLink = UiKit.createTextView(context, "LP 加池面板  ›", 12,
                UiKit.infoColor, true);
        lpPanelLink.setPadding(dpToPx(8), dpToPx(10), dpToPx(2), dpToPx(10));
        lpTodayRow.addView(lpPanelLink);
        lpTodayRow.setClickable(true);
        lpTodayRow.setFocusable(true);
        lpTodayRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Passes null when app or app.market is not ready yet, leaving the dialog to
                // handle the no-data case.
                LpPanelBuilder.showPoolDialog(context, app != null && app.market != null ? app.market.poolFlows : null);
            }
        });
        lpCard.addView(lpTodayRow);
        // 附加详情区，onDataUpdated 时刷新
        extraContainer = UiKit.createColumn(context);
        extraContainer.setPadding(0, dpToPx(6), 0, 0);
        lpCard.addView(extraContainer);
        addExplorerRow(lpCard, "Pair 合约", ContractAddresses.lpAddress);
        contentLayout.addView(lpCard);

        // 主池深度与滑点（标题行内自带「导出 CSV」）
        UiKit.Section depthSection = UiKit.createCollapsibleRowWithInfo(context, "▤", "主池深度与滑点",
                "池子有多深，决定「多少量能拉动价格」。\n\n"
                + "卖出 X AU 会砸低多少、买入 X USDT 会拉高多少，都按恒定乘积 x·y=k **精确算**（含 3% 卖出税与 0.25% LP 费），不是线性近似。\n\n"
                + "⚠ 这里算的是**主池单池**的深度，不含其它流动性来源 —— 所以它是下限（真实滑点只会更小，如果还有别的流动性）。\n\n"
                + "为什么关心这个：主池越浅，同样一笔单边抽币对价格的冲击越大。");
        depthContainer = UiKit.createColumn(context);
        depthSection.content.addView(depthContainer);
        // Same Section as depthSection; the field lets refreshDepth add the export button after
        // the first data arrives.
        depthCard = depthSection;
        contentLayout.addView(depthSection.card);

        // 质押池
        UiKit.Section stakePool = UiKit.createCollapsibleRow(context, "质押池  Staking Pool",
                "totalStaked() 是质押池合约自报的在押总量，用来和它的代币余额做交叉验证 —— 两者不一致说明合约内部记账和实际持币对不上，值得警惕。\n\n"
                + "累计质押订单数是历史累计值（只增不减），不是当前有效订单数，所以它只能用来算「每天新增多少笔」。");
        // Large number; stakedUsdView under it carries the USD estimate from toUsdValue.
        stakedAmountView = UiKit.createNumericText(context, "—", UiKit.infoColor, 30);
        stakePool.content.addView(stakedAmountView);
        stakedUsdView = UiKit.createTextView(context, "—", 13, UiKit.textMutedColor, false);
        stakePool.content.addView(stakedUsdView);
        stakePool.content.addView(UiKit.createLightDivider(context));
        totalStakedView = addStatRow(stakePool.content, "totalStaked()", "—");
        stakeOrderCountView = addStatRow(stakePool.content, "累计质押订单数", "—");
        addExplorerRow(stakePool.content, "合约", ContractAddresses.stakingAddress);
        contentLayout.addView(stakePool.card);

        // 先锋池 / 算力挖矿池
        UiKit.Section vanguard = UiKit.createCollapsibleRow(context, "先锋池  Vanguard / Mine Pool",
                "operator() 是先锋池记录的操作方地址；locked() 是团队可切换的开关（需 OPERATOR_ROLE）。\n\n"
                + "实测两版实现合约的字节码里都没有与「锁定」有关的 revert 字符串或自定义错误，官方 App 也从不读取它 —— 因此无法证实它是否会在链上阻断用户操作，这里只如实显示链上取值。\n\n"
                + "这些属于合约内部细节，正常监控用不到，所以默认收起，需要核对时再展开。");
        vanguardAmountView = UiKit.createNumericText(context, "—", UiKit.infoColor, 30);
        vanguard.content.addView(vanguardAmountView);
        vanguardUsdView = UiKit.createTextView(context, "—", 13, UiKit.textMutedColor, false);
        vanguard.content.addView(vanguardUsdView);
        vanguard.content.addView(UiKit.createLightDivider(context));
        operatorView = addStatRow(vanguard.content, "operator()", "—");
        lockedView = addStatRow(vanguard.content, "locked()", "—");
        // Each explorer row shows an abbreviated address but opens the full address on click.
        addExplorerRow(vanguard.content, "合约", ContractAddresses.bridgeAddress);
        contentLayout.addView(vanguard.card);

        // 国库池
        LinearLayout treasuryCard = UiKit.createPanel(context);
        treasuryCard.addView(UiKit.createSectionTitle(context, "国库池  Treasury / Vault"));
        treasuryAmountView = UiKit.createNumericText(context, "—", UiKit.infoColor, 30);
        treasuryCard.addView(treasuryAmountView);
        treasuryUsdView = UiKit.createTextView(context, "—", 13, UiKit.textMutedColor, false);
        treasuryCard.addView(treasuryUsdView);
        treasuryCard.addView(UiKit.createLightDivider(context));
        pairAddressView = addStatRow(treasuryCard, "绑定主池 pairAddress()", "—");
        addExplorerRow(treasuryCard, "合约", ContractAddresses.burnAddress);
        contentLayout.addView(treasuryCard);

        // 79AU 代币
        LinearLayout tokenCard = UiKit.createPanel(context);
        tokenCard.addView(UiKit.createSectionTitle(context, "79AU 代币"));
        // 核心高亮数值
        tokenSupplyView = UiKit.createNumericText(context, "—", UiKit.accentColor, 32);
        tokenCard.addView(tokenSupplyView);
        tokenCard.addView(UiKit.createLightDivider(context));
        totalSupplyView = addStatRow(tokenCard, "当前总供应", "—");
        // 「已销毁」行可点，打开销毁与抛压弹窗；布局沿用数据行（key-value）
        LinearLayout burnedRowLayout = UiKit.createKeyValueRow(context, "已销毁 burnedSupply()", "—", UiKit.textColor);
        burnedRowLayout.setMinimumHeight(dpToPx(48));
        burnedRowLayout.setClickable(true);
        burnedRowLayout.setFocusable(true);
        burnedRowLayout.setContentDescription("查看销毁与抛压");
        burnedRowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any Throwable from the dialog is discarded, so a tap never propagates an
                    // error out of the click handler.
                    PoolReport.showDestructionDialog(context);
                }
                catch (Throwable ignored) {
                }
            }
        });
        tokenCard.addView(burnedRowLayout);
        // Relies on createKeyValueRow putting the value TextView at child index 1, the same
        // assumption addStatRow makes.
        burnedSupplyView = (TextView) burnedRowLayout.getChildAt(1);      // 数值文本
        maxSupplyView = addStatRow(tokenCard, "最大供应 MAX_SUPPLY()", "—");
        lockedRatioView = addStatRow(tokenCard, "四池 + 主池锁仓占比", "—");
        addExplorerRow(tokenCard, "代币合约", ContractAddresses.treasuryAddress);
        contentLayout.addView(tokenCard);

        // ICO 与生态
        LinearLayout ecoCard = UiKit.createPanel(context);
        ecoCard.addView(UiKit.createSectionTitle(context, "ICO 与生态规模"));
        auPriceView = addStatRow(ecoCard, "getAuPrice()", "—");
        soldAmountView = addStatRow(ecoCard, "已售 soldAmount()", "—");
        totalAmountView = addStatRow(ecoCard, "可售总额 totalAmount()", "—");
        ecoCard.addView(UiKit.createLightDivider(context));
        speakerCountView = addStatRow(ecoCard, "讲师数 getSpeakerCount()", "—");
        studioCountView = addStatRow(ecoCard, "工作室数 getStudioCount()", "—");
        addExplorerRow(ecoCard, "购买合约", ContractAddresses.reserveAddress);
        contentLayout.addView(ecoCard);
    }

    @Override
    public void onDataUpdated(TokenSnapshot s) {
        refreshDepth();
        renderHistory();
        refreshExtra();
        if (depthChart != null) {
            OrderSeries orders = app.unlockOrders;
            double w300 = 0.0;
            Map map;
            double beyond;
            // 按期限以 300 天为界分两组累加
            if (orders != null && !app.unlockOrders.isEmpty()) {
                map = app.unlockOrders.countByDuration();
                beyond = 0.0;
                // Each map value is a double array whose index 1 is summed. For example, entries
                // 180→[…,500], 300→[…,200], 360→[…,100] give w300 = 700 and beyond = 100, because
                // 300 itself counts on the lower side.
                for (Map.Entry pe : (Set<Map.Entry>) map.entrySet()) {
                    if (((Integer) pe.getKey()).intValue() <= 300) {
                        w300 += ((double[]) pe.getValue())[1];
                        continue;
                    }
                    beyond += ((double[]) pe.getValue())[1];
                }
            } else {
                map = null;
                w300 = 0.0;
                beyond = 0.0;
            }
            depthChart.render(s, w300, beyond, map);
        }

        // Both reserves share reserveReadOk, so one failed read hides both numbers together.
        setPlainAmount(reserve79auView, s.reserveAu, s.reserveReadOk);
        setPlainAmount(reserveUsdtView, s.reserveUsdt, s.reserveReadOk);
        // Six decimals with the CHINA locale; for example, a price of 0.0123 shows as "0.012300
        // USDT/AU".
        priceView.setText(String.format(Locale.CHINA, "%.6f USDT/AU", s.price));
        liquidityView.setText(UiKit.formatUsdAmount(s.reserveValueUsd));

        if (todayView != null) {
            PoolDailyStats ds = s.poolFlows;
            // toSummary text replaces the placeholder. The colour is reset each time from the
            // muted colour set in buildContent.
            todayView.setText(ds == null ? "今日：—" : ds.toSummary());
            todayView.setTextColor(UiKit.textColor);
        }

        setAmountWithUnit(stakedAmountView, s.stakePoolAu, s.stakeReadOk, " AU");
        stakedUsdView.setText("≈ " + UiKit.formatUsdAmount(s.toUsdValue(s.stakePoolAu)));
        setAmountWithUnit(totalStakedView, s.stakeTotalStaked, s.stakeReadOk, " AU");
        // The pattern passes through I18n.translate before formatting. The %,d grouping turns
        // 12345 into "12,345" followed by the translated unit.
        stakeOrderCountView.setText(String.format(Locale.CHINA, I18n.translate("%,d 笔"), s.stakeOrderCount.longValue()));

        setAmountWithUnit(vanguardAmountView, s.vanguardAu, s.vanguardReadOk, " AU");
        vanguardUsdView.setText("≈ " + UiKit.formatUsdAmount(s.toUsdValue(s.vanguardAu)));
        // A case-insensitive match of the operator against this fixed address switches the
        // operator text to the danger colour. Any other address or a null operator keeps the
        // normal colour.
        boolean knownBridge = s.vanguardOperator != null
                && s.vanguardOperator.equalsIgnoreCase("0x019bd8ed017d11af0eb24d28dcdd0f9930c85ca3");
        operatorView.setText(s.vanguardOperator == null ? "—" : HexWordUtils.abbreviateAddress(s.vanguardOperator));
        operatorView.setTextColor(knownBridge ? UiKit.dangerColor : UiKit.textColor);
        // Both states are spelled out, so the row never stays at its dash once data arrives. Only
        // true gets the accent colour.
        lockedView.setText(s.vanguardLocked ? "locked() = true（已锁定）" : "locked() = false（未锁定）");
        lockedView.setTextColor(s.vanguardLocked ? UiKit.accentColor : UiKit.textColor);

        // 国库池读数
        setAmountWithUnit(treasuryAmountView, s.treasuryAu, s.treasuryReadOk, " AU");
        treasuryUsdView.setText("≈ " + UiKit.formatUsdAmount(s.toUsdValue(s.treasuryAu)));
        // Always shows the configured LP address from ContractAddresses, not a value from the
        // snapshot.
        pairAddressView.setText(HexWordUtils.abbreviateAddress(ContractAddresses.lpAddress));
        // 代币面板
        tokenSupplyView.setText(UiKit.formatPercent(s.burnedPercent));
        setAmountWithUnit(totalSupplyView, s.totalSupply, s.supplyReadOk, " AU");
        setAmountWithUnit(burnedSupplyView, s.burnedSupply, s.supplyReadOk, " AU");
        setAmountWithUnit(maxSupplyView, s.maxSupply, s.supplyReadOk, " AU");
        lockedRatioView.setText(UiKit.formatPercent(s.allocatedPercent));

        auPriceView.setText(String.format(Locale.CHINA, "%.6f USDT/AU", s.icoPriceValue));
        setAmountWithUnit(soldAmountView, s.icoSold, s.icoReadOk, " AU");
        setAmountWithUnit(totalAmountView, s.icoTotal, s.icoReadOk, " AU");

        // Visibility is set before the text, so a failed read hides the row and leaves the
        // previous count untouched.
        speakerCountView.setVisibility(s.speakerReadOk ? View.VISIBLE : View.GONE);
        if (s.speakerReadOk) {
            speakerCountView.setText(s.speakerCount.toString());
        }

        studioCountView.setVisibility(s.studioReadOk ? View.VISIBLE : View.GONE);
        if (s.studioReadOk) {
            studioCountView.setText(s.studioCount.toString());
        }
    }

    /**
     * Returns the value TextView so the caller can update it later; the label stays fixed.
     */
    public final TextView addStatRow(LinearLayout parent, String label, String value) {
        LinearLayout row = UiKit.createKeyValueRow(context, label, value, UiKit.textColor);
        parent.addView(row);
        return (TextView) row.getChildAt(1);
    }

    /**
     * Lays out a large number followed by a small muted unit on one horizontal line. Only the
     * number view is returned.
     */
    public final TextView addValueRow(LinearLayout parent, String suffix, int color) {
        LinearLayout row = UiKit.createColumn(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dpToPx(3), 0, dpToPx(3));

        TextView value = UiKit.createNumericText(context, "—", color, 30);
        value.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        row.addView(value);

        TextView suffixView = UiKit.createTextView(context, "  " + suffix, 12, UiKit.textMutedColor, true);
        // Top padding pushes the small suffix down toward the baseline of the larger number beside
        // it.
        suffixView.setPadding(0, dpToPx(8), 0, 0);
        row.addView(suffixView);
        parent.addView(row);
        return value;
    }

    public final void addExplorerRow(LinearLayout parent, String label, final String address) {
        LinearLayout row = UiKit.createKeyValueRow(context, label, HexWordUtils.abbreviateAddress(address), UiKit.infoColor);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The full address goes into the explorer URL. A RuntimeException, such as no
                    // activity able to handle the view intent, is swallowed so the click does
                    // nothing.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://bscscan.com/address/" + address));
                    context.startActivity(intent);
                } catch (RuntimeException ignored) {
                }
            }
        });
        parent.addView(row);
    }

    /**
     * Treats value as an 18-decimal fixed-point integer. For example, 1500000000000000000 becomes
     * 1.5 before formatNumber and the unit are applied. A null view is ignored.
     */
    public final void setAmountWithUnit(TextView view, BigInteger value, boolean ok, String unit) {
        if (view == null) {
            return;
        }
        // When ok is false the view is hidden and keeps its old text and colour. A later
        // successful read makes it visible again with fresh text.
        view.setVisibility(ok ? View.VISIBLE : View.GONE);
        if (ok) {
            view.setText(UiKit.formatNumber(HexWordUtils.toScaledDouble(value, 18)) + unit);
            view.setTextColor(UiKit.textColor);
        }
    }

    public final void setPlainAmount(TextView view, BigInteger value, boolean ok) {
        // Same scaling and hide-on-failure rule, with no unit appended.
        setAmountWithUnit(view, value, ok, "");
    }

    /* ========== 变化对比 ========== */

    /** 变化行：变化 = 当前−基准 绝对数，「基准 → 当前」与变化分两行。 */
    public final LinearLayout buildDiffRow(ReportBuilder.Row r) {
        String valText; int valColor;
        // With no base value there is nothing to subtract, so only the current value is listed, in
        // the warning colour.
        if (r.isCurrentOnly()) {
            // 只有当前、没基准：原样列当前值不给变化
            valText = UiKit.formatMoneyCn(r.current) + "（无基准，不给变化）";
            valColor = UiKit.warnColor;
        } else {
            // A zero difference gets a "+" sign but the muted colour. For example, base 100 and
            // current 80 give diff −20, a "-20 AU" second line and the danger colour.
            double diff = r.current - r.base;
            // USDT rows format the absolute difference as a USD amount; AU rows use the Chinese
            // money format plus the AU unit.
            String diffText = r.isUsdt()
                    ? (diff >= 0 ? "+" : "-") + UiKit.formatUsdAmount(Math.abs(diff))
                    : (diff >= 0 ? "+" : "-") + UiKit.formatMoneyCn(Math.abs(diff)) + " AU";
            valText = UiKit.formatMoneyCn(r.base) + " → " + UiKit.formatMoneyCn(r.current) + "\n" + diffText;
            valColor = diff > 0 ? UiKit.successColor : (diff < 0 ? UiKit.dangerColor : UiKit.textMutedColor);
        }
        LinearLayout row = UiKit.createKeyValueRow(context, r.label, valText, valColor);
        android.view.View v = row.getChildAt(1);
        // The value text can span two lines, base → current and then the change, so its line
        // spacing is widened.
        if (v instanceof TextView) ((TextView) v).setLineSpacing(dpToPx(3), 1.0f);  // 换行的次级行 行距放大
        return row;
    }

    /** 历史优先取 historyDays，为空时回退 dailyBars。 */
    public final List getPoolHistory() {
        List h = MonitorSync.historyDays;
        // Falls back to dailyBars whenever historyDays is null or empty. The result can still be
        // null, which renderHistory checks.
        return h != null && !h.isEmpty() ? h : MonitorSync.dailyBars;
    }

    /** 按 MonitorSync 缓存的 depthRaw 渲染主池深度与滑点；数据缺失时隐藏。 */
    public final void refreshDepth() {
        if (depthContainer == null) return;
        // Captured once so this call renders a single consistent snapshot. The CSV source below
        // reads the latest cached depth when the export runs.
        final Object depth = MonitorSync.depthRaw;
        // When depth is marked missing, the container is emptied and hidden. This branch never
        // makes it visible again.
        if (MonitorSync.depthMissing) {
            depthContainer.removeAllViews();
            depthContainer.setVisibility(android.view.View.GONE);
            return;
        }
        PoolViews.renderPoolImpact(depthContainer, depth);
        // 导出 CSV 入口 → 收进主池深度卡（幂等：refreshDepth 每次 onDataUpdated 触发，只加一次）
        if (depthCard != null && depthCard.content.getChildCount() < 4) {
            depthCard.content.addView(PoolViews.createExportButton(context,
                    "79au_pool_depth", CsvWriter.formatDay(System.currentTimeMillis()), "79AU 主池深度与滑点",
                    new PoolViews.CsvRowSource() { @Override public CsvWriter rows() { return PoolViews.buildDepthCsv(MonitorSync.depthRaw); } }));
        }
    }

    /** 重绘时段快捷键 + 变化对比列表（AU 资产在上、DEX 流动性在下，中间分隔）。 */
    public final void renderHistory() {
        if (tabRow == null || historyList == null) return;
        tabRow.removeAllViews();
        // Tabs are recreated on every render, so the highlight follows the current dayRange. A
        // click stores the new range, then re-renders both tabs and list.
        for (final ReportBuilder.Period p : ReportBuilder.PERIODS) {
            android.view.View tab = UiKit.createTagView(context, p.label, p.days == dayRange);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dpToPx(8);
            tab.setLayoutParams(lp);
            tab.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(android.view.View v) { setDayRange(PoolsPage.this, p.days); refreshHistory(PoolsPage.this); }
            });
            tabRow.addView(tab);
        }
        historyList.removeAllViews();
        List bars = getPoolHistory();
        if (bars == null || bars.isEmpty()) { historyList.removeAllViews(); return; }
        // The summary covers the chosen window of day bars. An empty summary leaves the list blank
        // instead of showing a range line.
        ReportBuilder.Summary sum = ReportBuilder.buildSummary(bars, dayRange);
        if (sum.isEmpty()) { historyList.removeAllViews(); return; }
        // 实测跨度说明；1 天范围下若相邻记录有缺口则警告不是「昨天」的变化。
        StringBuilder span = new StringBuilder(sum.formatRange()).append("　（数据库里有 ").append(bars.size()).append(" 天记录）");
        // Applies only to the one-day range: if the gap between the compared records differs from
        // the span, the caption says this is not a change since yesterday and turns to the warning
        // colour.
        if (dayRange == 1 && sum.spanDays != sum.getSpanDays()) {
            span.append(" · ⚠ 跨 ").append(sum.spanDays).append(" 天（不是紧邻上一日，下面不是「昨天」的变化）");
        }
        historyList.addView(UiKit.createTextView(context, span.toString(), 11,
                (dayRange == 1 && sum.spanDays != sum.getSpanDays()) ? UiKit.warnColor : UiKit.textSubtleColor, false));
        // AU 资产在上，与 DEX 流动性之间加分隔线
        for (ReportBuilder.Row r : sum.auRows) if (!r.lacksCurrent()) historyList.addView(buildDiffRow(r));
        historyList.addView(UiKit.createLightDivider(context));
        // DEX 流动性
        for (ReportBuilder.Row r : sum.usdtRows) if (!r.lacksCurrent()) historyList.addView(buildDiffRow(r));
        // 尚未拉取更长历史时，提供拉取入口
        if (MonitorSync.historyDays == null || MonitorSync.historyDays.isEmpty()) {
            final TextView morePull = UiKit.createTextView(context, "拉取更长历史（" + dayRange + " 天以上）  ›",
                    13, UiKit.accentColor, true);
            morePull.setPadding(0, dpToPx(10), 0, 0);
            morePull.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(android.view.View v) {
                    morePull.setText("正在拉取…");
                    new Thread(new Runnable() {
                        @Override public void run() {
                            // Runs on a named background thread because the fetch of up to 400
                            // days blocks. The result is handed back through historyList.post so
                            // views are touched only on the UI thread.
                            final boolean ok = MonitorSync.fetchHistory(400);
                            final PoolsPage self = PoolsPage.this;
                            // If the list view is gone there is nowhere to post the update, so the
                            // result is dropped.
                            if (getHistoryList(self) == null) return;
                            getHistoryList(self).post(new Runnable() { @Override public void run() {
                                if (!ok) morePull.setText("拉取失败：" + (MonitorSync.historyError == null ? "未知原因" : MonitorSync.historyError)
                                        + " —— 点此重新获取");
                                else morePull.setText("已拉取更长历史  ›");
                                // Re-rendering rebuilds the whole list, so the comparison uses
                                // whichever history getPoolHistory now prefers. After a failure it
                                // would replace the link and its failure text, so it is skipped.
                                if (ok) refreshHistory(self);   // 重算变化对比
                            } });
                        }
                    }, "au79-pools-history").start();
                }
            });
            historyList.addView(morePull);
        }
    }

    /**
     * Static accessor used from inside the nested Runnable to reach the page's list.
     */
    public static LinearLayout getHistoryList(PoolsPage self) { return self.historyList; }

    /** 重建 LP 池面板下的附加详情区。 */
    public final void refreshExtra() {
        // Removes the previous detail view first, so repeated updates never stack copies. A null
        // from createDefault leaves the area empty.
        if (extraContainer == null) return;
        extraContainer.removeAllViews();
        android.view.View v = PoolStatusView.createDefault(context);
        if (v != null) extraContainer.addView(v);
    }

    /**
     * Only writes the field; the caller must follow with refreshHistory for the tabs and list to
     * change.
     */
    public static void setDayRange(PoolsPage self, int d) { self.dayRange = d; }
    public static void refreshHistory(PoolsPage self) { self.renderHistory(); }
}
