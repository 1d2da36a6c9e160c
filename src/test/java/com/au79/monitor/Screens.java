package com.au79.monitor;

import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test support: starts main screens and closes them after a test, so that their worker threads
 * post nothing into the next test's main looper.
 */
public final class Screens {
  private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

  private Screens() {}

  public static MainActivity start() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    started.add(c);
    return c.get();
  }

  /** Best effort: static state left by other tests (a dialog of a gone window) may break a close. */
  public static void closeAll() {
    List<ActivityController<MainActivity>> all = new ArrayList<>(started);
    started.clear();
    for (ActivityController<MainActivity> c : all) {
      c.get().finish();
      try {
        c.pause().stop().destroy();
      } catch (RuntimeException ignored) {
      }
    }
  }
}
