/*
 * Holds the fixed Chinese labels for the pool flow and burn report, and static helpers that build
 * amount, percentage and formula lines from nullable Doubles. Every helper passes its numbers
 * through formatAmount or formatPercent. So a missing or unusable value always shows as the em
 * dash placeholder instead of a number. All formatting uses the China locale, which gives comma
 * thousands separators and a dot decimal point. The class is abstract and has only static members,
 * so callers use it without creating instances.
 */
package app.core2;

import java.util.Locale;

public abstract class PoolReportText {

    // ---- 基础文案 ----

    /** 没读到 / 重试 / 限流 等状态文案 */
    public static final String[] statusTexts = {
        "未读到",
        "没读到",
        "重试",
        "限流",
        "老服务端",
        "ohlc",
        "网络不可达",
        "同步超时",
        "其余数据",
    };

    /** 数据可能不是最新提示 */
    public static final String[] staleDataHint = {
        "数据可能不是最新 · 点更新重试",
    };

    /** 净流量表头 */
    public static final String[] flowHeaders = {
        "日期",
        "发出",
        "回流",
        "净变化",
    };

    /** 销毁报告表头 */
    public static final String[] burnHeaders = {
        "日期",
        "销毁",
        "反推抛压",
    };

    /** 报告页文案（标题、说明、表头、按钮等） */
    public static final String[] glossaryLines = {
        "先锋池收支",
        "销毁与抛压",
        "\u2460 今天发出去多少（含销毁）",
        "\u2461 今天回流多少",
        "\u2462 净变化 = 回流 \u2212 发出",
        "\u2463 最近 7 天",
        "今日领取（来自先锋池）",
        "领取 = 先锋池转给个人地址的全部（链上实测；由用户自行触发）",
        "发给层级 / 社区",
        "其他去向（→ 质押池）",
        "销毁（先锋池 → 零地址）",
        "回流 = 转入先锋池的全部（链上实测，不是按 60% 推算）",
        "先锋池今天在变大（回流多于发出）",
        "先锋池今天在变小（发出多于回流）",
        "上列四项相加 = 发出 ",
        "上列三项相加 = 发出 ",
        "今日回流率 ",
        "（设计 60%）",
        "回流率 = 先锋池收到 ÷ 纯卖出（不含复投）；设计 60%",
        "= 先锋池收到 ÷ 纯卖出",
        "inflow / pureSell（不含复投）",
        "今日",
        "昨日",
        "前日",
        "7 日均",
        "30 日均",
        "设计 60%",
        "达成率",
        "（进行中）",
        "（%d/%d 天有数据）",
        "均值 = 窗口内 Σ回流 ÷ Σ卖出（只用完整日，执行中的当天不进）",
        "达成率 = 今日（数据日）回流率 ÷ 设计 60%",
        "进行中",
        "日期",
        "发出",
        "回流",
        "净变化",
        "口径：发出 = 从先锋池转出的全部（含层级 / 个人地址 / 销毁 / 其他去向）；领取 = 转给个人地址的全部（链上实测；由用户自行触发）；回流 = 转入先锋池的全部。\n净变化 = 回流 − 发出。按 UTC+8 自然日切分，当天为 00:00 至数据时刻。金额单位 AU。",
        "\u2460 今日销毁量",
        "\u2461 对比（今天 vs 昨天 / 7 天前 / 30 天前）",
        "\u2462 反推抛压（反推，不是实测）",
        "\u2463 比例",
        "\u2464 最近 7 天",
        "先锋池灼烧（封顶燃烧）",
        "卖单销毁（3% 那部分）",
        "其他（未分类）",
        "昨天",
        "7 天前",
        "30 天前",
        "反推抛压 ÷ 当日新质押量",
        "反推抛压 ÷ 当日领取",
        "当日新质押",
        "当日领取（来自先锋池）",
        "⚠ 这是【反推】：用 3% 卖出税倒推卖出量，不是链上逐笔实测；不含 OTC / CEX / 私下转账。",
        "销毁",
        "反推抛压",
        "口径：销毁 = 链上实测，先锋池 → 零地址的全部转账（UTC+8 自然日）。\n卖单销毁 = 当日 DEX 卖出（税后进池）÷ 0.97 × 3%；先锋池灼烧 = 销毁总量 − 卖单销毁。\n反推抛压 = 卖单销毁 ÷ 3% ——【反推】，不是链上实测。金额单位 AU。",
        "数据日 ",
        "（UTC+8）",
        " · 截至 ",
        " · 服务端正在重算，这是上一份",
        "卖单销毁 = 今日 DEX 卖出 ",
        " AU ÷ 0.97 × 3%（÷0.97 = 把税后进池量还原成税前卖出量）",
        "= 卖单销毁 ",
        " AU ÷ 3%",
        "—",
        "更新",
        "关闭",
        "取数中…",
        "已同步",
        "同步失败",
        "数据可能不是最新 · 点更新重试",
    };

    // ---- 格式化方法 ----

    /** 格式化金额 */
    public static String formatAmount(Double value) {
        // Null, NaN and both infinities are all turned into the em dash, so the report never
        // prints them as if they were amounts.
        if (value == null || Double.isNaN(value) || Double.isInfinite(value)) {
            return "\u2014";
        }
        // Always two decimals with grouping, e.g. 1234567.891 renders as "1,234,567.89".
        return String.format(Locale.CHINA, "%,.2f", value);
    }

    /** 格式化百分比 */
    public static String formatPercent(Double value) {
        // Uses the same guard as formatAmount, so any unusable rate shows as the em dash.
        if (value == null || Double.isNaN(value) || Double.isInfinite(value)) {
            return "\u2014";
        }
        // The value is taken as already being in percent units and is not multiplied by 100, e.g.
        // 60.5 becomes "60.50%"; the doubled percent sign emits one literal "%".
        return String.format(Locale.CHINA, "%.2f%%", value);
    }

    /** 达成率文本（60% 设计目标） */
    public static String achievementText(Double rate, Double sellAmount, String dataDate) {
        StringBuilder sb = new StringBuilder();
        sb.append("设计 60%");
        sb.append(" \u00b7 ");
        sb.append("达成率");
        sb.append(" ");
        // Null, NaN and infinite rates take the dash branch, and the bracketed formula after the
        // rate is appended only when a usable rate exists.
        if (rate == null || Double.isNaN(rate) || Double.isInfinite(rate)) {
            sb.append("\u2014");
        } else {
            sb.append(String.format(Locale.CHINA, "%.2f%%", rate));
            sb.append("\uFF08= ");
            sb.append("今日");
            sb.append(" ");
            // The data date is cut to month-day by shortDate, and a null date shows the dash
            // instead.
            sb.append(dataDate != null ? shortDate(dataDate) : "\u2014");
            sb.append(" ");
            sb.append(formatPercent(sellAmount));
            sb.append(" \u00f7 60%\uFF09");
        }
        return sb.toString();
    }

    /** 每日回流率公式 */
    public static String dailyRateFormula(Double rate, String dataDate) {
        // A null dataDate shows the dash, and the rate goes through formatPercent, so a missing
        // rate also shows as the dash rather than failing.
        return "= 今日 " + (dataDate == null ? "\u2014" : shortDate(dataDate)) + " " +
               formatPercent(rate) + " \u00f7 设计 60%";
    }

    /** 汇总行文本 */
    public static String summaryLine(String label, Double rate, String start, String end, int withData, int days) {
        StringBuilder sb = new StringBuilder();
        sb.append(label);
        sb.append(" ");
        sb.append(formatPercent(rate));
        // A range is appended only when both ends are known; a one-day window where start equals
        // end prints a single date instead of "d~d".
        if (start != null && end != null) {
            sb.append(" \u00b7 ");
            sb.append(start);
            if (!start.equals(end)) {
                sb.append("~");
                sb.append(end);
            }
        }
        // The coverage suffix appears only for a positive window length, e.g. withData 5 and days
        // 7 append "（5/7 天有数据）"; withData is not compared with days.
        if (days > 0) {
            sb.append(String.format(Locale.CHINA, "\uFF08%d/%d 天有数据\uFF09", withData, days));
        }
        return sb.toString();
    }

    /** 标签 + 比率文本 */
    public static String labelWithRate(String label, Double rate, String rangeLabel, boolean pending) {
        StringBuilder sb = new StringBuilder();
        sb.append(label);
        sb.append(" ");
        sb.append(formatPercent(rate));
        // A null or empty range label is skipped along with its separator, so no dangling dot
        // appears.
        if (rangeLabel != null && !rangeLabel.isEmpty()) {
            sb.append(" \u00b7 ");
            sb.append(rangeLabel);
        }
        // pending adds the full-width bracketed in-progress suffix for a window whose day is not
        // finished.
        if (pending) {
            sb.append("\uFF08进行中\uFF09");
        }
        return sb.toString();
    }

    /** 回流率公式（inflow / pureSell 不含复投） */
    public static String inflowFormula(String poolRangeLabel) {
        StringBuilder sb = new StringBuilder();
        sb.append("= 先锋池收到 \u00f7 纯卖出 \u00b7 ");
        // When no pool range label is given, the generic inflow / pureSell wording is used
        // instead.
        sb.append(poolRangeLabel != null && !poolRangeLabel.isEmpty() ? poolRangeLabel : "inflow / pureSell（不含复投）");
        return sb.toString();
    }

    /** 池级公式 */
    public static String poolFormula(Double inflow, Double pureSell) {
        // Both amounts go through formatAmount, e.g. inflow 600 and pureSell 1000 give "= 先锋池收到
        // 600.00 ÷ 纯卖出 1,000.00 AU"; a missing side prints the dash.
        return "= 先锋池收到 " + formatAmount(inflow) + " \u00f7 纯卖出 " + formatAmount(pureSell) + " AU";
    }

    /** 累计公式（用于汇总行） */
    public static String cumulativeFormula(Double totalInflow, Double totalPureSell, int days) {
        // The day-count suffix is added only when days is positive; zero or negative days leave it
        // empty.
        String daysStr = days > 0 ? String.format(Locale.CHINA, "\uFF08%d 天\uFF09", days) : "";
        return "= \u03a3先锋池收到 " + formatAmount(totalInflow) + " \u00f7 \u03a3纯卖出 " + formatAmount(totalPureSell) + " AU" + daysStr;
    }

    /** 短日期（从 YYYY-MM-DD 取 MM-DD） */
    public static String shortDate(String date) {
        // Strings shorter than ten characters are returned as they are, and null becomes the dash,
        // so only full YYYY-MM-DD style input is shortened.
        if (date == null || date.length() < 10) {
            return date == null ? "\u2014" : date;
        }
        // Drops the first five characters (year and hyphen) and keeps MM-DD plus anything after
        // it.
        return date.substring(5);
    }
}
