/*
 * Turns the server's per-day records into a comparison of today's key metrics against either
 * yesterday or the same weekday a week earlier, and writes that comparison out as CSV. build
 * parses the raw daily maps and sorts them through toRecords. It then indexes the records by day
 * start, takes the last record as today, looks up the days exactly one and seven days earlier, and
 * adds one MetricDelta row per metric measured against yesterday. buildReport reads those rows;
 * for the last-week baseline it rebuilds each row from lastWeek through baselineValue, so build
 * must run first. Missing values travel as null end to end and are rendered as text, never as
 * zero.
 */
package app.core2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 关键指标三期对照报告（今天 / 昨天 / 上周同日）。
 * <p>
 * 数据来源：服务端同步接口 /sync 返回的 daily 序列。
 * <p>
 * 两条规矩：
 * 1) 昨天/上周同日缺数据 —— 清楚标“暂无数据”，不当作 0。
 * 2) 变化率在基数为 0 或数据缺失时为空，绝不出现未格式化的无限值 / NaN。
 * 使用方式：
 * MetricsReport report = MetricsReport.build(daily, latestStats);
 * CsvWriter csv = report.buildReport(Baseline.YESTERDAY);        // → 三期对照 CSV 正文
 */
public final class MetricsReport {

    /**
     * 对照基准。
     */
    public enum Baseline {
        YESTERDAY, LAST_WEEK;

        /**
         * Returns a new array on each call, so a caller may modify it without affecting later
         * calls.
         */
        public static Baseline[] all() {
            return new Baseline[]{YESTERDAY, LAST_WEEK};
        }
    }

    /**
     * Set only by build, to the last record after sorting by day; stays null when there are no
     * records, and then rows is empty.
     */
    public DailyStats latest;    // 今天
    /**
     * Found by exact day key, so a record whose day is not exactly 86400 seconds before latest.day
     * leaves this null.
     */
    public DailyStats yesterday;      // 昨天（自然日 - 1）
    public DailyStats lastWeek;       // 上周同日（自然日 - 7）
    /**
     * Filled in build; buildReport writes every message as a trailing CSV comment, whichever
     * baseline is chosen.
     */
    public final java.util.List warnings = new ArrayList<String>();
    /**
     * Rows in the order build adds them, always measured against yesterday; sortedByChange returns
     * a reordered copy and leaves this list unchanged.
     */
    public final java.util.List rows = new ArrayList<MetricDelta>();
    public int dayCount;         // 逐日记录总天数

    /**
     * One metric's comparison row; computeDelta fills delta, deltaPct and the note fields from
     * todayValue and baseValue.
     */
    public static final class MetricDelta {
        public String metric;          // 指标名（中文列头）
        public String unit = "";       // 单位："AU" / "USDT" / "USDT/AU" / "笔"

        public String group = "";       // 分组：价格 / 池子 / 成交 / 供给 / 质押
        public Double todayValue;    // 今日值；null=服务端未返回该字段
        public Double baseValue;     // 基准值（昨天或上周同日）；null=那天根本没有记录
        public String todayDate;       // 今日日期 yyyy-MM-dd；null=没数据
        public String baseDate;        // 基准日期 yyyy-MM-dd；null=没数据
        public Double delta;      // = today - base；任一为 null 时无意义
        public Double deltaPct;        // = delta/base*100；null 表示无法计算（基数 0 或缺数据）
        public String missingNote;     // 为何标“暂无数据”（null 时写默认文案）
        public String zeroBaseNote;    // 基数 0 时的说明

        /**
         * 本行标“暂无数据”：今日 或 基准 任一为 null 即缺数据（不是 0）。
         */
        public boolean isMissing() {
            return todayValue == null || baseValue == null;
        }

        /**
         * 变化率文案：缺数据写“暂无数据”，无法计算写“无法计算”。
         */
        public String formatPct() {
            // Example: today 110 against base 100 gives deltaPct 10.0 and the text "+10.00%"; the
            // sign is always printed.
            if (isMissing()) return "暂无数据";
            if (deltaPct == null) return "无法计算";
            return String.format(Locale.CHINA, "%+.2f%%", deltaPct);
        }

        /**
         * 绝对变化文案（笔数写整数，其余 4 位小数）。
         */
        public String formatDelta() {
            if (isMissing()) return "暂无数据";
            if (delta == null) return "无法计算";
            double d = delta;
            // Counts are rounded to whole numbers, so a delta of 2.6 prints as "+3 笔" and -2.5 as
            // "-2 笔", because Math.round rounds halves upward.
            if ("笔".equals(unit)) return String.format(Locale.CHINA, "%+,d 笔", Math.round(d));
            // Differs from the default branch only in leaving out thousands grouping.
            if ("倍".equals(unit)) return String.format(Locale.CHINA, "%+.4f 倍", delta);
            return String.format(Locale.CHINA, "%+,.4f %s", delta, unit);
        }

        /**
         * 今日数值文案（笔数写整数，其余 4 位小数）。
         */
        public String formatValue() {
            return MetricsReport.formatValue(todayValue, unit);
        }

        /**
         * 说明列：缺数据说明 / 基数 0 说明；没有就空。
         */
        public String note() {
            // Missing data takes precedence over the zero-base note; a row with both values
            // present and a nonzero base has no note.
            if (isMissing())
                return missingNote != null ? missingNote : "基准或缺数据 —— 暂无数据。";
            if (deltaPct == null && zeroBaseNote != null) return zeroBaseNote;
            return null;
        }

        /**
         * 排序键：变化量绝对值；没有变化量时为 NaN。
         */
        public double absDelta() {
            // NaN is what sortedByChange uses to push rows without a delta to the end.
            return delta == null ? Double.NaN : Math.abs(delta);
        }
    }

	/* ---------- 构建：取今日 / 昨日 / 上周同日 ---------- */

    public static MetricsReport build(java.util.List daily, Object latestStats) {
        MetricsReport r = new MetricsReport();
        java.util.List records = toRecords(daily);
        r.dayCount = records.size();
        // With no records, latest, yesterday and lastWeek stay null and no rows are added, so
        // buildReport writes only the header comments and this warning.
        if (records.isEmpty()) {
            r.warnings.add("服务端还没有逐日记录 —— 采集器要跨过一个 0 点才会有第一条。");
            return r;
        }
        // Runs on the sorted list before indexing, so the index and latest see whatever it
        // changes.
        if (latestStats != null) DailyStats.applyDailyStats(records, latestStats);
        Map index = new HashMap();
        // Maps day start in seconds to its record; when two records share a day, the later one in
        // sorted order replaces the earlier, which matches the choice of latest because the sort
        // is stable.
        for (Iterator i = records.iterator(); i.hasNext(); ) {
            DailyStats row = (DailyStats) i.next();
            index.put(row.day, row);
        }

        // Records are sorted ascending by day, so the last element has the greatest day.
        r.latest = (DailyStats) records.get(records.size() - 1);
        long todayStart = r.latest.day;

		/* ---- 基于记录的边界，缺失时明确标注 ---- */
        r.yesterday = (DailyStats) index.get(todayStart - 24L * 3600);
        r.lastWeek = (DailyStats) index.get(todayStart - 7L * 24 * 3600);

        if (r.yesterday == null)
            r.warnings.add("昨天（" + OrderSeries.formatDay(todayStart - 24L * 3600) + "）没有逐日记录 —— "
                    + "「较上一期」显示暂无数据，不是 0。");
        // The extra sentence about having too few days is appended only when dayCount is 7 or
        // less.
        if (r.lastWeek == null)
            r.warnings.add("上周同期（" + OrderSeries.formatDay(todayStart - 7L * 24 * 3600) + "）没有逐日记录 —— "
                    + "「较上周」显示暂无数据。" + (r.dayCount <= 7
                    ? "逐日记录总共只有 " + r.dayCount + " 天，本来就不够一周。" : ""));

        // Price fields pass through finiteOrNull, so a NaN field becomes null and shows as
        // missing; every base argument in build comes from yesterday.
        addRow(r, "收盘价", "价格", "USDT/AU",
                finiteOrNull(r.latest.close), r.yesterday == null ? null : finiteOrNull(r.yesterday.close));
        addRow(r, "最高价", "价格", "USDT/AU",
                finiteOrNull(r.latest.high), r.yesterday == null ? null : finiteOrNull(r.yesterday.high));
        addRow(r, "最低价", "价格", "USDT/AU",
                finiteOrNull(r.latest.low), r.yesterday == null ? null : finiteOrNull(r.yesterday.low));
        addRow(r, "开盘价", "价格", "USDT/AU",
                finiteOrNull(r.latest.open), r.yesterday == null ? null : finiteOrNull(r.yesterday.open));

        // --- 池子：取不到就是 null，报告里写“暂无数据”，不填 0 ---
        addRow(r, "主池 79AU", "池子", "AU",
                finiteOrNull(r.latest.dexAu), r.yesterday == null ? null : finiteOrNull(r.yesterday.dexAu));
        addRow(r, "主池 USDT", "池子", "USDT",
                finiteOrNull(r.latest.dexUsdt), r.yesterday == null ? null : finiteOrNull(r.yesterday.dexUsdt));
        addRow(r, "质押池", "池子", "AU",
                finiteOrNull(r.latest.stakeAu), r.yesterday == null ? null : finiteOrNull(r.yesterday.stakeAu));
        addRow(r, "先锋池", "池子", "AU",
                finiteOrNull(r.latest.vanguardAu), r.yesterday == null ? null : finiteOrNull(r.yesterday.vanguardAu));
        addRow(r, "国库池", "池子", "AU",
                finiteOrNull(r.latest.treasuryAu), r.yesterday == null ? null : finiteOrNull(r.yesterday.treasuryAu));

        // --- 成交 ---
        addRow(r, "买入量", "成交", "AU",
                parseNumber(r.latest.buyAu), r.yesterday == null ? null : parseNumber(r.yesterday.buyAu));
        addRow(r, "卖出量", "成交", "AU",
                parseNumber(r.latest.sellAu), r.yesterday == null ? null : parseNumber(r.yesterday.sellAu));
        // Counts are primitive longs on the record, so today's value is never null; an absent
        // field was parsed as 0 by toLong.
        addRow(r, "买入笔数", "成交", "笔",
                (double) r.latest.buyCount, r.yesterday == null ? null : (double) r.yesterday.buyCount);
        addRow(r, "卖出笔数", "成交", "笔",
                (double) r.latest.sellCount, r.yesterday == null ? null : (double) r.yesterday.sellCount);
        // Net inflow is null for a day whose buy or sell USDT is absent, which marks the row as
        // missing instead of zero.
        addRow(r, "净流入主池 USDT", "成交", "USDT",
                netInflow(r.latest), r.yesterday == null ? null : netInflow(r.yesterday));

        // --- 供给 ---
        addRow(r, "已销毁", "供给", "AU",
                finiteOrNull(r.latest.burnedAu), r.yesterday == null ? null : finiteOrNull(r.yesterday.burnedAu));
        addRow(r, "总供应", "供给", "AU",
                finiteOrNull(r.latest.totalSupplyAu), r.yesterday == null ? null : finiteOrNull(r.yesterday.totalSupplyAu));
        // The labels used in build must match baselineValue exactly; otherwise the last-week
        // report finds no base value for that row.
        addRow(r, "质押订单总数", "质押", "笔",
                (double) r.latest.orderCount, r.yesterday == null ? null : (double) r.yesterday.orderCount);

        return r;
    }

    /**
     * Creates one row and computes its change. baseDate is always yesterday's label, and
     * buildReport substitutes the last-week date when that baseline is chosen.
     */
    public static void addRow(MetricsReport r, String metric, String group, String unit,
                              Double todayValue, Double baseValue) {
        MetricDelta m = new MetricDelta();
        m.metric = metric;
        m.group = group;
        m.unit = unit;
        m.todayValue = todayValue;
        m.baseValue = baseValue;
        m.todayDate = r.latest == null ? null : r.latest.dayLabel();
        m.baseDate = r.yesterday == null ? null : r.yesterday.dayLabel();
        computeDelta(m);
        r.rows.add(m);
    }

    /**
     * 缺数据 → 标“暂无数据”（不是 0）；基数 0 → 无法计算，并说明是为什么。
     */
    public static void computeDelta(MetricDelta m) {
        // The checks run in this order so that each missing case gets its own note and leaves
        // delta and deltaPct null.
        if (m.todayValue == null && m.baseValue == null) {
            m.missingNote = "今天与基准都暂无数据。";
            return;
        }
        if (m.todayValue == null) {
            m.missingNote = "今天暂无数据。";
            return;
        }
        if (m.baseValue == null) {
            m.missingNote = "基准日暂无数据（服务端没有那一天的记录，或该字段读失败）。";
            return;
        }
        // Delta is still computed for a zero base; only the percentage is withheld. Example: today
        // 5, base 0 gives delta 5, deltaPct null and the plain zero-base note; today 0, base 0
        // adds the no-change clause.
        m.delta = m.todayValue - m.baseValue;
        if (m.baseValue == 0.0) {
            m.deltaPct = null;
            m.zeroBaseNote = "基准为 0，变化率无法计算（除以 0 没有意义）"
                    + (m.delta == 0.0 ? "；两个数都是 0，等于没有变化。" : "。");
            return;
        }
        // Example: today 90, base 120 gives delta -30 and deltaPct -25.0.
        m.deltaPct = m.delta / m.baseValue * 100.0;
    }

    public static Double toNumber(Object v) {
        return parseNumber(v);
    }

    /**
     * Lets a caller prefer a new field name and fall back to an old one, as toRecords does with
     * stakeAu and then stake.
     */
    public static Double firstNumber(Object v, Object fallback) {
        Double r = parseNumber(v);
        if (r != null) return r;
        return parseNumber(fallback);
    }

    /**
     * Numbers are truncated via longValue. Strings are parsed as double and then cast, so "12.9"
     * yields 12. Null, other types and unparseable strings give def.
     */
    public static long toLong(Object o, long def) {
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof String) {
            try {
                return (long) Double.parseDouble((String) o);
            } catch (RuntimeException ignored) {
                return def;
            }
        }
        return def;
    }

    /**
     * Non-finite Number values become null. Strings go through Double.parseDouble, and an
     * unparseable string becomes null; anything else, including null, gives null.
     */
    public static Double parseNumber(Object o) {
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? null : Double.valueOf(d);
        }
        if (o instanceof String) {
            try {
                return Double.parseDouble((String) o);
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Brings primitive record fields into the convention used by the rows, where null means
     * missing.
     */
    public static Double finiteOrNull(double v) {
        return Double.isNaN(v) || Double.isInfinite(v) ? null : Double.valueOf(v);
    }

    /**
     * The reverse of finiteOrNull: stores optional values in primitive double fields, with NaN
     * meaning absent.
     */
    public static double valueOrNaN(Double v) {
        return v == null || Double.isNaN(v) || Double.isInfinite(v) ? Double.NaN : v.doubleValue();
    }

    public static Double netInflow(DailyStats s) {
        if (s == null) return null;
        // Example: buyUsdt 1200 and sellUsdt 800 give a net inflow of 400.
        Double in = parseNumber(s.buyUsdt);
        Double out = parseNumber(s.sellUsdt);
        return in == null || out == null ? null : in - out;
    }

    /**
     * 解析 /sync daily 里的记录（新旧字段名都认），按自然日升序排好。
     */
    public static List toRecords(List daily) {
        List records = new ArrayList<>();
        if (daily == null) return records;
        // Each element is cast to Map, so an element that is not a map throws ClassCastException.
        for (Object o : daily) {
            Map m = (Map) o;
            DailyStats s = new DailyStats();
            // A missing or unparseable day becomes 0, which sorts such records first.
            s.day = toLong(m.get("day"), 0L);
            s.ts = toLong(m.get("ts"), 0L);
            // Fields stored as primitive doubles get NaN when absent; the trading amounts further
            // down keep null in Double fields instead.
            s.stakeAu = valueOrNaN(firstNumber(m.get("stakeAu"), m.get("stake")));
            s.vanguardAu = valueOrNaN(firstNumber(m.get("vanguardAu"), m.get("vanguard")));
            s.treasuryAu = valueOrNaN(firstNumber(m.get("treasuryAu"), m.get("treasury")));
            s.dexAu = valueOrNaN(firstNumber(m.get("dexAu"), m.get("reserveAu")));
            s.dexUsdt = valueOrNaN(firstNumber(m.get("dexUsdt"), m.get("reserveUsdt")));
            s.price = valueOrNaN(toNumber(m.get("price")));
            s.orderCount = toLong(m.get("orderCount"), 0L);
            s.totalStaked = valueOrNaN(firstNumber(m.get("totalStaked"), null));
            s.burnedAu = valueOrNaN(firstNumber(m.get("burnedAu"), null));
            s.totalSupplyAu = valueOrNaN(firstNumber(m.get("totalSupplyAu"), null));
            s.buyCount = toLong(m.get("buyCount"), 0L);
            s.sellCount = toLong(m.get("sellCount"), 0L);
            s.buyAu = firstNumber(m.get("buyAu"), null);
            s.sellAu = firstNumber(m.get("sellAu"), null);
            s.buyUsdt = firstNumber(m.get("buyUsdt"), null);
            s.sellUsdt = firstNumber(m.get("sellUsdt"), null);
            records.add(s);
        }
        // build relies on this ascending day order to take the last element as today.
        Collections.sort(records, new Comparator() {
            public int compare(Object lhs, Object rhs) {
                return compareDay((DailyStats) lhs, (DailyStats) rhs);
            }

            int compareDay(DailyStats a, DailyStats b) {
                return Long.compare(a.day, b.day);
            }
        });
        return records;
    }

    /**
     * 按变化量绝对值降序排列的行，没有变化量的排最后。
     */
    public List sortedByChange() {
        // Sorts a copy, so rows keeps its build order for buildReport.
        ArrayList out = new ArrayList(rows);
        Collections.sort(out, new Comparator() {
            public int compare(Object lhs, Object rhs) {
                return compareChange((MetricDelta) lhs, (MetricDelta) rhs);
            }

            int compareChange(MetricDelta a, MetricDelta b) {
                // Example: deltas -8, 3 and none sort as -8, then 3, then the row without a delta.
                double x = a.absDelta(), y = b.absDelta();
                boolean xn = Double.isNaN(x), yn = Double.isNaN(y);
                if (xn && yn) return 0;
                if (xn) return 1;
                if (yn) return -1;
                return Double.compare(y, x);
            }
        });
        return out;
    }

	/* ---------- 报告：三期对照表（今天 vs 昨天/上周同日 vs 变化率） ---------- */

    /**
     * 构建三期对照报告 CSV。
     */
    public CsvWriter buildReport(Baseline baseline) {
        CsvWriter out = new CsvWriter();
        out.comment("79AU 关键指标三期对照 —— 今天 / " + (baseline == Baseline.YESTERDAY ? "昨天" : "上周同期"));
        out.comment("日界：UTC+8 自然日；日期列格式 yyyy-MM-dd");
        out.comment("价格单位 USDT/AU —— 来自当天全部 10 分钟采样的收盘价（不是「最后一次采样的瞬时价」）");
        out.comment("池子金额单位 AU（USDT 行除外，列名已标 usdt）");
        out.comment("变化率在基数为 0 或数据缺失时写作「无法计算」/「暂无数据」，不写 ∞/NaN/0");
        out.comment("数据来源：服务端 /sync 的 daily（权威）；App 本地库仅作离线缓存");
        out.header("group", "metric", "unit",
                "today_date", "today_value",
                "base_date", "base_value",
                "delta", "delta_pct", "note");

        for (Object o : rows) {
            MetricDelta m = (MetricDelta) o;
            // The base date comes from the chosen record rather than from m.baseDate, which always
            // holds yesterday's label.
            String baseDate = baseline == Baseline.YESTERDAY
                    ? (yesterday == null ? null : yesterday.dayLabel())
                    : (lastWeek == null ? null : lastWeek.dayLabel());
            Double baseValue = baseline == Baseline.YESTERDAY
                    ? m.baseValue
                    : baselineValue(lastWeek, m.metric);
            // A fresh row is built instead of changing m, so rows keeps its yesterday comparison
            // for later calls.
            if (baseline == Baseline.LAST_WEEK) {
                MetricDelta shifted = new MetricDelta();
                shifted.metric = m.metric;
                shifted.group = m.group;
                shifted.unit = m.unit;
                shifted.todayValue = m.todayValue;
                shifted.todayDate = m.todayDate;
                shifted.baseValue = baseValue;
                computeDelta(shifted);
                m = shifted;
            }
            // Delta cells show 暂无数据 when either side is missing and 无法计算 otherwise; the latter
            // occurs in delta_pct when the base is 0.
            out.row(
                    m.group, m.metric, m.unit,
                    m.todayDate == null ? "暂无数据" : m.todayDate,
                    m.todayValue == null ? "暂无数据" : formatDouble(m.todayValue),
                    baseDate == null ? "暂无数据" : baseDate,
                    m.baseValue == null ? "暂无数据" : formatDouble(m.baseValue),
                    m.delta == null ? (m.isMissing() ? "暂无数据" : "无法计算") : formatDouble(m.delta),
                    m.deltaPct == null ? (m.isMissing() ? "暂无数据" : "无法计算") : formatDouble(m.deltaPct),
                    m.note() == null ? "" : m.note()
            );
        }
        // Warnings follow all data rows and cover both yesterday and last week, regardless of the
        // baseline.
        for (Iterator it = warnings.iterator(); it.hasNext(); ) {
            out.comment("⚠ " + it.next());
        }
        return out;
    }

    /**
     * Looks up values by metric label, so it must list every label build uses; an unknown label
     * gives null, and the row then shows as missing. Price, pool and supply fields go through
     * finiteOrNull, as in build.
     */
    public final Double baselineValue(DailyStats s, String metric) {
        if (s == null) return null;
        if ("收盘价".equals(metric)) return finiteOrNull(s.close);
        if ("最高价".equals(metric)) return finiteOrNull(s.high);
        if ("最低价".equals(metric)) return finiteOrNull(s.low);
        if ("开盘价".equals(metric)) return finiteOrNull(s.open);
        if ("主池 79AU".equals(metric)) return finiteOrNull(s.dexAu);
        if ("主池 USDT".equals(metric)) return finiteOrNull(s.dexUsdt);
        if ("质押池".equals(metric)) return finiteOrNull(s.stakeAu);
        if ("先锋池".equals(metric)) return finiteOrNull(s.vanguardAu);
        if ("国库池".equals(metric)) return finiteOrNull(s.treasuryAu);
        if ("买入量".equals(metric)) return s.buyAu;
        if ("卖出量".equals(metric)) return s.sellAu;
        if ("买入笔数".equals(metric)) return (double) s.buyCount;
        if ("卖出笔数".equals(metric)) return (double) s.sellCount;
        if ("净流入主池 USDT".equals(metric)) return netInflow(s);
        if ("已销毁".equals(metric)) return finiteOrNull(s.burnedAu);
        if ("总供应".equals(metric)) return finiteOrNull(s.totalSupplyAu);
        if ("质押订单总数".equals(metric)) return (double) s.orderCount;
        return null;
    }

    /**
     * Counts print with grouping and no decimals, so 12345 becomes "12,345 笔"; other units use
     * four decimals.
     */
    public static String formatValue(Double v, String unit) {
        if (v == null) return "暂无数据";
        if (Double.isNaN(v) || Double.isInfinite(v)) return "暂无数据";
        if ("笔".equals(unit)) return String.format(Locale.CHINA, "%,.0f 笔", v);
        return String.format(Locale.CHINA, "%,.4f %s", v, unit);
    }

    public static String formatDouble(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return "暂无数据";
        // Locale.ROOT keeps a dot as the decimal separator and adds no grouping, so 0.5 becomes
        // "0.5000000000" before trimZeros.
        String s = String.format(Locale.ROOT, "%.10f", v);
        return CsvWriter.trimZeros(s);
    }
}
