/*
 * Tests the draggable MascotView on the main screen; start opens a fresh main screen before every
 * test and close tears it down afterwards. touch feeds raw MotionEvents straight to the mascot, so
 * the length of a press is set by the main looper's clock. open is reused to start a second
 * screen, which reads back the saved position.
 */
package com.au79.monitor.ui;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.au79.monitor.App;
import com.au79.monitor.TestHost;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The floating mascot on the main screen: long press hides, the settings switch shows it again, a drag is kept (a tap: AskTest). */
@RunWith(RobolectricTestRunner.class)
public class MascotTest {
  /**
   * Set by start before each test.
   */
  MascotView mascot;

  @Before
  public void start() throws Exception {
    mascot = open();
  }

  @After public void close() throws Exception { TestHost.closeAll(); }

  /** Starts the main screen and waits until its mascot has its frames and shows. */
  static MascotView open() throws Exception {
    View root = TestHost.root(TestHost.start());
    // The mascot is added only once its frames are ready, so the wait polls for up to 10 seconds.
    assertTrue(TestHost.until(() -> TestHost.find(root, MascotView.class) != null, 10000));
    return TestHost.find(root, MascotView.class);
  }

  void touch(int action, float x, float y) {
    // Down time 0, the current uptime and meta state 0; the event is recycled after dispatch
    // because obtain takes it from a shared pool.
    MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    mascot.dispatchTouchEvent(e);
    e.recycle();
  }

  @Test
  public void longPressOnSettingsHidesItAndTheSwitchShowsItAgain() throws Exception {
    View root = mascot.getRootView();
    TestHost.tap(root, "⚙\n设置");
    touch(MotionEvent.ACTION_DOWN, 10, 10);
    // Advancing the looper 600 ms while the finger is down makes this a long press before the up
    // event arrives.
    ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    touch(MotionEvent.ACTION_UP, 10, 10);
    assertEquals(View.GONE, mascot.getVisibility());
    // The long press must not also open the assistant dialog.
    assertTrue(TestHost.dialogsShowing("79AU 助手").isEmpty());
    // Hiding is persisted, so the stored config's showMascot is false.
    assertFalse(App.instance.store.loadConfig().showMascot);
    TestHost.settle(100);
    TestHost.find(root, "显示吉祥物（点它可以提问）").performClick();
    TestHost.settle(300);
    MascotView shown = TestHost.find(root, MascotView.class);
    // A width above zero shows the mascot was added and laid out again.
    assertTrue(shown != null && shown.getWidth() > 0);
  }

  @Test
  public void draggedMascotKeepsItsPlaceOnTheNextStart() throws Exception {
    float x = mascot.getX(), y = mascot.getY();
    // Moves up and left by 100 and 150 pixels; the checks allow one pixel for rounding.
    TestHost.drag(mascot, -100, -150);
    assertEquals(x - 100, mascot.getX(), 1);
    assertEquals(y - 150, mascot.getY(), 1);
    // A second start must place the mascot where it was dropped.
    MascotView next = open();
    assertEquals(mascot.getX(), next.getX(), 1);
    assertEquals(mascot.getY(), next.getY(), 1);
  }
}
