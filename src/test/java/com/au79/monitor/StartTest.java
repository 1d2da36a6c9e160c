/*
 * Checks SplashActivity's handover to MainActivity. On a first launch, the timer starts the main
 * screen between 4.4 s and 4.6 s and finishes the splash. A later launch opens it within 1.5 s. A
 * call from the page through the JavaScript bridge, or the back key, starts it at once, and a
 * later timer adds no second start.
 */
package com.au79.monitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher's splash hands over to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @After public void close() throws Exception { TestHost.closeAll(); }

  /**
   * getNextStartedActivity removes the intent it returns, so each call sees only starts made since
   * the previous call.
   */
  private static Intent next(SplashActivity s) {
    return shadowOf(s).getNextStartedActivity();
  }

  private static SplashActivity splash() {
    return TestHost.launch(SplashActivity.class, null).get();
  }

  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void splashTimerOpensMainScreenSoonerOnceSeen() throws Exception {
    TestHost.startServer();
    SplashActivity first = splash();
    // No start at 4400 ms but one at 4600 ms places the first-launch timer between the two.
    idle(4400);
    assertNull(next(first));
    idle(200);
    Intent main = next(first);
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    assertTrue(first.isFinishing());
    assertNotNull(TestHost.find(TestHost.root(TestHost.launch(MainActivity.class, main).get()), "总览"));

    // After the first splash has been shown, a second one opens the main screen within 1500 ms.
    SplashActivity again = splash();
    idle(1500);
    assertEquals(MainActivity.class.getName(), next(again).getComponent().getClassName());
  }

  @Test
  public void pageBridgeOrBackKeyOpensMainScreenOnce() throws Exception {
    SplashActivity byPage = splash();
    assertEquals("file:///android_asset/starflow/start.html", shadowOf(byPage.webView).getLastLoadedUrl());
    // The bundled page must call Android.onSplashDone, the name the bridge is registered under.
    try (java.util.Scanner page = new java.util.Scanner(byPage.getAssets().open("starflow/start.html"), "UTF-8")) {
      assertNotNull(page.findWithinHorizon("Android\\.onSplashDone\\(", 0));
    }
    Object bridge = shadowOf(byPage.webView).getJavascriptInterface("Android");
    // The bridge is called from another thread, not the main one; idle(10) then runs on the main
    // looper what the call posted.
    Thread js = new Thread(() -> ((SplashActivity.JavascriptBridge) bridge).onSplashDone("done"));
    js.start();
    js.join();
    idle(10);
    assertEquals(MainActivity.class.getName(), next(byPage).getComponent().getClassName());
    // Running well past the timer shows the bridge's start is the only one.
    idle(5000);
    assertNull(next(byPage));

    SplashActivity byBack = splash();
    byBack.onBackPressed();
    assertEquals(MainActivity.class.getName(), next(byBack).getComponent().getClassName());
    assertTrue(byBack.isFinishing());
  }
}
