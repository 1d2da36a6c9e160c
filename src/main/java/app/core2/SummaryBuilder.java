/*
 * Merges two untyped sources for one day into a Summary: flow totals and counts from the
 * dashboard's day entry, then the sell amount, a fee of 3% of it and a burn delta from the ledger
 * row whose timestamp formats to the same day string. Fields stay null when a source lacks them,
 * and the has* predicates let callers decide what to show.
 */
package app.core2;

import java.util.List;
import java.util.Map;

/** Collects one day's figures from the dashboard and ledger data. */
public abstract class SummaryBuilder {

  public static final class Summary {
    public String day;
    public boolean found;
    public Double inAu, outAu, net, sellAu, fee, burnedDelta, burnRatio;
    public Long inCount, outCount;

    /**
     * Flows count only when the dashboard day entry was found.
     */
    public boolean hasFlows() { return found && (inAu != null || outAu != null); }
    public boolean hasFee() { return fee != null && fee > 0d; }
    public boolean hasBurn() { return burnedDelta != null; }
    public boolean hasActivity() { return hasFlows() || hasFee(); }
  }

  public static Summary buildSummary(Object dashObj, Object ledgerObj, String latestDay) {
    Summary s = new Summary();
    s.day = latestDay;
    if (latestDay == null) return s;

    Map<String, Object> day = PoolDashboard.findDayEntry(dashObj, latestDay);
    if (day != null) {
      s.found = true;
      s.inAu = ReportBuilder.getNumber(day, "inAu");
      s.outAu = ReportBuilder.getNumber(day, "outAu");
      s.net = ReportBuilder.getNumber(day, "net");
      // Net is derived only when absent and both sides exist: inAu 10 and outAu 4 give 6.
      if (s.net == null && s.inAu != null && s.outAu != null) {
        s.net = s.inAu - s.outAu;
      }
      s.inCount = ReportBuilder.getLong(day, "inCount");
      s.outCount = ReportBuilder.getLong(day, "outCount");
    }

    List<Map<String, Object>> entries = ReportBuilder.toMapList(ledgerObj);
    int idx = -1;
    for (int i = 0; i < entries.size(); i++) {
      Long d = ReportBuilder.getLong(entries.get(i), "day");
      // The ledger stores the day as a Long timestamp, so each one is formatted and compared to
      // the string; the first match wins.
      if (d != null && latestDay.equals(ReportUtils.formatDate(d))) { idx = i; break; }
    }
    if (idx < 0) return s;

    Map<String, Object> row = entries.get(idx);
    s.sellAu = ReportBuilder.getNumber(row, "sellAu");
    // The fee is set only for positive sales: sellAu 200 gives 6.
    if (s.sellAu != null && s.sellAu > 0d) s.fee = s.sellAu * 0.03;

    Double burnedDelta = ReportBuilder.getNumber(row, "burnedDelta");
    Long spanDays = ReportBuilder.getLong(row, "deltaSpanDays");
    // A stored delta is trusted only when its span is absent or exactly one day.
    if (burnedDelta != null && (spanDays == null || spanDays == 1)) {
      s.burnedDelta = burnedDelta;
    } else if (idx >= 1) {
      Long cur = ReportBuilder.getLong(row, "day");
      Long prev = ReportBuilder.getLong(entries.get(idx - 1), "day");
      Double burnedAu = ReportBuilder.getNumber(row, "burnedAu");
      Double prevBurned = ReportBuilder.getNumber(entries.get(idx - 1), "burnedAu");
      // Otherwise the delta is rebuilt from cumulative burnedAu of the preceding row, only when
      // the rows are exactly 86400 apart and the total did not drop: 1500 after 1200 gives 300.
      if (cur != null && prev != null && cur - prev == 86400
          && burnedAu != null && prevBurned != null && burnedAu >= prevBurned) {
        s.burnedDelta = burnedAu - prevBurned;
      }
    }

    if (s.fee != null && s.fee > 0d && s.burnedDelta != null) {
      // burnedDelta 3 against fee 6 gives a ratio of 0.5; there is no ratio without a positive
      // fee.
      s.burnRatio = s.burnedDelta / s.fee;
    }
    return s;
  }
}
