/*
 * Checks StageForecast.analyzeStage against a built daily balance history. Six falling days are
 * expected to give a measured per-day drain and a day count to the next stage. Three days are
 * expected to give no estimate and a reason text instead.
 */
package app.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The vanguard pool's stage forecast from its daily balance history. */
public class StageForecastTest {

  /**
   * Rows are one day (86400 s) apart, and vanguardAu falls by exactly 200000 per row from 7.1e7,
   * so any run of consecutive rows shows a drain of 200000 per day.
   */
  private static List<Map<String, Object>> history(int days) {
    List<Map<String, Object>> h = new ArrayList<>();
    for (int i = 0; i < days; i++) {
      Map<String, Object> row = new LinkedHashMap<>();
      row.put("day", 1704038400L + i * 86400L);
      row.put("vanguardAu", 7.1e7 - i * 200000.0);
      h.add(row);
    }
    return h;
  }

  @Test
  public void fiveMeasuredDaysGiveTheDaysToTheNextStage() {
    // At 200000 per day, the expected 14.0 days means 2.8e6 of balance is left to drain from 7.0e7
    // before stage index 1 gives way to "第二阶段".
    StageForecast.StageAnalysis a = StageForecast.analyzeStage(7.0e7, history(6), 0, null);
    assertEquals(1, a.stageIndex);
    assertEquals("measured5d", a.method);
    assertEquals(200000, a.drainPerDay, 1e-6);
    assertEquals(14.0, a.daysToThreshold, 0);
    assertEquals("第二阶段", a.nextStage);
  }

  @Test
  public void tooFewDaysAndNoLedgerGiveNoEstimate() {
    // Three rows are fewer than the five days the measured method needs, and no ledger is passed
    // (null), so only the unreadReason is expected.
    StageForecast.StageAnalysis a = StageForecast.analyzeStage(7.0e7, history(3), 0, null);
    assertFalse(a.hasDaysEstimate());
    assertTrue(a.unreadReason.contains("不足 5 天"));
  }
}
