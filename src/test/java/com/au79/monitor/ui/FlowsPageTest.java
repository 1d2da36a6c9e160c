/*
 * Tests of the flows page and of the parsing behind its day fetch. The first two start a synced
 * app, open the page from its link and drive it by taps: the filters, the alert list, the
 * transaction link carried by the started intent, and a picked day that is fetched from the server
 * once, stored and then read back from the store. The third calls MonitorSync.fetchFlowsPage and
 * ReportUtils.parseResponse directly to check which bodies become errors or partial results.
 */
package com.au79.monitor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import app.core.MonitorSync;
import app.core2.AlertBuilder;
import app.core2.ReportUtils;
import app.core2.ReportUtils.FetchResult;
import app.core2.TokenSnapshot;
import com.au79.monitor.App;
import com.au79.monitor.MainActivity;
import com.au79.monitor.TestHost;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The flows page (资金流), opened from the 数据 page's link, on the stand-in's ledger. */
@RunWith(RobolectricTestRunner.class)
public class FlowsPageTest {
  @After public void close() throws Exception { TestHost.closeAll(); }

  @Test
  public void roundViewFiltersListsAlertsAndOpensTheTransaction() throws Exception {
    // 32 bytes written as 64 hex digits, the shape of a transaction hash, so the alert's link can
    // be compared exactly.
    String tx = "0x" + "ab".repeat(32);
    // Saved before the app starts, so the page reads this alert when it first renders.
    App.instance.store.saveAlerts(Collections.singletonList(new AlertBuilder.Alert(2, "WHALE", "大额转出告警", "一笔大额", tx, "t|1")));
    MainActivity a = TestHost.startSynced();
    View root = TestHost.open(a, "⇄ 资金流");
    assertNotNull(TestHost.find(root, "本轮窗口内：买入"));

    // With the sell filter on, sell rows must remain and buy rows must be gone.
    TestHost.tap(root, "卖出");
    String sells = TestHost.text(root);
    assertTrue(sells.contains("卖出 · 卖入"));
    assertFalse(sells.contains("买入 · 出池"));

    TestHost.tap(root, "告警");
    ((View) TestHost.find(root, "大额转出告警").getParent()).performClick();
    // Clicking the alert's row must open the explorer page for the alert's own hash.
    assertEquals("https://bscscan.com/tx/" + tx, TestHost.lastStarted(a).getDataString());

    TestHost.tap(root, "全部");
    ((View) TestHost.find(root, "  →  ").getParent()).performClick();
    // The arrow row opens one of the synced snapshot's flows; which flow is not pinned, only that
    // the link belongs to one of them.
    Intent view = TestHost.lastStarted(a);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    List<String> links = new ArrayList<>();
    for (TokenSnapshot.TransferFlow f : App.instance.market.flows) links.add("https://bscscan.com/tx/" + f.txHash);
    assertTrue(view.getDataString(), links.contains(view.getDataString()));
  }

  @Test
  public void dayPickerFetchesADayFromTheServerStoresItAndThenReadsTheStore() throws Exception {
    MainActivity a = TestHost.startSynced();
    View root = TestHost.open(a, "⇄ 资金流");
    // 86400 seconds is one day, so the window [day, day + 86400) covers the day three days back,
    // which the next line requires to be absent from the store.
    long day = ReportUtils.unixSeconds(System.currentTimeMillis()) - 3 * 86400L;
    assertTrue(App.instance.store.loadFlowRange(day, day + 86400L, 300).isEmpty());

    pickDay(root, day);
    TestHost.until(() -> TestHost.find(root, "✔ 已取得") != null, 10000);
    // Counted after the fetch; the status line must report the same count.
    int stored = App.instance.store.loadFlowRange(day, day + 86400L, 300).size();
    assertTrue(stored > 0);
    assertNotNull(TestHost.find(root, "✔ 已取得：" + stored + " 条"));
    assertNotNull(TestHost.exact(root, "来源：服务端"));

    // Switching filters and picking the same day again must read from the store, shown by the
    // source label, with the same count.
    TestHost.tap(root, "本轮");
    pickDay(root, day);
    assertNotNull(TestHost.find(root, "✔ 已取得：" + stored + " 条"));
    assertNotNull(TestHost.exact(root, "来源：本地"));
  }

  /** Taps the 按日 pill, then the picker's item of that day. */
  private static void pickDay(View root, long day) throws Exception {
    // " ▾" ends the by-day pill's label; clicking it opens an AlertDialog that lists days.
    TestHost.find(root, " ▾").performClick();
    AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
    // The day's item is searched inside the dialog's decor view, because the picker is not part of
    // the page root.
    View item = TestHost.find(picker.getWindow().getDecorView(), ReportUtils.formatDate(day));
    ((View) item.getParent()).performClick();
    // Gives the fetch or the store read time to start before the caller checks the status.
    TestHost.settle(200);
  }

  @Test
  public void flowPageAnswersThatAreNotDataBecomeErrors() throws Exception {
    // The server has to run for a direct fetch when no app has been started.
    TestHost.startServer();
    // A day before the stand-in's ledger: status unread with the server's reason, kept as an error.
    FetchResult unread = MonitorSync.fetchFlowsPage(ReportUtils.unixSeconds(System.currentTimeMillis()) - 60 * 86400L, 300, 0);
    assertEquals(FetchResult.ERROR, unread.kind);
    // The status must be "unread"; the message is printed if the check fails.
    assertEquals(unread.message, "unread", unread.status);
    assertTrue(unread.message, unread.message.contains("不在账本范围内"));

    // Blank text, HTML, an array root, an error object, a count with no flows and an unrecognised
    // status must each give an ERROR result.
    for (String bad : new String[] {" ", "<html>", "[1]", "{\"error\":\"busy\"}", "{\"count\":1}", "{\"status\":\"later\"}"}) {
      assertEquals(bad, FetchResult.ERROR, ReportUtils.parseResponse(bad, null).kind);
    }
    // A record that is not an object is skipped, and the count it leaves short is reported.
    List<String> warnings = new ArrayList<>();
    FetchResult partial = ReportUtils.parseResponse("{\"status\":\"partial\",\"count\":2,\"flows\":[7]}", warnings);
    assertTrue(partial.partial);
    // Two warnings are expected: one for the skipped record and one for the announced count of 2
    // not being met.
    assertEquals(2, warnings.size());
  }
}
