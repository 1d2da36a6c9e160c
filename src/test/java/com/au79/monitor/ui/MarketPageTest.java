/*
 * Drives the market tab of a synced app. It checks that the candle chart holds the same candle
 * list the app synced, then types into the two trade inputs and drags the AmmBar, each time
 * recomputing the expected figure with AmmMath from the snapshot's reserves and finding it in the
 * screen text. Input 0 takes a percent and input 1 an amount, as the assertions use them.
 */
package com.au79.monitor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import app.ask.LiquidityPanel;
import app.core2.AmmMath;
import app.core2.HexWordUtils;

import com.au79.monitor.App;
import com.au79.monitor.TestHost;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The market page: the K-line gets the synced candles, the trade preview follows AmmMath. */
@RunWith(RobolectricTestRunner.class)
public class MarketPageTest {

  @After public void close() throws Exception { TestHost.closeAll(); }

  /**
   * Signed, with two decimals: 1.234 gives "+1.23%" and -10 gives "-10.00%".
   */
  static String pct(double v) { return String.format(Locale.CHINA, "%+.2f%%", v); }

  @Test
  public void chartShowsTheCandlesAndThePreviewFollowsAmountPercentAndSlider() throws Exception {
    View root = TestHost.root(TestHost.startSynced());
    TestHost.tap(root, "◧\n行情");
    CandleChartView chart = TestHost.find(root, CandleChartView.class);
    int n = App.instance.holdersData.candles.size();
    assertTrue(n > 0);
    // List equality compares element by element, so the chart must hold the same candles in the
    // same order.
    assertEquals(App.instance.holdersData.candles, chart.candles);
    assertTrue(TestHost.text(root).contains(n + " 根 K 线"));

    // Reserves are integers with 18 decimals, scaled down to whole tokens before AmmMath uses
    // them.
    double au = HexWordUtils.toScaledDouble(App.instance.market.reserveAu, 18);
    double usdt = HexWordUtils.toScaledDouble(App.instance.market.reserveUsdt, 18);
    List<EditText> inputs = TestHost.all(root, EditText.class);
    inputs.get(1).setText("100000");
    // The slippage must stand alone on its own line, hence the newlines around it.
    assertTrue(TestHost.text(root).contains("\n" + pct(AmmMath.quoteSwapIn(100000, au, usdt).slippagePercent) + "\n"));
    assertTrue(TestHost.text(root).contains("卖出 100000.0000 AU"));

    // A percent of -10 in input 0 must fill input 1 with the largest amount whose price impact
    // stays within 10%.
    inputs.get(0).setText("-10");
    assertEquals(LiquidityPanel.formatAmount(AmmMath.maxInputForImpact(10, au, usdt)), inputs.get(1).getText().toString());
    assertTrue(TestHost.text(root).contains("\n-10.00%\n"));

    AmmBar bar = TestHost.find(root, AmmBar.class);
    // Drags a quarter of the bar's width to the right; progressToValue turns the bar position into
    // the target move, which must be positive.
    TestHost.drag(bar, bar.getWidth() / 4f, 0);
    double up = LiquidityPanel.progressToValue(bar.getProgress());
    assertTrue(up > 0);
    // The amount needed for that move is what input 1 must now show, and its slippage is checked
    // with quoteSwapOut.
    double paid = AmmMath.requiredInput(up, au, usdt);
    assertEquals(LiquidityPanel.formatAmount(paid), inputs.get(1).getText().toString());
    assertTrue(TestHost.text(root).contains("\n" + pct(AmmMath.quoteSwapOut(paid, au, usdt).slippagePercent) + "\n"));
  }
}
