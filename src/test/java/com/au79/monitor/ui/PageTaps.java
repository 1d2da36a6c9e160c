package com.au79.monitor.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.core.MonitorSync;
import com.au79.monitor.App;
import com.au79.monitor.MainActivity;
import com.au79.monitor.TestHost;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;

/** Page-test support: starts the app on the stand-in, opens a page through the 数据 page's links, taps labels. */
public final class PageTaps {
  private PageTaps() {}

  /** MainActivity after its first sync against the stand-in has filled App.market. */
  public static MainActivity start() throws Exception {
    TestHost.startServer();
    // A sync of an earlier test in this JVM would make the app skip its start-up sync.
    until(() -> !MonitorSync.level2Running, 20000);
    MonitorSync.serverSyncAt = 0;
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    until(() -> App.instance.market != null, 20000);
    return a;
  }

  /** Taps the 数据 bar slot, then the link of a page without a slot; returns the window's root. */
  public static View open(Activity a, String link) throws Exception {
    View root = a.getWindow().getDecorView();
    TestHost.find(root, "▦").performClick();
    tap(root, link);
    return root;
  }

  /** Idles the looper until done holds, for at most ms. */
  public static void until(BooleanSupplier done, long ms) throws Exception {
    for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; ) TestHost.settle(100);
  }

  /** Clicks the shown TextView whose whole text is label. */
  public static void tap(View root, String label) throws Exception {
    TextView t = exact(root, label);
    assertNotNull(label + " in\n" + TestHost.text(root), t);
    t.performClick();
    TestHost.settle(200);
  }

  public static TextView exact(View v, String label) {
    if (v.getVisibility() != View.VISIBLE) return null;
    if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) return (TextView) v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        TextView t = exact(((ViewGroup) v).getChildAt(i), label);
        if (t != null) return t;
      }
    }
    return null;
  }

  /** The activity the app started last (the older ones are dropped), or null. */
  public static Intent lastStarted(Activity a) {
    Intent last = shadowOf(a).getNextStartedActivity();
    while (shadowOf(a).getNextStartedActivity() != null) { }
    return last;
  }
}
