package com.au79.monitor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test support: starts the stand-in server (stubs/StandIn.java) once per JVM on a free loopback
 * port and points the app at it through au79.hosts; runs the main looper while the app's worker
 * threads run; reads and finds text in a view tree.
 */
public final class TestHost {
  private TestHost() {}

  public static void startServer() throws Exception {
    if (System.getProperty("au79.hosts") != null) return;
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    Class.forName("StandIn").getMethod("main", String[].class)
        .invoke(null, (Object) new String[] {String.valueOf(port)});
    System.setProperty("au79.hosts", "http://127.0.0.1:" + port);
  }

  /** Lets the main looper and the app's workers run for about ms milliseconds. */
  public static void settle(long ms) throws InterruptedException {
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
      Thread.sleep(20);
    }
  }

  /** The shown text of every TextView under root, one per line. */
  public static String text(View root) {
    StringBuilder sb = new StringBuilder();
    collect(root, sb);
    return sb.toString();
  }

  private static void collect(View v, StringBuilder sb) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
  }

  /** The first shown TextView under root whose text contains part, or null. */
  public static TextView find(View root, String part) {
    if (root.getVisibility() != View.VISIBLE) return null;
    if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) return (TextView) root;
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        TextView t = find(((ViewGroup) root).getChildAt(i), part);
        if (t != null) return t;
      }
    }
    return null;
  }
}
