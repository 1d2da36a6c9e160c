/*
 * Turns a JSON pool-flow payload into a report of daily stats, and keeps a record of every
 * mismatch against the expected shape. The payload comes from fetchFlows or from a file on disk.
 * parse reads the top-level fields through alias lists, converts each day with
 * PoolDailyStats.fromMap and collects readable problem strings through addProblem. It returns
 * null, with lastError set, when no day has amounts. Static volatile fields share the last parse
 * error, the last fetch error and one cached report. loadFrom and save keep the raw payload in a
 * fixed-name file, and loadFrom can seed the cache.
 */
package app.core2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PoolFlowReport {
    /**
     * Set only from a Boolean true under "ok". A missing or non-Boolean value leaves it false and
     * adds a problem.
     */
    public boolean ok;
    /**
     * Assigned only when the dated value passes isIsoDate, so it is either null or ten characters
     * in the NNNN-NN-NN shape.
     */
    public String dataDate;
    public long asOf;
    public int windowDays;
    public String warning;
    /**
     * Stays null when there is no "reconcile" object, which is different from an explicit false.
     */
    public Boolean reconcileOk;
    public PoolDailyStats today;
    /**
     * Holds only entries whose fromMap result was non-null and had a date, kept in payload order.
     */
    public final List days = new ArrayList();
    /**
     * Capped at 40 entries by addProblem.
     */
    public final List problems = new ArrayList();

    /**
     * Shared across threads. setCachedReport replaces it only with reports that have data, and
     * loadFrom fills it only while it is still null.
     */
    public static volatile PoolFlowReport cachedReport;
    public static volatile String lastError;
    /**
     * Set true at the start of parse and set back to false only on the successful return path.
     */
    public static volatile boolean parsing;
    public static volatile String fetchError;
    // Accepted key names per field; the first entry is the one used in problem reports.
    public static final String[][] keyAliases = {
            {"day", "date"},
            {"windowDays", "daysWindow", "window"},
            {"days", "dayList", "rows"},
            {"today", "latest"},
            {"warning", "warn"},
    };

    public PoolFlowReport() {
    }

    /**
     * Checks today first, then every day, and returns true on the first one whose hasAmounts is
     * true. Null entries are skipped.
     */
    public boolean hasData() {
        if (today != null && today.hasAmounts()) {
            return true;
        }
        Iterator it = this.days.iterator();
        while (it.hasNext()) {
            PoolDailyStats day = (PoolDailyStats) it.next();
            if (day != null && day.hasAmounts()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the aliases in order and stops at the first key that is present, even if its value is
     * null. For example, {"day": null, "date": "x"} yields null, not "x".
     */
    public static Object firstValue(Map map, String[] aliases) {
        if (map == null) {
            return null;
        }
        for (String key : aliases) {
            if (map.containsKey(key)) {
                return map.get(key);
            }
        }
        return null;
    }

    public static PoolFlowReport getCachedReport() {
        return cachedReport;
    }

    /**
     * The requested day count is clamped to at least 1. On failure it returns null and records the
     * throwable's message, or the throwable itself when the message is null, in fetchError. A
     * success clears fetchError.
     */
    public static String fetchFlows(int days, int timeoutMs) {
        try {
            int max = Math.max(1, days);
            String body = HttpClient.getWithHeaders("https://flows.example/api/pool-flows?days=" + max, null, timeoutMs);
            fetchError = null;
            return body;
        } catch (Throwable th) {
            fetchError = String.valueOf(th.getMessage() != null ? th.getMessage() : th);
            return null;
        }
    }

    /**
     * Flattens CR and LF to spaces before measuring length. A cut result is maxChars characters
     * plus one ellipsis character, so maxChars=120 gives at most 121.
     */
    public static String truncate(String str, int maxChars) {
        String flat = str.replace('\n', ' ').replace('\r', ' ');
        if (flat.length() <= maxChars) {
            return flat;
        }
        return flat.substring(0, maxChars) + "\u2026";
    }

    /**
     * Any I/O or parse exception becomes a null return. A missing or empty file also returns null
     * without touching lastError.
     */
    public static PoolFlowReport loadFrom(File dir) {
        if (dir == null) {
            return null;
        }
        try {
            File jsonFile = new File(dir, "pool-flows-7d.json");
            if (!jsonFile.isFile()) {
                return null;
            }
            long length = jsonFile.length();
            if (length <= 0) {
                return null;
            }
            // Reads at most 4 MiB (4194304 bytes), so a larger file is parsed from its first 4 MiB
            // only. The loop also stops early if read returns 0 or -1.
            byte[] buffer = new byte[(int) Math.min(length, 4194304L)];
            FileInputStream in = new FileInputStream(jsonFile);
            int read = 0;
            while (true) {
                try {
                    if (read >= buffer.length) {
                        break;
                    }
                    int count = in.read(buffer, read, buffer.length - read);
                    if (count <= 0) {
                        break;
                    }
                    read += count;
                } catch (Throwable th) {
                    try {
                        in.close();
                    } catch (Throwable ignored) {
                    }
                    throw th;
                }
            }
            try {
                in.close();
            } catch (Throwable ignored) {
            }
            // Only the bytes actually read are decoded.
            PoolFlowReport report = parse(new String(buffer, 0, read, StandardCharsets.UTF_8));
            // Seeds the shared cache only when nothing is cached yet, so a report cached by other
            // code is never overwritten here.
            if (report != null && report.hasData() && cachedReport == null) {
                cachedReport = report;
            }
            return report;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Checks the shape only: digits everywhere except hyphens at positions 4 and 7. Month and day
     * ranges are not checked, so "9999-99-99" passes.
     */
    public static boolean isIsoDate(String str) {
        if (str == null || str.length() != 10) {
            return false;
        }
        for (int i = 0; i < 10; i++) {
            char c = str.charAt(i);
            if (i == 4 || i == 7) {
                if (c != '-') {
                    return false;
                }
            } else if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    public static PoolFlowReport parse(String str) {
        // Clearing the error first means a successful parse with no problems leaves lastError
        // null.
        lastError = null;
        parsing = true;
        // Null or empty input fails before JSON parsing. describe(str) renders null as "null" and
        // an empty string as two quotes.
        if (str == null || str.isEmpty()) {
            lastError = "\u3010body\u3011\u7a7a\u54cd\u5e94\uff1a\u671f\u671b\u975e\u7a7a JSON \u5bf9\u8c61\uff0c\u5b9e\u9645\u662f" + describe(str);
            return null;
        }
        Object parsed;
        try {
            parsed = Json.parse(str);
        } catch (Throwable th) {
            // The error message embeds the exception's class and message plus the first 120
            // characters of the body, with newlines flattened by truncate.
            lastError = "\u3010body\u3011\u4e0d\u662f\u5408\u6cd5 JSON\uff1a\u671f\u671b {\"ok\":true,\u2026}\uff0c\u5b9e\u9645\u89e3\u6790\u629b " + th.getClass().getSimpleName() + ": " + th.getMessage() + "\uff1b\u54cd\u5e94\u524d 120 \u5b57\uff1a" + truncate(str, 120);
            return null;
        }
        Map rootMap = Json.asMap(parsed);
        if (rootMap == null) {
            lastError = "\u3010root\u3011\u9876\u5c42\u4e0d\u662f JSON \u5bf9\u8c61\uff08\u54cd\u5e94\u4e0d\u662f\u5408\u6cd5 JSON\uff09\uff1a\u671f\u671b {\"ok\":true,\u2026}\uff0c\u5b9e\u9645 " + describe(parsed) + "\uff1b\u54cd\u5e94\u524d 120 \u5b57\uff1a" + truncate(str, 120);
            return null;
        }
        PoolFlowReport poolFlowReport = new PoolFlowReport();
        // A Boolean false and a missing or non-Boolean value get different problem texts. Either
        // way parsing continues, because problems here do not stop the report.
        Object okValue = rootMap.get("ok");
        if (!(okValue instanceof Boolean)) {
            poolFlowReport.addProblem("ok", okValue, "boolean true\uff08\u5b57\u6bb5\u7f3a\u5931\u4e5f\u7b97\u5f02\u5e38\uff0c\u670d\u52a1\u7aef\u5e94\u663e\u5f0f\u7ed9 ok\uff09");
        } else if (!Boolean.TRUE.equals(okValue)) {
            poolFlowReport.addProblem("ok", okValue, "boolean true\uff08\u670d\u52a1\u7aef\u8bf4\u8fd9\u4efd\u6570\u636e\u4e0d\u53ef\u7528\uff09");
        }
        poolFlowReport.ok = Boolean.TRUE.equals(okValue);
        // The problem key is always the first alias ("day"), even when the value was found under
        // "date".
        Object dayValue = firstValue(rootMap, keyAliases[0]);
        if (!(dayValue instanceof String)) {
            poolFlowReport.addProblem(keyAliases[0][0], dayValue, "\u5b57\u7b26\u4e32 YYYY-MM-DD\uff08\u6570\u636e\u65e5\uff0cUTC+8\uff09");
        } else {
            String dayText = String.valueOf(dayValue);
            if (!isIsoDate(dayText)) {
                poolFlowReport.addProblem(keyAliases[0][0], dayValue, "\u5b57\u7b26\u4e32 YYYY-MM-DD\uff08\u5b9e\u9645\u4e0d\u662f\u65e5\u671f\u683c\u5f0f\uff09");
            } else {
                poolFlowReport.dataDate = dayText;
            }
        }
        Object windowValue = firstValue(rootMap, keyAliases[1]);
        if (!(windowValue instanceof Number)) {
            poolFlowReport.addProblem("windowDays", windowValue, "\u6570\u5b57\uff08\u7a97\u53e3\u5929\u6570\uff09");
        } else {
            // The value is rounded through double, so 7.6 becomes 8. A fraction of exactly .5
            // rounds up.
            poolFlowReport.windowDays = (int) Math.round(((Number) windowValue).doubleValue());
        }
        Object asOfValue = rootMap.get("asOf");
        if (!(asOfValue instanceof Number)) {
            poolFlowReport.addProblem("asOf", asOfValue, "\u6570\u5b57\uff08\u670d\u52a1\u7aef\u8ba1\u7b97\u65f6\u523b\uff0cepoch \u79d2\uff09");
        } else {
            // The value is rounded to a long the same way as windowDays.
            poolFlowReport.asOf = Math.round(((Number) asOfValue).doubleValue());
        }
        // An empty string is ignored without a problem. Any non-string, non-null value is
        // reported.
        Object warningValue = firstValue(rootMap, keyAliases[4]);
        if ((warningValue instanceof String) && !((String) warningValue).isEmpty()) {
            poolFlowReport.warning = (String) warningValue;
        } else if (warningValue != null && !(warningValue instanceof String)) {
            poolFlowReport.addProblem("warning", warningValue, "\u5b57\u7b26\u4e32\u6216 null");
        }
        // A "reconcile" value that is not an object is ignored silently. Only a present object
        // with a non-Boolean "ok" is reported.
        Map reconcileMap = Json.asMap(rootMap.get("reconcile"));
        if (reconcileMap != null) {
            if (reconcileMap.get("ok") instanceof Boolean) {
                poolFlowReport.reconcileOk = (Boolean) reconcileMap.get("ok");
            } else {
                poolFlowReport.addProblem("reconcile.ok", reconcileMap.get("ok"), "boolean");
            }
        }
        Object todayValue = firstValue(rootMap, keyAliases[3]);
        // A present but non-object "today" is reported here. fromMap then receives null for it.
        if (todayValue != null && Json.asMap(todayValue) == null) {
            poolFlowReport.addProblem("today", todayValue, "JSON \u5bf9\u8c61\uff08\u4eca\u65e5\u5404\u5b57\u6bb5\u7684\u5bb9\u5668\uff09");
        }
        PoolDailyStats todayStats = PoolDailyStats.fromMap(Json.asMap(todayValue));
        poolFlowReport.today = todayStats;
        if (todayStats != null) {
            if (todayStats.date == null) {
                poolFlowReport.addProblem("today.date", null, "\u5b57\u7b26\u4e32 YYYY-MM-DD");
            }
        } else if (todayValue == null) {
            poolFlowReport.addProblem("today", null, "JSON \u5bf9\u8c61\uff08\u5b57\u6bb5\u7f3a\u5931\uff09");
        }
        Object daysValue = firstValue(rootMap, keyAliases[2]);
        // When the value is not a list, one problem is reported and days stays empty. today may
        // then rely on the value found above.
        List dayList = Json.asList(daysValue);
        if (dayList == null) {
            poolFlowReport.addProblem(keyAliases[2][0], daysValue, "\u6570\u7ec4\uff08\u6700\u8fd1 N \u5929\uff0c\u5347\u5e8f\uff09");
        } else {
            for (int i = 0; i < dayList.size(); i++) {
                Map dayMap = Json.asMap(dayList.get(i));
                if (dayMap == null) {
                    poolFlowReport.addProblem(keyAliases[2][0] + "[" + i + "]", dayList.get(i), "JSON \u5bf9\u8c61\uff08\u4e00\u5929\uff09");
                } else {
                    PoolDailyStats dayStats = PoolDailyStats.fromMap(dayMap);
                    if (dayStats == null) {
                        // The reported actual value is the literal "{}", not the entry itself.
                        poolFlowReport.addProblem(keyAliases[2][0] + "[" + i + "]", "{}", "\u975e\u7a7a\u5bf9\u8c61");
                    } else if (dayStats.date == null) {
                        // Reads the raw "day" key directly, not through the "date" alias, so an
                        // entry keyed by "date" shows null here.
                        poolFlowReport.addProblem(keyAliases[2][0] + "[" + i + "].date", dayMap.get("day"), "\u5b57\u7b26\u4e32 YYYY-MM-DD");
                    } else {
                        poolFlowReport.days.add(dayStats);
                    }
                }
            }
            // Adds a summary problem when the list had entries but every one was rejected. For
            // example, three rejected entries produce three per-index problems plus this one.
            if (!dayList.isEmpty() && poolFlowReport.days.isEmpty()) {
                poolFlowReport.addProblem(keyAliases[2][0], "\u957f\u5ea6 " + dayList.size() + "\uff0c\u4f46\u6bcf\u4e00\u5929\u90fd\u7f3a date", "\u81f3\u5c11\u6709 1 \u5929\u5e26 date");
            }
        }
        // With no usable "today", the last accepted day stands in for it.
        if (poolFlowReport.today == null && !poolFlowReport.days.isEmpty()) {
            poolFlowReport.today = (PoolDailyStats) poolFlowReport.days.get(poolFlowReport.days.size() - 1);
        }
        // This is the only hard failure after JSON parsing. Every problem collected so far goes
        // into lastError and the report is discarded.
        if (!poolFlowReport.hasData()) {
            poolFlowReport.addProblem("days[]", "\u6ca1\u6709\u4efb\u4f55\u4e00\u5929\u5e26\u53ef\u5c55\u793a\u7684\u6570\u503c", "\u81f3\u5c11\u4e00\u5929 hasData=true \u4e14\u91d1\u989d\u975e\u7a7a");
            lastError = poolFlowReport.describeProblems();
            return null;
        }
        parsing = false;
        // A returned report can still come with a non-null lastError that lists soft problems.
        lastError = poolFlowReport.problems.isEmpty() ? null : poolFlowReport.describeProblems();
        return poolFlowReport;
    }

    public static void setCachedReport(PoolFlowReport poolFlowReport) {
        if (poolFlowReport == null || !poolFlowReport.hasData()) {
            return;
        }
        cachedReport = poolFlowReport;
    }

    /**
     * Writes to a ".tmp" sibling first and then renames it over the target, so a failed write
     * never replaces the existing file. A failed rename deletes the temp file. All exceptions are
     * swallowed, and null or empty content is never written.
     */
    public static void save(File dir, String json) {
        if (dir == null) {
            return;
        }
        if (json == null || json.isEmpty()) {
            return;
        }
        try {
            File target = new File(dir, "pool-flows-7d.json");
            File temp = new File(dir, "pool-flows-7d.json.tmp");
            FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write(json.getBytes(StandardCharsets.UTF_8));
                out.flush();
                try {
                    out.close();
                } catch (Throwable ignored) {
                }
                if (!temp.renameTo(target)) {
                    temp.delete();
                }
            } catch (Throwable th) {
                try {
                    out.close();
                } catch (Throwable ignored) {
                }
                throw th;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Strings are wrapped in double quotes. Other non-null values are followed by their simple
     * class name, so 5 renders with "Integer" appended.
     */
    public static String describe(Object obj) {
        if (obj == null) {
            return "null";
        }
        if (obj instanceof String) {
            return "\"" + obj + "\"";
        }
        return obj + "\uff08" + obj.getClass().getSimpleName() + "\uff09";
    }

    /**
     * The null check and the cap of 40 mean later problems are silently dropped. The list itself
     * never exceeds 40 entries.
     */
    public final void addProblem(String key, Object actual, String expected) {
        if (problems == null) {
            return;
        }
        if (problems.size() >= 40) {
            return;
        }
        problems.add("\u3010" + key + "\u3011\u5b9e\u9645=" + describe(actual) + "\uff0c\u671f\u671b=" + expected);
    }

    /**
     * Returns a subList view over days, not a copy. The count is clamped to at least 1: with 7
     * days, lastDays(3) covers indices 4 to 6, and lastDays(0) covers index 6 only. When days is
     * empty, the result is empty.
     */
    public List lastDays(int i) {
        List list = this.days;
        return list.subList(Math.max(0, list.size() - Math.max(1, i)), this.days.size());
    }

    /**
     * Scans from the newest day backwards and returns the first positive resolvePrice result. It
     * returns null when no day has a positive value.
     */
    public Double latestAmount() {
        for (int i = this.days.size() - 1; i >= 0; i--) {
            Double price = PoolFormatter.resolvePrice((PoolDailyStats) this.days.get(i), null);
            if (price != null && price.doubleValue() > 0.0d) {
                return price;
            }
        }
        return null;
    }

    /**
     * Forward-fills prices, one element per day. Days before the first positive price take the
     * latest positive price. For prices [null, 5, null, 7], latestAmount is 7 and the result is
     * [7, 5, 5, 7]. If no day is positive, every element is null.
     */
    public Double[] amountSeries() {
        Double fill = latestAmount();
        Double[] series = new Double[this.days.size()];
        Double last = null;
        for (int i = 0; i < this.days.size(); i++) {
            Double price = PoolFormatter.resolvePrice((PoolDailyStats) this.days.get(i), null);
            if (price != null && price.doubleValue() > 0.0d) {
                last = price;
            }
            if (last != null) {
                fill = last;
            }
            series[i] = fill;
        }
        return series;
    }

    /**
     * The count reflects the capped problems list, so it never exceeds 40. The data date is
     * included when it was read. Each problem follows on its own indented line.
     */
    public String describeProblems() {
        StringBuilder sb = new StringBuilder();
        sb.append("\u89e3\u6790\u5931\u8d25\uff1a");
        sb.append(this.problems.size());
        sb.append(" \u5904\u4e0d\u7b26\u5408\u9884\u671f");
        if (this.dataDate != null) {
            sb.append("\uff08\u5df2\u8bfb\u5230\u7684\u6570\u636e\u65e5 ");
            sb.append(this.dataDate);
            sb.append("\uff09");
        }
        for (String str : (List<String>) this.problems) {
            sb.append("\n  \u00b7 ");
            sb.append(str);
        }
        return sb.toString();
    }
}
