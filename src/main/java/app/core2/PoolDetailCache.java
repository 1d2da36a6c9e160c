/*
 * Caches the pool-detail endpoint's JSON as a typed PoolSnapshot, both in memory and in a file.
 * fetch requests the URL from buildPath and hands the body to parseSnapshot, which fills each
 * field independently and records the names of missing ones in a failures list. Callers then
 * choose whether to pass the snapshot to setLatest and the raw body to saveToFile; fetch itself
 * touches neither. On startup, loadFromFile can fill the in-memory cache from disk, but only if
 * nothing is cached yet. No public method here throws: each failure becomes a null, a reason
 * string, or is silently dropped.
 */
package app.core2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** pool-detail 接口的本地缓存 + 字段容错解析：
 *  - 解析用 Double/Long 包装 + null 判，一处缺失不影响其余字段
 *  - 拉取、读写文件失败不抛异常，拉取失败返带 reason 的结果 */
public abstract class PoolDetailCache {
  /**
   * Shared by saveToFile and loadFromFile; the temporary write file is this name plus ".tmp" in
   * the same directory.
   */
  public static final String FILE_NAME = "pool-detail.json";

  /**
   * One day of vanguard flow. Every numeric field is nullable, so a missing key stays
   * distinguishable from a real zero.
   */
  public static final class DailyFlow {
    public String date;
    public Double out;
    public Double in;
    public Double net;
    public Double interest;
    public Double hierarchy;
    public Double users;
    public Double burn;
    public Long outCount;
    public Long inCount;
    public boolean hasData;

    /**
     * Requires both hasData and at least one of out or in, so a day marked as having data but
     * without either amount is not usable.
     */
    public boolean isUsable() {
      return hasData && (out != null || in != null);
    }
  }

  /**
   * One day of burn figures, with the same nullable-field rule as DailyFlow.
   */
  public static final class BurnDay {
    public String date;
    public Double total;
    public Double furnace;
    public Double sell3;
    public Double other;
    public Double impliedSell;
    public Double sellAfterTax;
    public boolean hasData;

    public boolean isUsable() {
      return hasData && total != null;
    }
  }

  /**
   * A comparison of today's burn with an earlier day. When available is false, parseBurnCompare
   * clears the three numbers.
   */
  public static final class BurnCompare {
    public String date;
    public Double total;
    public Double diff;
    public Double pct;
    public boolean available;
  }

  /**
   * Parsed result of one response. The list fields are created empty and never null, so callers
   * can iterate them without checks.
   */
  public static final class PoolSnapshot {
    public String day;
    public long computedAt;
    public boolean stale;
    public int windowDays;
    public Long asOf;
    public DailyFlow vanguardToday;
    public final List vanguardDays = new ArrayList();
    public BurnDay burnToday;
    public final List burnDays = new ArrayList();
    public BurnCompare compareYesterday;
    public BurnCompare compareD7;
    public BurnCompare compareD30;
    public Double impliedSellVsStake;
    public Double impliedSellVsInterest;
    public Double impliedSellVsPayout;
    public Double inputImpliedSell;
    public Double inputNewStake;
    public Double inputInterest;
    public Double inputUsers;
    public long vanguardRowsRaw;
    public long vanguardRowsUnique;

    /**
     * Decides whether a snapshot is worth caching. setLatest and loadFromFile use it, and fetch
     * uses it to set its no-usable-data error.
     */
    public boolean any() {
      if (vanguardToday != null && vanguardToday.isUsable()) return true;
      if (burnToday != null && burnToday.isUsable()) return true;
      return false;
    }

    /**
     * Returns a view over the tail of burnDays, not a copy. With 5 days, days=3 gives indices 2 to
     * 4, days=0 is treated as 1, and days=10 returns all 5.
     */
    public List lastBurnDays(int days) {
      int from = Math.max(0, burnDays.size() - Math.max(1, days));
      return burnDays.subList(from, burnDays.size());
    }

    /**
     * Same tail rule as lastBurnDays, applied to vanguardDays.
     */
    public List lastVanguardDays(int days) {
      int from = Math.max(0, vanguardDays.size() - Math.max(1, days));
      return vanguardDays.subList(from, vanguardDays.size());
    }
  }

  /**
   * Diagnostics for one fetch. A snapshot is present only when the body parsed into a root object
   * and was not empty.
   */
  public static final class FetchResult {
    public String url;
    public int timeoutMs;
    public int httpCode;
    public int bodyBytes;
    public long elapsedMs;
    public String error;
    /**
     * Names of fields that were missing or failed to parse, filled by parseSnapshot. It can be
     * non-empty even when snapshot is set.
     */
    public final List failures = new ArrayList();
    public PoolSnapshot snapshot;
    public String body;

    /**
     * Builds a one-line log string, for example "GET <url> · 120ms · HTTP 200 · 3456B · 字段齐 ·
     * day=... · out=...". A missing value prints as "—".
     */
    public String summary() {
      StringBuilder s = new StringBuilder();
      s.append("GET ").append(url);
      s.append(" · ").append(elapsedMs).append("ms");
      // When error is set, the status shows as "—", because a thrown exception leaves httpCode at
      // 0.
      s.append(" · HTTP ").append(error == null ? String.valueOf(httpCode) : "—");
      s.append(" · ").append(bodyBytes).append("B");
      if (error != null) s.append(" · err=").append(error);
      // Parse failures take precedence; the all-fields-present marker is printed only when the
      // list is empty and a snapshot exists.
      if (!failures.isEmpty()) {
        s.append(" · 解析失败字段=").append(failures);
      } else if (snapshot != null) {
        s.append(" · 字段齐");
      }
      s.append(" · day=").append(snapshot == null || snapshot.day == null ? "—" : snapshot.day);
      s.append(" · out=").append(snapshot == null || snapshot.vanguardToday == null || snapshot.vanguardToday.out == null ? "—" : String.valueOf(snapshot.vanguardToday.out));
      return s.toString();
    }
  }

  /**
   * Volatile so that a snapshot published by a fetching thread is visible to readers on other
   * threads without locking.
   */
  public static volatile PoolSnapshot latest;

  /** 最近一次有可用数据的快照（内存缓存）。 */
  public static PoolSnapshot getLatest() {
    return latest;
  }

  /**
   * Ignores null snapshots and snapshots without usable data, so an empty response never replaces
   * a good cached one.
   */
  public static void setLatest(PoolSnapshot snapshot) {
    if (snapshot != null && snapshot.any()) {
      synchronized (PoolDetailCache.class) {
        latest = snapshot;
      }
    }
  }

  /**
   * Clamps days to at least 1 (0 or -5 both become days=1) before RemoteConfig.buildUrl turns the relative
   * path into the full URL.
   */
  public static String buildPath(int days) {
    int safeDays = Math.max(1, days);
    String path = "pool-detail?days=" + safeDays;
    return RemoteConfig.buildUrl(path);
  }

  /**
   * Never throws: any Throwable from the request or parsing ends up in result.error along with the
   * elapsed time.
   */
  public static FetchResult fetch(int timeoutMs, int days) {
    FetchResult result = new FetchResult();
    result.url = buildPath(days);
    result.timeoutMs = timeoutMs;
    long start = System.currentTimeMillis();
    try {
      HttpClient.HttpResponse response = HttpClient.fetchResponse(result.url, timeoutMs);
      result.elapsedMs = System.currentTimeMillis() - start;
      result.httpCode = response.statusCode;
      result.body = response.body;
      // The size is counted as UTF-8 bytes, not characters, so multi-byte text counts more than
      // one each.
      result.bodyBytes = response.body == null ? 0 : response.body.getBytes(StandardCharsets.UTF_8).length;
      PoolSnapshot snapshot = parseSnapshot(response.body, result.failures);
      // Ensures at least one failure reason is recorded when there is no snapshot. The HTTP error
      // is set only for non-2xx codes, so a 2xx reply with a bad body reports just the parse
      // reason.
      if (snapshot == null || result.bodyBytes == 0) {
        if (result.failures.isEmpty()) result.failures.add("body(空)");
        if (response.statusCode < 200 || response.statusCode >= 300) result.error = "HTTP " + response.statusCode;
        return result;
      }
      result.snapshot = snapshot;
      // A snapshot that parsed but has no usable data is still returned, with an explanation in
      // error.
      if (!snapshot.any()) {
        result.error = "解析到了但没有可用数据(any=false)";
      }
      return result;
    } catch (Throwable e) {
      result.elapsedMs = System.currentTimeMillis() - start;
      // Produces an error such as "SocketTimeoutException:Read timed out", or just the class name
      // when the message is null.
      result.error = e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ":" + e.getMessage());
      return result;
    }
  }

  /**
   * Writes to the temporary file first, then renames it over the target, so a crash during the
   * write cannot leave a half-written cache file. Every error is swallowed.
   */
  public static void saveToFile(File dir, String body) {
    if (dir == null || body == null || body.isEmpty()) return;
    try {
      File target = new File(dir, FILE_NAME);
      File tmp = new File(dir, FILE_NAME + ".tmp");
      FileOutputStream out = new FileOutputStream(tmp);
      try {
        out.write(body.getBytes(StandardCharsets.UTF_8));
        out.flush();
      } finally {
        try {
          out.close();
        } catch (Throwable ignored) {
        }
      }
      // If the rename fails, the temporary file is removed and the previous target is left as it
      // was.
      if (!tmp.renameTo(target)) {
        tmp.delete();
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * Returns null when the directory or file is missing, or on any read or parse error.
   */
  public static PoolSnapshot loadFromFile(File dir) {
    if (dir == null) return null;
    File file = new File(dir, FILE_NAME);
    if (!file.isFile()) return null;
    try {
      // Reads at most 4 MiB. A larger file is cut at that size before parsing.
      int size = (int) Math.min(file.length(), 4 * 1024 * 1024);
      byte[] buffer = new byte[size];
      FileInputStream in = new FileInputStream(file);
      int read = 0;
      try {
        // Loops because a single read may return fewer bytes than asked for; it stops at end of
        // stream.
        while (read < size) {
          int count = in.read(buffer, read, size - read);
          if (count <= 0) break;
          read += count;
        }
      } finally {
        try {
          in.close();
        } catch (Throwable ignored) {
        }
      }
      PoolSnapshot snapshot = parse(new String(buffer, StandardCharsets.UTF_8));
      // Fills the memory cache only when it is empty, so a fresher snapshot already fetched is
      // never replaced by the file.
      synchronized (PoolDetailCache.class) {
        if (snapshot != null && snapshot.any() && latest == null) {
          latest = snapshot;
        }
      }
      return snapshot;
    } catch (Throwable ignored) {
      return null;
    }
  }

  public static PoolSnapshot parse(String body) {
    return parseSnapshot(body, null);
  }

  /**
   * A null failures list turns off reporting. Otherwise each missing piece adds a name and parsing
   * continues, so one bad field does not discard the rest.
   */
  public static PoolSnapshot parseSnapshot(String body, List failures) {
    if (body == null || body.isEmpty()) {
      if (failures != null) failures.add("body(空)");
      return null;
    }
    Object parsed;
    try {
      parsed = Json.parse(body);
    } catch (Throwable e) {
      if (failures != null) failures.add("body(JSON 不合法:" + e.getClass().getSimpleName() + ")");
      return null;
    }
    Map root = Json.asMap(parsed);
    if (root == null) {
      if (failures != null) failures.add("root(不是对象)");
      return null;
    }
    PoolSnapshot result = new PoolSnapshot();
    result.day = Json.asString(Json.getPath(root, "day"));
    if (failures != null && (result.day == null || result.day.isEmpty())) failures.add("day");
    result.windowDays = asIntOr(Json.getPath(root, "windowDays"), 0);
    result.asOf = asLong(Json.getPath(root, "asOf"));
    // A missing or unparseable value becomes 0. The same lookup-twice pattern gives the dedupe
    // counters 0 as their default.
    result.computedAt = asLong(Json.getPath(root, "computedAt")) == null ? 0 : asLong(Json.getPath(root, "computedAt")).longValue();
    Object stale = Json.getPath(root, "stale");
    // Only a real JSON boolean true counts; a string such as "true" gives false.
    result.stale = stale instanceof Boolean && ((Boolean) stale).booleanValue();
    result.vanguardRowsRaw = asLong(Json.getPath(root, "dedupe", "vanguardRowsRaw")) == null ? 0 : asLong(Json.getPath(root, "dedupe", "vanguardRowsRaw")).longValue();
    result.vanguardRowsUnique = asLong(Json.getPath(root, "dedupe", "vanguardRowsUnique")) == null ? 0 : asLong(Json.getPath(root, "dedupe", "vanguardRowsUnique")).longValue();

    DailyFlow today = parseDailyFlow(Json.asMap(Json.getPath(root, "vanguard", "today")));
    result.vanguardToday = today;
    // Keeps only entries that are objects and have a date, in response order. The fallback below
    // therefore takes the last of them as today.
    for (Map day : (List<Map>) asMapList(Json.getPath(root, "vanguard", "days"))) {
      DailyFlow item = parseDailyFlow(day);
      if (item != null && item.date != null) result.vanguardDays.add(item);
    }
    // When the response has no separate today object, the most recent listed day stands in for it.
    if (result.vanguardToday == null && !result.vanguardDays.isEmpty()) {
      result.vanguardToday = (DailyFlow) result.vanguardDays.get(result.vanguardDays.size() - 1);
    }

    BurnDay burnToday = parseBurnDay(Json.asMap(Json.getPath(root, "burn", "today")));
    result.burnToday = burnToday;
    for (Map day : (List<Map>) asMapList(Json.getPath(root, "burn", "days"))) {
      BurnDay item = parseBurnDay(day);
      if (item != null && item.date != null) result.burnDays.add(item);
    }
    if (result.burnToday == null && !result.burnDays.isEmpty()) {
      result.burnToday = (BurnDay) result.burnDays.get(result.burnDays.size() - 1);
    }
    // Each comparison is null when its key is absent, so callers must check for null before
    // reading available.
    result.compareYesterday = parseBurnCompare(Json.asMap(Json.getPath(root, "burn", "compare", "yesterday")));
    result.compareD7 = parseBurnCompare(Json.asMap(Json.getPath(root, "burn", "compare", "d7")));
    result.compareD30 = parseBurnCompare(Json.asMap(Json.getPath(root, "burn", "compare", "d30")));

    Map ratios = Json.asMap(Json.getPath(root, "ratios"));
    result.impliedSellVsStake = ReportBuilder.getNumber(ratios, "impliedSellVsStake");
    result.impliedSellVsInterest = ReportBuilder.getNumber(ratios, "impliedSellVsInterest");
    Map inputs = Json.asMap(Json.getPath(root, "ratios", "inputs"));
    result.inputImpliedSell = ReportBuilder.getNumber(inputs, "impliedSell");
    result.inputNewStake = ReportBuilder.getNumber(inputs, "newStake");
    result.inputInterest = ReportBuilder.getNumber(inputs, "interest");
    result.inputUsers = ReportBuilder.getNumber(inputs, "users");
    // A missing users input falls back to today's vanguard users.
    if (result.inputUsers == null && result.vanguardToday != null) {
      result.inputUsers = result.vanguardToday.users;
    }
    // When the server gives no payout ratio, it is derived from the implied-sell input (or today's
    // burn impliedSell) divided by users, rounded to 4 decimals. For example, sell 10 and users 3
    // give 3.3333.
    result.impliedSellVsPayout = ReportBuilder.getNumber(ratios, "impliedSellVsPayout");
    if (result.impliedSellVsPayout == null) {
      Double sell = result.inputImpliedSell != null ? result.inputImpliedSell : result.burnToday == null ? null : result.burnToday.impliedSell;
      if (sell != null && result.inputUsers != null && result.inputUsers.doubleValue() > 0) {
        result.impliedSellVsPayout = new Double(Math.round((sell.doubleValue() / result.inputUsers.doubleValue()) * 10000d) / 10000d);
      }
    }

    // These checks run after the fallbacks, so a today filled from the days list is not reported
    // as missing.
    if (failures != null) {
      if (result.vanguardToday == null) failures.add("vanguard.today");
      else {
        if (result.vanguardToday.date == null) failures.add("vanguard.today.date");
        if (result.vanguardToday.out == null) failures.add("vanguard.today.out");
        if (result.vanguardToday.in == null) failures.add("vanguard.today.inflow/in");
      }
      if (result.vanguardDays.isEmpty()) failures.add("vanguard.days");
      if (result.burnToday == null) failures.add("burn.today");
      else if (result.burnToday.total == null) failures.add("burn.today.total");
      if (result.burnDays.isEmpty()) failures.add("burn.days");
    }
    return result;
  }

  /**
   * Returns null only for a null map. A date-less entry is still built, and the caller filters it
   * out.
   */
  public static DailyFlow parseDailyFlow(Map data) {
    if (data == null) return null;
    DailyFlow item = new DailyFlow();
    item.date = Json.asString(data.get("date"));
    item.out = ReportBuilder.getNumber(data, "out");
    // Inflow is taken from the keys in or inflow, matching the "inflow/in" failure label.
    item.in = ReportBuilder.firstNumber(data, "in", "inflow");
    item.net = ReportBuilder.getNumber(data, "net");
    // Derives net when the server omits it: in 50 and out 20 give net 30.
    if (item.net == null && item.out != null && item.in != null) item.net = new Double(item.in.doubleValue() - item.out.doubleValue());
    item.interest = ReportBuilder.getNumber(data, "interest");
    item.hierarchy = ReportBuilder.getNumber(data, "hierarchy");
    item.users = ReportBuilder.getNumber(data, "users");
    item.burn = ReportBuilder.getNumber(data, "burn");
    item.outCount = ReportBuilder.getLong(data, "outCount");
    item.inCount = ReportBuilder.getLong(data, "inCount");
    Object hasData = data.get("hasData");
    // An explicit boolean hasData wins. Otherwise the day has data when out or in is positive, so
    // out=0 and in=0 means no data.
    item.hasData = boolOr(hasData, (item.out != null && item.out.doubleValue() > 0) || (item.in != null && item.in.doubleValue() > 0));
    return item;
  }

  public static BurnDay parseBurnDay(Map data) {
    if (data == null) return null;
    BurnDay item = new BurnDay();
    item.date = Json.asString(data.get("date"));
    item.total = ReportBuilder.getNumber(data, "total");
    item.furnace = ReportBuilder.getNumber(data, "furnace");
    item.sell3 = ReportBuilder.getNumber(data, "sell3");
    item.other = ReportBuilder.getNumber(data, "other");
    item.impliedSell = ReportBuilder.getNumber(data, "impliedSell");
    // Without impliedSell, it is derived from sell3 through impliedStake, for example sell3 3
    // gives 100.
    if (item.impliedSell == null) item.impliedSell = impliedStake(item.sell3);
    item.sellAfterTax = ReportBuilder.getNumber(data, "sellAfterTax");
    Object hasData = data.get("hasData");
    item.hasData = boolOr(hasData, item.total != null && item.total.doubleValue() > 0);
    return item;
  }

  /**
   * Null for a null map. When availability is false, the date stays but total, diff and pct are
   * cleared.
   */
  public static BurnCompare parseBurnCompare(Map data) {
    if (data == null) return null;
    BurnCompare item = new BurnCompare();
    item.date = Json.asString(data.get("date"));
    item.total = ReportBuilder.getNumber(data, "total");
    item.diff = ReportBuilder.getNumber(data, "diff");
    item.pct = ReportBuilder.getNumber(data, "pct");
    // Without an explicit boolean, availability is true exactly when total is present.
    item.available = boolOr(data.get("available"), item.total != null);
    if (item.available) return item;
    item.total = null;
    item.diff = null;
    item.pct = null;
    return item;
  }

  /**
   * Null for null, zero or negative input; otherwise the input divided by 0.03.
   */
  public static Double impliedStake(Double lp) {
    return lp != null && lp.doubleValue() > 0 ? new Double(lp.doubleValue() / 0.03d) : null;
  }

  public static boolean boolOr(Object value, boolean fallback) {
    return value instanceof Boolean ? ((Boolean) value).booleanValue() : fallback;
  }

  /**
   * Converts to int through asLong. A long outside the int range is narrowed, keeping only its low
   * 32 bits.
   */
  public static int asIntOr(Object value, int fallback) {
    Long number = asLong(value);
    return number == null ? fallback : number.intValue();
  }

  /**
   * A Number is truncated (3.9 gives 3). A String is trimmed and parsed, so " 42 " gives 42 but
   * "4.2" gives null. Any other type gives null.
   */
  public static Long asLong(Object value) {
    if (value instanceof Number) {
      return new Long(((Number) value).longValue());
    }
    if (value instanceof String) {
      try {
        return new Long(Long.parseLong(((String) value).trim()));
      } catch (Throwable ignored) {
        return null;
      }
    }
    return null;
  }

  /**
   * Never returns null. A value that is not a list gives an empty immutable list, and elements
   * that are not objects are dropped, so callers can loop without checks.
   */
  public static List asMapList(Object value) {
    List arr = Json.asList(value);
    if (arr == null) return Collections.emptyList();
    List result = new ArrayList(arr.size());
    for (int i = 0; i < arr.size(); i++) {
      Map map = Json.asMap(arr.get(i));
      if (map != null) result.add(map);
    }
    return result;
  }
}
