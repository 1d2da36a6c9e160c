/*
 * Reduces a list of daily rows to a week-over-week comparison. summarize keys each usable row's
 * amount by its rounded day value, takes the newest day and the entry exactly 604800 seconds
 * earlier, and fills a Summary only when both exist. Any gap leaves every Summary field null,
 * which isComplete reports.
 */
package app.core2;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class DexStats {

  /** Picks the latest and prior totals a full week apart from a series of daily amounts. */
  public static Summary summarize(List<Map<String, Object>> dailyVolume) {
    Summary summary = new Summary();
    if (dailyVolume == null || dailyVolume.isEmpty()) {
      return summary;
    }

    // index positive finite amounts by rounded day
    TreeMap<Long, Double> byDay = new TreeMap<>();
    for (Map<String, Object> row : dailyVolume) {
      Double day = ReportBuilder.getNumber(row, "day");
      Double dexAu = ReportBuilder.getNumber(row, "dexAu");
      // The negated test also drops NaN, since NaN > 0 is false; a later row for the same rounded
      // day overwrites an earlier one.
      if (day == null || dexAu == null || !(dexAu > 0) || Double.isInfinite(dexAu)) {
        continue;
      }
      byDay.put(Math.round(day), dexAu);
    }
    if (byDay.isEmpty()) {
      return summary;
    }

    long latestDay = byDay.lastKey();
    long priorDay = latestDay - 604800L; // one week earlier, in seconds
    Double latest = byDay.get(latestDay);
    // The prior day must match exactly after rounding, so a key one second off yields null and an
    // empty summary.
    Double prior = byDay.get(priorDay);
    if (latest == null || prior == null || !(prior > 0)) {
      return summary;
    }

    summary.startDate = OrderSeries.formatDay(priorDay);
    summary.endDate = OrderSeries.formatDay(latestDay);

    summary.dexAuLatest = latest;
    summary.dexAuPrevious = prior;
    summary.change = latest - prior;
    // Example: latest 150 and prior 120 give change 30 and changePercent 25.0; prior is known to
    // be positive here, so there is no division by zero.
    summary.changePercent = (summary.change / prior) * 100.0;
    return summary;
  }

  /** The latest and week-earlier totals and the change between them. */
  public static final class Summary {
    public String startDate;
    public String endDate;
    public Double dexAuLatest;
    public Double  changePercent;
    public Double dexAuPrevious;
    public Double change;

    public boolean isComplete() {
      return dexAuLatest != null && dexAuPrevious != null && change != null;
    }
    public boolean isRising() {
      return isComplete() && change > 0;
    }
  }
}
