/*
 * Turns a loosely typed JSON tree of Json maps and lists into a holder-distribution snapshot:
 * availability, totals, two ConcentrationStats read from "before" and "after", and the list of
 * excluded holders. parse fills each field leniently, using zero, null or an empty stats object
 * when a value is missing or mistyped. It then counts the excluded addresses that have no entry in
 * KNOWN_LABELS. describeConcentration separately maps a percentage sum onto four wording steps.
 * KNOWN_LABELS is built once at class load and never changes afterwards.
 */
package app.core2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 代币持币分布。
 */
public final class HolderDistribution {

    /**
     * Insertion-ordered lookup from lowercased address to display label. parse lowercases
     * addresses with the same Locale.ROOT before looking them up, so hex case in the input does
     * not matter.
     */
    public static final Map<String, String> KNOWN_LABELS;

    static {
        // If two entries share an address, the later put sets the label while the key keeps its
        // first position.
        Map<String, String> m = new LinkedHashMap<String, String>();
        // The ContractAddresses fields are read during class initialization, so they must be
        // non-null by then. Otherwise toLowerCase throws and this class fails to load.
        m.put(ContractAddresses.lpAddress.toLowerCase(Locale.ROOT), "主池 PAIR");
        m.put(ContractAddresses.stakingAddress.toLowerCase(Locale.ROOT), "质押池");
        m.put(ContractAddresses.bridgeAddress.toLowerCase(Locale.ROOT), "先锋池");
        m.put(ContractAddresses.burnAddress.toLowerCase(Locale.ROOT), "国库池");
        m.put(ContractAddresses.reserveAddress.toLowerCase(Locale.ROOT), "ICO");
        m.put(ContractAddresses.feeAddress.toLowerCase(Locale.ROOT), "HIERARCHY");
        m.put(ContractAddresses.airdropAddress.toLowerCase(Locale.ROOT), "STUDIO");
        m.put("0xd69a4b260ef021ccd4e1c5f5a4fb522b032ce831".toLowerCase(Locale.ROOT), "MCAT");
        m.put("0x2bfcf0475e7b40cd68e91a7178cf5e43262eb7b2".toLowerCase(Locale.ROOT), "REFUND");
        m.put("0xca8a228066fa810a593010a166ebac758b2af2df".toLowerCase(Locale.ROOT), "MULTISIG");
        m.put("0xe45c0199a65f55ce2efbb865025a52b3c75440bc".toLowerCase(Locale.ROOT), "DEPLOYER");
        m.put("0x205b99cbc8d0d756e68d70c67da0ef156c63dd07".toLowerCase(Locale.ROOT), "当前 operator");
        m.put("0x4bdc869514d474F94D30d6AE6d9014FB03C732D4".toLowerCase(Locale.ROOT), "REGISTER");
        m.put("0x019bd8ed017d11af0eb24d28dcdd0f9930c85ca3".toLowerCase(Locale.ROOT), "前热钱包（已失窃）");
        m.put("0x0000000000000000000000000000000000000000", "零地址");
        m.put("0x000000000000000000000000000000000000dead", "死地址 0x…dEaD");
        m.put("0x8888888888888888888888888888888888888888", "死地址 0x8888…8888");
        KNOWN_LABELS = Collections.unmodifiableMap(m);
    }

    /**
     * True only when the input's "available" is the Boolean true. Anything else, including the
     * text "true", reads as unavailable.
     */
    public boolean available;
    public String unavailableReason;
    public int observedCount;
    public long totalHolders;
    public double totalSupply;
    public String source;
    public boolean degraded;
    public Long balanceAsOf;
    public String note;
    public String coverageReason;
    public String metricScope;

    /**
     * Never null after parse, because missing or non-object stats become an empty
     * ConcentrationStats with count 0 and null percentages.
     */
    public ConcentrationStats before = new ConcentrationStats();
    public ConcentrationStats after = new ConcentrationStats();

    public int excludedCount;
    public double excludedTotal;
    public Double excludedPctOfTotalSupply;
    /**
     * Each entry is built from an object in "excludedList", and non-object items are skipped.
     */
    public final List<ExcludedHolder> excludedHolders = new ArrayList<ExcludedHolder>();
    public final List<Object> extraEntries = new ArrayList<Object>();
    /** 本次解析中未命中 KNOWN_LABELS 的排除地址数。 */
    public int unlabeledExcludedCount;

    public static final class ConcentrationStats {
        public int count;
        public double observedSum;
        /**
         * Percentage fields stay null when absent or not numeric, so a caller can tell no data
         * from a real 0.
         */
        public Double observedSumPctOfTotalSupply;
        public Double top10PctOfTotalSupply;
        public Double top50PctOfTotalSupply;
        public Double top100PctOfTotalSupply;
        public Double top10PctOfObserved;
        public Double top50PctOfObserved;
        public Double top100PctOfObserved;
        public Double hhi;
        public Double gini;
    }

    /**
     * One row from "excludedList". parse sets excluded to true on every row it builds.
     */
    public static final class ExcludedHolder {
        public String address;
        public String label;
        public double balance;
        public int rank;
        public Double pctOfTotalSupply;
        public boolean excluded;
    }

    /**
     * Any non-null value becomes text through String.valueOf, so the number 5 yields "5". Only
     * null stays null.
     */
    public static String asText(Object v) {
        if (v == null) {
            return null;
        }
        return String.valueOf(v);
    }

    public static boolean isTrue(Object v) {
        return v instanceof Boolean && ((Boolean) v).booleanValue();
    }

    /**
     * Numbers that are NaN or infinite become null. Strings go through Double.parseDouble and give
     * null when that throws.
     */
    public static Double toDouble(Object v) {
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return null;
            }
            return Double.valueOf(d);
        }
        if (v instanceof String) {
            try {
                return Double.valueOf(Double.parseDouble((String) v));
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    public static double asDouble(Object v, double def) {
        Double d = toDouble(v);
        return d != null ? d.doubleValue() : def;
    }

    /**
     * Numbers are narrowed with longValue, and strings are parsed as double and then truncated, so
     * "12.7" gives 12. Anything else is null.
     */
    public static Long toLong(Object v) {
        if (v instanceof Number) {
            return Long.valueOf(((Number) v).longValue());
        }
        if (v instanceof String) {
            try {
                return Long.valueOf((long) Double.parseDouble((String) v));
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    public static long asLong(Object v, long def) {
        Long l = toLong(v);
        return l != null ? l.longValue() : def;
    }

    /**
     * A null map returns an all-default stats object rather than null.
     */
    public static ConcentrationStats parseStats(Map m) {
        ConcentrationStats s = new ConcentrationStats();
        if (m == null) {
            return s;
        }
        // count is read as a long and narrowed to int, defaulting to 0.
        s.count = (int) asLong(m.get("count"), 0L);
        s.observedSum = asDouble(m.get("observedSum"), 0.0);
        s.observedSumPctOfTotalSupply = toDouble(m.get("observedSumPctOfTotalSupply"));
        s.top10PctOfTotalSupply = toDouble(m.get("top10PctOfTotalSupply"));
        s.top50PctOfTotalSupply = toDouble(m.get("top50PctOfTotalSupply"));
        s.top100PctOfTotalSupply = toDouble(m.get("top100PctOfTotalSupply"));
        s.top10PctOfObserved = toDouble(m.get("top10PctOfObserved"));
        s.top50PctOfObserved = toDouble(m.get("top50PctOfObserved"));
        s.top100PctOfObserved = toDouble(m.get("top100PctOfObserved"));
        s.hhi = toDouble(m.get("hhi"));
        s.gini = toDouble(m.get("gini"));
        return s;
    }

    public static HolderDistribution parse(Object root) {
        HolderDistribution d = new HolderDistribution();
        Map m = Json.asMap(root);
        // A root that is not an object yields an unavailable result with a fixed reason and every
        // other field at its default.
        if (m == null) {
            d.available = false;
            d.unavailableReason = "这次没有拿到持币集中度 —— 暂无数据。";
            return d;
        }

        d.available = isTrue(m.get("available"));
        // The remaining top-level fields are read independently, so a missing or mistyped one gets
        // zero or null without affecting the rest.
        d.unavailableReason = asText(m.get("unavailableReason"));
        d.observedCount = (int) asLong(m.get("observedCount"), 0L);
        d.totalHolders = asLong(m.get("totalHolders"), 0L);
        d.totalSupply = asDouble(m.get("totalSupply"), 0.0);
        d.source = asText(m.get("source"));
        d.degraded = isTrue(m.get("degraded"));
        d.balanceAsOf = toLong(m.get("balanceAsOf"));
        d.note = asText(m.get("note"));

        // Only "reason" inside "coverage" is kept. A non-object coverage leaves coverageReason
        // null.
        Map coverage = Json.asMap(m.get("coverage"));
        if (coverage != null) {
            d.coverageReason = asText(coverage.get("reason"));
        }
        d.metricScope = asText(m.get("metricScope"));

        d.before = parseStats(Json.asMap(m.get("before")));
        d.after = parseStats(Json.asMap(m.get("after")));

        d.excludedCount = (int) asLong(m.get("excludedCount"), 0L);
        d.excludedTotal = asDouble(m.get("excludedTotal"), 0.0);
        d.excludedPctOfTotalSupply = toDouble(m.get("excludedPctOfTotalSupply"));

        List<Object> excl = Json.asList(m.get("excludedList"));
        if (excl != null) {
            for (int i = 0; i < excl.size(); i++) {
                Map item = Json.asMap(excl.get(i));
                if (item == null) {
                    continue;
                }
                ExcludedHolder h = new ExcludedHolder();
                h.address = asText(item.get("address"));
                h.label = asText(item.get("label"));
                h.balance = asDouble(item.get("balance"), 0.0);
                h.rank = (int) asLong(item.get("rank"), 0L);
                h.pctOfTotalSupply = toDouble(item.get("pctOfTotalSupply"));
                // Every parsed row is flagged excluded, whatever the input says.
                h.excluded = true;
                d.excludedHolders.add(h);
            }
        }

        // Counts rows whose lowercased address is not a KNOWN_LABELS key. Rows with a null address
        // are skipped and counted nowhere.
        for (int i = 0; i < d.excludedHolders.size(); i++) {
            ExcludedHolder h = d.excludedHolders.get(i);
            if (h.address == null) {
                continue;
            }
            String key = h.address.toLowerCase(Locale.ROOT);
            if (!KNOWN_LABELS.containsKey(key)) {
                d.unlabeledExcludedCount++;
            }
        }

        // The fallback reason only fills a gap. A reason supplied by the input is kept as is, even
        // for an available result.
        if (!d.available && d.unavailableReason == null) {
            d.unavailableReason = "这次拿到的持币集中度被标为不可用 —— 暂无数据。";
        }
        return d;
    }

    /**
     * Thresholds are exclusive upper bounds: 99.9 gives 非常分散, 100 and 1499 give 较分散, 1500 gives
     * 中度集中, 2500 or more gives 高度集中, and null gives 暂无数据.
     */
    public static String describeConcentration(Double pctSum) {
        if (pctSum == null) {
            return "暂无数据";
        }
        double p = pctSum.doubleValue();
        if (p < 100.0) {
            return "非常分散";
        }
        if (p < 1500.0) {
            return "较分散";
        }
        if (p < 2500.0) {
            return "中度集中";
        }
        return "高度集中";
    }
}
