/*
 * Starts a synced app and compares the overview's price and main pool amount with values read from
 * the home API through TestHost.fetchJson. It then follows two shortcuts: the pool details link
 * and, after returning to the overview tab, the market link.
 */
package com.au79.monitor.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.core2.Json;

import com.au79.monitor.TestHost;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The overview page after the start-up sync, and where its shortcuts lead. */
@RunWith(RobolectricTestRunner.class)
public class OverviewTabTest {
  @After public void close() throws Exception { TestHost.closeAll(); }

  @Test
  public void showsThePriceAndPoolsAndItsShortcutsOpenTheirPages() throws Exception {
    View root = TestHost.root(TestHost.startSynced());
    String text = TestHost.text(root);
    Object home = TestHost.fetchJson("https://home-api.example/api/home");
    double price = ((Number) Json.getPath(home, "price")).doubleValue();
    double dexAu = ((Number) Json.getPath(home, "pools", "dexAu")).doubleValue();
    // The price with four decimals must be the whole text of one view, not only part of a longer
    // text.
    assertNotNull(text, TestHost.exact(root, String.format(Locale.CHINA, "%.4f", price)));
    assertTrue(text, text.contains("主池 79AU\n"));
    // The amount must appear as formatMoneyCn renders it, followed by " AU".
    assertTrue(text, text.contains(UiKit.formatMoneyCn(dexAu) + " AU"));
    assertTrue(text, text.contains("先锋池\n"));

    TestHost.tap(root, "各池详情");
    assertNotNull(TestHost.find(root, "每个池子有多少 · 相比昨天变了多少"));
    TestHost.tap(root, "◉\n总览");
    TestHost.tap(root, "行情");
    assertNotNull(TestHost.find(root, "交易预览"));
    // The overview's 主池价格 label is gone after the market shortcut, so the tab really switched.
    assertNull(TestHost.exact(root, "主池价格"));
  }
}
