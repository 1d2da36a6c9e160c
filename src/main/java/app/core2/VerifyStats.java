/*
 * Fetches the multi-day verify-stats JSON as a string, validates it and maps it into a
 * VerifyStats. The result holds a Summary, a Caliber of label texts and a list of DailyStats, and
 * is kept both on disk and in the static latest slot. The usual flow is fetchStats for the body,
 * parse to build the object, setLatest to publish it and saveFile to persist the raw body;
 * loadFile replays a saved body through parse and fills latest only while it is still null.
 * parseError and fetchError are shared static slots that each call overwrites, so they describe
 * only the most recent attempt. The format helpers turn nullable values into display text, using a
 * dash when a value is missing, and the instance methods fall back to the last seven days when
 * summary fields are absent.
 */
package app.core2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * verify-stats 7 天统计：拉取、解析、磁盘缓存。
 */
public final class VerifyStats {

    // ===== 静态缓存 =====
    public static volatile VerifyStats latest = null;
    /**
     * Reset to null at the start of every parse, then set to a bracketed field tag plus a reason
     * whenever parse returns null.
     */
    public static volatile String parseError = null;
    /**
     * Cleared only after a fetch that does not throw, and set to the exception message, or to the
     * throwable's string form when it has no message.
     */
    public static volatile String fetchError = null;

    public boolean ok;
    public long generatedAt;
    public int windowDays;
    public String windowFirst;
    public String windowLast;
    public Summary summary;
    public Caliber caliber;
    /**
     * Holds only days that parsed with a non-null date, kept in response order; recentDays takes
     * the tail of this list, so the last entries count as the newest.
     */
    public final List<DailyStats> days = new ArrayList<>();
    /**
     * Holds only non-empty string warnings.
     */
    public final List<String> warnings = new ArrayList<>();

    public static VerifyStats getLatest() { return latest; }

    /**
     * Ignores null and any object whose days carry no metric at all, so an all-empty response
     * never replaces an earlier good one.
     */
    public static void setLatest(VerifyStats v) {
        if (v != null && v.hasAnyData()) latest = v;
    }

        /**
         * Returns null on any rejection, with parseError naming the field at fault. Success needs
         * a JSON object whose ok is Boolean true and at least one day with a date. A missing
         * summary or caliber is allowed and leaves that field null.
         */
        public static VerifyStats parse(String body) {
        parseError = null;
        if (body == null || body.isEmpty()) {
            parseError = "【body】空响应：期望非空 JSON 对象";
            return null;
        }
        Object root;
        try { root = Json.parse(body); }
        catch (Throwable t) {
            parseError = "【body】不是合法 JSON：" + t.getClass().getSimpleName();
            return null;
        }
        Map<String, Object> m = Json.asMap(root);
        if (m == null) {
            parseError = "【root】顶层不是 JSON 对象，实际 " + typeName(root);
            return null;
        }
        // A string "true" or the number 1 also fails here, because only Boolean.TRUE passes; the
        // server's error text is appended when it is a string.
        if (!Boolean.TRUE.equals(m.get("ok"))) {
            String err = Json.asString(m.get("error"));
            parseError = "【ok】实际 " + m.get("ok") + "，期望 true"
                + (err != null ? "；服务端 error=" + err : "");
            return null;
        }

        VerifyStats out = new VerifyStats();
        out.ok = true;
        Object g = m.get("generatedAt");
        // A missing or non-numeric generatedAt becomes 0 instead of failing, and windowDays falls
        // back to 7 in the same way.
        out.generatedAt = (g instanceof Number) ? ((Number) g).longValue() : 0L;
        Object wd = m.get("windowDays");
        out.windowDays = (wd instanceof Number) ? ((Number) wd).intValue() : 7;

        Map<String, Object> w = Json.asMap(m.get("window"));
        if (w != null) {
            out.windowFirst = Json.asString(w.get("first"));
            out.windowLast = Json.asString(w.get("last"));
        }

        out.summary = parseSummary(Json.asMap(m.get("summary")));
        out.caliber = parseCaliber(Json.asMap(m.get("caliber")));

        List<Object> days = Json.asList(m.get("days"));
        // Unlike summary and caliber, a missing or non-array days is a hard failure.
        if (days == null) {
            parseError = "【days】实际 " + typeName(m.get("days")) + "，期望数组（每天一行）";
            return null;
        }
        // 只保留带 date 的天；一天都没有则整体拒绝
        for (int i = 0; i < days.size(); i++) {
            // Non-object entries are skipped silently. For example, [5, {"hasData":true}] keeps
            // nothing, and the error then reports length 2.
            Map<String, Object> d = Json.asMap(days.get(i));
            if (d != null) {
                DailyStats ds = parseDay(d);
                if (ds != null && ds.date != null) out.days.add(ds);
            }
        }
        if (out.days.isEmpty()) {
            parseError = "【days】长度 " + days.size() + "，但没有一天带 date，期望至少 1 天";
            return null;
        }

        Object warnings = m.get("warnings");
        // A non-list warnings value is ignored rather than rejected.
        if (warnings instanceof List) {
            for (Object w2 : (List<?>) warnings) {
                String s = Json.asString(w2);
                if (s != null && !s.isEmpty()) out.warnings.add(s);
            }
        }
        return out;
    }

    /**
     * Null input gives a null summary. days, daysWithData and trendLen default to 0, while every
     * other metric stays null when it is absent or unparsable, so callers can tell missing apart
     * from zero.
     */
    public static Summary parseSummary(Map<String, Object> m) {
        if (m == null) return null;
        Summary s = new Summary();
        s.days = toIntOr(m.get("days"), 0);
        s.daysWithData = toIntOr(m.get("daysWithData"), 0);
        s.claimAu = toDouble(m.get("claimAu"));
        s.claimAddrAvg = toInteger(m.get("claimAddrAvg"));

        s.sellAu = toDouble(m.get("sellAu"));
        // Tier figures sit in nested objects with au and pct keys; when the object is absent, both
        // fields stay null.
        Map<String, Object> tier50 = Json.asMap(m.get("tier50"));
        if (tier50 != null) {
            s.tier50Au = toDouble(tier50.get("au"));
            s.tier50Pct = toDouble(tier50.get("pct"));
        }
        Map<String, Object> tier100 = Json.asMap(m.get("tier100"));
        if (tier100 != null) {
            s.tier100Au = toDouble(tier100.get("au"));
            s.tier100Pct = toDouble(tier100.get("pct"));
        }
        s.addAu = toDouble(m.get("addAu"));
        s.addPct = toDouble(m.get("addPct"));
        s.recycleAu = toDouble(m.get("recycleAu"));
        s.recycleOutAu = toDouble(m.get("recycleOutAu"));
        s.recyclePct = toDouble(m.get("recyclePct"));
        s.selfStakeAu = toDouble(m.get("selfStakeAu"));
        s.selfStakePct = toDouble(m.get("selfStakePct"));
        s.newAddrTotal = toInteger(m.get("newAddrTotal"));
        s.newAddrPerDay = toInteger(m.get("newAddrPerDay"));
        s.newAddrMedian = toInteger(m.get("newAddrMedian"));

        // Trend fields are read only when trend is an object; otherwise trendLen stays 0, which
        // trendText treats as no trend.
        Map<String, Object> trend = Json.asMap(m.get("trend"));
        if (trend != null) {
            s.trendDir = Json.asString(trend.get("dir"));
            s.trendLen = toIntOr(trend.get("len"), 0);
            s.trendText = Json.asString(trend.get("text"));
        }
        s.headline = Json.asString(m.get("headline"));
        return s;
    }

        /**
         * Never returns null and does not itself require a date; parse filters on date afterwards.
         * Each nested group is read only when it is an object, and otherwise its fields stay null
         * or false. Note that the tier50 and tier100 blocks live inside sell here, unlike in the
         * summary.
         */
        public static DailyStats parseDay(Map<String, Object> m) {
        DailyStats d = new DailyStats();
        d.date = Json.asString(m.get("date"));
        d.hasData = Boolean.TRUE.equals(m.get("hasData"));

        Map<String, Object> claim = Json.asMap(m.get("claim"));
        if (claim != null) {
            d.claimAu = toDouble(claim.get("totalAu"));
            d.claimAddrCount = toInteger(claim.get("addrCount"));
        }
        Map<String, Object> sell = Json.asMap(m.get("sell"));
        if (sell != null) {
            d.sellAu = toDouble(sell.get("totalAu"));
            Map<String, Object> t1 = Json.asMap(sell.get("tier50"));
            if (t1 != null) {
                d.tier50Pct = toDouble(t1.get("pct"));
                d.tier50Au = toDouble(t1.get("au"));
                d.tier50AddrCount = toInteger(t1.get("addrCount"));
            }
            Map<String, Object> t2 = Json.asMap(sell.get("tier100"));
            if (t2 != null) {
                d.tier100Pct = toDouble(t2.get("pct"));
                d.tier100Au = toDouble(t2.get("au"));
                d.tier100AddrCount = toInteger(t2.get("addrCount"));
            }
        }
        Map<String, Object> add = Json.asMap(m.get("add"));
        if (add != null) {
            d.addAu = toDouble(add.get("au"));
            d.addPct = toDouble(add.get("pct"));
            d.addAddrCount = toInteger(add.get("addrCount"));
        }
        Map<String, Object> recycle = Json.asMap(m.get("recycle"));
        if (recycle != null) {
            d.recycleAu = toDouble(recycle.get("au"));
            d.recycleOutAu = toDouble(recycle.get("outAu"));
            d.recyclePct = toDouble(recycle.get("pct"));
            d.recycleTxCount = toInteger(recycle.get("txCount"));
        }
        Map<String, Object> selfStake = Json.asMap(m.get("selfStake"));
        if (selfStake != null) {
            d.selfStakeAu = toDouble(selfStake.get("au"));
            d.selfStakePct = toDouble(selfStake.get("pct"));
            d.selfStakeAddrCount = toInteger(selfStake.get("addrCount"));
        }
        Map<String, Object> newAddr = Json.asMap(m.get("newAddr"));
        if (newAddr != null) {
            d.newAddrCount = toInteger(newAddr.get("count"));
            d.newAddrExisting = toInteger(newAddr.get("existing"));
            d.newAddrShare = toDouble(newAddr.get("newShare"));
            // Only a JSON Boolean true marks a day as suspicious; anything else leaves it false.
            d.newAddrSuspicious = Boolean.TRUE.equals(newAddr.get("suspicious"));
        }
        return d;
    }

    /**
     * Null input gives null; each label is copied as the raw string under the matching key, or
     * null when it is absent.
     */
    public static Caliber parseCaliber(Map<String, Object> m) {
        if (m == null) return null;
        Caliber c = new Caliber();
        c.claimText = Json.asString(m.get("claim"));
        c.tierText = Json.asString(m.get("tier"));
        c.sellText = Json.asString(m.get("sell"));
        c.addText = Json.asString(m.get("add"));
        c.recycleText = Json.asString(m.get("recycle"));
        c.selfStakeText = Json.asString(m.get("selfStake"));
        c.newAddrText = Json.asString(m.get("newAddr"));
        c.newShareText = Json.asString(m.get("newShare"));
        c.pct50Text = Json.asString(m.get("pct50"));
        c.pct100Text = Json.asString(m.get("pct100"));
        c.addPctText = Json.asString(m.get("addPct"));
        c.recyclePctText = Json.asString(m.get("recyclePct"));
        c.selfStakePctText = Json.asString(m.get("selfStakePct"));
        c.lowWarnText = Json.asString(m.get("lowWarn"));
        c.missingText = Json.asString(m.get("missing"));
        return c;
    }

    // ===== 工具方法 =====
    public static String fetchStats(int days, int timeoutMs) {
        // Values of days below 1 are clamped to 1 in the query, so 0 or -3 both request days=1.
        // Returns the raw body, or null after a thrown failure.
        try {
            String body = HttpClient.getWithHeaders(
                    "https://verify.example/api/verify-stats?days=" + Math.max(1, days), null, timeoutMs);
            fetchError = null;
            return body;
        } catch (Throwable t) {
            fetchError = String.valueOf(t.getMessage() != null ? t.getMessage() : t);
            return null;
        }
    }

    /**
     * Null dir, null body or an empty body writes nothing, and every I/O error is swallowed.
     */
    public static void saveFile(File dir, String body) {
        if (dir == null || body == null || body.isEmpty()) return;
        try {
            // The body goes to a .tmp sibling first and is then renamed onto the target, so an
            // interrupted write never truncates the existing file. If renameTo reports failure,
            // the temp file is deleted and the old file stays.
            File out = new File(dir, "verify-stats-7d.json");
            File tmp = new File(dir, "verify-stats-7d.json.tmp");
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                fos.write(body.getBytes(StandardCharsets.UTF_8));
                fos.flush();
            } finally { try { fos.close(); } catch (Throwable ign) {} }
            if (!tmp.renameTo(out)) tmp.delete();
        } catch (Throwable ignore) {}
    }

    /**
     * Returns null for a null dir, a missing, empty or unreadable file, or a body that parse
     * rejects; parse sets parseError as a side effect.
     */
    public static VerifyStats loadFile(File dir) {
        if (dir == null) return null;
        try {
            File f = new File(dir, "verify-stats-7d.json");
            if (!f.isFile() || f.length() <= 0L) return null;
            // Reads at most 2 MiB; a larger file is cut off at that size before parsing.
            int len = (int) Math.min(f.length(), (long) (2 * 1024 * 1024));
            byte[] buf = new byte[len];
            FileInputStream fis = new FileInputStream(f);
            int off = 0;
            try {
                // A single read may return fewer bytes than requested, so this loops until len
                // bytes arrive or the stream ends; off then holds the count actually read.
                while (off < len) {
                    int n = fis.read(buf, off, len - off);
                    if (n <= 0) break;
                    off += n;
                }
            } finally { try { fis.close(); } catch (Throwable ign) {} }
            VerifyStats parsed = parse(new String(buf, 0, off, StandardCharsets.UTF_8));
            // Fills latest only when nothing has been published yet, so a network result set
            // earlier is not replaced by the disk copy.
            if (parsed != null && parsed.hasAnyData() && latest == null) latest = parsed;
            return parsed;
        } catch (Throwable ignore) {
            return null;
        }
    }

    /** 数字或数字字符串 → 有限的 Double，否则 null。 */
    public static Double toDouble(Object o) {
        // Infinite or NaN values become null, whether they arrive as numbers or as strings such as
        // "NaN".
        if (o instanceof Number) {
            double v = ((Number) o).doubleValue();
            return Double.isFinite(v) ? Double.valueOf(v) : null;
        }
        if (o instanceof String) {
            // Surrounding whitespace is trimmed, so " 12.5 " gives 12.5, while an unparsable
            // string like "abc" falls through to null.
            String s = ((String) o).trim();
            if (s.isEmpty()) return null;
            try {
                double v = Double.parseDouble(s);
                if (Double.isFinite(v)) return v;
            } catch (NumberFormatException ignore) {}
        }
        return null;
    }

        /**
         * Rounds through Math.round: 2.5 gives 3, -2.5 gives -2, "7.4" gives 7, and null stays
         * null.
         */
        public static Integer toInteger(Object o) {
        Double d = toDouble(o);
        return d == null ? null : Integer.valueOf((int) Math.round(d));
    }

    /**
     * Returns def when the value is absent, non-numeric or not finite.
     */
    public static int toIntOr(Object o, int def) {
        Integer i = toInteger(o);
        return i == null ? def : i;
    }

    public static String typeName(Object o) {
        return o == null ? "null" : o.getClass().getSimpleName();
    }

    /** 按数量级切换“万/亿”。 */
    public static String formatAmount(Double v) {
        if (v == null) return "—";
        double x = v;
        double a = Math.abs(x);
        // The thresholds compare the absolute value, so negatives scale too. For example,
        // 123456789 gives "1.23 亿", -25000 gives "-2.50 万", and 9999.4 gives "9,999" with grouping
        // and no decimals.
        if (a >= 1e8) return String.format(Locale.CHINA, "%.2f 亿", x / 1e8);
        if (a >= 1e4) return String.format(Locale.CHINA, "%.2f 万", x / 1e4);
        return String.format(Locale.CHINA, "%,.0f", v);
    }

    public static String formatPercent(Double v) {
        if (v == null) return "—";
        // Expects a fraction rather than a percentage, so 0.1234 gives "12.3%".
        return String.format(Locale.CHINA, "%.1f%%", v * 100.0);
    }

    public static String formatCount(Integer v) {
        if (v == null) return "—";
        return String.format(Locale.CHINA, "%,d", v);
    }

    /** 当天新增地址数，可疑时追加警告符号。 */
    public static String formatNewAddr(DailyStats d) {
        // A null day or a null count both give the dash; the warning mark is added only when
        // newAddrSuspicious is true.
        if (d != null && d.newAddrCount != null) {
            return formatCount(d.newAddrCount) + (d.newAddrSuspicious ? " ⚠" : "");
        }
        return "—";
    }

    /** 格式化趋势 → "↓ 连续 N 天下降" / "↑ 连续 N 天上升"；N 小于 3 或方向未知返回 null。 */
    public static String trendText(String dir, int len) {
        // A length of 2 returns null even when dir is "down", and any dir other than exactly
        // "down" or "up" also gives null.
        if (dir == null || len < 3) return null;
        if ("down".equals(dir)) return "↓ 连续 " + len + " 天下降";
        if ("up".equals(dir)) return "↑ 连续 " + len + " 天上升";
        return null;
    }

    /**
     * True when any day has at least one of claimAu, sellAu, addPct, recyclePct or newAddrCount;
     * the hasData flag is not consulted.
     */
    public boolean hasAnyData() {
        for (DailyStats d : days) {
            if (d != null && d.hasMetrics()) return true;
        }
        return false;
    }

    /** 最后 n 天（至少 1 天）。 */
    public List<DailyStats> recentDays(int n) {
        // A value of n below 1 counts as 1. With 10 days and n=7 this returns indices 3 to 9; with
        // 4 days it returns all 4. The result is a subList view backed by days.
        int start = Math.max(0, days.size() - Math.max(1, n));
        return days.subList(start, days.size());
    }

    // ====== summary 缺字段时，用最近 7 天 days[] 补算 ======

    public Double avgNewAddrPerDay() {
        // Prefers summary.newAddrPerDay. Otherwise it averages newAddrCount over the last seven
        // days, skipping null days: counts 10, null and 20 give 15.0. Returns null when no day has
        // a count.
        Summary s = this.summary;
        if (s != null && s.newAddrPerDay != null) return s.newAddrPerDay.doubleValue();
        int count = 0;
        int sum = 0;
        for (DailyStats d : recentDays(7)) {
            if (d.newAddrCount == null) continue;
            sum += d.newAddrCount;
            count++;
        }
        return count == 0 ? null : Double.valueOf((double) sum / count);
    }

    /**
     * Always computed from days, never from the summary. It divides the new total by new plus
     * existing over the last seven days that have a newAddrCount, counting a missing existing as
     * 0. For example, new 30 and existing 70 give 0.3. Returns null when there are no counts or
     * the total is 0.
     */
    public Double newAddrShare() {
        boolean any = false;
        int newSum = 0;
        int existingSum = 0;
        for (DailyStats d : recentDays(7)) {
            if (d.newAddrCount == null) continue;
            newSum += d.newAddrCount;
            if (d.newAddrExisting != null) existingSum += d.newAddrExisting;
            any = true;
        }
        if (any) {
            int total = existingSum + newSum;
            if (total > 0) return (double) newSum / total;
        }
        return null;
    }

    public Integer totalNewAddr() {
        // Prefers summary.newAddrTotal; otherwise sums non-null newAddrCount values over the last
        // seven days, returning null when none exist rather than 0.
        Summary s = this.summary;
        if (s != null && s.newAddrTotal != null) return s.newAddrTotal;
        boolean any = false;
        int sum = 0;
        for (DailyStats d : recentDays(7)) {
            if (d.newAddrCount == null) continue;
            sum += d.newAddrCount;
            any = true;
        }
        return any ? Integer.valueOf(sum) : null;
    }

    /**
     * Holds one day's metrics; each boxed field is null when the value was absent, non-numeric or
     * not finite.
     */
    public static final class DailyStats {
        public String date;
        public boolean hasData;
        public Double claimAu;
        public Integer claimAddrCount;
        public Double sellAu;
        public Double tier50Pct;
        public Double tier50Au;
        public Integer tier50AddrCount;
        public Double tier100Pct;
        public Double tier100Au;
        public Integer tier100AddrCount;
        public Double addAu;
        public Double addPct;
        public Integer addAddrCount;
        public Double recycleAu;
        public Double recycleOutAu;
        public Double recyclePct;
        public Integer recycleTxCount;
        public Double selfStakeAu;
        public Double selfStakePct;
        public Integer selfStakeAddrCount;
        public Integer newAddrCount;
        public Integer newAddrExisting;
        public Double newAddrShare;
        public boolean newAddrSuspicious;

        /**
         * This same set of five fields decides hasAnyData, and therefore whether setLatest and
         * loadFile will publish a result.
         */
        public boolean hasMetrics() {
            return claimAu != null || sellAu != null || addPct != null || recyclePct != null || newAddrCount != null;
        }
    }

    /**
     * Holds window totals as sent by the server; avgNewAddrPerDay and totalNewAddr fall back to
     * days when the matching field is null.
     */
    public static final class Summary {
        public int days;
        public int daysWithData;
        public Double claimAu;
        public Integer claimAddrAvg;
        public Double sellAu;
        public Double tier50Au;
        public Double tier50Pct;
        public Double tier100Au;
        public Double tier100Pct;
        public Double addAu;
        public Double addPct;
        public Double recycleAu;
        public Double recycleOutAu;
        public Double recyclePct;
        public Double selfStakeAu;
        public Double selfStakePct;
        public Integer newAddrTotal;
        public Integer newAddrPerDay;
        public Integer newAddrMedian;
        public String trendDir;
        public int trendLen;
        public String trendText;
        public String headline;
    }

    /**
     * Holds label texts copied verbatim from the caliber object, one field per key read in
     * parseCaliber.
     */
    public static final class Caliber {
        /** 所有字段可空。 */
        public String claimText;
        public String tierText;
        public String sellText;
        public String addText;
        public String recycleText;
        public String selfStakeText;
        public String newAddrText;
        public String newShareText;
        public String pct50Text;
        public String pct100Text;
        public String addPctText;
        public String recyclePctText;
        public String selfStakePctText;
        public String lowWarnText;
        public String missingText;
    }
}
