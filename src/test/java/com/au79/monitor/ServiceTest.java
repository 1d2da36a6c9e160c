/*
 * Runs MonitorService against the local test server. On start it goes to the foreground with
 * notification 1001 and a connecting text. Its first poll waits 15 s even with a 5 s interval set,
 * and afterwards the notification shows the synced price. Destroying it clears isRunning, and a
 * boot broadcast starts it only while serviceEnabled is set.
 */
package com.au79.monitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import app.core.MonitorSync;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The background service's poll and notification, and its start at boot. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
  @After public void close() throws Exception { TestHost.closeAll(); }

  private static String text(Notification n) {
    return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  @Test
  public void servicePollsAndShowsThePriceInItsNotification() throws Exception {
    TestHost.startServer();
    App app = App.instance;
    // isRunning is static and may be left set by an earlier run, so it is cleared before the start
    // command.
    MonitorService.isRunning = false;
    long synced = MonitorSync.serverSyncAt;
    // 5 s is under the 15 s floor asserted below, so the floor, not this setting, decides when the
    // first poll runs.
    app.config.pollIntervalSec = 5;
    ServiceController<MonitorService> c = Robolectric.buildService(MonitorService.class).create().startCommand(0, 1);
    try {
      assertEquals(1001, shadowOf(c.get()).getLastForegroundNotificationId());
      assertEquals("正在连接节点…", text(shadowOf(c.get()).getLastForegroundNotification()));
      NotificationManager nm = app.getSystemService(NotificationManager.class);
      // At 14.9 s the poll is still queued on the handler, and the next 100 ms lets it run at 15
      // s.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_900));
      assertTrue("polls no faster than every 15 s", c.get().handler.hasCallbacks(c.get().pollTask));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      // The poll's network work runs off the main looper, so until waits up to 30 s for the
      // notification text to begin "价格 ".
      assertTrue(TestHost.until(() -> text(shadowOf(nm).getNotification(1001)).startsWith("价格 "), 30000));
      assertTrue(MonitorSync.serverSyncAt > synced);
      // The price is formatted with Locale.CHINA and four decimals to match the notification's
      // text.
      assertTrue(text(shadowOf(nm).getNotification(1001)).contains(String.format(java.util.Locale.CHINA, "%.4f USDT/AU", app.market.price)));
    } finally {
      // Destroying in finally stops the service even when an assertion fails, before closeAll
      // waits for idle threads.
      c.destroy();
    }
    assertFalse(MonitorService.isRunning);
  }

  @Test
  public void bootStartsServiceOnlyWhenSwitchedOn() {
    App app = App.instance;
    app.config.serviceEnabled = true;
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    app.config.serviceEnabled = false;
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    // getNextStartedService removes the start it returns, so null here means the second broadcast
    // started nothing.
    assertNull(shadowOf(app).getNextStartedService());
  }
}
