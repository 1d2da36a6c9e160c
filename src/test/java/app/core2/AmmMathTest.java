/*
 * Checks AmmMath's swap quotes on a 1000 / 2000 pool and its handling of a zero amount and a zero
 * reserve.
 */
package app.core2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The trade preview's swap maths on a pool's reserves, as LiquidityPanel calls it. */
public class AmmMathTest {

  @Test
  public void buyAndSellQuotesFollowTheConstantProduct() {
    AmmMath.Quote buy = AmmMath.quoteSwapOut(100, 1000, 2000);
    // 100 less a 0.25% fee adds 99.75 to 2000. The other side becomes k / 2099.75 with k =
    // 2,000,000, and the new ratio of about 2.204 is 10.2% over 2.
    assertEquals(2099.75, buy.newReserveOut, 1e-9);
    assertEquals(1000 * 2000 / 2099.75, buy.newReserveIn, 1e-9);
    assertEquals(10.2, buy.slippagePercent, 0.05);

    AmmMath.Quote sell = AmmMath.quoteSwapIn(100, 1000, 2000);
    // 7 of the 100 is held back. 93 less 0.25% adds 92.7675, 2000 minus k / 1092.7675 is about
    // 169.78, and the new ratio is 16.3% below 2.
    assertEquals(7, sell.netAmount, 1e-9);
    assertEquals(1092.7675, sell.newReserveIn, 1e-9);
    assertEquals(169.78, sell.reserveRemaining, 0.01);
    assertEquals(-16.3, sell.slippagePercent, 0.05);
  }

  @Test
  public void nonPositiveAmountLeavesThePoolUnchanged() {
    AmmMath.Quote q = AmmMath.quoteSwapIn(0, 1000, 2000);
    assertEquals(2.0, q.executionPrice, 0);
    assertEquals(1000, q.newReserveIn, 0);
    assertEquals(0, q.reserveRemaining, 0);
    assertEquals(0, AmmMath.requiredInput(5, 0, 2000), 0);
  }
}
