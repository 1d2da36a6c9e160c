/*
 * Exercises the flow-detail dialog and the paged fetch behind it. The first test starts a synced
 * main screen, taps the pie's slice 1 and follows the outflow link. It then opens yesterday's
 * detail with a one-second refresh and compares its rows with the same flows fetched directly. The
 * second test serves numbered rows from a loopback HttpServer to check how DataFetcher pages a
 * range, when it calls a run complete, and how its static cache fills. Shared state,
 * RemoteConfig's config and DataFetcher.cache, is put back in finally blocks.
 */
package app.ask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.core2.ContractAddresses;
import app.core2.DataFetcher;
import app.core2.DetailNavigator;
import app.core2.Json;
import app.core2.OrderSeries;
import app.core2.RemoteConfig;
import app.core2.ReportUtils;

import com.au79.monitor.MainActivity;
import com.au79.monitor.TestHost;
import com.au79.monitor.ui.PieChartView;
import com.au79.monitor.ui.UiKit;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** The pioneer-pool flow dialog opened from the overview's pie, and the paged fetch behind it. */
@RunWith(RobolectricTestRunner.class)
public class FlowPanelsTest {

  @After public void close() throws Exception { TestHost.closeAll(); }

  /** Taps the pie slice at index, as a finger on the ring would. */
  static void tapSlice(PieChartView pie, int index) throws Exception {
    // The probe ring has a radius of 0.32 of the view's shorter side: for a 1000 x 800 pie that is
    // 256 px from the centre.
    float cx = pie.getWidth() / 2f, cy = pie.getHeight() / 2f, r = Math.min(pie.getWidth(), pie.getHeight()) * 0.32f;
    // Walks the ring one degree at a time and taps the first point that sliceAt maps to index, so
    // the test needs no knowledge of slice angles. The 1500 ms settle lets whatever the tap opens
    // render.
    for (int deg = 0; deg < 360; deg++) {
      float x = cx + (float) (r * Math.cos(Math.toRadians(deg))), y = cy + (float) (r * Math.sin(Math.toRadians(deg)));
      if (pie.sliceAt(x, y) != index) continue;
      TestHost.tapAt(pie, x, y);
      TestHost.settle(1500);
      return;
    }
    // Reached only when none of the 360 sampled points lands in the slice.
    throw new AssertionError("slice " + index + " not found");
  }

  static String firstAmount(View v) {
    // Amount rows start with U+2212, the minus sign, not an ASCII hyphen. The first such line is
    // the top row of the list.
    for (String line : TestHost.text(v).split("\n")) if (line.startsWith("−")) return line;
    return null;
  }

  @Test
  public void vanguardSliceOpensTheDailyDetailSortedByTabAndRefreshedAfterTheInterval() throws Exception {
    MainActivity a = TestHost.startSynced();
    // Waits up to 10 s for the pie to be in the view tree before probing it.
    TestHost.until(() -> TestHost.find(TestHost.root(a), PieChartView.class) != null, 10000);
    tapSlice(TestHost.find(TestHost.root(a), PieChartView.class), 1);
    assertTrue(TestHost.text(TestHost.dialogView()).contains("今日逐笔明细（UTC+8）"));
    // today is the start of the current day as OrderSeries counts days, and the outflow dialog's
    // title must carry that date.
    long today = OrderSeries.dayStart(System.currentTimeMillis() / 1000);
    TestHost.tap(TestHost.dialogView(), "出池 ›");
    assertEquals("出池 · " + ReportUtils.formatDate(today),
        String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    ShadowAlertDialog.getLatestAlertDialog().dismiss();

    // Yesterday is complete at any hour: its outflows, as the stand-in lists them.
    long day = today - 86400;
    List<Object> flows = Json.asList(Json.getPath(TestHost.fetchJson(
        ReportUtils.rangeUrl("https://monitor.example/api/flows", day, day + 86400, 1000, 0)), "flows"));
    int n = 0;
    Map<?, ?> biggest = null, newest = null;
    for (Object o : flows) {
      Map<?, ?> f = (Map<?, ?>) o;
      // Only flows sent from the bridge address count. biggest keeps the largest au and newest the
      // latest time, with >= letting a later row win a tie.
      if (!ContractAddresses.bridgeAddress.equalsIgnoreCase((String) f.get("from"))) continue;
      n++;
      if (biggest == null || ((Number) f.get("au")).doubleValue() > ((Number) biggest.get("au")).doubleValue()) biggest = f;
      if (newest == null || ((Number) f.get("time")).longValue() >= ((Number) newest.get("time")).longValue()) newest = f;
    }
    // With at least two rows, the amount and time orderings can put different rows first.
    assertTrue(n > 1);
    // The config object is shared app state, so both fields are saved here and restored in finally
    // for later tests.
    RemoteConfig.Config config = RemoteConfig.getConfig();
    int seconds = config.panelSeconds;
    String ok = config.syncOkText;
    try {
      // A one-second panel interval and a marker status text make each refresh round visible in
      // the dialog's text.
      config.panelSeconds = 1;
      config.syncOkText = "第一轮";
      FlowPanelFactory.showFlowDetail(a, false, day);
      TestHost.until(() -> TestHost.text(TestHost.dialogView()).contains("第一轮 · "), 10000);
      // The header must report all n matching rows in amount order.
      assertTrue(TestHost.text(TestHost.dialogView()), TestHost.text(TestHost.dialogView()).contains("按金额 · 列前 " + n + " 笔"));
      assertEquals("−" + UiKit.formatNumber(((Number) biggest.get("au")).doubleValue()) + " AU", firstAmount(TestHost.dialogView()));
      TestHost.tap(TestHost.dialogView(), "时间顺序");
      assertEquals("−" + UiKit.formatNumber(((Number) newest.get("au")).doubleValue()) + " AU", firstAmount(TestHost.dialogView()));
      // Changing the marker while the dialog is open shows it reloads by itself after the
      // interval. until returns whether its condition came true in time.
      config.syncOkText = "第二轮";
      assertTrue(TestHost.until(() -> TestHost.text(TestHost.dialogView()).contains("第二轮 · "), 10000));
      ShadowAlertDialog.getLatestAlertDialog().dismiss();
    } finally {
      config.panelSeconds = seconds;
      config.syncOkText = ok;
    }
  }

  @Test
  public void historyIsPagedUpToItsLimitAndOnlyCompleteRunsAreCached() throws Exception {
    // A flows server whose range [from, to) holds to - from rows; page 3 of a 2001-row range fails.
    AtomicInteger requests = new AtomicInteger();
    // Port 0 on the loopback address lets the system pick a free port, which is read back into
    // origin.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/flows", ex -> {
      requests.incrementAndGet();
      Map<String, Long> q = new HashMap<>();
      // Every query parameter must parse as a long. Rows i run from offset to min(total, offset +
      // 1000) and carry au = time = i, so in a 2500-row range row 2499 is both the largest and the
      // newest.
      for (String kv : ex.getRequestURI().getQuery().split("&")) q.put(kv.split("=")[0], Long.parseLong(kv.split("=")[1]));
      long total = q.get("to") - q.get("from"), offset = q.get("offset");
      StringBuilder rows = new StringBuilder();
      for (long i = offset; i < Math.min(total, offset + 1000); i++) {
        rows.append(rows.length() > 0 ? "," : "").append("{\"tx\":\"0x").append(i).append("\",\"to\":\"")
            .append(DetailNavigator.address).append("\",\"au\":").append(i).append(",\"time\":").append(i).append('}');
      }
      // Only the page at offset 2000 of a 2001-row range answers with an error body. Every other
      // page reports total and this page's count.
      String body = total == 2001 && offset == 2000 ? "{\"error\":\"down\"}"
          : "{\"status\":\"ok\",\"total\":" + total + ",\"count\":" + Math.min(1000, total - offset) + ",\"flows\":[" + rows + "]}";
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, bytes.length);
      ex.getResponseBody().write(bytes);
      ex.close();
    });
    server.start();
    String origin = "http://127.0.0.1:" + server.getAddress().getPort() + "/flows";
    try {
      // 2500 rows take three requests, at offsets 0, 1000 and 2000. The top lists hold 60 rows
      // headed by row 2499.
      DataFetcher.FetchResult r = DataFetcher.fetchHistory(origin, true, 0, 2500);
      assertTrue(r.complete);
      assertEquals(2500, r.scanned);
      assertEquals(60, r.topSell.size());
      assertEquals(2499, r.topSell.get(0).amountAu, 0);
      assertEquals(2499, r.topBurn.get(0).time);
      assertEquals(3, requests.getAndSet(0));

      // A 40001-row range is given up after one request. A 2001-row range fails on its third page,
      // and the empty range (9, 9) is incomplete too.
      assertFalse(DataFetcher.fetchHistory(origin, true, 0, 40001).complete);
      assertEquals(1, requests.getAndSet(0));
      assertFalse(DataFetcher.fetchHistory(origin, true, 0, 2001).complete);
      assertFalse(DataFetcher.fetchHistory(origin, true, 9, 9).complete);

      // The cache is static, so it is cleared here and again in finally.
      DataFetcher.cache.clear();
      requests.set(0);
      // The second identical call returns the cached object without a new request.
      assertSame(DataFetcher.fetchCached(origin, false, 0, 10), DataFetcher.fetchCached(origin, false, 0, 10));
      assertEquals(1, requests.get());
      // The failed 2001-row run is not cached. Ranges ending at 11, 12 and 13 join the one ending
      // at 10, for four entries.
      DataFetcher.fetchCached(origin, false, 0, 2001);
      for (int to = 11; to <= 13; to++) DataFetcher.fetchCached(origin, false, 0, to);
      assertEquals(4, DataFetcher.cache.size());
      // A fifth complete run leaves a single entry.
      DataFetcher.fetchCached(origin, false, 0, 14);
      assertEquals(1, DataFetcher.cache.size());
    } finally {
      server.stop(0);
      DataFetcher.cache.clear();
    }
  }
}
