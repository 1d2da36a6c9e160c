package app.ask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import app.core2.HttpClient;
import app.core2.Json;

import com.au79.monitor.MainActivity;
import com.au79.monitor.TestHost;
import com.au79.monitor.ui.OverviewTabTest;
import com.au79.monitor.ui.PageTaps;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sell-alert banner on the overview, fed by the stand-in's /api/sell-alerts. */
@RunWith(RobolectricTestRunner.class)
public class SellAlertBannerTest {

  @BeforeClass public static void server() throws Exception { TestHost.startServer(); }

  @Test
  public void overviewShowsTheTriggeredAlertWithItsSellAmountAndShare() throws Exception {
    // A two-day window holds yesterday's sells at any hour, so the stand-in reports a trigger.
    Field field = Class.forName("StandIn").getDeclaredField("S");
    field.setAccessible(true);
    Properties settings = (Properties) field.get(null);
    String window = settings.getProperty("sellAlertWindowMin");
    settings.setProperty("sellAlertWindowMin", "2880");
    try {
      MainActivity a = PageTaps.start();
      PageTaps.until(() -> TestHost.find(OverviewTabTest.root(a), "⚠ 抛售预警") != null, 10000);
      Object active = Json.getPath(Json.parse(HttpClient.getWithHeaders(
          "https://service.example/api/sell-alerts?days=1", null, 5000)), "active");
      assertEquals(Boolean.TRUE, Json.getPath(active, "triggered"));
      assertEquals(String.format(Locale.CHINA, "⚠ 抛售预警 · 过去 2880 分钟卖出 %,.0f AU，占池内 %.2f%%",
          ((Number) Json.getPath(active, "sellAu")).doubleValue(), ((Number) Json.getPath(active, "pct")).doubleValue() * 100),
          String.valueOf(TestHost.find(OverviewTabTest.root(a), "⚠ 抛售预警").getText()));
    } finally {
      settings.setProperty("sellAlertWindowMin", window);
    }
  }

  @Test
  public void onlyARealTriggerWithNumbersShowsTheBanner() {
    SellAlertBanner banner = new SellAlertBanner(RuntimeEnvironment.getApplication());
    String ok = "{\"active\":{\"triggered\":true,\"pct\":0.01,\"sellAu\":5000}}";
    banner.applyAlert(ok);
    assertEquals(View.VISIBLE, banner.getView().getVisibility());
    assertNotNull(TestHost.find(banner.getView(), "过去 30 分钟卖出 5,000 AU，占池内 1.00%"));
    for (String bad : new String[] {"{\"active\":{\"triggered\":\"true\",\"pct\":0.01,\"sellAu\":5000}}",
        "{\"active\":{\"triggered\":true,\"pct\":\"1%\",\"sellAu\":5000}}", "<html>", null}) {
      banner.applyAlert(ok);
      banner.applyAlert(bad);
      assertEquals(bad, View.GONE, banner.getView().getVisibility());
    }
  }
}
