package app.core2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Market data model and map/list parsing.
public abstract class MarketData {

    /**
     * Upper bound on candles kept by parseSnapshot; buildCandles drops the oldest candles beyond
     * its limit.
     */
    public static final int CANDLE_LIMIT = 600;

    /**
     * One sampled point; quantity() is the value that the candle, change and lastPrice code treats
     * as the price.
     */
    public static final class Tick {
        public long time;
        public double price;
        public double amount;

        /**
         * Returns amount divided by price, or 0 when price is zero, negative or NaN (the negated
         * test also catches NaN); price 4 and amount 10 give 2.5.
         */
        public double quantity() {
            if (!(price > 0)) {
                return 0;
            }
            return amount / price;
        }
    }

    /**
     * Per-trade record rebuilt from a four-value tradeSeries row [time, side, buyVolume,
     * sellVolume]; buildCandles adds its volumes and counts it once as a buy or a sell by side.
     */
    public static final class Trade {
        public long time;
        public int side; // > 0 buy, otherwise sell
        public double buyVolume;
        public double sellVolume;
    }

    /**
     * Bucket starting at start seconds; buildCandles fills its prices from Tick.quantity() values,
     * and candleToMap/candleFromMap use the keys t, o, h, l, c, va, vu, b, s.
     */
    public static final class Candle {
        public long start;
        public double open;
        public double high;
        public double low;
        public double close;
        public double buyVolume;
        public double sellVolume;
        public int buyCount;
        public int sellCount;

        /**
         * Percent move from open to close, 0 when open is not positive or is NaN; open 2 and close
         * 2.5 give 25.
         */
        public double changePercent() {
            if (!(open > 0)) {
                return 0;
            }
            return ((close - open) / open) * 100;
        }

        /**
         * A flat candle, with close equal to open, counts as up.
         */
        public boolean isUp() {
            return close >= open;
        }
    }

    /**
     * Buy/sell totals over one time window; each share method returns 0 instead of dividing by a
     * zero total.
     */
    public static final class FlowSummary {
        public int buyCount;
        public int sellCount;
        public double buyAmount;
        public double sellAmount;
        public double buyVolume;
        public double sellVolume;

        // false for summaries summed locally from the tick series.
        public boolean detailed;

        /**
         * Defaults to detailed; sumWindow clears the flag on the summaries it builds.
         */
        public FlowSummary() {
            detailed = true;
        }

        /**
         * buyAmount 30 and sellAmount 10 give 0.75.
         */
        public double buyAmountShare() {
            double total = buyAmount + sellAmount;
            return total > 0 ? buyAmount / total : 0;
        }

        public double buyCountShare() {
            int total = tradeCount();
            // The cast to double makes 3 buys out of 4 trades give 0.75 rather than integer 0.
            return total > 0 ? (double) buyCount / total : 0;
        }

        // share of volume traded on the buy side
        public double buyVolumeShare() {
            double total = buyVolume + sellVolume;
            return total > 0 ? buyVolume / total : 0;
        }

        public double netAmount() {
            return buyAmount - sellAmount;
        }

        public int tradeCount() {
            return buyCount + sellCount;
        }
    }

    /**
     * Everything parsed or restored for one series; the raw lists fix their element kinds by use:
     * ticks and candles hold Tick and Candle objects, tickSeries, bsSeries and tradeSeries hold
     * double[] rows, and changes maps window labels to Double.
     */
    public static final class MarketSnapshot {
        public double lastPrice;
        public long fromTs;
        public long toTs;
        public int syncCount;
        public int swapCount;
        public long fromBlock;
        public long toBlock;
        public double blockPerSec;
        public long sampleIntervalSec;
        public boolean serverTicks;
        /**
         * Tick objects sorted by time, one per distinct time, filled by parseSnapshot;
         * snapshotToMap does not write them.
         */
        public final List ticks = new ArrayList();
        public final List pendingTicks = new ArrayList();
        public final List candles = new ArrayList();
        /**
         * Maps a window label such as 1h to its percentage change, in insertion order so
         * serialization preserves that order.
         */
        public final LinkedHashMap changes = new LinkedHashMap();
        public FlowSummary bs5m = new FlowSummary();
        public FlowSummary bs1h = new FlowSummary();
        public FlowSummary bs4h = new FlowSummary();
        public FlowSummary bs24h = new FlowSummary();
        // raw series kept for serialization and candle rebuilds
        public final List tickSeries = new ArrayList();
        /**
         * Rows [time, side, buyVolume, sellVolume]; snapshotFromMap drops rows with fewer than
         * four values, and tradesFromSeries reads them.
         */
        public final List tradeSeries = new ArrayList();
        // whether buy/sell volumes were seen in the parsed series
        public boolean tradesKnown;
        // [ts, buyVolume, sellVolume] per tick
        public final List bsSeries = new ArrayList();
        // address -> double[5] cost figures
        public final LinkedHashMap<String, double[]> addrCost = new LinkedHashMap<>();

        public MarketSnapshot() {
            // tradesKnown starts true here; parseSnapshot resets it to false and sets it again
            // only when some point carries a positive buy or sell volume.
            tradesKnown = true;
        }

        public long bucketSeconds() {
            // Falls back to 60 seconds when no interval is known, for example a restored snapshot
            // whose map lacks sampleIntervalSec.
            return sampleIntervalSec > 0 ? sampleIntervalSec : 60L;
        }

        // summed second values over summed first values across addresses
        public double averageBuyCost() {
            // Rows holding {2, 10} and {3, 5} in their first two slots give 15 / 5 = 3; the result
            // is 0 when the first-slot sum is not positive.
            double amount = 0;
            double volume = 0;
            for (Object o : addrCost.values()) {
                double[] a = (double[]) o;
                amount += a[0];
                volume += a[1];
            }
            return amount > 0 ? volume / amount : 0;
        }

        /**
         * Sums the third and fourth values across addresses and returns fourth over third, or 0
         * when the third-slot sum is not positive; rows with {4, 8} and {1, 2} there give 10 / 5 =
         * 2.
         */
        public double averageSellCost() {
            double volume = 0;
            double amount = 0;
            for (Object o : addrCost.values()) {
                double[] a = (double[]) o;
                volume += a[2];
                amount += a[3];
            }
            return volume > 0 ? amount / volume : 0;
        }
    }

    /**
     * Buckets ticks into fixed intervals aligned to multiples of intervalSeconds. The first and
     * last ticks set the range, so ticks must be sorted by time, and intervalSeconds must be
     * positive because a zero interval throws ArithmeticException. Returns at most maxCandles
     * candles, keeping the newest.
     */
    public static List buildCandles(List ticks, List trades, long intervalSeconds, int maxCandles) {
        if (ticks.isEmpty()) {
            return new ArrayList();
        }
        // Floors to the interval: with interval 60, time 125 maps to bucket 120.
        long firstBucket = (((Tick) ticks.get(0)).time / intervalSeconds) * intervalSeconds;
        long lastBucket = (((Tick) ticks.get(ticks.size() - 1)).time / intervalSeconds) * intervalSeconds;
        LinkedHashMap buckets = new LinkedHashMap();

        // Pre-creates every bucket in the range, empty ones included, with NaN prices marking them
        // unfilled; the LinkedHashMap keeps them in ascending time order.
        for (long t = firstBucket; t <= lastBucket; t += intervalSeconds) {
            Candle c = new Candle();
            c.start = t;
            c.open = Double.NaN;
            c.high = Double.NaN;
            c.low = Double.NaN;
            c.close = Double.NaN;
            buckets.put(t, c);
        }

        for (int i = 0; i < ticks.size(); i++) {
            Tick tick = (Tick) ticks.get(i);
            long bucketStart = (tick.time / intervalSeconds) * intervalSeconds;
            Candle candle = (Candle) buckets.get(bucketStart);
            // Only ticks outside the first-to-last range lack a bucket, and with sorted input
            // there are none.
            if (candle == null) {
                continue;
            }
            // The value used is Tick.quantity(); non-positive values, including those from
            // zero-price ticks, are ignored.
            double price = tick.quantity();
            if (price <= 0) {
                continue;
            }
            // The first valid tick of a bucket sets all four prices, and later ticks widen high
            // and low and move close, so input order decides open and close.
            if (Double.isNaN(candle.open)) {
                candle.open = price;
                candle.high = price;
                candle.low = price;
                candle.close = price;
            } else {
                candle.high = Math.max(candle.high, price);
                candle.low = Math.min(candle.low, price);
                candle.close = price;
            }
        }

        // Trades are optional; each one adds its volumes and counts as a buy when side is
        // positive, otherwise as a sell, and trades outside the tick range are dropped.
        if (trades != null) {
            for (int i = 0; i < trades.size(); i++) {
                Trade t = (Trade) trades.get(i);
                long bucketStart = (t.time / intervalSeconds) * intervalSeconds;
                Candle candle = (Candle) buckets.get(bucketStart);
                if (candle == null) {
                    continue;
                }
                candle.buyVolume += t.buyVolume;
                candle.sellVolume += t.sellVolume;
                if (t.side > 0) {
                    candle.buyCount++;
                } else {
                    candle.sellCount++;
                }
            }
        }

        List out = new ArrayList();
        // Empty buckets are carried forward as flat candles at the previous close, and empty
        // buckets before any price are dropped; closes 5, empty, 7 become 5, a flat 5, then 7.
        double lastClose = Double.NaN;
        Iterator it = buckets.values().iterator();
        while (it.hasNext()) {
            Candle candle = (Candle) it.next();
            if (Double.isNaN(candle.open)) {
                if (Double.isNaN(lastClose)) {
                    continue;
                }
                candle.open = lastClose;
                candle.high = lastClose;
                candle.low = lastClose;
                candle.close = lastClose;
            }
            lastClose = candle.close;
            out.add(candle);
        }

        // Keeps the newest maxCandles: 700 candles with a limit of 600 keep indices 100 to 699,
        // copied into a new list instead of a view of the full one.
        if (out.size() > maxCandles) {
            out = new ArrayList(out.subList(out.size() - maxCandles, out.size()));
        }
        return out;
    }

    public static Candle candleFromMap(Map m) {
        // Missing or non-numeric keys become 0 through longOf and doubleOf, and the counts are
        // narrowed to int.
        Candle candle = new Candle();
        candle.start = longOf(m, "t");
        candle.open = doubleOf(m, "o");
        candle.high = doubleOf(m, "h");
        candle.low = doubleOf(m, "l");
        candle.close = doubleOf(m, "c");
        candle.buyVolume = doubleOf(m, "va");
        candle.sellVolume = doubleOf(m, "vu");
        candle.buyCount = (int) longOf(m, "b");
        candle.sellCount = (int) longOf(m, "s");
        return candle;
    }

    /**
     * Sums the volumes of [time, buyVolume, sellVolume] rows whose time lies in the inclusive
     * range fromSec..toSec; counts and amounts stay 0 and detailed is false, and a null list gives
     * an empty summary.
     */
    public static FlowSummary sumWindow(List trades, long fromSec, long toSec) {
        FlowSummary flow = new FlowSummary();
        flow.detailed = false;
        if (trades == null) {
            return flow;
        }
        for (int i = 0; i < trades.size(); i++) {
            double[] a = (double[]) trades.get(i);
            // Rows shorter than three values are skipped, so the reads below stay in bounds.
            if (a.length < 3) {
                continue;
            }
            long t = (long) a[0];
            if (t < fromSec || t > toSec) {
                continue;
            }
            flow.buyVolume += a[1];
            flow.sellVolume += a[2];
        }
        return flow;
    }

    // compact restore of flow summaries. a missing "det" key means detailed.
    public static FlowSummary totalsFromMap(Map m) {
        // A null map gives the default all-zero, detailed summary.
        FlowSummary flow = new FlowSummary();
        if (m == null) {
            return flow;
        }
        flow.buyCount = (int) longOf(m, "bc");
        flow.sellCount = (int) longOf(m, "sc");
        flow.buyAmount = doubleOf(m, "ba");
        flow.sellAmount = doubleOf(m, "sa");
        flow.buyVolume = doubleOf(m, "bu");
        flow.sellVolume = doubleOf(m, "su");
        // det set to true, or det absent, gives detailed; any other value, including a
        // non-Boolean, gives false.
        flow.detailed = !m.containsKey("det") || Boolean.TRUE.equals(m.get("det"));
        return flow;
    }

    /**
     * Inverse of totalsFromMap; it always writes det, so the flag survives a round trip.
     */
    public static Map totalsToMap(FlowSummary s) {
        LinkedHashMap m = new LinkedHashMap();
        m.put("bc", Integer.valueOf(s.buyCount));
        m.put("sc", Integer.valueOf(s.sellCount));
        m.put("ba", Double.valueOf(s.buyAmount));
        m.put("sa", Double.valueOf(s.sellAmount));
        m.put("bu", Double.valueOf(s.buyVolume));
        m.put("su", Double.valueOf(s.sellVolume));
        m.put("det", Boolean.valueOf(s.detailed));
        return m;
    }

    /**
     * Inverse of candleFromMap, using the same short keys.
     */
    public static Map candleToMap(Candle c) {
        LinkedHashMap m = new LinkedHashMap();
        m.put("t", Long.valueOf(c.start));
        m.put("o", Double.valueOf(c.open));
        m.put("h", Double.valueOf(c.high));
        m.put("l", Double.valueOf(c.low));
        m.put("c", Double.valueOf(c.close));
        m.put("va", Double.valueOf(c.buyVolume));
        m.put("vu", Double.valueOf(c.sellVolume));
        m.put("b", Integer.valueOf(c.buyCount));
        m.put("s", Integer.valueOf(c.sellCount));
        return m;
    }

    /**
     * Puts one percent change per window into out, keyed by the window's label; each windows row
     * is {label, seconds as a Number}. Both prices come from priceAt over ticks sorted by time,
     * and the change is 0 when the past price is not positive. A price of 110 now and 100 an hour
     * earlier gives 10.0 for a 3600-second window.
     */
    public static void fillChanges(List ticks, long currentTs, LinkedHashMap out, Object[][] windows) {
        double currentPrice = priceAt(ticks, currentTs);
        for (int i = 0; i < windows.length; i++) {
            String label = String.valueOf(windows[i][0]);
            long seconds = ((Number) windows[i][1]).longValue();
            double past = priceAt(ticks, currentTs - seconds);
            double change = past > 0 ? ((currentPrice - past) / past) * 100 : 0;
            out.put(label, Double.valueOf(change));
        }
    }

    public static double doubleOf(Map m, String key) {
        // A null map, an absent key or a non-numeric value all read as 0.
        Object value = m == null ? null : m.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    /**
     * Returns null when Json.asList gives null for the root; otherwise it returns a snapshot,
     * which is empty apart from serverTicks when no point is valid. A positive sampleIntervalSec
     * argument overrides the median tick spacing.
     */
    public static MarketSnapshot parseSnapshot(Object snapshotRoot, long sampleIntervalSec) {
        List series = Json.asList(snapshotRoot);
        if (series == null) {
            return null;
        }

        MarketSnapshot snapshot = new MarketSnapshot();
        snapshot.serverTicks = true;
        snapshot.tradesKnown = false;

        final List parsedTicks = new ArrayList();
        List parsedTrades = new ArrayList();
        boolean hasTradeData = false;
        for (int i = 0; i < series.size(); i++) {
            List point = Json.asList(series.get(i));
            // A point needs at least time, price and amount; a non-positive or non-numeric value
            // among those drops it.
            if (point == null || point.size() < 3) {
                continue;
            }
            double time = toDouble(point.get(0));
            double price = toDouble(point.get(1));
            double amount = toDouble(point.get(2));
            if (time <= 0 || price <= 0 || amount <= 0) {
                continue;
            }
            Tick tick = new Tick();
            tick.time = (long) time;
            tick.price = price;
            tick.amount = amount;
            parsedTicks.add(tick);
            // points may carry 5 fields: [t,p,a,buyVolume,sellVolume]
            if (point.size() >= 5) {
                // Every five-field point adds a bsSeries row even when both volumes are 0, but
                // only a positive volume marks trade data as present.
                double bv = toDouble(point.get(3));
                double sv = toDouble(point.get(4));
                parsedTrades.add(new double[]{tick.time, bv, sv});
                if (bv > 0 || sv > 0) {
                    hasTradeData = true;
                }
            }
        }
        // With no valid points, tradesKnown stays false and every other field keeps its default.
        if (parsedTicks.isEmpty()) {
            return snapshot;
        }

        // Sorts ascending by time, so buildCandles, priceAt and the deduplication below can rely
        // on order; the raw compare delegates to the typed overload.
        Collections.sort(parsedTicks, new Comparator() {
            public int compare(Tick a, Tick b) {
                return Long.compare(a.time, b.time);
            }

            @Override
            public int compare(Object a, Object b) {
                return this.compare((Tick) a, (Tick) b);
            }
        });

        // For equal times the later tick in sorted order replaces the earlier, and because
        // Collections.sort is stable the last duplicate in input order wins.
        List uniqueTicks = new ArrayList();
        for (int i = 0; i < parsedTicks.size(); i++) {
            Tick tick = (Tick) parsedTicks.get(i);
            if (uniqueTicks.isEmpty() || ((Tick) uniqueTicks.get(uniqueTicks.size() - 1)).time != tick.time) {
                uniqueTicks.add(tick);
            } else {
                uniqueTicks.set(uniqueTicks.size() - 1, tick);
            }
        }

        snapshot.ticks.addAll(uniqueTicks);
        for (int i = 0; i < uniqueTicks.size(); i++) {
            Tick t = (Tick) uniqueTicks.get(i);
            // Rows [time, quantity, price, amount]; ticksFromSeries reads price and amount back
            // from slots 2 and 3.
            snapshot.tickSeries.add(new double[]{t.time, t.quantity(), t.price, t.amount});
        }
        snapshot.bsSeries.addAll(parsedTrades);
        snapshot.tradesKnown = hasTradeData;
        snapshot.fromTs = ((Tick) uniqueTicks.get(0)).time;
        snapshot.toTs = ((Tick) uniqueTicks.get(uniqueTicks.size() - 1)).time;
        snapshot.lastPrice = ((Tick) uniqueTicks.get(uniqueTicks.size() - 1)).quantity();
        // An explicit interval wins; otherwise the median spacing is used, which is 0 for a single
        // tick.
        snapshot.sampleIntervalSec = sampleIntervalSec > 0 ? sampleIntervalSec : medianInterval(uniqueTicks);
        // Candle width is at least 60 seconds: an interval of 15 gives 60, 0 gives 300, and 900
        // gives 900.
        long bucket = Math.max(60L, snapshot.sampleIntervalSec > 0 ? snapshot.sampleIntervalSec : 300L);
        snapshot.candles.addAll(buildCandles(uniqueTicks, null, bucket, CANDLE_LIMIT));

        // Changes are measured from the last tick's time, not from the wall clock.
        long now = snapshot.toTs;
        long sampleSec = snapshot.sampleIntervalSec;
        Object[][] requestedChanges = new Object[][] {
                {"1m", Long.valueOf(60)},
                {"5m", Long.valueOf(300)},
                {"15m", Long.valueOf(900)},
                {"1h", Long.valueOf(3600)},
                {"4h", Long.valueOf(14400)},
                {"12h", Long.valueOf(43200)},
                {"24h", Long.valueOf(86400)}
        };
        List windows = new ArrayList();
        long windowSec;
        for (int i = 0; i < requestedChanges.length; i++) {
            windowSec = ((Number) requestedChanges[i][1]).longValue();
            // Windows shorter than the sample interval are dropped; with a 300-second interval, 1m
            // goes and 5m stays.
            if (sampleSec > 0 && windowSec < sampleSec) {
                continue;
            }
            // skip windows reaching further back than the series covers
            if (snapshot.fromTs > 0 && (now - windowSec) < (snapshot.fromTs - sampleSec)) {
                continue;
            }
            windows.add(requestedChanges[i]);
        }
        Object[][] windowArray = new Object[windows.size()][];
        for (int i = 0; i < windows.size(); i++) {
            windowArray[i] = (Object[]) windows.get(i);
        }
        fillChanges(uniqueTicks, snapshot.toTs, snapshot.changes, windowArray);
        // Window totals are summed only when some volume was seen; otherwise the four summaries
        // stay at their all-zero detailed defaults.
        if (hasTradeData) {
            long tsNow = snapshot.toTs;
            snapshot.bs5m = sumWindow(snapshot.bsSeries, tsNow - 300L, tsNow);
            snapshot.bs1h = sumWindow(snapshot.bsSeries, tsNow - 3600L, tsNow);
            snapshot.bs4h = sumWindow(snapshot.bsSeries, tsNow - 14400L, tsNow);
            snapshot.bs24h = sumWindow(snapshot.bsSeries, tsNow - 86400L, tsNow);
        }
        return snapshot;
    }

    public static long longOf(Map m, String key) {
        Object value = m == null ? null : m.get(key);
        // Same as doubleOf but truncates to long, so 12.9 reads as 12.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public static double toDouble(Object value) {
        // Non-Number values, including null and strings, read as 0.
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    /**
     * Walks ticks in time order, keeps the quantity of the last tick at or before timeSec, and
     * stops at the first later tick. When no tick qualifies, or that quantity is not positive, it
     * falls back to the first tick's quantity, so a time before the series returns the earliest
     * value.
     */
    public static double priceAt(List ticks, long timeSec) {
        if (ticks.isEmpty()) {
            return 0;
        }
        double price = 0;
        for (int i = 0; i < ticks.size(); i++) {
            Tick tick = (Tick) ticks.get(i);
            if (tick.time <= timeSec) {
                price = tick.quantity();
            } else {
                break;
            }
        }
        if (!(price > 0)) {
            price = ((Tick) ticks.get(0)).quantity();
        }
        return price;
    }

    /**
     * Rebuilds candles from the stored rows rather than from Tick objects, so it also works on
     * snapshots restored by snapshotFromMap; a null snapshot gives an empty list.
     */
    public static List buildCandlesFromSnapshot(MarketSnapshot snapshot, long intervalSeconds, int maxCandles) {
        if (snapshot == null) {
            return new ArrayList();
        }
        return buildCandles(ticksFromSeries(snapshot.tickSeries), tradesFromSeries(snapshot.tradeSeries), intervalSeconds, maxCandles);
    }

    /**
     * Reads the map that snapshotToMap writes; a null map gives a default snapshot, and missing
     * sections stay empty.
     */
    public static MarketSnapshot snapshotFromMap(Map m) {
        MarketSnapshot snapshot = new MarketSnapshot();
        if (m == null) {
            return snapshot;
        }
        snapshot.lastPrice = doubleOf(m, "lastPrice");
        snapshot.fromTs = longOf(m, "fromTs");
        snapshot.toTs = longOf(m, "toTs");
        snapshot.syncCount = (int) longOf(m, "syncCount");
        snapshot.swapCount = (int) longOf(m, "swapCount");
        snapshot.blockPerSec = doubleOf(m, "blockPerSec");
        snapshot.fromBlock = longOf(m, "fromBlock");
        snapshot.toBlock = longOf(m, "toBlock");

        Map changes = Json.asMap(m.get("changes"));
        if (changes != null) {
            Iterator it = changes.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                // Non-numeric change values are dropped.
                if (e.getValue() instanceof Number) {
                    snapshot.changes.put((String) e.getKey(), ((Number) e.getValue()).doubleValue());
                }
            }
        }

        List candles = Json.asList(m.get("candles"));
        if (candles != null) {
            for (int i = 0; i < candles.size(); i++) {
                Map candleMap = Json.asMap(candles.get(i));
                if (candleMap != null) {
                    snapshot.candles.add(candleFromMap(candleMap));
                }
            }
        }

        List series = Json.asList(m.get("tickSeries"));
        if (series != null) {
            for (int i = 0; i < series.size(); i++) {
                List point = Json.asList(series.get(i));
                // Tick rows need at least two values and keep their full length, so
                // ticksFromSeries can tell full rows from short ones.
                if (point == null || point.size() < 2) {
                    continue;
                }
                double[] a = new double[point.size()];
                for (int j = 0; j < a.length; j++) {
                    a[j] = toDouble(point.get(j));
                }
                snapshot.tickSeries.add(a);
            }
        }
        List bs = Json.asList(m.get("bsSeries"));
        if (bs != null) {
            for (int i = 0; i < bs.size(); i++) {
                List row = Json.asList(bs.get(i));
                if (row == null || row.size() < 3) {
                    continue;
                }
                snapshot.bsSeries.add(new double[]{toDouble(row.get(0)), toDouble(row.get(1)), toDouble(row.get(2))});
            }
        }
        snapshot.sampleIntervalSec = longOf(m, "sampleIntervalSec");
        // Only Boolean true counts, so an absent key means false here, unlike tradesKnown below.
        snapshot.serverTicks = Boolean.TRUE.equals(m.get("serverTicks"));
        // key presence, not value: a missing key means true.
        snapshot.tradesKnown = !m.containsKey("tradesKnown") || Boolean.TRUE.equals(m.get("tradesKnown"));
        List tradeSeries = Json.asList(m.get("tradeSeries"));
        if (tradeSeries != null) {
            for (int i = 0; i < tradeSeries.size(); i++) {
                List row = Json.asList(tradeSeries.get(i));
                if (row == null || row.size() < 4) {
                    continue;
                }
                snapshot.tradeSeries.add(new double[]{
                        toDouble(row.get(0)), toDouble(row.get(1)),
                        toDouble(row.get(2)), toDouble(row.get(3))});
            }
        }
        snapshot.bs5m = totalsFromMap(Json.asMap(m.get("bs5m")));
        snapshot.bs1h = totalsFromMap(Json.asMap(m.get("bs1h")));
        snapshot.bs4h = totalsFromMap(Json.asMap(m.get("bs4h")));
        snapshot.bs24h = totalsFromMap(Json.asMap(m.get("bs24h")));
        List addrCost = Json.asList(m.get("addrCost"));
        if (addrCost != null) {
            for (int i = 0; i < addrCost.size(); i++) {
                List row = Json.asList(addrCost.get(i));
                // Rows are an address followed by five numbers; rows shorter than six values, or
                // whose address Json.asString maps to null, are skipped.
                if (row == null || row.size() < 6) {
                    continue;
                }
                String addr = Json.asString(row.get(0));
                if (addr == null) {
                    continue;
                }
                double[] a = new double[5];
                for (int j = 0; j < a.length; j++) {
                    a[j] = ((Number) row.get(j + 1)).doubleValue();
                }
                snapshot.addrCost.put(addr, a);
            }
        }
        return snapshot;
    }

    /**
     * Writes the snapshot as nested maps, lists and boxed numbers under the keys snapshotFromMap
     * reads; ticks and pendingTicks are not written, while candles, the series rows and addrCost
     * are.
     */
    public static Map snapshotToMap(MarketSnapshot snapshot) {
        LinkedHashMap m = new LinkedHashMap();
        m.put("lastPrice", Double.valueOf(snapshot.lastPrice));
        m.put("fromTs", Long.valueOf(snapshot.fromTs));
        m.put("toTs", Long.valueOf(snapshot.toTs));
        m.put("syncCount", Integer.valueOf(snapshot.syncCount));
        m.put("swapCount", Integer.valueOf(snapshot.swapCount));
        m.put("blockPerSec", Double.valueOf(snapshot.blockPerSec));
        m.put("fromBlock", Long.valueOf(snapshot.fromBlock));
        m.put("toBlock", Long.valueOf(snapshot.toBlock));

        // Copies into a fresh map, so the output does not share the snapshot's own changes map.
        LinkedHashMap changes = new LinkedHashMap();
        Iterator it = snapshot.changes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            changes.put((String) e.getKey(), e.getValue());
        }
        m.put("changes", changes);

        List candles = new ArrayList();
        for (int i = 0; i < snapshot.candles.size(); i++) {
            candles.add(candleToMap((Candle) snapshot.candles.get(i)));
        }
        m.put("candles", candles);
        m.put("bs5m", totalsToMap(snapshot.bs5m));
        m.put("bs1h", totalsToMap(snapshot.bs1h));
        m.put("bs4h", totalsToMap(snapshot.bs4h));
        m.put("bs24h", totalsToMap(snapshot.bs24h));
        m.put("sampleIntervalSec", Long.valueOf(snapshot.sampleIntervalSec));
        m.put("serverTicks", Boolean.valueOf(snapshot.serverTicks));
        m.put("tradesKnown", Boolean.valueOf(snapshot.tradesKnown));
        List series = new ArrayList();
        for (Iterator itA = snapshot.tickSeries.iterator(); itA.hasNext(); ) {
            double[] a = (double[]) itA.next();
            List point = new ArrayList();
            for (int j = 0; j < a.length; j++) {
                point.add(Double.valueOf(a[j]));
            }
            series.add(point);
        }
        m.put("tickSeries", series);
        List bs = new ArrayList();
        for (Iterator itA = snapshot.bsSeries.iterator(); itA.hasNext(); ) {
            double[] a = (double[]) itA.next();
            List row = new ArrayList();
            for (int j = 0; j < a.length; j++) {
                row.add(Double.valueOf(a[j]));
            }
            bs.add(row);
        }
        m.put("bsSeries", bs);
        List addr = new ArrayList();
        for (Iterator itE = snapshot.addrCost.entrySet().iterator(); itE.hasNext(); ) {
            Map.Entry en = (Map.Entry) itE.next();
            List row = new ArrayList();
            row.add(en.getKey());
            double[] a = (double[]) en.getValue();
            for (int j = 0; j < a.length; j++) {
                row.add(Double.valueOf(a[j]));
            }
            addr.add(row);
        }
        m.put("addrCost", addr);
        List tSeries = new ArrayList();
        for (Iterator itA = snapshot.tradeSeries.iterator(); itA.hasNext(); ) {
            double[] a = (double[]) itA.next();
            List row = new ArrayList();
            // Only the first four values of each trade row are written, matching what
            // snapshotFromMap reads back.
            row.add(Double.valueOf(a[0]));
            row.add(Double.valueOf(a[1]));
            row.add(Double.valueOf(a[2]));
            row.add(Double.valueOf(a[3]));
            tSeries.add(row);
        }
        m.put("tradeSeries", tSeries);
        return m;
    }

    /**
     * Null rows and rows shorter than two values are skipped.
     */
    public static List ticksFromSeries(List series) {
        List ticks = new ArrayList();
        for (int i = 0; i < series.size(); i++) {
            double[] a = (double[]) series.get(i);
            if (a == null || a.length < 2) {
                continue;
            }
            Tick tick = new Tick();
            tick.time = (long) a[0];
            // full rows carry price and amount; short rows only the quantity
            if (a.length >= 4) {
                tick.price = a[2];
                tick.amount = a[3];
            } else {
                // Short rows get price 1 and an amount equal to the stored value, so quantity()
                // returns that value: [60, 2.5] gives a tick whose quantity is 2.5.
                tick.price = 1;
                tick.amount = a[1];
            }
            ticks.add(tick);
        }
        return ticks;
    }

    /**
     * Each row must hold at least four values [time, side, buyVolume, sellVolume]; side is
     * truncated to int.
     */
    public static List tradesFromSeries(List series) {
        List trades = new ArrayList();
        for (int i = 0; i < series.size(); i++) {
            double[] a = (double[]) series.get(i);
            Trade t = new Trade();
            t.time = (long) a[0];
            t.side = (int) a[1];
            t.buyVolume = a[2];
            t.sellVolume = a[3];
            trades.add(t);
        }
        return trades;
    }

    /**
     * Takes the median of the positive gaps between consecutive ticks, ignoring zero and negative
     * gaps, and returns 0 for fewer than two ticks or no positive gap. For an even count it picks
     * the upper middle: gaps 10, 20, 30, 40 give 30.
     */
    public static long medianInterval(List ticks) {
        if (ticks == null || ticks.size() < 2) {
            return 0;
        }
        List deltas = new ArrayList();
        for (int i = 1; i < ticks.size(); i++) {
            long delta = ((Tick) ticks.get(i)).time - ((Tick) ticks.get(i - 1)).time;
            if (delta > 0) {
                deltas.add(Long.valueOf(delta));
            }
        }
        if (deltas.isEmpty()) {
            return 0;
        }
        Collections.sort(deltas);
        return ((Long) deltas.get(deltas.size() / 2)).longValue();
    }
}
