/*
 * Turns the anomaly feed's JSON into Report objects and keeps two copies: the last good Report in
 * the volatile static cachedReport, and the raw body in a file under a directory the caller
 * supplies. fetchReport returns the body, parseReport builds a Report from it, and cacheReport and
 * writeCache store each copy. Nothing here chains these steps, so callers decide the order.
 * readCache restores from disk but fills memory only when nothing is there yet, so a report
 * already cached from a fetch takes precedence.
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
 * Client for the anomaly report feed. Fetches the raw JSON, parses it into a {@link Report},
 * keeps the latest successful report in memory and persists the raw body in a cache directory.
 */
public abstract class AnomalyReports {

  private static final String CACHE_FILE = "anomalies-30d.json";

  public static  final class Report {
    public boolean ok;
    public String asOf;
    public double threshold = 10_000.0; // default when the feed gives no positive threshold
    public int count;
    public boolean dataComplete = true; // false = some segment is missing 
    public final List<String> missing = new ArrayList<>();
    public String windowFrom; 
    public String windowTo;
    public int windowDays = 30;
    public String generatedAt;
    public final List<AnomalyItem> items = new ArrayList<>();
    public boolean isOk() {
      return ok; 
    }
    public boolean hasItems() {
      return ok && !items.isEmpty(); 
    }
  }

  public static final class AnomalyItem {
    public String date;
    public String direction; // "in" for inbound
    public Double au;
    public String counterparty;
    public String tx;
    public String note; 

    public boolean isInbound() {
      return "in".equals(direction);
    }
  }

  /**
   * Volatile so that a report set on one thread is seen by others; this class only ever replaces
   * the reference as a whole.
   */
  public static volatile Report cachedReport; 
  /**
   * Written only by fetchReport and holds String.valueOf of the message, so a null message is
   * stored as "null".
   */
  public static volatile String lastError;

  /** Last report kept in memory (from a fetch or the disk cache). */
  public static Report getCachedReport() {
    return cachedReport;
  }

  /** Reads and parses the on-disk cache; null if missing or unreadable. */
  public static Report readCache(File cacheDir) {
    if (cacheDir == null) return null;
    try {
      File f = new File(cacheDir, CACHE_FILE);
      if (!f.isFile() || f.length() <= 0) return null;
      // Reads at most 4 MiB, so a larger file is cut at that size before parsing.
      int max = (int) Math.min(f.length(), 4L * 1024 * 1024);
      byte[] buf = new byte[max];
      int n = 0;
      FileInputStream in = new FileInputStream(f);
      try {
        while (n < max) {
          int r = in.read(buf, n, max - n);
          // A read of -1 at end of file ends the loop, and n can stay below max if the file shrank
          // after its length was taken.
          if (r <= 0) break;
          n += r;
        }
      } finally {
        try { in.close(); } catch (Throwable ignore) {}
      }
      Report report = parseReport(new String(buf, StandardCharsets.UTF_8));
      // Memory is filled only with a report whose ok flag is true and only when it is empty; the
      // parsed report is returned either way.
      if (report != null && report.isOk() && cachedReport == null) {
        cachedReport = report; // no report in memory yet: use the on-disk snapshot
      }
      return report;
    } catch (Throwable ignore) {
      return null;
    }
  }

  /** Keeps a successful report in memory. */
  public static void cacheReport(Report report) {
    if (report == null || !report.isOk()) return;
    cachedReport = report;
  }

  /** Atomically persist the raw anomalies JSON to cache directory (tmp + rename). */
  public static void writeCache(File cacheDir, String raw) {
    if (cacheDir == null || raw == null || raw.isEmpty()) return;
    try {
      File target = new File(cacheDir, CACHE_FILE);
      File tmp = new File(cacheDir, CACHE_FILE + ".tmp");
      FileOutputStream out = new FileOutputStream(tmp);
      try {
        out.write(raw.getBytes(StandardCharsets.UTF_8));
        out.flush();
      } finally {
        try { out.close(); } catch (Throwable ignore) {}
      }
      // The target is replaced only through the rename, so no half-written file ever sits at the
      // final name; if the rename fails the temp file is removed and the old cache stays.
      if (!tmp.renameTo(target)) {
        tmp.delete();
      }
    } catch (Throwable ignore) {
      // ignore
    }
  }

  /** One GET: raw JSON on success, null on any failure (the error message is kept in lastError). */
  public static String fetchReport(int days, int timeoutMs) {
    try {
      // A days value below 1 is raised to 1.
      return HttpClient.getWithHeaders("https://feed.example/api/anomalies?days=" + Math.max(1, days), null, timeoutMs);
    } catch (Throwable e) {
      lastError = String.valueOf(e.getMessage());
      return null;
    }
  }

  /** Parse raw JSON into a Report without touching the session cache. */
  public static Report parseReport(String body) {
    if (body == null || body.isEmpty()) return null;
    Object parsed;
    try { parsed = Json.parse(body); }
    catch (Throwable e) {
      return null;
    }
    Map<String, Object> root = Json.asMap(parsed);
    if (root == null) return null;

    Report out = new Report();
    // ok is true only for a JSON boolean true; a string "true" or a missing key gives false.
    out.ok = Boolean.TRUE.equals(root.get("ok"));
    out.asOf = Json.asString(root.get("asOf"));
    out.generatedAt = Json.asString(root.get("generatedAt"));
    Double threshold = getDouble(root, "threshold");
    // A zero, negative or non-numeric threshold keeps the 10,000 default, and getDouble already
    // drops NaN and infinities.
    if (threshold != null && threshold > 0) out.threshold = threshold;
    Long count = getLong(root, "count");

    out.count = count == null ? 0 : count.intValue();
    Object complete = root.get("dataComplete");
    
    // A missing or non-boolean value counts as complete; only an explicit false clears it.
    out.dataComplete = !(complete instanceof Boolean) || ((Boolean) complete);

    for (Object missingItem : asList(root.get("missing"))) {
      String key = Json.asString(missingItem);
      if (key != null && !key.isEmpty()) out.missing.add(key);
    }
    
    Map<String, Object> window = Json.asMap(root.get("window"));
    if (window != null) {
      out.windowFrom = Json.asString(window.get("from"));
      out.windowTo = Json.asString(window.get("to"));
      Long windowDays = getLong(window, "days");

      if (windowDays != null && windowDays > 0) out.windowDays = windowDays.intValue();
    }

    for (Object itemObj : asList(root.get("items"))) {
      Map<String, Object> item = Json.asMap(itemObj);
      if (item == null) continue;
      AnomalyItem it = new AnomalyItem();
      it.date = Json.asString(item.get("date"));
      it.direction = Json.asString(item.get("dir"));
      it.au = getDouble(item, "au");
      it.counterparty = Json.asString(item.get("counterparty"));
      it.tx = Json.asString(item.get("tx"));
      it.note = Json.asString(item.get("note"));
      // Items without a string date are dropped, after their other fields have been read.
      if (it.date == null) continue;
      out.items.add(it);
    }
    out.count = out.items.size(); // count follows the parsed list, not the server value
    return out;
  }

  public static Double getDouble(Map<String, Object> map, String key) {
    if (map == null) return null;
    Object v = map.get(key);
    if (v instanceof Number) {
      double d = ((Number) v).doubleValue();
      return Double.isFinite(d) ? d : null;
    }
    return null;
  }

  public static Long getLong(Map<String, Object> map, String key) {
    if (map == null) return null;
    Object v = map.get(key);
    // longValue truncates fractions, so 3.7 becomes 3.
    return v instanceof Number ? ((Number) v).longValue() : null;
  }

  public static List<Object> asList(Object value) {
    List<Object> list = Json.asList(value);
    // A value for which Json.asList gives null becomes an empty list, so the loops above need no
    // null check.
    return list == null ? Collections.emptyList() : list;
  }
}
