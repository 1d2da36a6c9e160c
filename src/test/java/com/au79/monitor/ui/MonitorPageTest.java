/*
 * Checks the monitor page and the parsers and cache behind it. The first test opens the page on a
 * synced app, waits until every report section has text, draws the GraphView once so its node
 * positions and visibility are computed, then taps a visible node and waits for its value. The
 * second feeds bad bodies to each report parser and checks the null or not-ok results and their
 * reason fields. The third calls MemoryGraph directly for its in-memory cache and its file on
 * disk.
 */
package com.au79.monitor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import app.core2.AnomalyReports;
import app.core2.GraphParser;
import app.core2.MemoryGraph;
import app.core2.PoolFlowReport;
import app.core2.ReflectionRatios;
import app.core2.ReportUtils;
import app.core2.VerifyStats;
import com.au79.monitor.TestHost;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The monitor page (监控报告), opened from the 数据 page's link: each report fetched from the stand-in and shown. */
@RunWith(RobolectricTestRunner.class)
public class MonitorPageTest {
  @After public void close() throws Exception { TestHost.closeAll(); }

  @Test
  public void eachReportIsFetchedAndShownAndAGraphNodeReadsItsValue() throws Exception {
    View root = TestHost.open(TestHost.startSynced(), "◎ 监控报告");
    // Today's date in the format the page prints after "数据日 ", so the daily report must be for the
    // current day.
    String today = ReportUtils.formatDate(ReportUtils.unixSeconds(System.currentTimeMillis()));
    // Each section loads on its own, so the test waits until all five markers are present, for up
    // to 15 seconds.
    TestHost.until(() -> TestHost.find(root, "节点 10 / 边 8") != null && TestHost.find(root, "近 30 天 · 门槛") != null
        && TestHost.find(root, "近 7 天领取") != null && TestHost.find(root, "今日（进行中）") != null
        && TestHost.find(root, "数据日 " + today) != null, 15000);
    String shown = TestHost.text(root);
    // Each fragment must appear in the page text, including figures that come from the server,
    // such as the graph size and the threshold.
    for (String part : new String[] {"节点 10 / 边 8", "近 30 天 · 门槛 1.00 万 AU", "近 7 天领取", "inflow / pureSell（不含复投） · 设计 60%",
        "今日（进行中）", "72 小时", "数据日 " + today, "日期  复投笔  加池AU"}) {
      assertTrue(part, shown.contains(part));
    }

    GraphView graph = TestHost.find(root, GraphView.class);
    // The test relies on a draw onto an offscreen bitmap to fill nodeVisible, nodeX and nodeY
    // before reading them.
    graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
    // Stops at the first visible node; if no node is visible the loop runs past the array and
    // throws.
    int i = 0;
    while (!graph.nodeVisible[i]) i++;
    String label = graph.nodes[i].label;
    // Tapping at the node's own coordinates must select it by id.
    TestHost.tapAt(graph, (float) graph.nodeX[i], (float) graph.nodeY[i]);
    assertEquals(graph.nodes[i].id, graph.getSelectedId());
    // The status line starts with the label and a full-width colon, and it says 读取中 until the
    // value arrives.
    TestHost.until(() -> TestHost.find(root, label + "：") != null && !TestHost.find(root, label + "：").getText().toString().contains("读取中"), 10000);
    String status = TestHost.find(root, label + "：").getText().toString();
    // Expects a number followed by the elapsed time in full-width parentheses, such as
    // "：1,234.5（87ms）".
    assertTrue(status, status.matches(".*：[-+0-9.,]+.*（\\d+ms）"));
  }

  @Test
  public void badReportBodiesAreRefusedWithAReason() {
    // VerifyStats keeps its reason in the static parseError; an ok false reply quotes the server's
    // error.
    assertNull(VerifyStats.parse("{\"ok\":false,\"error\":\"busy\"}"));
    assertTrue(VerifyStats.parseError, VerifyStats.parseError.contains("服务端 error=busy"));
    assertNull(VerifyStats.parse("{\"ok\":true,\"days\":[5]}"));
    // A day entry that is not an object is blamed on the days field.
    assertTrue(VerifyStats.parseError, VerifyStats.parseError.startsWith("【days】"));
    // An array root gives null, while an object whose ok is the string "true" parses but does not
    // count as ok.
    assertNull(AnomalyReports.parseReport("[]"));
    assertFalse(AnomalyReports.parseReport("{\"ok\":\"true\"}").isOk());
    assertNull(ReflectionRatios.parseReport("[]"));
    // An empty object parses but has no data for today.
    assertFalse(ReflectionRatios.parseReport("{}").hasTodayData());
    assertNull(PoolFlowReport.parse("not json"));
    // PoolFlowReport keeps its reason in the static lastError, naming the body for text that is
    // not JSON.
    assertTrue(PoolFlowReport.lastError, PoolFlowReport.lastError.startsWith("【body】"));
    // A graph whose one node has no id has no nodes: no graph.
    assertNull(GraphParser.parseGraph("{\"nodes\":[{\"label\":\"x\"}],\"edges\":[]}"));
  }

  @Test
  public void graphValuesAreCachedAMinuteAndTheGraphIsKeptOnDisk() throws Exception {
    TestHost.startServer();
    String source = "/api/pool-detail?days=1";
    // The first fetch must return data, and the second within the minute must return the very same
    // object from the cache, which assertSame checks by identity.
    Object first = MemoryGraph.fetchJsonCached(source, MemoryGraph.toApiPath(source), 5000);
    assertNotNull(first);
    assertSame(first, MemoryGraph.fetchJsonCached(source, MemoryGraph.toApiPath(source), 5000));
    // A failed fetch is not kept, so the next read tries again.
    assertNull(MemoryGraph.fetchJsonCached("/api/none", "http://127.0.0.1:1/none", 2000));
    // The cache is keyed by the source path, which must have no entry after the failure.
    assertTrue(!MemoryGraph.cache.containsKey("/api/none"));

    File dir = RuntimeEnvironment.getApplication().getFilesDir();
    // The probe gives both the raw body and the parsed graph, so saving the body and loading it
    // back must yield the same node count.
    MemoryGraph.GraphProbe probe = MemoryGraph.probeGraph(5000, null);
    MemoryGraph.saveGraphFile(dir, probe.body);
    assertEquals(probe.graph.nodes.size(), MemoryGraph.loadGraphFile(dir).nodes.size());
    // A corrupt file must load as null instead of throwing.
    Files.write(new File(dir, "memory-graph.json").toPath(), "{broken".getBytes());
    assertNull(MemoryGraph.loadGraphFile(dir));
  }
}
