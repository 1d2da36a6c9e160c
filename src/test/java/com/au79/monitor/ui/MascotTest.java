package com.au79.monitor.ui;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.au79.monitor.App;
import com.au79.monitor.MainActivity;
import com.au79.monitor.Screens;
import com.au79.monitor.TestHost;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The floating mascot on the main screen: tap asks, long press hides, a drag is kept. */
@RunWith(RobolectricTestRunner.class)
public class MascotTest {
  MascotView mascot;

  @Before
  public void start() throws Exception {
    TestHost.startServer();
    // A start without the server earlier in this JVM leaves the frame download marked as done.
    Field loaded = MascotView.class.getDeclaredField("loaded");
    loaded.setAccessible(true);
    loaded.setBoolean(null, false);
    mascot = open();
  }

  @After
  public void close() {
    Screens.closeAll();
  }

  /** Starts the main screen and waits until its mascot has its frames and shows. */
  static MascotView open() throws Exception {
    MainActivity a = Screens.start();
    MascotView m = find(a.getWindow().getDecorView());
    for (int i = 0; i < 50 && m.getVisibility() != View.VISIBLE; i++) TestHost.settle(100);
    assertEquals(View.VISIBLE, m.getVisibility());
    return m;
  }

  static MascotView find(View v) {
    if (v instanceof MascotView) return (MascotView) v;
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      MascotView m = find(((ViewGroup) v).getChildAt(i));
      if (m != null) return m;
    }
    return null;
  }

  /** Whether a dialog on screen shows the text. */
  static boolean dialogShows(String text) {
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d.isShowing() && TestHost.find(d.getWindow().getDecorView(), text) != null) return true;
    }
    return false;
  }

  void touch(int action, float x, float y) {
    MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    mascot.dispatchTouchEvent(e);
    e.recycle();
  }

  @Test
  public void tapOpensTheAskDialog() {
    touch(MotionEvent.ACTION_DOWN, 10, 10);
    touch(MotionEvent.ACTION_UP, 10, 10);
    ShadowLooper.idleMainLooper();
    assertTrue(dialogShows("79AU 助手"));
  }

  @Test
  public void longPressHidesItAndTurnsItOff() {
    touch(MotionEvent.ACTION_DOWN, 10, 10);
    ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    touch(MotionEvent.ACTION_UP, 10, 10);
    assertEquals(View.GONE, mascot.getVisibility());
    assertFalse(dialogShows("79AU 助手"));
    assertFalse(App.instance.store.loadConfig().showMascot);
  }

  @Test
  public void draggedMascotKeepsItsPlaceOnTheNextStart() throws Exception {
    float x = mascot.getX(), y = mascot.getY();
    touch(MotionEvent.ACTION_DOWN, 300, 300);
    touch(MotionEvent.ACTION_MOVE, 200, 150);
    touch(MotionEvent.ACTION_UP, 200, 150);
    assertEquals(x - 100, mascot.getX(), 1);
    assertEquals(y - 150, mascot.getY(), 1);
    MascotView next = open();
    assertEquals(mascot.getX(), next.getX(), 1);
    assertEquals(mascot.getY(), next.getY(), 1);
  }
}
