package com.au79.monitor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core2.HttpClient;
import app.core2.Json;

import com.au79.monitor.MainActivity;
import com.au79.monitor.TestHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The overview page after the start-up sync, and where its shortcuts lead. */
@RunWith(RobolectricTestRunner.class)
public class OverviewTabTest {

  @BeforeClass public static void server() throws Exception { TestHost.startServer(); }

  /** The main screen once the overview shows the synced pools. */
  public static MainActivity start() throws Exception {
    MainActivity a = PageTaps.start();
    PageTaps.until(() -> TestHost.find(root(a), "净流入") != null, 20000);
    return a;
  }

  public static View root(MainActivity a) { return a.getWindow().getDecorView(); }

  /** The shown views of a type under v, in tree order. */
  public static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
    if (v.getVisibility() != View.VISIBLE) return out;
    if (type.isInstance(v)) out.add(type.cast(v));
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
    }
    return out;
  }

  public static void tap(View root, String text) throws Exception { tap(root, text, 0); }

  /** Taps the nearest clickable view holding the nth shown text that is exactly text, as a finger would. */
  public static void tap(View root, String text, int nth) throws Exception {
    List<TextView> hits = new ArrayList<>();
    for (TextView t : all(root, TextView.class, new ArrayList<>())) if (t.getText().toString().equals(text)) hits.add(t);
    assertTrue(text, hits.size() > nth);
    View v = hits.get(nth);
    while (!v.isClickable()) v = (View) v.getParent();
    v.performClick();
    TestHost.settle(300);
  }

  @Test
  public void showsThePriceAndPoolsAndItsShortcutsOpenTheirPages() throws Exception {
    MainActivity a = start();
    String text = TestHost.text(root(a));
    Object home = Json.parse(HttpClient.getWithHeaders("https://home-api.example/api/home", null, 5000));
    double price = ((Number) Json.getPath(home, "price")).doubleValue();
    double dexAu = ((Number) Json.getPath(home, "pools", "dexAu")).doubleValue();
    assertNotNull(text, PageTaps.exact(root(a), String.format(Locale.CHINA, "%.4f", price)));
    assertTrue(text, text.contains("主池 79AU\n"));
    assertTrue(text, text.contains(UiKit.formatMoneyCn(dexAu) + " AU"));
    assertTrue(text, text.contains("先锋池\n"));

    tap(root(a), "各池详情");
    assertNotNull(TestHost.find(root(a), "每个池子有多少 · 相比昨天变了多少"));
    tap(root(a), "◉\n总览");
    tap(root(a), "行情");
    assertNotNull(TestHost.find(root(a), "交易预览"));
    assertEquals(null, PageTaps.exact(root(a), "主池价格"));
  }
}
