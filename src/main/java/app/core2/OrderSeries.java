/*
 * Holds an order table as four parallel arrays (times, orderIds, durations, amounts) kept sorted
 * by times, where each times value is the order's epoch second plus its duration in whole days.
 * load builds the table from CSV text after applying optional meta, and append adds encoded rows;
 * both end with sortByTime, which every range query depends on. lowerBound binary-searches times
 * to start dailyTotals and sumBetween, while entriesOnDay, minId and maxId scan orderIds
 * linearly because that array is not sorted. Static helpers turn epoch seconds into UTC+8 day
 * starts and yyyy-MM-dd labels, read numbers from parsed JSON maps, parse typed dates and split a
 * stake against a pool.
 */
package app.core2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** 订单表：按 times 升序的并列数组，提供区间查询与按日聚合。 */
public final class OrderSeries {

    private static final long DAY_SEC = 86400L;
    /**
     * Eight hours in seconds; adding it before dividing by DAY_SEC moves day boundaries from UTC
     * midnight to UTC+8 midnight.
     */
    private static final long HOUR8 = 28800L;

    // 金额缩放系数（来自 meta）。
    public double scale = 1.0;
    public double totalStakedAu;
    public String caveat = "";
    public String method = "sample";
    public int size;
    /**
     * Index i in all four arrays describes the same order; only sortByTime and append may reorder
     * or resize them, and they always replace all four together.
     */
    public long[] times = new long[0];    // 下单时刻 + 时长天数（epoch 秒，排序键）
    public long[] orderIds = new long[0]; // 下单时刻（epoch 秒）
    public int[] durations = new int[0];
    public double[] amounts = new double[0];
    public long generatedAt;
    public int sampleSize;
    public int orderCount;
    /**
     * Raised by append only when the last appended row carries a fourth element, and never lowered
     * there; applyMeta overwrites it outright.
     */
    public long lastOrderId;

    /**
     * 按投注额与累计总注拆分，未舍入。
     */
    public static StakeSplit projectStake(double workCoin, double pool, double gz) {
        // stake and pool are filled first so the early return below still reports the inputs, with
        // every derived field left at 0 and stakeExceedsPool false.
        StakeSplit s = new StakeSplit();
        s.stake = workCoin;
        s.pool = pool;
        // 任一输入非正则只回填 stake/pool。
        if (workCoin <= 0 || pool <= 0 || gz <= 0) return s;
        double denom = pool + workCoin;
        // Worked example: workCoin 100, pool 400, gz 50 gives denom 500, awardable 400×50/500 =
        // 40, remainder 10, ratio 0.125, share 40/500 = 0.08 and returnPercent (0.08 −
        // 0.125)/0.125×100 = −36.
        double awardable = pool * gz / denom;
        s.remainder = gz - awardable;
        s.ratio = gz / pool;
        s.share = awardable / denom;
        s.returnPercent = ((s.share - s.ratio) / s.ratio) * 100.0;
        s.stakeExceedsPool = workCoin > pool;
        return s;
    }

    /** epoch 秒 → UTC+8 日期 "yyyy-MM-dd"。 */
    public static String formatDay(long epochSec) {
        // floorDiv keeps days before 1970 correct; for example epochSec 57600 (16:00 UTC) plus
        // 28800 is exactly 86400, so day 1 and the label 1970-01-02.
        return formatEpochDay(Math.floorDiv(epochSec + HOUR8, DAY_SEC));
    }

    public static double doubleOr(Map<String, Object> m, String k, double def) {
        Object v = m.get(k);
        return v instanceof Number ? ((Number) v).doubleValue() : def;
    }

    /**
     * 所在 UTC+8 日零点的 epoch 秒。
     */
    public static long dayStart(long epochSec) {
        // Integer division truncates, which equals flooring whenever epochSec + 8h is not
        // negative. Example: 1700000000 + 28800 = 1700028800, divided by 86400 and multiplied back
        // gives 1700006400, minus 28800 gives 1699977600, the UTC+8 midnight that day.
        return (epochSec + HOUR8) / DAY_SEC * DAY_SEC - HOUR8;
    }

    /** 自 1970-01-01 起的天数 → 公历 "yyyy-MM-dd"。 */
    public static String formatEpochDay(long epochDay) {
        // Counts days from 0000-03-01 so each year ends with February, letting the leap day fall
        // last; 146097 is the number of days in a 400-year Gregorian cycle.
        long shifted = epochDay + 719468L;
        // For negative shifted values the numerator becomes shifted − 146096, so the division
        // rounds down instead of toward zero and era stays correct.
        long era = (shifted >= 0L ? shifted : epochDay + 573372L) / 146097L;
        long dayOfEra = shifted - 146097L * era;
        // The subtracted and added quotients cancel the leap days inside the era, so dividing by
        // 365 yields the year within it. Trace for epochDay 0: shifted 719468, era 4, dayOfEra
        // 135080, yearOfEra 369, dayOfYear 306, shiftedMonth 10, day 1, month 1, and the year
        // becomes 1970.
        long yearOfEra = (dayOfEra - dayOfEra / 1460L + dayOfEra / 36524L - dayOfEra / 146096L) / 365L;
        long year = era * 400L + yearOfEra;
        long dayOfYear = dayOfEra - (365L * yearOfEra + yearOfEra / 4L - yearOfEra / 100L);
        long shiftedMonth = (dayOfYear * 5L + 2L) / 153L;
        long day = dayOfYear - (153L * shiftedMonth + 2L) / 5L + 1L;
        // Month index 0 is March, so indices 10 and 11 are January and February of the next
        // calendar year, which the following line accounts for.
        long month = shiftedMonth < 10L ? shiftedMonth + 3L : shiftedMonth - 9L;
        if (month <= 2L) year++;
        StringBuilder sb = new StringBuilder(10);
        if (year < 0L) {
            sb.append('-');
            year = -year;
        }
        // Pads the year to four digits after any minus sign, so year 5 prints as 0005.
        if (year < 1000L) sb.append('0');
        if (year < 100L) sb.append('0');
        if (year < 10L) sb.append('0');
        sb.append(year).append('-');
        if (month < 10L) sb.append('0');
        sb.append(month).append('-');
        if (day < 10L) sb.append('0');
        return sb.append(day).toString();
    }

    public static long longOr(Map<String, Object> m, String k, long def) {
        Object v = m.get(k);
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    /** 读入 csv 行「下单时刻,时长天数,金额」；metaJsonStr 为可选的 meta JSON。 */
    public static OrderSeries load(InputStream in, String metaJsonStr) throws IOException {
        // Each accepted line is held in a one-element array until the count is known, then copied
        // into the final arrays.
        OrderSeries d = new OrderSeries();
        List<long[]> ids = new ArrayList<long[]>();
        List<int[]> durs = new ArrayList<int[]>();
        List<double[]> amts = new ArrayList<double[]>();
        // Meta is applied before any row so that scale is already set when amounts are multiplied
        // below; a meta string that fails to parse leaves every field at its default.
        if (metaJsonStr != null) {
            try {
                d.applyMeta(Json.asMap(Json.parse(metaJsonStr)));
            } catch (RuntimeException ghost) {
                // meta 坏了不影响 csv 载入。
            }
        }
        int n = 0;
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8), 65536)) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.isEmpty() || line.charAt(0) == '#') continue;
                int c1 = line.indexOf(',');
                // A comma at index 0 or no comma means an empty or missing order time, so the line
                // is dropped before parsing.
                if (c1 <= 0) continue;
                int c2 = line.indexOf(',', c1 + 1);
                if (c2 <= 0) continue;
                try {
                    long oid = Long.parseLong(line.substring(0, c1));
                    int dur = Integer.parseInt(line.substring(c1 + 1, c2));
                    // The amount takes everything after the second comma, so a line with a fourth
                    // field fails to parse here and is dropped.
                    double amt = Double.parseDouble(line.substring(c2 + 1));
                    // Rows with a non-positive order time or duration, or a negative amount, are
                    // dropped; an amount of 0 is kept.
                    if (oid <= 0 || dur <= 0 || amt < 0) continue;
                    ids.add(new long[]{oid});
                    durs.add(new int[]{dur});
                    amts.add(new double[]{amt});
                    n++;
                } catch (NumberFormatException bad) {
                    // 残缺行直接丢。
                }
            }
        }
        d.size = n;
        d.orderIds = new long[n];
        d.durations = new int[n];
        d.amounts = new double[n];
        d.times = new long[n];
        for (int i = 0; i < n; i++) {
            long oid = ids.get(i)[0];
            int dur = durs.get(i)[0];
            d.orderIds[i] = oid;
            d.durations[i] = dur;
            d.amounts[i] = amts.get(i)[0] * d.scale;
            // 下单时刻 + dur 整天。
            d.times[i] = oid + (long) dur * DAY_SEC;
        }
        d.sortByTime();
        return d;
    }

    /** 解析 "y-m-d" 或 "m-d"（分隔符亦可为 / 或 .），返回 UTC+8 零点的 epoch 秒；失败返 0。 */
    public static long parseDate(String s, int defaultYear) {
        if (s == null) return 0;
        // Slashes and dots become hyphens, so "2024/3/5" and "2024.3.5" both split into three
        // fields.
        s = s.trim().replace('/', '-').replace('.', '-');
        String[] p = s.split("-");
        try {
            int y = 0, m = 0, day = 0,i = 0;
            if (p.length == 3) {
                y = Integer.parseInt(p[i++].trim());
                m = Integer.parseInt(p[i++].trim());
				day = Integer.parseInt(p[i].trim());
            } else if (p.length == 2) {
                m = Integer.parseInt(p[i++].trim());
				day = Integer.parseInt(p[i].trim());
                y = defaultYear;
            } else {
                return 0;
            }
            // Calendar is lenient by default, so an out-of-range month or day rolls over into the
            // next month or year instead of failing.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
            // clear() zeroes every field, milliseconds included, so the result falls exactly on
            // UTC+8 midnight.
            c.clear();
            c.set(y, m - 1, day, 0, 0, 0);
            // Any number format error in the fields lands in the catch below and yields 0, the
            // same value as a wrong field count.
            return c.getTimeInMillis() / 1000L;
        } catch (RuntimeException dead) {
            return 0;
        }
    }

    /** rows: [下单时刻, dur, 金额×1e6, 可选 lastOrderId]；按时间重排。 */
    public void append(List<long[]> rows) {
        // Null or empty input returns at once, before any arrays are allocated.
        if (rows == null || rows.isEmpty()) return;
        int add = rows.size();
        long[] nt = new long[size + add];
        long[] oo = new long[size + add];
        int[] nd = new int[size + add];
        double[] na = new double[size + add];
        System.arraycopy(times, 0, nt, 0, size);
        System.arraycopy(orderIds, 0, oo, 0, size);
        System.arraycopy(durations, 0, nd, 0, size);
        System.arraycopy(amounts, 0, na, 0, size);
        for (int i = 0; i < add; i++) {
            long[] r = rows.get(i);
            int k = size + i;
            oo[k] = r[0];
            nd[k] = (int) r[1];
            // The amount arrives as a long holding millionths and is divided back; scale is not
            // applied here. Example: row {1700000000, 3, 2500000} stores amount 2.5 and times
            // 1700259200.
            na[k] = r[2] / 1e6;
            nt[k] = r[0] + r[1] * DAY_SEC;
        }
        times = nt;
        orderIds = oo;
        durations = nd;
        amounts = na;
        size += add;
        // Only the last row's fourth element is consulted; earlier rows' values are ignored.
        if (rows.get(add - 1).length > 3) {
            lastOrderId = Math.max(lastOrderId, rows.get(add - 1)[3]);
        }
        // The new rows were appended unsorted, so the table must be re-sorted before lowerBound
        // and the range queries can be used again.
        sortByTime();
    }

    public final void applyMeta(Map<String, Object> meta) {
        if (meta == null) return;
        // Every numeric field is overwritten, so a key missing from meta resets that field to its
        // default instead of keeping its current value.
        scale = doubleOr(meta, "scale", 1.0);
        totalStakedAu = doubleOr(meta, "totalStakedAu", 0);
        sampleSize = (int) longOr(meta, "sampleSize", 0);
        orderCount = (int) longOr(meta, "orderCount", 0);
        lastOrderId = longOr(meta, "lastOrderId", 0);
        generatedAt = longOr(meta, "generatedAt", 0);
        String cav = Json.asString(meta.get("caveat"));
        // caveat and method, unlike the numbers, keep their current value when the key is absent
        // or not a string.
        if (cav != null) caveat = cav;
        String mth = Json.asString(meta.get("method"));
        if (mth != null) method = mth;
    }

    /** fromTime 起一天内下单的条目；duration > 0 时只取该时长。 */
    public List<OrderEntry> entriesOnDay(long fromTime, int duration) {
        List<OrderEntry> out = new ArrayList<OrderEntry>();
        long end = fromTime + DAY_SEC;
        for (int i = 0; i < size; i++) {
            if (orderIds[i] < fromTime || orderIds[i] >= end) continue;
            if (duration > 0 && durations[i] != duration) continue;
            OrderEntry e = new OrderEntry();
            e.time = orderIds[i];
            e.duration = durations[i];
            e.amount = amounts[i];
            // endTime carries the sort key, the order time plus its duration in days.
            e.endTime = times[i];
            out.add(e);
        }
        return out;
    }

    /**
     * 按 times 所在的 UTC+8 日分桶，汇总 [startSec, endSec] 内的条目。
     */
    public List<DayTotals> dailyTotals(long startSec, long endSec) {
        List<DayTotals> list = new ArrayList<DayTotals>();
        // An empty table or endSec not greater than startSec yields an empty list, while
        // sumBetween accepts equal bounds.
        if (size == 0 || endSec <= startSec) return list;
        int i = lowerBound(startSec);
        long curDay = -1;
        DayTotals cur = null;
        while (i < size) {
            long t = times[i];
            // The upper bound is inclusive; a row whose times equals endSec is still counted.
            if (t > endSec) break;
            long d = dayStart(t);
            if (d != curDay) {
                cur = new DayTotals();
                cur.dayStart = d;
                list.add(cur);
                curDay = d;
            }
            double a = amounts[i];
            cur.stakedTotal += a;
            cur.count++;
            // 按时长拆分：300 / 600 / 其他。
            if (durations[i] == 300) cur.stake300 += a;
            else if (durations[i] == 600) cur.stake600 += a;
            else cur.stakeOther += a;
            i++;
        }
        return list;
    }

    /** 按时长统计 [条数×scale, 金额合计]。 */
    public Map<Integer, double[]> countByDuration() {
        Map<Integer, double[]> m = new java.util.TreeMap<Integer, double[]>();
        for (int i = 0; i < size; i++) {
            double[] acc = m.get(durations[i]);
            if (acc == null) {
                acc = new double[]{0, 0};
                m.put(durations[i], acc);
            }
            acc[0]++;
            acc[1] += amounts[i];
        }
        // Counts are scaled only after all rows are tallied; with scale 2.0 and three rows of
        // duration 300, the count becomes 6.
        for (double[] acc : m.values()) acc[0] *= scale;
        return m;
    }

    /** 最小的 times；空表返 0。 */
    public long firstTime() {
        // Valid only while times is sorted, which load, append and sortByTime keep.
        return size == 0 ? 0 : times[0];
    }

    /** 最早的下单时刻；空表返 0。 */
    public long minId() {
        // Linear scan because the table is sorted by times, not by order time; the MAX_VALUE
        // sentinel tells the empty case apart.
        long m = Long.MAX_VALUE;
        for (int i = 0; i < size; i++)
            if (orderIds[i] < m) m = orderIds[i];
        return m == Long.MAX_VALUE ? 0 : m;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /** 最大的 times；空表返 0。 */
    public long lastTime() {
        return size == 0 ? 0 : times[size - 1];
    }

    /** 最晚的下单时刻 */
    public long maxId() {
        // Starting at 0 makes an empty table return 0; rows from load always have a positive order
        // time.
        long m = 0;
        for (int i = 0; i < size; i++)
            if (orderIds[i] > m) m = orderIds[i];
        return m;
    }

    /** times 中首个不小于 t 的下标。 */
    public final int lowerBound(long t) {
        int lo = 0, hi = size;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (times[mid] < t) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    public final void sortByTime() {
        // Sorting boxed indices lets one permutation drive all four arrays. Arrays.sort on objects
        // is stable, so equal times keep their prior relative order.
        Integer[] idx = new Integer[size];
        for (int i = 0; i < size; i++) idx[i] = i;
        final long[] t = times;
        java.util.Arrays.sort(idx, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return Long.compare(t[a], t[b]);
            }
        });
        // Results go into fresh arrays because reading and writing the same arrays would overwrite
        // elements still to be read.
        long[] nt = new long[size];
        long[] oo = new long[size];
        int[] nd = new int[size];
        double[] na = new double[size];
        for (int i = 0; i < size; i++) {
            int x = idx[i];
            nt[i] = times[x];
            oo[i] = orderIds[x];
            nd[i] = durations[x];
            na[i] = amounts[x];
        }
        times = nt;
        orderIds = oo;
        durations = nd;
        amounts = na;
    }

    public double sumBetween(long startSec, long endSec) {
        // Both bounds are inclusive; lowerBound finds the first row at or after startSec and the
        // loop stops past endSec.
        if (size == 0 || endSec < startSec) return 0;
        double sum = 0;
        int i = lowerBound(startSec);
        while (i < size && times[i] <= endSec) {
            sum += amounts[i];
            i++;
        }
        return sum;
    }

    /**
     * One UTC+8 day's totals, made by dailyTotals and by OrderCalendar.entriesInRange; count is
     * the number of rows added into the bucket.
     */
    public static final class DayTotals {
        public long dayStart;
        public double stakedTotal;
        // 按时长拆分；三者之和等于 stakedTotal。
        public double stake300, stake600, stakeOther;
        public int count;

        /** dayStart 对应的 UTC+8 日期 "yyyy-MM-dd"。 */
        public String dayLabel() {
            return formatDay(dayStart);
        }
    }

    /**
     * One row copied out by entriesOnDay; time is the order's epoch second.
     */
    public static final class OrderEntry {
        public long time;
        public int duration;
        public double amount;
        /** 对应的 times 值 */
        public long endTime;
    }

    /**
     * Result of projectStake; every field after pool stays 0 when any input was not positive.
     */
    public static final class StakeSplit {
        public double stake;
        public double pool;
        public double remainder;
        public double ratio;
        public double share;
        public double returnPercent;
        /** stake 大于 pool。 */
        public boolean stakeExceedsPool;
    }
}
