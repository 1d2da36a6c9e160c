/*
 * Holds per-day order counts and amounts as three parallel arrays sorted by UTC+8 day start, plus
 * status fields about how complete the data is. fromCalendar builds it from a parsed reply,
 * folding each entry onto its UTC+8 day with OrderSeries.dayStart, summing duplicates and
 * counting rejected entries. toMap writes a snapshot and fromDays reads it back with the days kept
 * in stored order. sumStaked and entriesInRange rely on days being ascending to stop early, and
 * describe with truncationNote turns the status fields into a display line.
 */
package app.core2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 普查日历：按 UTC+8 日聚合的条数与金额。
 */
public final class OrderCalendar {
    public long[]  days = new long[0];      // 每天 dayStart（UTC+8 日界的 epoch 秒）
    public int[]    dayCounts = new int[0];   // 每天 count
	public double[] dayAmounts = new double[0];    // 每天金额

    public int  orderCount;                  // 链上总数 （0=缺，未知）
    public int  lastOrderId;               // 扫到最末单
    public boolean orderCountKnown;          // 链上总数是否已知
    public double totalStakedAu;             // 链上总注 （0=缺）
    public boolean truncated;                // 是否尚未拉全
    public long   fetchedAt;                // 拉取时刻
    public int    rawEntries;               // 原始条目数
    public int    skippedEntries;           // 跳过的坏条目数

    /**
     * Unlike OrderSeries.doubleOr, a non-number value is also parsed from its string form, so
     * "12.5" gives 12.5; anything unparsable gives def.
     */
    public static double doubleOr(Map<String, Object> m, String k, double def) {
        Object v = m.get(k);
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v == null) return def;
        try { return Double.parseDouble(String.valueOf(v)); }
        catch (Throwable alien) { return def; }
    }

    /** 解析 「calendar」 条目，按 UTC+8 日归并。 */
    public static OrderCalendar fromCalendar(Map<String, Object> map) {
        if (map == null) return null;
        OrderCalendar d = new OrderCalendar();
		// Known only when the value is a real Number; a numeric string is still parsed by longOr
		// below but leaves this false.
		d.orderCountKnown = map.get("orderCount") instanceof Number;
        d.orderCount = (int) longOr(map, "orderCount", 0);
        d.lastOrderId = (int) longOr(map, "lastOrderId", 0);
		d.totalStakedAu = doubleOr(map, "totalStakedAu", 0);
		d.truncated = Boolean.TRUE.equals(map.get("truncated"));
        // Local clock time in milliseconds at the moment of parsing, not a value from the map.
        d.fetchedAt = System.currentTimeMillis();
		// calendar 键可缺
        List<Object> src = Json.asList(map.get("calendar"));
        if (src == null || src.isEmpty()) return d;

        // Counts every entry, including the ones skipped below.
        d.rawEntries = src.size();
        // 条目 [时刻 epoch 秒, 条数, 金额]
        TreeMap<Long, double[]> byDay = new TreeMap<Long, double[]>(); // dayStart -> [count, 金额]
		for (Object o : src) {
            List<Object> e = Json.asList(o);
            if (e == null || e.size() < 3) { d.skippedEntries++; continue; }
            try {
                Number daySecN  = e.get(0) instanceof Number ? (Number) e.get(0) : null;
                Number countN   = e.get(1) instanceof Number ? (Number) e.get(1) : null;
                Number coin = e.get(2) instanceof Number ? (Number) e.get(2) : null;
                if (daySecN == null || countN == null || coin == null) { d.skippedEntries++; continue; }
                long ds = daySecN.longValue();
                if (ds <= 0) { d.skippedEntries++; continue; }
                // Example: 1700000000 and 1700003600 both map to 1699977600, so entries
                // [1700000000, 2, 5.0] and [1700003600, 1, 3.0] merge into count 3 and amount 8.0.
                long dayStart = OrderSeries.dayStart(ds);                       // 归并到 UTC+8 日界
                double[] acc = byDay.get(dayStart);
                if (acc == null) { acc = new double[]{0, 0}; byDay.put(dayStart, acc); }
                // Counts are summed as doubles and rounded once per day below.
                acc[0] += countN.doubleValue();
                acc[1] += coin.doubleValue();
            } catch (Throwable oldClown) {
                d.skippedEntries++;
            }
        }

        int n = byDay.size();
        d.days = new long[n];
        d.dayCounts = new int[n];
		d.dayAmounts = new double[n];
        int i = 0;
        // TreeMap iterates in ascending key order, which gives the ascending days that sumStaked
        // and entriesInRange rely on.
        for (Map.Entry<Long, double[]> en : byDay.entrySet()) {
            d.days[i] = en.getKey();
            d.dayCounts[i] = (int) Math.round(en.getValue()[0]);
            d.dayAmounts[i] = en.getValue()[1];
			i++;
        }
        return d;
    }

    public int dayCount() { return days.length; }

	public static long longOr(Map<String, Object> m, String k, long def) {
        Object v = m.get(k);
        if (v instanceof Number) return ((Number) v).longValue();
		if (v == null)  return def;
        // A numeric string is parsed as a double and then truncated toward zero, so "12.9" gives
        // 12.
        try { return (long) Double.parseDouble(String.valueOf(v)); }
        catch (Throwable alien) { return def; }
    }

    public boolean hasDays() { return days.length > 0; }

	/**
	 * Bounds are inclusive and compared against day starts, so a day starting before fromTime is
	 * excluded even when fromTime falls inside it.
	 */
	public double sumStaked(long fromTime, long toTime) {
        double sum = 0;
        for (int i = 0; i < days.length; i++) {
            if (days[i] < fromTime) continue;
            if (days[i] > toTime) break;
			sum += dayAmounts[i] ;
        }
        return sum;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("orderCount", orderCount);
        m.put("lastOrderId", lastOrderId);
        m.put("orderCountKnown", orderCountKnown);
        m.put("totalStakedAu", totalStakedAu);
        m.put("truncated", truncated);
        m.put("rawEntries", rawEntries);
        m.put("skippedEntries", skippedEntries);
        m.put("fetchedAt", fetchedAt);
        List<Object> dl = new ArrayList<Object>(days.length);
		for (int i = 0; i < days.length; i++) {
            List<Object> e = new ArrayList<Object>(3);
            // Each day becomes a [dayStart, count, amount] list, the shape fromDays reads back.
            e.add(days[i]); e.add((long) dayCounts[i]); e.add(dayAmounts[i]);
            dl.add(e);
        }
        m.put("days", dl);
		return m;
	}

	/** 自 toMap() 的快照恢复。
     * 无 days 时返{@code null} */
    public static OrderCalendar fromDays(Map<String, Object> map) {
        if (map == null) return null;
        List<Object> dl = Json.asList(map.get("days"));
		// Returns null, not an empty calendar, when there are no days, unlike fromCalendar.
		if (dl == null || dl.isEmpty()) return null;
        OrderCalendar d = new OrderCalendar();
        d.orderCount = (int) longOr(map, "orderCount", 0);
        d.lastOrderId = (int) longOr(map, "lastOrderId", 0);
		d.orderCountKnown = Boolean.TRUE.equals(map.get("orderCountKnown"));
        d.totalStakedAu = doubleOr(map, "totalStakedAu", 0);
		d.truncated = Boolean.TRUE.equals(map.get("truncated"));
		d.rawEntries = (int) longOr(map, "rawEntries", 0);
        d.skippedEntries = (int) longOr(map, "skippedEntries", 0);
        d.fetchedAt = longOr(map, "fetchedAt", 0);
        int n = dl.size();
        d.days = new long[n];
        d.dayCounts = new int[n];
		d.dayAmounts = new double[n];
        int i = 0;
        for (Object o : dl) {
			List<Object> e = Json.asList(o);
            // Short or non-list entries are skipped without touching skippedEntries, which is
            // restored from the map.
            if (e == null || e.size() < 3) continue;
            try {
                // A non-number element throws a ClassCastException, caught below, and i does not
                // advance, so that entry is dropped.
                d.days[i] = ((Number) e.get(0)).longValue();
                d.dayCounts[i] = (int) ((Number) e.get(1)).longValue();
                d.dayAmounts[i] = ((Number) e.get(2)).doubleValue();
				i++;
            } catch (Throwable dirty) {
				// 坏条目跳过
            }
        }
        // Arrays are trimmed to the entries actually read so the three lengths stay equal to
        // dayCount().
        if (i < n) {
            d.days = java.util.Arrays.copyOf(d.days, i);
            d.dayCounts = java.util.Arrays.copyOf(d.dayCounts, i);
            d.dayAmounts = java.util.Arrays.copyOf(d.dayAmounts, i);
        }
        return d;
    }

    public List<OrderSeries.DayTotals> entriesInRange(long fromTime, long toTime) {
        List<OrderSeries.DayTotals> out = new ArrayList<OrderSeries.DayTotals>();
        if (toTime < fromTime) return out;
        for (int i = 0; i < days.length; i++) {
            if (days[i] < fromTime) continue;
            if (days[i] > toTime) break;
			OrderSeries.DayTotals dt = new OrderSeries.DayTotals();
            dt.dayStart = days[i];
            dt.count = dayCounts[i];
			dt.stakedTotal = dayAmounts[i];
            // The calendar has no duration split, so the whole amount goes into stakeOther,
            // keeping stake300 + stake600 + stakeOther equal to stakedTotal.
            dt.stakeOther = dayAmounts[i];
			out.add(dt);
        }
        return out;
    }

	/** 状态摘要行，后接 truncationNote()。 */
    public String describe() {
        String head;
        if (truncated) {
			// While truncated, the progress shows lastOrderId, with orderCount as the total only
			// when it is known.
			if (!orderCountKnown)
                head = "普查进行中：已 " + lastOrderId + " 笔（链上订单总数暂无数据，完整性未知）";
			else
                head = "普查进行中：已 " + lastOrderId + " / 共 " + orderCount + " 笔（日历尚不完整）";
		} else {
            head = (orderCountKnown && orderCount > 0)
                    ? "普查完成：共 " + orderCount + " 笔订单"
                    : "普查完成";
        }
        return head + truncationNote();
	}

	/** 原始条目多于归并后的天数时给出说明，否则返空串。 */
	public String truncationNote() {
		// The note appears only when merging reduced the entry count; rawEntries includes skipped
		// entries, so skips alone can trigger it.
		if (rawEntries <= 0 || rawEntries <= dayCount()) return "";
		String s = "　·　完整数据 " + rawEntries + " 条（云端逐笔），已按 UTC+8 归并为 "
                + dayCount() + " 天"
                + (skippedEntries > 0 ? "，另有 " + skippedEntries + " 条脏数据被跳过" : "");
        if (rawEntries > 5000) {
			s += "　⚠ 条目数超过 5000 条阈值（云端发的是逐笔，不是按日聚合）";
		}
        return s;
	}
}
