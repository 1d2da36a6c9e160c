package app.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The speech rules SpeechTest does not reach through the app: the price move worth speaking and unreadable input. */
public class PriceUtilsTest {

  @Test
  public void priceMoveMustReachThePercentAndBothPricesBeRead() {
    assertTrue(PriceUtils.exceedsThreshold(0.10, 0.109, 8));
    assertTrue(PriceUtils.exceedsThreshold(0.10, 0.091, 8));
    assertFalse(PriceUtils.exceedsThreshold(0.10, 0.105, 8));
    assertFalse(PriceUtils.exceedsThreshold(0, 0.2, 8));
    assertEquals("", PriceUtils.formatPriceLabel(Double.NaN));
    assertFalse(PriceUtils.isMinuteInRange(0, PriceUtils.parseTimeToMinutes("7点"), PriceUtils.parseTimeToMinutes("07:00")));
  }
}
