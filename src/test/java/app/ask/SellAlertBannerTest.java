/*
 * Checks the overview's sell-alert banner end to end, then feeds SellAlertBanner.applyAlert raw
 * reply strings to see which ones show it. The first test compares the banner text with the values
 * from the server's own /api/sell-alerts reply. The second alternates a good reply with each bad
 * one.
 */
package app.ask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import app.core2.Json;

import com.au79.monitor.TestHost;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sell-alert banner on the overview, fed by the stand-in's /api/sell-alerts. */
@RunWith(RobolectricTestRunner.class)
public class SellAlertBannerTest {
  @After public void close() throws Exception { TestHost.closeAll(); }

  @Test
  public void overviewShowsTheTriggeredAlertWithItsSellAmountAndShare() throws Exception {
    // A two-day window holds yesterday's sells at any hour, so the stand-in reports a trigger.
    TestHost.startServer();
    TestHost.standIn().setProperty("sellAlertWindowMin", "2880");
    View root = TestHost.root(TestHost.startSynced());
    TestHost.until(() -> TestHost.find(root, "⚠ 抛售预警") != null, 10000);
    // Reads the same reply the app used, so the expected text is built from its exact sellAu and
    // pct.
    Object active = Json.getPath(TestHost.fetchJson("https://service.example/api/sell-alerts?days=1"), "active");
    assertEquals(Boolean.TRUE, Json.getPath(active, "triggered"));
    // pct is a fraction, so 0.0123 shows as 1.23%, and Locale.CHINA adds comma grouping to the
    // sell amount.
    assertEquals(String.format(Locale.CHINA, "⚠ 抛售预警 · 过去 2880 分钟卖出 %,.0f AU，占池内 %.2f%%",
        ((Number) Json.getPath(active, "sellAu")).doubleValue(), ((Number) Json.getPath(active, "pct")).doubleValue() * 100),
        String.valueOf(TestHost.find(root, "⚠ 抛售预警").getText()));
  }

  @Test
  public void onlyARealTriggerWithNumbersShowsTheBanner() {
    SellAlertBanner banner = new SellAlertBanner(RuntimeEnvironment.getApplication());
    String ok = "{\"active\":{\"triggered\":true,\"pct\":0.01,\"sellAu\":5000}}";
    banner.applyAlert(ok);
    assertEquals(View.VISIBLE, banner.getView().getVisibility());
    // With no window field the text says 30 minutes. pct 0.01 becomes 1.00% and 5000 becomes
    // 5,000.
    assertNotNull(TestHost.find(banner.getView(), "过去 30 分钟卖出 5,000 AU，占池内 1.00%"));
    for (String bad : new String[] {"{\"active\":{\"triggered\":\"true\",\"pct\":0.01,\"sellAu\":5000}}",
        "{\"active\":{\"triggered\":true,\"pct\":\"1%\",\"sellAu\":5000}}", "<html>", null}) {
      // Each bad reply follows a good one, so it must hide a banner that was visible. The bad
      // cases are a string triggered, a string pct, non-JSON and null.
      banner.applyAlert(ok);
      banner.applyAlert(bad);
      assertEquals(bad, View.GONE, banner.getView().getVisibility());
    }
  }
}
