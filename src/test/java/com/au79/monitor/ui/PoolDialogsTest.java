/*
 * Tests the pool report dialogs opened from the overview, and PoolDetailCache's parsing. open taps
 * a view, checks the latest AlertDialog's title, waits for the dialog text to show its data date,
 * copies the text and dismisses the dialog, so each later open sees a new latest dialog. Expected
 * amounts are read from the same server APIs through TestHost.fetchJson and formatted by amount.
 */
package com.au79.monitor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.core2.Json;
import app.core2.PoolDetailCache;

import com.au79.monitor.TestHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** The LP dialog from the overview's LP card and the two pool reports from its day rows. */
@RunWith(RobolectricTestRunner.class)
public class PoolDialogsTest {

  @After public void close() throws Exception { TestHost.closeAll(); }

  static String amount(Object json, String... path) {
    // Locale.CHINA with thousands separators, two decimals and " AU", so 12345.6 gives "12,345.60
    // AU".
    return String.format(Locale.CHINA, "%,.2f AU", ((Number) Json.getPath(json, path)).doubleValue());
  }

  /** Taps a card or row of the overview and returns the synced dialog's text, titled title. */
  static String open(View root, String tap, String title) throws Exception {
    TestHost.tap(root, tap);
    assertEquals(title, String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    // The dialog shows "数据日 " only once its data has loaded.
    TestHost.until(() -> TestHost.text(TestHost.dialogView()).contains("数据日 "), 10000);
    String text = TestHost.text(TestHost.dialogView());
    // Dismissed so the next tap's dialog is the one getLatestAlertDialog returns.
    ShadowAlertDialog.getLatestAlertDialog().dismiss();
    return text;
  }

  @Test
  public void lpCardAndDayRowsOpenTheirReportsWithTheServersFigures() throws Exception {
    View root = TestHost.root(TestHost.startSynced());
    Object flows = TestHost.fetchJson("https://flows.example/api/pool-flows?days=7");
    String lp = open(root, "LP 加池 · 市场信心", "LP 加池 · 市场信心");
    // Today's added amount must appear between " · " separators.
    assertTrue(lp, lp.contains(" · " + amount(flows, "today", "addLiquidityAu") + " · "));
    for (Object day : Json.asList(Json.getPath(flows, "days"))) {
      // substring(5) drops the first five characters, the year and its dash in dates shaped like
      // the ones below, so each listed day must begin a line with its month and day.
      assertTrue(lp, lp.contains("\n" + Json.asString(Json.getPath(day, "date")).substring(5) + "  "));
    }
    Object detail = TestHost.fetchJson("https://service.example/api/pool-detail?days=7");
    String flow = open(root, "先锋池", "先锋池收支");
    assertTrue(flow, flow.contains("② 今天回流多少\n" + amount(detail, "vanguard", "today", "in") + "\n"));
    String burn = open(root, "累计销毁", "销毁与抛压");
    assertTrue(burn, burn.contains("① 今日销毁量\n" + amount(detail, "burn", "today", "total") + "\n"));
  }

  @Test
  public void badPoolDetailBodiesGiveNoSnapshotAndNeverReplaceTheCachedOne() {
    List<String> failures = new ArrayList<>();
    // Each refused body appends one reason in order: empty, JSON that does not parse, and a root
    // that is not an object.
    assertNull(PoolDetailCache.parseSnapshot("", failures));
    assertNull(PoolDetailCache.parseSnapshot("{\"day\":", failures));
    assertNull(PoolDetailCache.parseSnapshot("[1]", failures));
    assertEquals("body(空)", failures.get(0));
    assertTrue(failures.get(1), failures.get(1).startsWith("body(JSON 不合法"));
    assertEquals("root(不是对象)", failures.get(2));

    // Without a today object the last listed day stands in for it.
    PoolDetailCache.PoolSnapshot good = PoolDetailCache.parse(
        "{\"vanguard\":{\"days\":[{\"date\":\"2026-12-14\",\"out\":1,\"in\":2},{\"date\":\"2026-12-15\",\"out\":5,\"in\":7}]}}");
    assertEquals("2026-12-15", good.vanguardToday.date);
    // net is the last day's in minus its out: 7 - 5 = 2.
    assertEquals(2, good.vanguardToday.net, 0);
    PoolDetailCache.setLatest(good);
    // Given the parse of a body that carries only a day, setLatest must keep the earlier good
    // snapshot.
    PoolDetailCache.setLatest(PoolDetailCache.parse("{\"day\":\"2026-12-16\"}"));
    assertSame(good, PoolDetailCache.getLatest());
  }
}
