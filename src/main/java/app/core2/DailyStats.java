/*
 * Holds one day's statistics and merges per-day entries from a parsed server response into
 * existing objects. applyDailyStats indexes the existing list by day, walks the response's "days"
 * array, and calls fillFrom on each matching entry; response days with no entry are ignored.
 * fillFrom always overwrites the availability and sample fields, and sets the OHLC fields only
 * when ohlcAvailable is true, otherwise setting them to NaN. asLong and asDouble accept numbers or
 * numeric strings and map bad input to null or NaN.
 */
package app.core2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DailyStats {

    /**
     * Key used to match response entries; it must equal the response "day" value exactly, because
     * applyDailyStats does not normalize it.
     */
    public long day;

    public long dayEnd;

    public double avg, median, min, max, stdDev, sum;

    public long sampleCount;

    public double p10, p50, p90;

    public long firstTs, lastTs;

    public double first, last, spread, volume;

    /**
     * NaN means the value is not known; hasOhlc tests high and low for this.
     */
    public double open = Double.NaN, high = Double.NaN, low = Double.NaN, close = Double.NaN;

    public double rangePct = Double.NaN, changePct = Double.NaN;

    public long highTs, lowTs, highBlock, lowBlock;

    public int samplesInDay, priceSamples, readFailures;
    public boolean partial;
    public String partialNote;
    public boolean ohlcAvailable;
    public String unavailableReason;

    /** /sync daily 的日快照字段（MetricsReport.toRecords 填）；池子与供给缺失为 NaN，成交缺失为 null。 */
    public long ts, orderCount, buyCount, sellCount;
    public double stakeAu, vanguardAu, treasuryAu, dexAu, dexUsdt, price, totalStaked, burnedAu, totalSupplyAu;
    public Double buyAu, sellAu, buyUsdt, sellUsdt;

    public static long normalizeDay(long ts) {
        return OrderSeries.dayStart(ts);
    }

    /** 把服务端按天返回的统计填进已有的同日条目，返回填充的条数。 */
    @SuppressWarnings("unchecked")
    public static int applyDailyStats(List existing, Object parsedDailyResponse) {
        if (existing == null || existing.isEmpty()) {
            return 0;
        }
        Map<String, Object> root = Json.asMap(parsedDailyResponse);
        if (root == null) {
            return 0;
        }
        List<Object> days = Json.asList(root.get("days"));
        if (days == null) {
            return 0;
        }
        Map<Long, DailyStats> byDay = new HashMap<Long, DailyStats>();
        for (int i = 0; i < existing.size(); i++) {
            // Every element must be a DailyStats, or the cast throws. For duplicate days, the
            // later entry wins the key.
            DailyStats d = (DailyStats) existing.get(i);
            byDay.put(Long.valueOf(d.day), d);
        }
        int filled = 0;
        for (int i = 0; i < days.size(); i++) {
            Map<String, Object> one = Json.asMap(days.get(i));
            if (one == null) {
                continue;
            }
            Long d = asLong(one.get("day"));
            if (d == null) {
                continue;
            }
            DailyStats ds = byDay.get(d);
            if (ds == null) {
                continue;
            }
            ds.fillFrom(one);
            // A day that repeats in the response is filled again and counted again.
            filled++;
        }
        return filled;
    }

    public static Long asLong(Object o) {
        if (o instanceof Number) {
            return Long.valueOf(((Number) o).longValue());
        }
        if (o instanceof String) {
            try {
                // Parses through double, so "86400.0" works; fractions are cut, e.g. "12.9" gives
                // 12.
                return Long.valueOf((long) Double.parseDouble((String) o));
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    public static double asDouble(Object o) {
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            // A number that is NaN or infinite becomes NaN; a string goes straight to parseDouble.
            return Double.isNaN(d) || Double.isInfinite(d) ? Double.NaN : d;
        }
        if (o instanceof String) {
            try {
                return Double.parseDouble((String) o);
            } catch (RuntimeException e) {
                return Double.NaN;
            }
        }
        return Double.NaN;
    }

    public static long asLongOr(Object o, long def) {
        Long v = asLong(o);
        return v != null ? v.longValue() : def;
    }

    public static String asStringOrNull(Object o) {
        if (o == null) {
            return null;
        }
        return String.valueOf(o);
    }

    public void fillFrom(Object parsed) {
        Map<String, Object> one = Json.asMap(parsed);
        if (one == null) {
            return;
        }
        // Only a real Boolean true counts; the string "true" gives false.
        ohlcAvailable = Boolean.TRUE.equals(one.get("ohlcAvailable"));
        unavailableReason = asStringOrNull(one.get("unavailableReason"));
        samplesInDay = (int) asLongOr(one.get("samplesInDay"), 0L);
        priceSamples = (int) asLongOr(one.get("priceSamples"), 0L);
        readFailures = (int) asLongOr(one.get("readFailures"), 0L);
        partial = Boolean.TRUE.equals(one.get("partial"));
        partialNote = asStringOrNull(one.get("partialNote"));

        if (!ohlcAvailable) {
            open = high = low = close = Double.NaN;
            changePct = rangePct = Double.NaN;
            return;
        }
        open = asDouble(one.get("open"));
        high = asDouble(one.get("high"));
        low = asDouble(one.get("low"));
        close = asDouble(one.get("close"));
        // A missing or unreadable timestamp or block field becomes 0.
        highTs = asLongOr(one.get("highTs"), 0L);
        lowTs = asLongOr(one.get("lowTs"), 0L);
        highBlock = asLongOr(one.get("highBlock"), 0L);
        lowBlock = asLongOr(one.get("lowBlock"), 0L);
        rangePct = asDouble(one.get("rangePct"));
        changePct = asDouble(one.get("changePct"));
    }

    public String dayLabel() {
        return OrderSeries.formatDay(day);
    }

    public boolean hasOhlc() {
        // Needs the flag and both extremes; open and close are not checked.
        return ohlcAvailable && !Double.isNaN(high) && !Double.isNaN(low);
    }

    public static final class Period {

        public final String label;
        public final int days;

        public Period(String label, int days) {
            this.label = label;
            this.days = days;
        }
    }

    /**
     * Period labels with their day counts: day 1, week 7, half-month 15, month 30, quarter 90.
     */
    public static final Period[] PERIODS = new Period[] {
        new Period("日", 1),
        new Period("周", 7),
        new Period("半月", 15),
        new Period("月", 30),
        new Period("季", 90)
    };
}
