/*
 * Turns a list of per-day snapshot maps into a comparison report. buildSummary takes a window
 * ending on the last row and a base row before it, builds AU and USDT pool rows with base, current
 * and change, and totals trades, prices, gap blocks and coverage inside the window. buildStatus
 * then checks that the latest row is today and the base is the day before, including against
 * server values, and wipes row metrics through clearRows on failure. mergeHistory and toMapList
 * prepare the input list. Day values move in 86400 steps and every numeric read goes through
 * getNumber.
 */
package app.core2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 统计报表构建器：从历史记录构建「期初→当前→变化」对比表，
 * 统计窗口内买卖合计、价格范围、gapBlocks 与成交覆盖，并校验期初日是否为最新一天的前一天。
 */
public abstract class ReportBuilder {

    /**
     * 可切换的统计区间。label 直接展示；days 为回看天数（含最新日）。
     */
    public static final Period[] PERIODS = {
            new Period("当天", 1),
            new Period("3 天", 3),
            new Period("1 周", 7),
            new Period("1 月", 30)
    };

    /**
     * buildSummary uses days as periodDays: the window is the latest day plus days−1 earlier days.
     */
    public static final class Period {
        public final String label;
        public final int days;

        public Period(String label, int days) {
            this.label = label;
            this.days = days;
        }
    }

    /** 对比表的一行：期初、当前、变化。 */
    public static final class Row {
        public final String label;
        public final String unit;       // "USDT" 或 "AU"
        public final String[] keys;     // 取期初/当前值的字段
        public final String[] fallbackKeys; // 区间为 1 天时，从最新一行补 delta 的字段
        /**
         * base and current each come from the first key in keys that holds a finite number in the
         * base row and the latest row. Either may be null, which makes the row missing.
         */
        public Double base;
        public Double current;
        public Double delta;
        /**
         * Null when base is zero or either side is missing.
         */
        public Double deltaPercent;
        // 区间为 1 天时由最新一行补上 delta。见 fillFromMap。
        public boolean filled;

        public Row(String label, String unit, String[] keys, String[] fallbackKeys) {
            this.label = label;
            this.unit = unit;
            this.keys = keys;
            this.fallbackKeys = fallbackKeys;
        }

        public boolean isUsdt() {
            return "USDT".equals(unit);
        }

        public boolean isMissing() {
            return base == null || current == null;
        }

        /**
         * Becomes true for rows that had a current value after buildStatus fails, because clearRow
         * drops base but keeps current.
         */
        public boolean isCurrentOnly() {
            return current != null && base == null;
        }

        public boolean lacksCurrent() {
            return current == null;
        }
    }

    /** 区间窗口汇总。 */
    public static final class Summary {
        // 最新一行的日期。
        public long latestDay;
        // 期初行的日期。
        public long baseDay;
        // 窗口内的记录行数。
        public int windowCount;
        // 用户选择的统计天数（1 = 当天, 3 = 3 天, 7 = 1 周）。
        public int periodDays;
        // 期初日到最新一天相隔的天数。
        public int spanDays;
        // 窗口内有价格的行数。
        public int priceDays;
        // 历史记录总行数。
        public int totalCount;
        // 历史记录首日到最新一天已覆盖周期。
        public boolean coveredPeriod;
        public final List<Row> auRows = new ArrayList<>();    // AU 分池
        public final List<Row> usdtRows = new ArrayList<>();   // USDT 分池

        // 窗口内买卖合计与价格范围。
        public Double buyAu;
        public Double sellAu;
        public Double buyUsdt;
        public Double sellUsdt;
        public Long buyCount;
        public Long sellCount;
        public int activeDays;
        public Double minPrice;
        public Double maxPrice;
        public Double basePrice;
        public Double latestPrice;

        // 窗口内 gapBlocks 合计与成交覆盖是否完整。
        public long gapBlocks;
        /**
         * Stays true when no window row carries a Boolean tradeCoverageOk. Otherwise it is the AND
         * of all such flags.
         */
        public boolean coverageOk = true;

        /**
         * buildSummary leaves latestDay at 0 when the list is empty or the last row has no day.
         */
        public boolean isEmpty() {
            return latestDay <= 0;
        }

        /** 所选周期跨越的天数（periodDays − 1，至少 1）。 */
        public int getSpanDays() {
            // For example, 7 gives 6 and 1 gives 1. buildSummary compares this with the history's
            // first-to-latest span to set coveredPeriod.
            return periodDays > 1 ? periodDays - 1 : 1;
        }


        /** 区间 USDT 净额（买入 − 卖出）。仅在窗口内每行都有买卖记录时返回。 */
        public Double getNetChange() {
            if (buyUsdt == null || sellUsdt == null) {
                return null;
            }
            // For example, with 3 window rows and trades on only 2 of them, activeDays 2 <
            // windowCount 3 gives null.
            if (activeDays < windowCount) {
                // 有行没有买卖记录，不能当完整净额。
                return null;
            }
            return buyUsdt - sellUsdt;
        }

        /** 统计日期：只有一天时显示当天；多天时显示起始→结束。 */
        public String formatRange() {
            if (latestDay <= 0) {
                return "—";
            }
            // A base equal to the latest day, or a base set to 0 by clearRows, shows a single
            // date.
            if (baseDay <= 0 || baseDay == latestDay) {
                return OrderSeries.formatDay(latestDay);
            }
            return OrderSeries.formatDay(baseDay) + " → " + OrderSeries.formatDay(latestDay);
        }

    }

    /**
     * 区间检查结果：最新一天是否为今天、期初是否为前一天，并参考服务端返回的期初与跨度。
     * reason 说明不通过的原因。
     */
    public static final class CheckResult {
        /**
         * reason stays null when ok is true. With a null summary, ok stays false and reason is
         * no-result.
         */
        public boolean ok;
        public long today;
        // 今天的前一天。
        public long previousDay;
        public long baseDay;
        // 期初日到最新一天相隔的天数。
        public int dayGap;
        // 服务端返回的期初日与跨度天数。
        public Long deltaBaseDay;
        public Integer deltaSpanDays;
        public String reason;
    }

    /**
     * 从历史记录构建汇总：期初（窗口起点之前的最后一行或窗口首行）→ 当前（最新一行）→ 变化。
     *
     * @param summary    历史记录（按日排序的 Map 列表）
     * @param periodDays 统计周期天数（当天/3天/1周/1月）。
     * @return 记录为空时返回只含 periodDays 的空汇总
     */
    public static Summary buildSummary(List summary, int periodDays) {
        Summary s = new Summary();
        // Periods below 1 count as 1, so segBaseDay never lies after latestDay.
        s.periodDays = Math.max(1, periodDays);
        if (summary == null || summary.isEmpty()) {
            return s;
        }

        s.totalCount = summary.size();

        // The last element is taken as the latest row, so the list must be sorted by day
        // ascending. The base search below depends on the same order.
        Map latest = (Map) summary.get(summary.size() - 1);
        Double latestDay = getNumber(latest, "day");
        if (latestDay == null) {
            return s;
        }
        s.latestDay = (long) (double) latestDay;
        // 窗口起点 = 最新一天往前 (周期天数−1) 天。
        long segBaseDay = s.latestDay - (long) (s.periodDays - 1) * 86400L;
        // With periodDays 3 and latestDay D, segBaseDay is D − 172800, so the window holds rows
        // dated from D − 172800 through D.
        List segment = new ArrayList();
        for (Iterator it = summary.iterator(); it.hasNext(); ) {
            Map r = (Map) it.next();
            Double d = getNumber(r, "day");
            // Rows without a finite numeric day are left out of the window.
            if (d != null && (long) (double) d >= segBaseDay) {
                segment.add(r);
            }
        }
        s.windowCount = segment.size();
        // 期初行：窗口起点之前的最后一行；没有则取窗口首行（窗口为空时取首条记录）。
        Map baseRow = null;
        // The loop keeps overwriting baseRow, so with sorted input the base is the last row dated
        // before the window. For periodDays 1 this is normally the previous day.
        for (Iterator it = summary.iterator(); it.hasNext(); ) {
            Map r = (Map) it.next();
            Double d = getNumber(r, "day");
            if (d != null && (long) (double) d < segBaseDay) {
                baseRow = r;
            }
        }
        if (baseRow == null) {
            // When no row precedes the window, the base falls inside it, so spanDays shrinks below
            // the chosen period.
            baseRow = segment.isEmpty() ? (Map) summary.get(0) : (Map) segment.get(0);
        }
        Double bd = getNumber(baseRow, "day");
        s.baseDay = bd == null ? s.latestDay : (long) (double) bd;
        // Integer division: a gap of 1.5 days gives 1.
        s.spanDays = (int) ((s.latestDay - s.baseDay) / 86400L);
        Map firstRow = (Map) summary.get(0);
        Double firstDay = getNumber(firstRow, "day");
        long first = firstDay == null ? s.latestDay : (long) (double) firstDay;
        // For example, periodDays 7 needs the first row to be at least 6 × 86400 before the latest
        // day.
        s.coveredPeriod = s.latestDay - first >= ((long) s.getSpanDays() * 86400L);

        // 分池对比行
        addRow(s.auRows, baseRow, latest, "主池 79AU", "AU", keysOf("dexAu"), keysOf("dexAuDelta"));
        addRow(s.auRows, baseRow, latest, "质押池", "AU", keysOf("stakeAu"), keysOf("stakeAuDelta", "stakeDelta"));
        addRow(s.auRows, baseRow, latest, "先锋池", "AU", keysOf("vanguardAu"), keysOf("vanguardAuDelta", "vanguardDelta"));
        addRow(s.auRows, baseRow, latest, "国库池", "AU", keysOf("treasuryAu"), keysOf("treasuryAuDelta", "treasuryDelta"));
        addRow(s.auRows, baseRow, latest, "累计销毁", "AU", keysOf("burnedAu"), keysOf("burnedDelta"));
        addRow(s.auRows, baseRow, latest, "现有总供应", "AU", keysOf("totalSupplyAu"), keysOf("totalSupplyDelta"));

        // The main-pool USDT value falls back from dexUsdt to reserveUsdt. Fallback keys are only
        // read for one-day periods.
        addRow(s.usdtRows, baseRow, latest, "主池 USDT", "USDT", keysOf("dexUsdt", "reserveUsdt"), keysOf("dexUsdtDelta"));
        addRow(s.usdtRows, baseRow, latest, "质押池 U", "USDT", keysOf("stakeUsdt"), keysOf("stakeUsdtDelta"));
        addRow(s.usdtRows, baseRow, latest, "先锋池 U", "USDT", keysOf("vanguardUsdt"), keysOf("vanguardUsdtDelta"));
        addRow(s.usdtRows, baseRow, latest, "国库池 U", "USDT", keysOf("treasuryUsdt"), keysOf("treasuryUsdtDelta"));
        addRow(s.usdtRows, baseRow, latest, "ICO U", "USDT", keysOf("icoUsdt"), keysOf("icoUsdtDelta"));
        // For the one-day view, the stored delta field of the latest row replaces the computed
        // difference on rows where both base and current exist.
        if (s.periodDays == 1) {
            for (Iterator it = s.auRows.iterator(); it.hasNext(); ) {
                fillFromMap((Row) it.next(), latest);
            }
            for (Iterator it = s.usdtRows.iterator(); it.hasNext(); ) {
                fillFromMap((Row) it.next(), latest);
            }
        }

        // 窗口内买卖合计、价格范围、gapBlocks 与成交覆盖
        double buyAu = 0, sellAu = 0, buyU = 0, sellU = 0;
        long buyCnt = 0, sellCnt = 0;
        int activeDays = 0;
        int priceDays = 0;
        Double minP = null, maxP = null;
        boolean hasGapValue = false;
        long gapBlocksSum = 0L;
        boolean wethCoverageSeen = false;
        boolean wethCoverageOk = true;
        // Totals start at zero, so a field present on only some rows still sums over those rows.
        for (Iterator it = segment.iterator(); it.hasNext(); ) {
            Map r = (Map) it.next();
            boolean active = false;
            Double v = getNumber(r, "buyAu");
            if (v != null) {
                buyAu += v;
                active = true;
            }
            v = getNumber(r, "sellAu");
            if (v != null) {
                sellAu += v;
                active = true;
            }
            v = getNumber(r, "buyUsdt");
            if (v != null) {
                buyU += v;
                active = true;
            }
            v = getNumber(r, "sellUsdt");
            if (v != null) {
                sellU += v;
                active = true;
            }
            Long c = getLong(r, "buyCount");
            if (c != null) {
                buyCnt += c;
                active = true;
            }
            c = getLong(r, "sellCount");
            if (c != null) {
                sellCnt += c;
                active = true;
            }
            // A row counts as active if any of the six trade fields is a finite number, even zero.
            if (active) {
                activeDays++;
            }
            Double p = getNumber(r, "price");
            if (p != null) {
                priceDays++;
                if (minP == null || p < minP) minP = p;
                if (maxP == null || p > maxP) maxP = p;
            }
            v = getNumber(r, "gapBlocks");
            if (v != null) {
                hasGapValue = true;
                // Each gap value is rounded before adding, so 2.4 plus 2.4 gives 4, not 5.
                gapBlocksSum += Math.round((double) v);
            }
            Object cov = r.get("tradeCoverageOk");
            if (cov instanceof Boolean) {
                wethCoverageSeen = true;
                // One false flag makes coverage false for the whole window.
                wethCoverageOk = wethCoverageOk && ((Boolean) cov).booleanValue();
            }
        }
        s.activeDays = activeDays;

        s.priceDays = priceDays;

        // Without any active row, the trade totals stay null instead of 0, so getNetChange returns
        // null.
        if (activeDays > 0) {
            s.buyAu = buyAu;
            s.sellAu = sellAu;
            s.buyUsdt = buyU;
            s.sellUsdt = sellU;
            s.buyCount = Long.valueOf(buyCnt);
            s.sellCount = Long.valueOf(sellCnt);
        }

        s.minPrice = minP;
        s.maxPrice = maxP;
        // basePrice comes from the base row, which may lie before the window, while minPrice and
        // maxPrice only cover window rows.
        s.basePrice = firstNumber(baseRow, "price");
        s.latestPrice = firstNumber(latest, "price");

        s.gapBlocks = hasGapValue ? gapBlocksSum : 0L;
        s.coverageOk = !wethCoverageSeen || wethCoverageOk;
        return s;
    }

    /** 清掉各行的指标值并把期初日归零。 */
    public static void clearRows(Summary s) {
        if (s == null) {
            return;
        }
        for (Iterator it = s.auRows.iterator(); it.hasNext(); ) {
            clearRow((Row) it.next());
        }
        for (Iterator it = s.usdtRows.iterator(); it.hasNext(); ) {
            clearRow((Row) it.next());
        }
        // A base day of 0 makes formatRange show only the latest date.
        s.baseDay = 0;
    }

    public static void clearRow(Row r) {
        if (r == null) {
            return;
        }
        // current is kept, so each row becomes current-only and isMissing turns true.
        r.base = null;
        r.delta = null;
        r.deltaPercent = null;
        r.filled = false;
        // 只抹指标，不抹行定义。
    }

    /** 把可变参数的字段名收成数组。 */
    public static String[] keysOf(String... keys) {
        return keys;
    }

    /**
     * Math.round rounds halves up: 2.5 gives 3 and −2.5 gives −2.
     */
    public static Long getLong(Map m, String k) {
        Double d = getNumber(m, k);
        return d == null ? null : Long.valueOf(Math.round((double) d));
    }

    /**
     * 校验最新一天 = 今天、期初 = 前一天，再核对服务端返回的跨度与期初。
     * 不通过时清空各行指标，避免显示跨天变化。
     *
     * @param today      今天的日期
     * @param delta      服务端返回的 delta map（可 null）
     */
    public static CheckResult buildStatus(Summary s, long today, Map delta) {
        CheckResult r = new CheckResult();
        r.today = today;
        // previousDay uses the same 86400 step as buildSummary, so today must be in the same units
        // as the summary's days.
        r.previousDay = today - 86400L;
        if (s == null) {
            r.reason = "no-result";
            return r;
        }
        r.baseDay = s.baseDay;
        r.dayGap = s.spanDays;

        if (delta != null) {
            Double db = getNumber(delta, "deltaBaseDay");
            // Server values are rounded. A missing or non-numeric field leaves them null, which
            // skips the server checks below.
            r.deltaBaseDay = db == null ? null : Long.valueOf(Math.round((double) db));
            Double ds = getNumber(delta, "deltaSpanDays");
            r.deltaSpanDays = ds == null ? null : Integer.valueOf((int) Math.round((double) ds));
        }

        // The checks run in order and the first failure sets reason. For example, latestDay equal
        // to today with baseDay two days back fails base-not-day1 even when the server span is 1.
        r.ok = true;
        if (today <= 0) {
            r.ok = false;
            r.reason = "no-today";
        } else if (s.latestDay != today) {
            // 最新一天 != 今天 → 不算当天数据。
            r.ok = false;
            r.reason = "latest-not-today(" + s.latestDay + ")";
        } else if (s.baseDay != r.previousDay) {
            // 期初 != 前一天 → 无可比的期初。
            r.ok = false;
            r.reason = "base-not-day1(" + s.baseDay + ")";
        } else if (r.deltaSpanDays != null && r.deltaSpanDays.intValue() != 1) {
            // 服务端跨度不是 1 天。
            r.ok = false;
            r.reason = "server-span-" + r.deltaSpanDays;
        } else if (r.deltaBaseDay != null && r.deltaBaseDay.longValue() != r.previousDay) {
            // 服务端期初与前一天不一致。
            r.ok = false;
            r.reason = "server-base-" + r.deltaBaseDay;
        }

        // On failure every row loses base and delta, so a multi-day difference is never shown as
        // one day's change. s is modified in place.
        if (!r.ok) {
            clearRows(s);
        }
        return r;
    }

    /**
     * Only Number values count. Strings, NaN and infinities give null, so callers treat them as
     * absent.
     */
    public static Double getNumber(Map m, String k) {
        if (m == null || k == null) {
            return null;
        }
        Object v = m.get(k);
        if (!(v instanceof Number)) {
            return null;
        }
        double d = ((Number) v).doubleValue();
        return Double.isNaN(d) || Double.isInfinite(d) ? null : Double.valueOf(d);
    }

    /**
     * Keys earlier in the array take priority. A null map gives null.
     */
    public static Double firstNumber(Map m, String... keys) {
        for (int i = 0; i < keys.length; i++) {
            Double v = getNumber(m, keys[i]);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** 期初与当前都有值时，用最新一行的 fallbackKeys 覆盖 delta 并重算百分比。 */
    public static void fillFromMap(Row r, Map latest) {
        if (r.isMissing()) {
            return;
        }
        Double d = firstNumber(latest, r.fallbackKeys);
        if (d == null) {
            return;
        }
        r.filled = true;
        r.delta = d;
        // For example, a base of 200 and a stored delta of 10 give 5%. A zero base gives null.
        r.deltaPercent = (r.base == null || r.base.doubleValue() == 0) ? null : Double.valueOf(r.delta.doubleValue() / r.base.doubleValue() * 100.0);
    }

    // 新建一行：期初、当前取各自行里首个有效字段，变化 = 当前 − 期初。
    public static void addRow(List rows, Map BL, Map BR,
                              String label, String unit, String[] keys, String[] fallbackKeys) {
        Row row = new Row(label, unit, keys, fallbackKeys);
        // BL supplies the base and BR the current value; buildSummary passes the base row and the
        // latest row.
        row.base = firstNumber(BL, keys);
        row.current = firstNumber(BR, keys);
        if (row.base != null && row.current != null) {
            // 变化 = 当前 − 期初
            row.delta = row.current - row.base;
            // For example, base 400 and current 420 give a delta of 20 and a percent of 5.
            row.deltaPercent = row.base == 0 ? null : Double.valueOf(row.delta.doubleValue() / row.base.doubleValue() * 100.0);
        }
        rows.add(row);
    }

    /** 将对象安全转为 List&lt;Map&gt;（非 Map 元素跳过）。 */
    public static List toMapList(Object o) {
        // An empty list, never null, is returned when Json.asList gives null. Elements for which
        // Json.asMap gives null are dropped.
        List<Map> out = new ArrayList();
        List list = Json.asList(o);
        if (list == null) {
            return out;
        }
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            Map m = Json.asMap(it.next());
            if (m != null) {
                out.add(m);
            }
        }
        return out;
    }

    /**
     * 把最新一行写进历史视图：同日的旧行被替换（无最新行时保留同日的第一行），
     * 晚于 latestDay 的行丢弃，结果按日期排序。
     * @param latestDay 最新行的日期；≤0 时不丢弃更晚的行。
     */
    public static List mergeHistory(List stored, Map latest, long latestDay) {
        List merged = new ArrayList();
        Map replace = null;
        if (stored != null) {
            for (Iterator it = stored.iterator(); it.hasNext(); ) {
                Map r = (Map) it.next();
                if (r == null) {
                    continue;
                }
                Double d = getNumber(r, "day");
                if (d == null) {
                    continue;
                }
                long rd = (long) (double) d;
                // Every stored row on latestDay is dropped and only the first is kept aside, so a
                // non-null latest map replaces all of them.
                if (rd == latestDay) {
                    if (replace == null) {
                        replace = r;
                    }
                    continue;
                }
                // With latestDay ≤ 0, later rows are kept. Rows dated exactly latestDay, such as
                // 0, are still handled by the branch above.
                if (latestDay > 0 && rd > latestDay) {
                    continue;
                }
                merged.add(r);
            }
        }
        // latest is appended even when it has no usable day.
        if (latest != null) {
            merged.add(latest);
        } else if (replace != null) {
            merged.add(replace);
        }
        // Collections.sort is stable, so rows with equal days keep their input order.
        Collections.sort(merged, new Comparator() {
            public int compare(Object a, Object b) {
                Double da = getNumber((Map) a, "day");
                Double db = getNumber((Map) b, "day");
                // A missing day maps to Long.MIN_VALUE, which places that row at the front.
                long va = da == null ? Long.MIN_VALUE : (long) (double) da;
                long vb = db == null ? Long.MIN_VALUE : (long) (double) db;
                return va < vb ? -1 : (va == vb ? 0 : 1);
            }
        });
        return merged;
    }


}
