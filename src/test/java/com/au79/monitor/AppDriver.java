package com.au79.monitor;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test support for the start, sync and service tests: waits, finds views by class, drags. */
final class AppDriver {
  private AppDriver() {}

  /** Settles the app until cond holds or ms pass; returns cond. */
  static boolean until(BooleanSupplier cond, long ms) throws InterruptedException {
    for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean() && System.currentTimeMillis() < end; ) {
      TestHost.settle(100);
    }
    return cond.getAsBoolean();
  }

  static ActivityController<MainActivity> startMain(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static String screen(android.app.Activity a) {
    return TestHost.text(a.getWindow().getDecorView());
  }

  /** The first shown view under root of the given class, or null. */
  static <T extends View> T find(View root, Class<T> cls) {
    if (root.getVisibility() != View.VISIBLE) return null;
    if (cls.isInstance(root)) return cls.cast(root);
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        T t = find(((ViewGroup) root).getChildAt(i), cls);
        if (t != null) return t;
      }
    }
    return null;
  }

  /** A finger drag across v by (dx, dy) pixels from its middle, in small steps. */
  static void drag(View v, float dx, float dy) {
    float x = v.getWidth() / 2f, y = v.getHeight() / 4f;
    long t = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    for (int i = 1; i <= 10; i++) {
      v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
    }
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
  }
}
