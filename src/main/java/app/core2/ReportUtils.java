/*
 * Builds paged `/flows` query URLs, derives day-aligned second timestamps and UTC+8 date labels,
 * and turns a `/flows` response body into a FetchResult. In parseResponse, the body is checked
 * first, then the JSON shape, then error and status. Only then are counts, caveats and trade
 * records filled in, and any unusable status becomes an ERROR-kind result. The caller's warnings
 * list is also passed to TokenSnapshot.TransferFlow.fromMap, so per-record problems and the count
 * mismatch all collect in one place.
 */
package app.core2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public abstract class ReportUtils {
    /** 分页 limit 钳到 1..1000。 */
    public static int clampLimit(int requested) {
        // Examples: 0 becomes 1, 5000 becomes 1000, 50 stays 50, and negative requests also become
        // 1.
        return Math.max(1, Math.min(requested, 1000));
    }

    /**
     * {@code /flows} 的一次日查询。limit 走 {@link #clampLimit}，offset 不小于 0。
     */
    public static String dayUrl(String origin, long day, int limit, int offset) {
        // Origin is concatenated verbatim with no escaping. For example, day=5, limit=0, offset=-3
        // gives "?day=5&limit=1&offset=0".
        return origin
                + "?day=" + day
                + "&limit=" + clampLimit(limit)
                + "&offset=" + Math.max(0, offset);
    }

    /**
     * {@code /flows} 的一次区间分页查询；limit 钳位同 {@link #dayUrl}。
     */
    public static String rangeUrl(String origin, long from, long to, int limit, int offset) {
        return origin
                + "?from=" + from
                + "&to=" + to
                + "&limit=" + clampLimit(limit)
                + "&offset=" + Math.max(0, offset);
    }

    /** 本地回看起点：{@link #unixSeconds} 往前 14 天（秒）。 */
    public static long lookbackStart(long nowMs) {
        // 1209600 is 14 × 86400 seconds, measured back from the day start rather than from nowMs
        // itself.
        return unixSeconds(nowMs) - 1209600L;
    }

    public static long rangeStart(long nowMs) {
        // lookbackStart is derived from the same day-start value minus 1209600, so this min picks
        // lookbackStart.
        return Math.min(lookbackStart(nowMs), unixSeconds(nowMs));
    }

    public static long unixSeconds(long nowMs) {
        // Converts DexOutStats.startOfDay's millisecond value to seconds by integer division.
        return DexOutStats.startOfDay(nowMs) / 1000L;
    }

    /** 面板日期列的短形——去掉 {@link #formatDate} 的年份。 */
    public static String shortDate(long seconds) {
        String full = formatDate(seconds);
        // For a four-digit year the full form "yyyy-MM-dd" has length 10, and substring(5) keeps
        // "MM-dd". Shorter strings are returned whole.
        return full.length() >= 10 ? full.substring(5) : full;
    }

    /** Unix 秒 → UTC+8 的 yyyy-MM-dd。 */
    public static String formatDate(long seconds) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Adding 28800000 ms (8 hours) and reading the fields in a UTC calendar gives a fixed
        // UTC+8 date with no daylight shifts. For example, seconds = 57600 is 16:00 UTC, which
        // becomes midnight of the next day.
        c.setTimeInMillis(seconds * 1000L + 28800000L);
        return String.format(Locale.CHINA, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    public static int toInt(Object v, int fallback) {
        // Numbers are truncated by intValue, so 3.9 becomes 3.
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof String) {
            // Text is trimmed first, so " 42 " gives 42. "4.5", "" or overflowing digits fall
            // through to the fallback.
            try { return Integer.parseInt(((String) v).trim()); } catch (RuntimeException ignored) {}
        }
        return fallback;
    }

    /**
     * 解析 {@code /flows} 的响应体。解析中的问题追加到 {@code warnings}（可为 null）。
     */
    public static FetchResult parseResponse(String body, List warnings) {
        // A blank body is reported as an error, not as an empty item list, so "no data" is never
        // shown as "zero flows".
        if (body == null || body.trim().isEmpty()) {
            return FetchResult.error(
                    "服务端返回了空响应体 —— 暂无数据（不是「没有流水」）", "服务端");
        }
        Object parsed;
        try {
            // Any RuntimeException from the parser becomes an error that names only the exception
            // class.
            parsed = Json.parse(body);
        } catch (RuntimeException ex) {
            return FetchResult.error(
                    "服务端响应不是合法 JSON（" + ex.getClass().getSimpleName()
                            + "）—— 暂无数据（不是「没有流水」）", "服务端");
        }
        Map root = Json.asMap(parsed);
        if (root == null) {
            return FetchResult.error(
                    "服务端响应顶层不是 JSON 对象 —— 暂无数据（不是「没有流水」）", "服务端");
        }

        // 有 error 而没有 status：按服务端报错处理。
        if (root.get("error") != null && root.get("status") == null) {
            return FetchResult.error("服务端报错：" + Json.asString(root.get("error")), "服务端");
        }

        String status = Json.asString(root.get("status"));
        // Status alone decides between a real zero and no data, so a missing status must stop
        // here.
        if (status == null || status.isEmpty()) {
            return FetchResult.error(
                    "服务端响应里没有 status 字段 —— 无法判定是「真的 0」还是「暂无数据」", "服务端");
        }

        FetchResult result = new FetchResult();
        result.origin = "服务端";
        result.status = status;
        // A total of -1 marks "absent or unreadable", while a missing count reads as 0 and is
        // checked against parsed items later.
        result.total = toInt(root.get("total"), -1);
        result.count = toInt(root.get("count"), 0);
        Object trunc = root.get("truncated");
        // Only a JSON boolean sets the flag; the string "true" leaves it false.
        if (trunc instanceof Boolean) result.truncated = (Boolean) trunc;
        result.truncatedNote = Json.asString(root.get("truncatedNote"));

        List caveats = Json.asList(root.get("caveats"));
        if (caveats != null && !caveats.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // Entries are joined one per line with a "· " prefix, and null or empty ones are
            // skipped. For example, ["a","","b"] becomes "· a\n· b".
            for (Object o : caveats) {
                String line = Json.asString(o);
                if (line != null && !line.isEmpty()) {
                    if (sb.length() > 0) sb.append('\n');
                    sb.append("· ").append(line);
                }
            }
            result.caveats = sb.toString();
        }

        // unread and addressless come back as ERROR kind but keep the status and joined caveats,
        // so the reason stays visible. When the server gives no unavailableReason, a fixed message
        // chosen by status is used.
        if ("unread".equals(status) || "addressless".equals(status)) {
            String reason = Json.asString(root.get("unavailableReason"));
            if (reason == null || reason.isEmpty()) {
                reason = "unread".equals(status)
                        ? "服务端归档里没有这一段 —— 暂无数据（不是「没有流水」）"
                        : "服务端归档里这一段没有带地址的流水 —— 逐笔明细无法重建";
            }
            FetchResult withCaveat = FetchResult.error(reason, "服务端");
            withCaveat.status = status;
            withCaveat.caveats = result.caveats;
            return withCaveat;
        }

        // Any status other than ok or partial is rejected, so an unknown value is never read as
        // data or as zero.
        if (!"ok".equals(status) && !"partial".equals(status)) {
            return FetchResult.error(
                    "服务端返回了未知 status=\"" + status
                            + "\" —— 无法判定（既不当作有数据，也不当作没有数据）",
                    "服务端");
        }

        result.kind = FetchResult.ITEMS;
        result.partial = "partial".equals(status);
        // A missing or non-list flows field leaves items empty. A positive count is then reported
        // by the mismatch check below.
        List flows = Json.asList(root.get("flows"));
        if (flows != null) {
            for (Object o : flows) {
                Map flow = Json.asMap(o);
                if (flow == null) {
                    if (warnings != null) warnings.add("flows[] 里有一条不是对象 —— 已跳过（并计数）");
                    continue;
                }
                // fromMap may yield null. Those records are dropped here, and the drop shows up
                // only through the count comparison.
                TokenSnapshot.TransferFlow rec = TokenSnapshot.TransferFlow.fromMap(flow, warnings);
                if (rec != null) result.items.add(rec);
            }
        }
        // count 与实际解析出的条数对不上时要被看见——坏记录可以在解析时丢，
        // 但「服务端说应有多少、我们收到多少」的差额不该静默消失。
        if (result.count != result.items.size() && warnings != null) {
            warnings.add("/flows 的 count=" + result.count + " 但解析出 "
                    + result.items.size() + " 条 —— 差额已记录（不静默）");
        }
        // A note is set only when nothing was parsed, and partial picks between the "not complete"
        // and "true zero" wording.
        if (!result.hasItems()) {
            result.note = result.partial
                    ? "服务端标记覆盖**不完整**，且这一段没有返回任何流水 —— 不能当作「真的 0」。"
                    : "服务端归档**完整覆盖**这一段，且这一段确实没有流水 ⇒ 这里的 0 是真的 0。";
        }
        return result;
    }

    /**
     * 一次拉取的结论。{@code kind}：0 = 本地，1 = 服务端给出流水结果，2 = 错误（见 {@code message}）。
     */
    public static final class FetchResult {
        public static final int LOCAL = 0;
        public static final int ITEMS = 1;
        public static final int ERROR = 2;

        public String message;
        public String status;
        public boolean partial;
        public boolean truncated;
        public String truncatedNote;
        public int count;
        public String note;
        public int kind = LOCAL;
        public String origin = "本地";
        public int total = -1;
        /**
         * Filled only by parseResponse with TransferFlow objects; the local and error factories
         * leave it empty.
         */
        public final List<TokenSnapshot.TransferFlow> items = new ArrayList<>();
        public String caveats = "";

        /**
         * Sets only kind and origin; every other field keeps its default, such as total = -1 and
         * an empty caveats string.
         */
        public static FetchResult local(String origin) {
            FetchResult r = new FetchResult();
            r.kind = LOCAL;
            r.origin = origin;
            return r;
        }

        public static FetchResult error(String message, String origin) {
            FetchResult r = new FetchResult();
            r.kind = ERROR;
            r.origin = origin;
            // A null or blank message is replaced by a fixed placeholder, so ERROR results always
            // carry text.
            r.message = message == null || message.trim().isEmpty()
                    ? "服务端没有给出原因（这本身就是一个问题，已如实上报）"
                    : message;
            return r;
        }

        public boolean hasItems() {
            return !items.isEmpty();
        }
    }
}
