package app.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The speech rules: quiet hours in UTC+8 and the price move that is worth speaking. */
public class PriceUtilsTest {

  @Test
  public void quietHoursWrapPastMidnight() {
    int from = PriceUtils.parseTimeToMinutes("23:00");
    int to = PriceUtils.parseTimeToMinutes("07:00");
    // 2024-01-01 23:30 and 06:59 UTC+8 are quiet, 07:00 and 12:00 are not.
    assertTrue(PriceUtils.isMinuteInRange(PriceUtils.minuteOfDay(1704123000000L, 28800), from, to));
    assertTrue(PriceUtils.isMinuteInRange(PriceUtils.minuteOfDay(1704063540000L, 28800), from, to));
    assertFalse(PriceUtils.isMinuteInRange(PriceUtils.minuteOfDay(1704063600000L, 28800), from, to));
    assertFalse(PriceUtils.isMinuteInRange(12 * 60, from, to));
    assertFalse(PriceUtils.isMinuteInRange(0, PriceUtils.parseTimeToMinutes("7点"), to));
  }

  @Test
  public void priceMoveMustReachThePercentAndBothPricesBeRead() {
    assertTrue(PriceUtils.exceedsThreshold(0.10, 0.109, 8));
    assertTrue(PriceUtils.exceedsThreshold(0.10, 0.091, 8));
    assertFalse(PriceUtils.exceedsThreshold(0.10, 0.105, 8));
    assertFalse(PriceUtils.exceedsThreshold(0, 0.2, 8));
    assertEquals("", PriceUtils.formatPriceLabel(Double.NaN));
  }
}
