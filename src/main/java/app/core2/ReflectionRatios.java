/*
 * Fetches a rebate conversion-ratio report over HTTP, parses its JSON into plain holder objects,
 * and keeps it in a process-wide volatile field and in a file named reflection-ratio.json.
 * fetchRatio returns the raw JSON text, which is the form that parseReport and saveCache take.
 * loadCache reads the file back through parseReport, rejects reports without a definition, and
 * fills the in-memory cache only when the cache is still empty. All parsing is lenient: absent or
 * wrongly typed fields become null, zero or a default rather than an error.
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

/**
 * 返利转化率报表：拉取、解析并缓存。
 */
public abstract class ReflectionRatios {

  /** 单日转化率 */
  public static final class DayRatio {
    public String date;
    public Double inflow;
    public Double sell;       // pureSell（不含复投）
    public Double sellAll;
    public Double ratio;      // inflow / sell
    public Double achieve;
    public Long sellN;
    public boolean hasData;
    public boolean inProgress;

    /**
     * True when any one of ratio, inflow or sell is present, so a day with only inflow still
     * counts; this drives hasTodayData and the fallback for hasData.
     */
    public boolean hasRatio() {
      return ratio != null || inflow != null || sell != null;
    }
  }

  /** 对比窗口汇总 */
  public static final class PeriodSummary {
    public int days;
    public int usedDays;
    public int missingDays;
    public String from;
    public String to;
    public Double inflow;
    public Double sell;
    public Double sellAll;
    public Double ratio;
    public Double achieve;
  }

  /** 逐日对比行 */
  public static final class DayStats {
    public String date;
    public Double inflow;
    public Double sell;
    public Double sellAll;
    public Double ratio;
    public Double achieve;
    public boolean missing;
  }

  /** 对比结果 */
  public static final class CompareResult {
    public String basis;
    public DayStats yesterday;
    public DayStats prevDay;
    public PeriodSummary avg7;
    public PeriodSummary avg30;
    public Double pct;
    public String baseDate;
    /**
     * Never left at 60 after parsing, because parseCompare always sets it, either from the compare
     * object or from the report's designPct.
     */
    public double designPct = 60d;
  }

  /** 完整返利转化率报表 */
  public static final class RatioReport {
    public String day;
    public double designPct = 60d;
    public String definition = "inflow / pureSell（不含复投）";
    /**
     * Filled from the "design" key, independently of designPct ("designPct" key); neither value is
     * derived from the other.
     */
    public double designRatio = 0.6d;
    /**
     * Set only when parseReport finds a non-empty "definition"; loadCache discards reports where
     * this stays false.
     */
    public boolean hasDefinition = false;
    public long computedAt;
    public boolean stale;

    public DayRatio today;
    public final List<DayRatio> days = new ArrayList<DayRatio>();
    public DayRatio cumulative;
    public CompareResult compare;

    public boolean hasTodayData() {
      return today != null && today.hasRatio();
    }
  }

  /**
   * Written only by setCache and loadCache, and both skip reports lacking today's data.
   */
  public static volatile RatioReport cache;
  /**
   * Set only by fetchRatio on failure and never cleared here, so it may describe an older failure.
   */
  public static volatile String lastError;

  /** 读取本地缓存；缺少 definition 的缓存视为无效并忽略。 */
  public static RatioReport loadCache(File dir) {
    if (dir == null) return null;
    File f = new File(dir, "reflection-ratio.json");
    if (!f.isFile()) return null;
    try {
      // At most 2 MiB is read; a larger file is cut off and the truncated text goes to
      // parseReport.
      int n = (int) Math.min(f.length(), 2 * 1024 * 1024);
      byte[] buf = new byte[n];
      FileInputStream in = new FileInputStream(f);
      try {
        int off = 0;
        // read may return fewer bytes than asked, so the loop continues until the buffer is full
        // or the stream ends early.
        while (off < n) {
          int r = in.read(buf, off, n - off);
          if (r <= 0) break;
          off += r;
        }
      } finally {
        try {
          in.close();
        } catch (Throwable ignored) {
        }
      }
      String text = new String(buf, StandardCharsets.UTF_8);
      RatioReport report = parseReport(text);
      if (report != null && !report.hasDefinition) {
        return null;
      }
      // Only an empty cache is filled, so a report already stored through setCache is not replaced
      // by the file copy.
      if (report != null && report.hasTodayData() && cache == null) cache = report;
      return report;
    } catch (Throwable ignored) {
      // Any I/O or parse failure gives null, the same result as a missing file.
      return null;
    }
  }

  public static String fetchRatio(int days, int timeoutMs) {
    try {
      String path = buildPath(days);
      return HttpClient.getWithHeaders(path, null, timeoutMs);
    } catch (Throwable t) {
      // String.valueOf turns a null exception message into the text "null" instead of clearing the
      // field.
      lastError = String.valueOf(t.getMessage());
      return null;
    }
  }

  public static void setCache(RatioReport report) {
    // A report without today's data is ignored, so the previous cache stays in place.
    if (report == null || !report.hasTodayData()) return;
    cache = report;
  }

  public static RatioReport getCache() {
    return cache;
  }

  /** 写入本地缓存：先写临时文件，再重命名覆盖。 */
  public static void saveCache(File dir, String json) {
    if (dir == null || json == null || json.isEmpty()) return;
    try {
      File out = new File(dir, "reflection-ratio.json");
      File tmp = new File(dir, "reflection-ratio.json.tmp");
      FileOutputStream os = new FileOutputStream(tmp);
      try {
        os.write(json.getBytes(StandardCharsets.UTF_8));
        os.flush();
      } finally {
        try {
          os.close();
        } catch (Throwable ignored) {
        }
      }
      // The target is replaced only after the full text has been written; if renameTo fails, the
      // temp file is deleted and the previous file remains.
      if (!tmp.renameTo(out)) tmp.delete();
    } catch (Throwable ignored) {
      // ignore
    }
  }

  @SuppressWarnings("unchecked")
  public static RatioReport parseReport(String json) {
    if (json == null || json.isEmpty()) return null;
    Object root;
    try {
      root = Json.parse(json);
    } catch (Throwable t) {
      return null;
    }
    Map<String, Object> r = Json.asMap(root);
    if (r == null) return null;
    RatioReport out = new RatioReport();
    out.day = Json.asString(Json.getPath(r, "day"));
    Double pct = getDouble(r, "designPct");
    // A missing, zero or negative designPct keeps the default of 60.
    if (pct != null && pct > 0) out.designPct = pct;
    // 缺少 definition 的报表视为旧版本
    String def = Json.asString(r.get("definition"));
    if (def != null && !def.isEmpty()) {
      out.definition = def;
      out.hasDefinition = true;
    }
    Double design = getDouble(r, "design");
    if (design != null && design > 0) out.designRatio = design;
    Long computedAt = getLong(r, "computedAt");
    // A missing or non-numeric computedAt becomes 0.
    out.computedAt = computedAt != null ? computedAt : 0L;
    Object stale = Json.getPath(r, "stale");
    out.stale = stale instanceof Boolean && (Boolean) stale;

    out.today = parseDayRatio(Json.asMap(Json.getPath(r, "today")));
    List<Map<String, Object>> days = parseDayList(Json.getPath(r, "days"));
    for (Map<String, Object> m : days) {
      DayRatio d = parseDayRatio(m);
      // Entries without a date are dropped, so every element of days has a non-null date.
      if (d != null && d.date != null) out.days.add(d);
    }
    if (out.today == null && !out.days.isEmpty()) {
      // Without a "today" object the last list entry is used, whatever order the server sent; for
      // days [d1, d2, d3], today becomes d3.
      out.today = out.days.get(out.days.size() - 1);
    }
    out.cumulative = parseDayRatio(Json.asMap(Json.getPath(r, "cumulative")));

    Map<String, Object> compare = Json.asMap(Json.getPath(r, "compare"));
    // The report's designPct is passed as the fallback, so compare.designPct matches it when the
    // compare object has none.
    out.compare = parseCompare(compare, out.designPct);
    return out;
  }

  public static DayRatio parseDayRatio(Map<String, Object> m) {
    if (m == null) return null;
    DayRatio d = new DayRatio();
    d.date = Json.asString(m.get("date"));
    d.inflow = getDouble(m, "inflow");
    d.sell = getDouble(m, "sell");
    d.sellAll = getDouble(m, "sellAll");
    d.ratio = getDouble(m, "ratio");
    d.achieve = getDouble(m, "achieve");
    d.sellN = getLong(m, "sellN");
    Object hasData = m.get("hasData");
    // A non-boolean or absent hasData falls back to hasRatio, so a day with only a sell value
    // counts as having data.
    d.hasData = hasData instanceof Boolean ? (Boolean) hasData : d.hasRatio();
    Object ip = m.get("inProgress");
    d.inProgress = ip instanceof Boolean && (Boolean) ip;
    return d;
  }

  @SuppressWarnings("unchecked")
  public static CompareResult parseCompare(Map<String, Object> m, double defaultDesign) {
    if (m == null) return null;
    CompareResult c = new CompareResult();
    c.basis = Json.asString(m.get("basis"));
    Double d = getDouble(m, "designPct");
    // For example, designPct 0 or absent with a report value of 60 gives 60; designPct 75 gives
    // 75.
    c.designPct = (d != null && d > 0) ? d : defaultDesign;
    c.yesterday = parseDay(Json.asMap(m.get("yesterday")));
    c.prevDay = parseDay(Json.asMap(m.get("prevDay")));
    c.avg7 = parseSummary(Json.asMap(m.get("avg7")));
    c.avg30 = parseSummary(Json.asMap(m.get("avg30")));
    Map<String, Object> ach = Json.asMap(m.get("achieve"));
    if (ach != null) {
      c.pct = getDouble(ach, "pct");
      c.baseDate = Json.asString(ach.get("baseDate"));
    }
    return c;
  }

  public static DayStats parseDay(Map<String, Object> m) {
    if (m == null) return null;
    DayStats s = new DayStats();
    s.date = Json.asString(m.get("date"));
    s.inflow = getDouble(m, "inflow");
    s.sell = getDouble(m, "sell");
    s.sellAll = getDouble(m, "sellAll");
    s.ratio = getDouble(m, "ratio");
    s.achieve = getDouble(m, "achieve");
    Object miss = m.get("missing");
    // A non-boolean or absent missing flag is derived from ratio alone, so a day with inflow but
    // no ratio counts as missing.
    s.missing = miss instanceof Boolean ? (Boolean) miss : s.ratio == null;
    return s;
  }

  public static PeriodSummary parseSummary(Map<String, Object> m) {
    if (m == null) return null;
    PeriodSummary s = new PeriodSummary();
    Long n = getLong(m, "days");
    Long used = getLong(m, "usedDays");
    Long missing = getLong(m, "missingDays");
    s.days = n != null ? n.intValue() : 0;
    s.usedDays = used != null ? used.intValue() : 0;
    // A derived value is clamped at zero: days 7 and usedDays 5 give 2, while usedDays 9 gives 0.
    s.missingDays = missing != null ? missing.intValue() : Math.max(0, s.days - s.usedDays);
    s.from = Json.asString(m.get("from"));
    s.to = Json.asString(m.get("to"));
    s.inflow = getDouble(m, "inflow");
    s.sell = getDouble(m, "sell");
    s.sellAll = getDouble(m, "sellAll");
    s.ratio = getDouble(m, "ratio");
    s.achieve = getDouble(m, "achieve");
    return s;
  }

  public static List<Map<String, Object>> parseDayList(Object v) {
    List<Object> raw = Json.asList(v);
    if (raw == null) return Collections.emptyList();
    List<Map<String, Object>> out = new ArrayList<Map<String, Object>>(raw.size());
    for (Object o : raw) {
      Map<String, Object> m = Json.asMap(o);
      // Elements that are not JSON objects are skipped, so the result may be shorter than the raw
      // array.
      if (m != null) out.add(m);
    }
    return out;
  }

  public static String buildPath(int days) {
    // Values below 1 are raised to 1; days 0 builds "reflection-ratio?days=1" before encoding.
    int n = Math.max(1, days);
    return RemoteConfig.buildUrl("reflection-ratio?days=" + n);
  }

  public static Double getDouble(Map<String, Object> m, String key) {
    if (m == null) return null;
    Object v = m.get(key);
    if (!(v instanceof Number)) return null;
    double d = ((Number) v).doubleValue();
    // NaN and infinite values become null, the same as a missing key.
    return Double.isFinite(d) ? d : null;
  }

  public static Long getLong(Map<String, Object> m, String key) {
    if (m == null) return null;
    Object v = m.get(key);
    // longValue drops any fraction, so 3.9 becomes 3.
    return v instanceof Number ? ((Number) v).longValue() : null;
  }
}
