/*
 * Loads small CSV texts through OrderSeries.load with a meta JSON string, then checks grouping by
 * unlock day, sums and line rejection.
 */
package app.core2;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/** The unlock-order table App loads from assets, asked for day totals as UnlockView does. */
public class OrderSeriesTest {

  // 2024-01-01 00:00 UTC+8
  private static final long DAY0 = 1704038400L;

  private static OrderSeries load(String csv) throws Exception {
    // The meta gives scale 2, which doubles each amount, and the last order id.
    return OrderSeries.load(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)),
        "{\"scale\":2,\"lastOrderId\":77}");
  }

  @Test
  public void ordersAreSummedOnTheirUnlockDay() throws Exception {
    OrderSeries s = load("# t,dur,amount\n"
        + DAY0 + ",300,10\n"
        + (DAY0 + 3600) + ",300,5\n"
        + (DAY0 + 200) + ",600,1\n");
    assertEquals(77, s.lastOrderId);
    // Both duration-300 orders fall 300 days after DAY0 and sum to (10 + 5) x 2 = 30. The
    // duration-600 order gives 1 x 2 = 2 on its own day, 32 in all.
    List<OrderSeries.DayTotals> days = s.dailyTotals(DAY0, DAY0 + 700L * 86400);
    assertEquals(2, days.size());
    assertEquals("2024-10-27", days.get(0).dayLabel());
    assertEquals(30, days.get(0).stake300, 0);
    assertEquals(2, days.get(0).count);
    assertEquals(2, days.get(1).stake600, 0);
    assertEquals(32, s.sumBetween(DAY0, DAY0 + 700L * 86400), 0);
  }

  @Test
  public void badLinesAreDropped() throws Exception {
    // Only the first line is kept. An extra field, a non-numeric time and a zero duration each
    // drop a line.
    OrderSeries s = load(DAY0 + ",300,10\n" + DAY0 + ",300,10,extra\n" + "x,300,1\n" + DAY0 + ",0,4\n");
    assertEquals(1, s.size);
  }
}
