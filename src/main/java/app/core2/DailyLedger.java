/*
 * Turns a loosely typed daily-ledger response of maps and lists into public-field objects, then
 * renders one day as CSV. parseLedger reads top-level metadata, parses every days entry through
 * parseDay without details and latestDetail with details. parseDay fills totals, three buckets,
 * the archive block range and, when asked, per-transfer rows via parseBuckets and parseDetails.
 * Every value read goes through the lenient converters at the bottom, which turn absent or
 * malformed values into null or a fallback instead of throwing. buildReport writes a fixed comment
 * header, a total row, three bucket rows and then the detail rows.
 */
package app.core2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 每日出池台账解析与本地 CSV 生成。
 */
public final class DailyLedger {

    /** 单笔转账明细。适用于回流 / 单边 / 正常卖出三组明细行。 */
    public static final class Transfer {
        /**
         * Zero when the source had no usable ts; appendRows formats it only when timeUtc8 is null.
         */
        public long ts;
        /** UTC+8 时间串；无则从 {@link #ts} 格式化。 */
        public String timeUtc8;
        public String tx;
        /**
         * Zero when missing, and appendRows then prints the placeholder instead of a block number.
         */
        public long block;
        /** AU 换算值；缺则为 null。 */
        public Double au;
        public String amountWei;
        public String to;
        public String note;
        public boolean hadSwapEvent;
    }

    /** 一个流向桶的合计。 */
    public static final class Bucket {
        /**
         * Both fields stay 0 when the bucket node or its fields are missing, so a zero here does
         * not prove an empty bucket; buildReport decides by DaySummary.au instead.
         */
        public int count;
        public double au;
    }

    /** 单日台账（latestDetail 带明细；days 里只有合计）。 */
    public static final class DaySummary {
        public long day;
        public String date;
        public String status;
        public String unavailableReason;
        /**
         * count, au and auMissingCount stay null when total or the field is absent, keeping
         * missing distinct from zero; buildReport switches to placeholder rows when au is null.
         */
        public Integer count;
        public Double au;
        public Integer auMissingCount;
        public final List<String> caveats = new ArrayList<>();
        /**
         * Replaced by parseBuckets results only when a buckets node exists; otherwise these empty
         * buckets remain.
         */
        public Bucket refluxBucket = new Bucket();
        public Bucket oneSidedBucket = new Bucket();
        public Bucket swapBucket = new Bucket();
        public Long minBlock;
        public Long maxBlock;
        public Long blockShortfall;
        /** true 表示明细按每桶上限截断：合计完整但逐笔列表不完整。 */
        public boolean detailsTruncated;
        public int detailsLimit;
        public final List<Transfer> refluxRows = new ArrayList<Transfer>();
        public final List<Transfer> oneSidedRows = new ArrayList<Transfer>();
        public final List<Transfer> swapRows = new ArrayList<Transfer>();

        /**
         * Entries of days are parsed without details, so this is 0 for them; only latestDetail can
         * have rows.
         */
        public int rowCount() {
            return refluxRows.size() + oneSidedRows.size() + swapRows.size();
        }
    }

    /** 可用性标记。 */
    public boolean available;
    public String unavailableReason;
    public final List<String> filterChain = new ArrayList<String>();
    public String alertSeparation;
    public String okStatus;
    public Long addressBearingFrom;
    public String addressBearingFromDate;
    public String coverageNote;
    /** 各日台账（仅合计）。 */
    public final List<DaySummary> days = new ArrayList<DaySummary>();
    public DaySummary latestDetail;

    /** 按原顺序列出所有 ok/partial 的天。 */
    public List<DaySummary> okDays() {
        List<DaySummary> out = new ArrayList<DaySummary>();
        for (DaySummary d : days) {
            // Days built from null or non-map nodes have a null status and are left out; order
            // follows days as parsed.
            if ("ok".equals(d.status) || "partial".equals(d.status)) {
                out.add(d);
            }
        }
        return out;
    }

    /** 最后一个 ok/partial 日；无则 null。 */
    public DaySummary latestOkDay() {
        List<DaySummary> ok = okDays();
        // The last matching entry wins, so the result depends on days keeping response order; for
        // example, ok, partial, unavailable yields the partial day.
        return ok.isEmpty() ? null : ok.get(ok.size() - 1);
    }

    /**
     * 解析 daily-ledger 响应。格式非对象时返回「不可用」骨架；字段缺失按各自兜底。
     */
    public static DailyLedger parseLedger(Object root) {
        DailyLedger ledger = new DailyLedger();
        Map<?, ?> rootMap = Json.asMap(root);
        if (rootMap == null) {
            ledger.available = false;
            ledger.unavailableReason = "这次没有拿到每日出池台账 —— 暂无数据。";
            return ledger;
        }
        // A missing or non-Boolean available field counts as available; only an explicit false
        // marks the ledger unavailable.
        ledger.available = rootMap.get("available") instanceof Boolean ? asBoolean(rootMap.get("available")) : true;
        ledger.unavailableReason = asString(rootMap.get("unavailableReason"));
        ledger.alertSeparation = asString(rootMap.get("alertSeparation"));

        Map<?, ?> statusMeaning = Json.asMap(rootMap.get("statusMeaning"));
        if (statusMeaning != null) {
            ledger.okStatus = asString(statusMeaning.get("ok"));
        }
        // Null items are skipped; other items are stringified with String.valueOf.
        List<?> filterChain = Json.asList(rootMap.get("filterChain"));
        if (filterChain != null) {
            for (Object item : filterChain) {
                if (item != null) {
                    ledger.filterChain.add(String.valueOf(item));
                }
            }
        }
        Map<?, ?> coverage = Json.asMap(rootMap.get("coverage"));
        if (coverage != null) {
            ledger.addressBearingFrom = toLong(coverage.get("addressBearingFrom"));
            ledger.addressBearingFromDate = asString(coverage.get("addressBearingFromDate"));
            ledger.coverageNote = asString(coverage.get("note"));
        }
        List<?> days = Json.asList(rootMap.get("days"));
        if (days != null) {
            for (Object node : days) {
                // Non-map entries still add an empty DaySummary with a null status, which okDays
                // later filters out.
                ledger.days.add(parseDay(Json.asMap(node), false));
            }
        }
        Map<?, ?> latest = Json.asMap(rootMap.get("latestDetail"));
        if (latest != null) {
            // Only the latest day is parsed with details, so only it carries transfer rows and
            // truncation info.
            ledger.latestDetail = parseDay(latest, true);
        }
        // Runs after all parsing so that a reason sent by the server is never overwritten; the
        // fallback applies only when the ledger is unavailable and no reason was sent.
        if (!ledger.available && ledger.unavailableReason == null) {
            ledger.unavailableReason = "这次拿到的每日出池台账被标为不可用 —— 暂无数据。";
        }
        return ledger;
    }

    public static DaySummary parseDay(Map<?, ?> node, boolean withDetails) {
        DaySummary day = new DaySummary();
        if (node == null) {
            // A null node yields a DaySummary with day 0 and all nullable fields null, never null
            // itself.
            return day;
        }
        day.day = toLongOr(node.get("day"), 0L);
        day.date = asString(node.get("date"));
        day.status = asString(node.get("status"));
        day.unavailableReason = asString(node.get("unavailableReason"));
        List<?> caveats = Json.asList(node.get("caveats"));
        if (caveats != null) {
            for (Object c : caveats) {
                if (c != null) {
                    day.caveats.add(String.valueOf(c));
                }
            }
        }
        Map<?, ?> total = Json.asMap(node.get("total"));
        if (total != null) {
            day.count = toInteger(total.get("count"));
            day.au = toDouble(total.get("au"));
            day.auMissingCount = toInteger(total.get("auMissingCount"));
        }
        Map<?, ?> buckets = Json.asMap(node.get("buckets"));
        if (buckets != null) {
            day.refluxBucket = parseBuckets(Json.asMap(buckets.get("reflux")));
            day.oneSidedBucket = parseBuckets(Json.asMap(buckets.get("oneSided")));
            day.swapBucket = parseBuckets(Json.asMap(buckets.get("swap")));
        }
        Map<?, ?> archive = Json.asMap(node.get("archive"));
        if (archive != null) {
            day.minBlock = toLong(archive.get("minBlock"));
            day.maxBlock = toLong(archive.get("maxBlock"));
            day.blockShortfall = toLong(archive.get("blockShortfall"));
        }
        // Detail rows and truncation fields are read only when withDetails is set; otherwise they
        // keep empty lists, false and 0.
        if (withDetails) {
            Map<?, ?> details = Json.asMap(node.get("details"));
            if (details != null) {
                parseDetails(day.refluxRows, Json.asList(details.get("reflux")));
                parseDetails(day.oneSidedRows, Json.asList(details.get("oneSided")));
                parseDetails(day.swapRows, Json.asList(details.get("swap")));
            }
            day.detailsTruncated = asBoolean(node.get("detailsTruncated"));
            day.detailsLimit = (int) toLongOr(node.get("detailsLimit"), 0L);
        }
        return day;
    }

    public static Bucket parseBuckets(Map<?, ?> node) {
        Bucket b = new Bucket();
        if (node == null) {
            return b;
        }
        // Unlike the totals, bucket fields fall back to 0 and 0.0, so a bucket always holds
        // numbers.
        b.count = (int) toLongOr(node.get("count"), 0L);
        b.au = asDoubleOr(node.get("au"), 0.0);
        return b;
    }

    /**
     * Appends to dst without clearing it; non-map items are skipped, and each kept item becomes
     * one Transfer, with missing numbers as 0 and missing strings as null.
     */
    public static void parseDetails(List<Transfer> dst, List<?> list) {
        if (list == null) {
            return;
        }
        for (Object item : list) {
            Map<?, ?> node = Json.asMap(item);
            if (node == null) {
                continue;
            }
            Transfer t = new Transfer();
            t.ts = toLongOr(node.get("ts"), 0L);
            t.timeUtc8 = asString(node.get("timeUtc8"));
            t.tx = asString(node.get("tx"));
            t.block = toLongOr(node.get("block"), 0L);
            // au stays null when absent or unparsable, unlike block and ts, which fall back to 0.
            t.au = toDouble(node.get("au"));
            t.amountWei = asString(node.get("amountWei"));
            t.to = asString(node.get("to"));
            t.note = asString(node.get("note"));
            t.hadSwapEvent = asBoolean(node.get("hadSwapEvent"));
            dst.add(t);
        }
    }

    // ---------------------------------------------------------------------
    // 本地 CSV：缺数据一律「暂无数据」，不写 0。
    // ---------------------------------------------------------------------

    /** 由 DaySummary 构建每日台账 CSV（缺数据 → 暂无数据，不补 0）。 */
    public static CsvWriter buildReport(DaySummary day, DailyLedger ledger) {
        CsvWriter csv = new CsvWriter();
        csv.comment("79AU 每日出池台账 —— 主池（主交易对）AU 流出记录");
        csv.comment("口径：UTC+8 自然日；金额单位 AU；时间列为 UTC+8");
        // Uses the server's filter chain joined with " / " when present, otherwise a fixed
        // description.
        String filterChain = (ledger != null && !ledger.filterChain.isEmpty())
                ? String.join(" / ", ledger.filterChain)
                : "flowKind=DEX_OUT 且同一 tx 当天没有 swap 事件";
        csv.comment("过滤链：" + filterChain);
        csv.comment("「正常卖出(swap)」行仅为对照，**不算出池**");
        csv.comment("缺数据一律写作「暂无数据」，不写 0、不留空");
        csv.comment("数据权威在服务端（由服务端逐笔归档聚合）；App 侧为缓存展示");
        if (ledger != null && ledger.addressBearingFromDate != null) {
            csv.comment("可回溯范围：带地址的流水归档从 " + ledger.addressBearingFromDate + " 起才有");
        }

        // Every row below passes exactly these ten columns, in this order.
        csv.header("date_utc8", "status", "bucket", "count", "au",
                "ts_utc8", "block", "tx_hash", "to_address", "note");

        String none = "暂无数据";
        // A null day yields the header plus one placeholder row with status unread, and no bucket
        // or detail rows.
        if (day == null) {
            csv.row(none, "unread", none, none, none, none, none, none, none, "服务端未返回该日台账");
            return csv;
        }

        // A missing au marks the whole day as not established: the note carries the server's
        // unavailableReason, and count is kept only if present.
        if (day.au == null) {
            csv.row(day.date, day.status, "合计", day.count == null ? none : day.count, none,
                    none, none, none, none,
                    day.unavailableReason != null ? day.unavailableReason : none);
        } else {
            // With au present, the note joins the caveats with a full-width semicolon, or stays
            // empty.
            csv.row(day.date, day.status, "合计", day.count, day.au,
                    none, none, none, none,
                    day.caveats.isEmpty() ? "" : String.join("；", day.caveats));
        }

        // When au is missing, the bucket counts would only be default zeros, so placeholders are
        // printed instead.
        boolean hasAu = day.au != null;
        csv.row(day.date, day.status, "回流-先锋池",
                hasAu ? (Object) day.refluxBucket.count : none,
                hasAu ? (Object) day.refluxBucket.au : none,
                none, none, none, none,
                hasAu ? "" : "该口径未建立 —— 暂无数据");

        csv.row(day.date, day.status, "单边转出",
                hasAu ? (Object) day.oneSidedBucket.count : none,
                hasAu ? (Object) day.oneSidedBucket.au : none,
                none, none, none, none,
                hasAu ? "" : "该口径未建立 —— 暂无数据");

        csv.row(day.date, day.status, "正常卖出(swap,不计入)",
                hasAu ? (Object) day.swapBucket.count : none,
                hasAu ? (Object) day.swapBucket.au : none,
                none, none, none, none,
                hasAu ? "" : "该口径未建立 —— 暂无数据");

        // Detail rows follow all three bucket rows in reflux, one-sided, swap order; they are
        // empty unless the day was parsed with details.
        appendRows(csv, day, day.refluxRows, "回流-先锋池");
        appendRows(csv, day, day.oneSidedRows, "单边转出");
        appendRows(csv, day, day.swapRows, "正常卖出(swap,不计入)");

        // Written last, after the rows it qualifies, using the per-bucket limit from the server (0
        // if not sent).
        if (day.detailsTruncated) {
            csv.comment("明细已按每桶 " + day.detailsLimit + " 条截断 —— 合计列是全日完整值，逐笔列表**不完整**");
        }
        return csv;
    }

    public static void appendRows(CsvWriter csv, DaySummary day, List<Transfer> rows, String bucketName) {
        for (Transfer t : rows) {
            // Each transfer is one row with count 1; the time falls back to formatting ts, and
            // block 0 prints the placeholder.
            csv.row(day.date, day.status, bucketName, 1,
                    t.au != null ? (Object) t.au : "暂无数据",
                    t.timeUtc8 != null ? t.timeUtc8 : CsvWriter.formatDateTime(t.ts),
                    t.block > 0 ? (Object) t.block : "暂无数据",
                    t.tx != null ? t.tx : "暂无数据",
                    t.to != null ? t.to : "暂无数据",
                    t.note != null ? t.note : "");
        }
    }

    // ---------------------------------------------------------------------
    // 取值辅助：全部容错。
    // ---------------------------------------------------------------------

    public static boolean asBoolean(Object value) {
        // Only a real Boolean true returns true; the string "true", numbers and null all give
        // false.
        return value instanceof Boolean && (Boolean) value;
    }

    public static double asDoubleOr(Object value, double fallback) {
        Double d = toDouble(value);
        return d != null ? d : fallback;
    }

    public static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                // Strings go through Double, so decimals and exponents parse: "12.9" becomes 12
                // and "1e3" becomes 1000; unparsable text gives null.
                return (long) Double.parseDouble((String) value);
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    public static long toLongOr(Object value, long fallback) {
        Long v = toLong(value);
        return v != null ? v : fallback;
    }

    public static Integer toInteger(Object value) {
        Long v = toLong(value);
        // The narrowing cast keeps the low 32 bits, so 4294967297 becomes 1.
        return v == null ? null : (int) (long) v;
    }

    public static Double toDouble(Object value) {
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // NaN and infinite Number values become null, the same as a missing value.
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    public static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
