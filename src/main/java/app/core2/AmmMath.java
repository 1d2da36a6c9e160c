/*
 * Simulates trades on a two-reserve pool that keeps the product of its reserves constant.
 * quoteSwapOut and quoteSwapIn move a trade into one reserve and return a Quote with the new
 * reserves, the payout and the price change. requiredInput and maxInputForImpact invert the same
 * invariant to size a trade for a given price move. The three rates are public static non-final
 * fields, so changing one changes every later result.
 */
package app.core2;

/**
 * Constant-product (x*y=k) swap math. Every method is a pure function of its inputs
 * and the constants below. {@link #quoteSwapIn} swaps only the {@link #retentionRatio}
 * share of its input; both quotes take the {@link #feeRate} fee off before applying
 * the invariant.
 */
public abstract class AmmMath {

  public static  double retentionRatio = 0.93;  // share of the input that enters the swap in quoteSwapIn
  public static double feeRate = 0.0025;         // 0.25% pair fee, deducted before the invariant is applied
  public static double marginRate = 0.03;        // 3% margin, not used by the swap math here

  /**
   * Result of a swap simulation. {@code spotPrice} is reserveOut/reserveIn before the trade;
   * {@code executionPrice} is the same ratio of the new reserves after it.
   */
  public static final class Quote {
    public double amountIn;
    public  double reserveIn;
    public  double reserveOut;
    public  double netAmount;       // part of amountIn that does not enter the swap
    public  double feeApplied;
    public double outputAfterFee;   // amount added to the pool
    public  double newReserveIn;
    public  double newReserveOut;
    public double spotPrice;        // reserveOut/reserveIn before the trade
    public  double executionPrice;  // newReserveOut/newReserveIn
    public  double slippagePercent; // (executionPrice - spotPrice) / spotPrice * 100
    public  double reserveRemaining; // amount taken out of the other reserve
  }

  /**
   * Swap whose input, less the fee, is added to the Sc reserve; the Au reserve pays out
   * {@code reserveRemaining}. With a non-positive input or reserve only the spot price is set.
   */
  public static Quote quoteSwapOut(double amountIn, double reserveAu, double reserveSc) {
      Quote q = new Quote();
      q.amountIn = amountIn;
      q.reserveIn = reserveAu;
      q.reserveOut = reserveSc;

      // A zero Au reserve gives a spot price of 0 instead of dividing by zero, and the early
      // return below keeps that value.
      double spotPrice = reserveAu > 0 ? reserveSc / reserveAu : 0;
      q.spotPrice = spotPrice;
      if (amountIn <= 0 || reserveAu <= 0 || reserveSc <= 0) {
          q.executionPrice = spotPrice;
          q.newReserveIn = reserveAu;
          q.newReserveOut = reserveSc;
          return q;
      }

      q.feeApplied = feeRate * amountIn;
      q.outputAfterFee = amountIn - q.feeApplied;
      // Equal to feeApplied in this method, since the whole input except the fee is added to the
      // pool.
      q.netAmount = amountIn - q.outputAfterFee;

      // Invariant: the input after fee goes into the Sc reserve, the Au reserve shrinks to keep k.
      double newReserveSc = reserveSc + q.outputAfterFee;
      q.newReserveOut = newReserveSc;
      // Example: reserves of 1000 Au and 2000 Sc with input 100 give fee 0.25, Sc 2099.75, Au
      // 2,000,000 / 2099.75 ≈ 952.49, and a payout of ≈ 47.51.
      q.newReserveIn = (reserveAu * reserveSc) / newReserveSc;
      q.reserveRemaining = reserveAu - q.newReserveIn;

      q.executionPrice = q.newReserveOut / q.newReserveIn;
      // Continuing the example, the execution price is ≈ 2.2045 against a spot of 2, so slippage
      // is ≈ +10.2%; it is positive because Sc rises while Au falls.
      q.slippagePercent = ((q.executionPrice - spotPrice) / spotPrice) * 100.0;
      return q;
  }

  /**
   * Input needed (fee included) so that adding it to {@code reserveOut} raises the price
   * reserveOut/reserveIn by {@code targetSlippagePercent} (at least 0.0001%).
   * Returns 0 for an empty pool.
   */
  public static double requiredInput(double targetSlippagePercent, double reserveIn, double reserveOut) {
    if (reserveIn <= 0 || reserveOut <= 0) return 0;
    double target = Math.max(0.0001, targetSlippagePercent);
    double k = reserveOut / reserveIn;
    // Price factor after the trade: 1 + (target/100).
    double slack = 1.0 + target / 100.0;
    // Since k times reserveIn*reserveOut equals reserveOut squared, this is
    // reserveOut*sqrt(slack). Scaling both reserves by sqrt(slack) under constant product moves
    // their ratio by slack. Example: a 21% target gives slack 1.21, so reserveOut 1000 becomes
    // 1100.
    double newReserveOut = Math.sqrt(k * slack * (reserveIn * reserveOut));
    double amountOut = newReserveOut - reserveOut; // amount that has to be added to reserveOut
    if (amountOut <= 0) return 0;
    // Continuing the example, 100 / 0.9975 ≈ 100.25 of gross input.
    return amountOut / (1.0 - feeRate); // gross up for the fee
  }

  /**
   * Swap where only the {@link #retentionRatio} share of {@code amountIn}, less the fee, is
   * added to the Au reserve; the Sc reserve pays out {@code reserveRemaining}. With a
   * non-positive input or reserve only the spot price is set.
   */
  public static Quote quoteSwapIn(double amountIn, double reserveAu, double reserveSc) {
    Quote q = new Quote();
    q.amountIn = amountIn;
    q.reserveIn = reserveAu;
    q.reserveOut = reserveSc;

    double spotPrice = reserveAu > 0 ? reserveSc / reserveAu : 0;
    q.spotPrice = spotPrice;
    if (amountIn <= 0 || reserveAu <= 0 || reserveSc <= 0) {
      q.executionPrice = spotPrice;
      q.newReserveIn = reserveAu;
      q.newReserveOut = reserveSc;
      return q;
    }

    // Example: input 100 with reserves of 1000 Au and 2000 Sc swaps 93, withholds 7, pays a fee of
    // 0.2325 and adds 92.7675 to Au.
    double swapped = retentionRatio * amountIn;
    q.netAmount = amountIn - swapped; // withheld part of the input
    q.feeApplied = feeRate * swapped;
    q.outputAfterFee = swapped - q.feeApplied;

    q.newReserveIn = reserveAu + q.outputAfterFee;
    q.newReserveOut = (reserveAu * reserveSc) / q.newReserveIn;
    // Continuing the example, Sc falls to ≈ 1830.22, so ≈ 169.78 is paid out. The execution price
    // of ≈ 1.675 gives slippage of ≈ -16.3%, negative because Au grows.
    q.reserveRemaining = reserveSc - q.newReserveOut;

    q.executionPrice = q.newReserveOut / q.newReserveIn;
    q.slippagePercent = ((q.executionPrice - spotPrice) / spotPrice) * 100.0;
    return q;
  }

  /**
   * Largest input that lowers the price reserveOut/reserveIn by at most
   * {@code maxSlippagePercent} (clamped to 0.0001..99.9) when added to {@code reserveIn},
   * grossed up for the {@link #retentionRatio} share and the fee.
   * Returns 0 for an empty pool or when no trade fits, and infinity when the target
   * price or the effective share is not positive.
   */
  public static double maxInputForImpact(double maxSlippagePercent, double reserveIn, double reserveOut) {
    if (reserveIn <= 0 || reserveOut <= 0) return 0; // empty/unknown pool: no allowance
    double maxSlippage = Math.min(99.9, Math.max(0.0001, maxSlippagePercent));
    double targetPrice = reserveOut / reserveIn * (1 - maxSlippage / 100.0);
    if (targetPrice <= 0) return Double.POSITIVE_INFINITY;

    // Solves for the amount x added to reserveIn where (reserveIn + x)^2 =
    // reserveIn*reserveOut/targetPrice, which is the constant product with the price at its
    // target. Example: 19% with reserveIn 900 gives sqrt(900^2/0.81) - 900 = 100.
    double maxX = Math.sqrt(reserveOut * reserveIn / targetPrice) - reserveIn;

    if (maxX <= 0) return 0; // no swap budget at all
    double effectiveReserve  = retentionRatio * (1 - feeRate); // share that reaches the pool after retention and fee
    // Continuing the example, 0.93 * 0.9975 = 0.927675 of the input reaches the pool, so the gross
    // input is ≈ 107.8.
    return effectiveReserve > 0 ? maxX / effectiveReserve : Double.POSITIVE_INFINITY;
  }
}
