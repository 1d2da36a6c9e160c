/*
 * Builds PoolDashboard scorecards from plain maps shaped like the app's JSON replies. A fixed now
 * makes the scored day the one starting at 1704038400.
 */
package app.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The health scorecard AnalysisPage shows, for the last finished UTC+8 day. */
public class PoolDashboardTest {

  // 2024-01-02 12:00 UTC+8: the scored day is 2024-01-01 (day start 1704038400).
  private static final long NOW = 1704168000000L;

  private static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    // Arguments alternate key and value, and insertion order is kept.
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  @Test
  public void dayWithDataIsScored() {
    // 60000 of inflow over 100000 sold is 0.6, which meets the design percent of 60 and scores
    // 100.
    Object reflux = map("designPct", 60, "days", Arrays.asList(map("date", "2024-01-01", "inflow", 60000.0, "sell", 100000.0)));
    // The scored day's 60000 against the previous day's 200000 is a ratio of 0.3, and the test
    // expects score 30 with status level 2.
    List<Object> bars = Arrays.asList(map("day", 1703952000L, "dexUsdt", 200000.0), map("day", 1704038400L, "dexUsdt", 60000.0));
    // The reserve arrives as a string, and formatK shows 123456 as 123.46K.
    Object depth = map("depth", map("reserveUsdt", "123456"));
    PoolDashboard.Scorecard card = PoolDashboard.buildScorecard(bars, reflux, depth, NOW);
    PoolDashboard.Indicator reflow = card.metrics.get(0);
    assertEquals(0.6, reflow.ratio(), 1e-12);
    assertEquals(100, reflow.score);
    PoolDashboard.Indicator usdt = card.metrics.get(1);
    assertEquals(30, usdt.score);
    assertEquals(2, usdt.statusLevel);
    assertEquals(1, card.riskCount);
    assertEquals(77, card.totalScore());
    assertEquals("123.46K", PoolDashboard.formatK(card.metrics.get(2).ratio()));
  }

  @Test
  public void dayWithoutDataIsNotScored() {
    // Reflux lists only an earlier day, the bars lack the day before, and depth is null. These
    // give noData, notApplicable and unread, a total of -1 and 0 of 3 scored.
    Object reflux = map("days", Arrays.asList(map("date", "2023-12-31", "inflow", 1.0, "sell", 1.0)));
    List<Object> bars = Arrays.asList(map("day", 1704038400L, "dexUsdt", 60000.0));
    PoolDashboard.Scorecard card = PoolDashboard.buildScorecard(bars, reflux, null, NOW);
    assertEquals(-1, card.totalScore());
    assertEquals("noData", card.metrics.get(0).dataStatus);
    assertEquals("notApplicable", card.metrics.get(1).dataStatus);
    assertEquals("unread", card.metrics.get(2).dataStatus);
    assertTrue(card.summaryText().contains("0/3"));
  }
}
