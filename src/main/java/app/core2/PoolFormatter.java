/*
 * Turns daily pool statistics (PoolDailyStats, PoolFlowReport, DexStats.Summary) into the Chinese
 * display strings and table cells of a liquidity panel, using only static helpers. Net flow is
 * built up in layers: netDifference takes the server's net figure when it exists, and otherwise
 * subtracts expectedU (outflow) from actualUChange (inflow). Each of those also prefers a server
 * total and falls back to fields on the day or to a price estimate. A missing input never throws;
 * it comes out as the "—" placeholder. All numbers are formatted with Locale.CHINA, which gives
 * comma grouping and a period as the decimal point.
 */
package app.core2;

import java.util.Locale;

public abstract class PoolFormatter {

    public static final String[] STATUS_LABELS = new String[]{"未读到", "没读到", "重试", "限流", "老服务端", "ohlc", "网络不可达", "同步超时", "其余数据"};

    /**
     * There are six headers, the same count and order as the cells toTableRow returns.
     */
    public static final String[] COLUMN_HEADERS = new String[]{"日期", "复投笔", "加池AU", "加池U", "撤池AU", "U净流入"};

    /**
     * UI_TEXTS copies entries of COLUMN_HEADERS, so it must stay declared after it, since a
     * forward reference would not compile. Several literals here are repeated inline by the
     * methods below, so editing one copy does not change the other.
     */
    public static final String[] UI_TEXTS = new String[]{"LP 加池 · 市场信心", "今天谁在加池 · 三种方式分开 · U 进出对比", "查看  ›", "LP 加池 · 市场信心", "更新", "关闭", "取数中…", "① 今日 LP 加池", " AU", " U", "新钱加池（首次加池）", "存量复投（卖一半再加池）", "买入加池 zap-in（买一半再加）", "（换回+加池）", "三类合计 · 带进 U ", "笔数＝同一笔交易算一笔；新钱加池的笔数服务端未单列 →「—」。\n存量复投的 U 是「卖出换回 + 加池带进」两段合计（一进一出）；③ 里卖出算流出、加池算流入，两边都算，所以净额不受影响。", "② 今日撤池", "撤池＝Burn（把流动性从池子里拿走）；笔数服务端未单列 →「—」。", "撤走 U ", " · 笔数 ", "③ U 的进出对比", "流入 · 买入支付的 U + 加池带进的 U", "流出 · 卖出换走的 U + 撤池带走的 U", "差额 · 净流入", "差额 · 净流出", "差额 · 进出持平", "流入 = ① 买入 AU 支付的 U + ② 加池带进的 U（新钱 / 存量复投 / 买入加池）。\n流出 = ③ 卖出 AU 换走的 U + ④ 撤池带走的 U。\n净 = 流入 − 流出；复投「先卖一半再加池」两边都算（卖出算流出、加池算流入），只算一边会让净额系统性偏移。U 全是事件里的原生金额，不再用 AU × 价折算。", "对账 · 池子 U 实际变化", "（当日余额 − 前一日余额）", " · 与净额同号，偏差 %s%%", " · 偏差 %s%% ≠ 净额（口径不符，见顶部提示）", " · 前一日无余额记录，无法对账", "④ 最近 7 天", COLUMN_HEADERS[0], COLUMN_HEADERS[1], COLUMN_HEADERS[2], COLUMN_HEADERS[3], COLUMN_HEADERS[4], COLUMN_HEADERS[5], "池子在变厚 · 信心增强", "近 7 天 AU 储备 +%s AU（+%s%%）", "口径：DEX 主池的 AU 储备（pair 的 token1 余额），%s → %s 的 daily.json dexAu。", "数据日 ", "（UTC+8）", " · 截至 ", " · 窗口内 ", "口径：加池＝Mint 进池（新钱 / 存量复投 / 买入加池 三类分开）· 撤池＝Burn · U 流入＝买入支付的 U + 加池带进的 U · U 流出＝卖出换走的 U + 撤池带走的 U（四路，全是事件原生金额）· 净额逐日与池子 U 余额的实际变化对账，偏差超 10% 在面板顶部提示 · 「—」＝该口径没有数字", "—", "⚠ 同步失败 · ", " —— 下面显示的是上一次成功取到的缓存，不是刚拿到的。", "⚠ 这不是今天的数据：数据日 %1$s，今天是 %2$s —— 服务端还没同步上有数据的那一天，或这次请求没取到。", "这一格是「—」：服务端这次没有返回可用的数据（不是 0）。打开面板会自动再取一次；连不上或解析不出内容时，顶部会标「同步失败 · HH:mm」。"};

    /**
     * Example: with no usdtNet, usdtIn 1200 and usdtOut 900 give +300. If either side is null the
     * result is null, which shows as "—".
     */
    public static Double netDifference(PoolDailyStats day, Double price) {
        if (day == null) {
            return null;
        }
        if (day.usdtNet != null) {
            return day.usdtNet;
        }
        Double actual = actualUChange(day);
        Double expected = expectedU(day, price);
        if (actual == null || expected == null) {
            return null;
        }
        return actual - expected;
    }

    public static String diffLabel(PoolDailyStats day, Double price) {
        Double diff = netDifference(day, price);
        if (diff == null) {
            return "—";
        }
        // Any difference smaller than 0.005 rounds to 0.00 at two decimals, so the label matches
        // the shown amount. For example, 0.004 is labelled flat and displayed as "+0.00".
        if (Math.abs(diff) < 0.005) {
            return "差额 · 进出持平";
        }
        return diff > 0 ? "差额 · 净流入" : "差额 · 净流出";
    }

    public static String diffText(PoolDailyStats day, Double price) {
        Double diff = netDifference(day, price);
        if (diff == null) {
            return "—";
        }
        return formatSignedAmount(diff) + " U";
    }

    /**
     * When usdtOut is absent, sold AU times the price plus removeUsdt is used, with a null
     * removeUsdt counted as 0. For example, 100 AU at 2.5 plus 40 gives 290. Without sold AU or a
     * price the result is null even if removeUsdt exists.
     */
    public static Double expectedU(PoolDailyStats day, Double price) {
        if (day == null) {
            return null;
        }
        if (day.usdtOut != null) {
            return day.usdtOut;
        }
        Double swap = convertAuToU(day, price);
        if (swap == null) {
            return null;
        }
        return swap + nullToZero(day.removeUsdt);
    }

    public static String outflowDescription(PoolDailyStats day, Double price) {
        if (day == null || !day.hasData) {
            return "—";
        }
        Double total = expectedU(day, price);
        if (total == null) {
            return "—";
        }
        // The exact breakdown is shown only when all three server fields are present. Otherwise
        // the text is marked "≈" and describes the AU-based estimate.
        if (day.usdtOut != null && day.usdtOutSell != null && day.usdtOutRemove != null) {
            return formatAmount(total) + " U（卖出 " + formatAmount(day.usdtOutSell) + " + 撤池 " + formatAmount(day.usdtOutRemove) + "）";
        }
        return "≈ " + formatAmount(total) + " U（卖出 " + formatAmount(day.tradeSellAu) + " AU × 当日价）";
    }

    public static Double addPoolAu(PoolDailyStats day) {
        return day == null ? null : day.totalLiquidityAu();
    }

    public static Double removePoolAu(PoolDailyStats day) {
        return day == null ? null : day.totalLiquidityUsdt();
    }

    public static String formatAmount(Double value) {
        if (value == null) {
            return "—";
        }
        // Example: 1234567.891 becomes "1,234,567.89".
        return String.format(Locale.CHINA, "%,.2f", value);
    }

    /**
     * Units are chosen by absolute value and the sign is kept. For example, 123456 gives "12.35
     * 万", -250000000 gives "-2.50 亿", and anything under 10,000 gets plain grouping.
     */
    public static String formatCompact(Double value) {
        if (value == null) {
            return "—";
        }
        double abs = Math.abs(value);
        if (abs >= 100_000_000d) {
            return String.format(Locale.CHINA, "%.2f 亿", value / 100_000_000d);
        }
        if (abs >= 10_000d) {
            return String.format(Locale.CHINA, "%.2f 万", value / 10_000d);
        }
        return String.format(Locale.CHINA, "%,.2f", value);
    }

    public static String formatCount(Long count) {
        if (count == null) {
            return "—";
        }
        return String.format(Locale.CHINA, "%,d", count);
    }

    public static String formatClock(long seconds) {
        // Adding 28,800 seconds (8 hours) moves epoch seconds to UTC+8. floorMod keeps negative
        // inputs within 0..86399. For example, 0 gives "08:00".
        long shifted = Math.floorMod(seconds + 28_800L, 86_400L);
        return String.format(Locale.CHINA, "%02d:%02d", shifted / 3_600L, (shifted % 3_600L) / 60L);
    }

    public static double nullToZero(Double value) {
        return value == null ? 0.0d : value;
    }

    /**
     * The day's own price wins over the caller's fallback, and if both are null the result is
     * null.
     */
    public static Double resolvePrice(PoolDailyStats day, Double fallbackUsdtPerAu) {
        Double dailyPrice = day == null ? null : day.usdtPerAu();
        return dailyPrice != null ? dailyPrice : fallbackUsdtPerAu;
    }

    public static Double convertAuToU(PoolDailyStats day, Double usdtPerAu) {
        if (day == null || day.tradeSellAu == null) {
            return null;
        }
        Double price = resolvePrice(day, usdtPerAu);
        return price == null ? null : day.tradeSellAu * price;
    }

    public static String formatSignedAmount(Double value) {
        if (value == null) {
            return "—";
        }
        // The minus sign is U+2212, not a hyphen. Zero, including -0.0, gets "+".
        String sign = value >= 0 ? "+" : "−";
        return sign + String.format(Locale.CHINA, "%,.2f", Math.abs(value));
    }

    public static String staleDataWarning(String dataDay, String today) {
        // Null arguments become "—" so both placeholders are always filled.
        return String.format(Locale.CHINA, "⚠ 这不是今天的数据：数据日 %1$s，今天是 %2$s —— 服务端还没同步上有数据的那一天，或这次请求没取到。", dataDay == null ? "—" : dataDay, today == null ? "—" : today);
    }

    public static String syncFailedWarning(String reason) {
        return "⚠ 同步失败 · " + (reason == null ? "—" : reason) + " —— 下面显示的是上一次成功取到的缓存，不是刚拿到的。";
    }

    /**
     * report.days must be non-null. An asOf of 0 or less means there is no timestamp and the clock
     * part is left out. The window count appears only when the report covers at least two days.
     */
    public static String describeDataWindow(PoolFlowReport report) {
        if (report == null) {
            return "—";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("数据日 ").append(report.dataDate == null ? "—" : report.dataDate).append("（UTC+8）");
        if (report.asOf > 0) {
            builder.append(" · 截至 ").append(formatClock(report.asOf));
        }
        if (report.days.size() >= 2) {
            builder.append(" · 窗口内 ").append(report.days.size()).append(" 天");
        }
        return builder.toString();
    }

    public static String reserveGainNote(DexStats.Summary dex) {
        if (dex == null || !dex.isRising()) {
            return "—";
        }
        // changePercent is printed as given before the percent sign, unlike usdtPct in
        // balanceCheckNote, which is multiplied by 100.
        return String.format(Locale.CHINA, "近 7 天 AU 储备 +%s AU（+%s%%）", formatAmount(dex.change), String.format(Locale.CHINA, "%,.2f", dex.changePercent));
    }

    /**
     * Always returns six cells. The date keeps its last five characters, so a yyyy-MM-dd string
     * keeps MM-dd. A day without data keeps its date and gets dashes everywhere else.
     */
    public static String[] toTableRow(PoolDailyStats day, Double price) {
        if (day == null || day.date == null) {
            return new String[]{"—", "—", "—", "—", "—", "—"};
        }
        String shortDate = day.date.length() > 5 ? day.date.substring(day.date.length() - 5) : day.date;
        if (!day.hasData) {
            return new String[]{shortDate, "—", "—", "—", "—", "—"};
        }
        Double net = netDifference(day, price);
        // formatCompact is given the absolute value so that it adds no hyphen of its own next to
        // the explicit sign. For example, -15000 becomes "−1.50 万".
        String diffCell = net == null ? "—" : (net >= 0 ? "+" : "−") + formatCompact(Math.abs(net));
        return new String[]{shortDate, formatCount(day.recycleCount), formatCompact(addPoolAu(day)), formatCompact(removePoolAu(day)), formatCompact(day.removeAu), diffCell};
    }

    public static String reinvestSummary(PoolDailyStats day) {
        if (day == null || !day.hasData) {
            return "—";
        }
        // The count is a literal dash because the day carries no count for this category.
        return "— 笔 · " + formatAmount(day.addLiquidityAu) + " AU · " + formatAmount(day.addLiquidityUsdt) + " U";
    }

    public static String swapMintSummary(PoolDailyStats day) {
        if (day == null || !day.hasData) {
            return "—";
        }
        // The quantities come from the recycleSell fields, so this line covers mints preceded by a
        // sale.
        return formatCount(day.recycleSellCount) + " 笔 · " + formatAmount(day.recycleSellAu) + " AU · " + formatAmount(day.recycleSellUsdt) + " U（换回+加池）";
    }

    public static String directMintSummary(PoolDailyStats day) {
        if (day == null || !day.hasData) {
            return "—";
        }
        return formatCount(day.recycleBuyCount) + " 笔 · " + formatAmount(day.recycleBuyAu) + " AU · " + formatAmount(day.recycleBuyUsdt) + " U";
    }

    public static String triMixSummary(PoolDailyStats day) {
        if (day == null || !day.hasData) {
            return "—";
        }
        return "三类合计 · 带进 U " + formatAmount(removePoolAu(day)) + " · 复投 " + formatCount(day.recycleCount) + " 笔";
    }

    public static Double getEndBalance(PoolDailyStats day) {
        return day == null ? null : day.usdtActual;
    }

    public static String formatEndBalance(PoolDailyStats day) {
        Double balance = getEndBalance(day);
        // The balance goes through the signed formatter, so a positive balance shows a leading
        // "+".
        return balance == null ? "—" : formatSignedAmount(balance) + " U";
    }

    public static String balanceCheckNote(PoolDailyStats day) {
        // A missing balance and a missing percentage both produce the same "no previous-day
        // record" note.
        if (day == null || day.usdtActual == null) {
            return " · 前一日无余额记录，无法对账";
        }
        Double pct = day.usdtPct;
        if (pct == null) {
            return " · 前一日无余额记录，无法对账";
        }
        // usdtPct is a fraction, so 0.034 prints as "3.40".
        String pctText = String.format(Locale.CHINA, "%,.2f", pct * 100);
        // Only an explicit FALSE shows the mismatch text; a null usdtOk is treated as agreement.
        if (Boolean.FALSE.equals(day.usdtOk)) {
            return String.format(Locale.CHINA, " · 偏差 %s%% ≠ 净额（口径不符，见顶部提示）", pctText);
        }
        return String.format(Locale.CHINA, " · 与净额同号，偏差 %s%%", pctText);
    }

    public static Double actualUChange(PoolDailyStats day) {
        if (day == null) {
            return null;
        }
        // The server inflow total is preferred; without it the day's total liquidity in U is used.
        if (day.usdtIn != null) {
            return day.usdtIn;
        }
        return day.totalLiquidityUsdt();
    }

    public static String buyInSummary(PoolDailyStats day) {
        if (day == null || !day.hasData) {
            return "—";
        }
        Double total = actualUChange(day);
        if (total == null) {
            return "—";
        }
        // Both parts must be present to show the breakdown; otherwise only the total is printed.
        if (day.usdtInBuy == null || day.usdtInAdd == null) {
            return formatAmount(total) + " U";
        }
        return formatAmount(total) + " U（买入 " + formatAmount(day.usdtInBuy) + " + 加池 " + formatAmount(day.usdtInAdd) + "）";
    }

    public static String withdrawSummary(PoolDailyStats day) {
        if (day == null || !day.hasData) {
            return "—";
        }
        return "撤走 U " + formatAmount(day.removeUsdt) + " · 笔数 —";
    }

    public static String dexReserveNote(DexStats.Summary dex) {
        // Nothing is shown unless the reserve reports a date range, so both dates are filled in.
        if (dex == null || !dex.isComplete()) {
            return "—";
        }
        return String.format(Locale.CHINA, "口径：DEX 主池的 AU 储备（pair 的 token1 余额），%s → %s 的 daily.json dexAu。", dex.startDate, dex.endDate);
    }
}
