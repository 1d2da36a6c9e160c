/*
 * Runs MonitorSync.runLevel2Sync against the local test server, both through MainActivity and
 * called directly. It checks what a sync fills (screen text, stored snapshot, alerts,
 * notification) and the manual and pull-down triggers. It also covers when an automatic start is
 * skipped, how bad server replies are classed and that alerts fire once. The static serverSyncAt,
 * level2Running and level2StartedAt are shared by the screen and the tests, which read them to
 * tell when a sync ran.
 */
package com.au79.monitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import app.core.MonitorSync;
import app.core2.TokenSnapshot;
import com.au79.monitor.ui.PullRefreshLayout;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The server sync as the main screen runs it, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
  private App app;

  @Before
  public void setUp() throws Exception {
    TestHost.startServer();
    app = App.instance;
    // Notifications are allowed here, so the quiet-alerts test shows that notifyEnabled alone
    // keeps them from posting.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  @After public void close() throws Exception { TestHost.closeAll(); }

  private List<Notification> notes() {
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  /**
   * serverSyncAt passing after is not enough, so level2Running must also be false before results
   * are read.
   */
  private static boolean synced(long after) throws InterruptedException {
    return TestHost.until(() -> MonitorSync.serverSyncAt > after && !MonitorSync.level2Running, 30000);
  }

  /** A main screen once its start-up sync is done and shown. */
  private static ActivityController<MainActivity> startSynced() throws InterruptedException {
    ActivityController<MainActivity> c = TestHost.launch(MainActivity.class, null);
    // closeAll sets serverSyncAt to 0, so any stamp means the screen's start-up sync ran.
    assertTrue(synced(0));
    TestHost.settle(300);
    return c;
  }

  @Test
  public void syncFillsScreenStoresSnapshotAndAlertTapOpensFlows() throws Exception {
    ActivityController<MainActivity> c = startSynced();
    TokenSnapshot snap = app.market;
    assertTrue(TestHost.text(TestHost.root(c.get())).contains(String.format(Locale.CHINA, "%.4f U · ", snap.price)));
    assertEquals(snap.bscBlock, app.store.loadLatestSnapshot().bscBlock);
    int alerts = app.store.loadRecentAlerts(100).size();
    assertTrue(alerts > 0);
    // The 数据 slot shows a badge with the count of stored alerts, read here with a limit of 100.
    assertTrue(TestHost.text(TestHost.root(c.get())).contains("数据 ●" + alerts));
    Notification alert = notes().get(0);
    assertEquals("au79_alert", alert.getChannelId());

    // Delivering the alert's saved content intent as a new intent must open the flows page.
    c.newIntent(shadowOf(alert.contentIntent).getSavedIntent());
    TestHost.settle(300);
    String flows = TestHost.text(TestHost.root(c.get()));
    assertTrue(flows.contains("每一笔进出主池与各池的转账"));
    assertFalse("seen alerts leave the badge", flows.contains("●"));
    double biggest = snap.flows.stream().mapToDouble(f -> f.amountAu).max().getAsDouble();
    // The largest flow's AU amount appears with US grouping and two decimals, e.g. 5000 as
    // "5,000.00 AU".
    assertTrue(flows.contains(String.format(Locale.US, "%,.2f AU", biggest)));
  }

  @Test
  public void pullButtonAndPullDownRunSync() throws Exception {
    View root = TestHost.root(startSynced().get());
    long t0 = MonitorSync.serverSyncAt;
    TestHost.find(root, "⟳ 拉取").performClick();
    assertEquals("正在从服务器重新拉取…", ShadowToast.getTextOfLatestToast());
    assertTrue(synced(t0));

    long t1 = MonitorSync.serverSyncAt;
    PullRefreshLayout pull = TestHost.find(root, PullRefreshLayout.class);
    // A downward drag of half the layout height starts a refresh; "刷新中…" shows until the sync
    // ends, then goes within 10 s.
    TestHost.drag(pull, 0, pull.getHeight() / 2f);
    assertNotNull(TestHost.find(pull, "刷新中…"));
    assertTrue(synced(t1));
    assertTrue(TestHost.until(() -> TestHost.find(pull, "刷新中…") == null, 10000));
  }

  @Test
  public void autoRefreshSkipsWhileRecentOrRunning() throws Exception {
    ActivityController<MainActivity> first = startSynced();
    // None of the three starts below may start a sync, which shows as an unchanged
    // level2StartedAt.
    long started = MonitorSync.level2StartedAt;
    TestHost.start(); // the server sync is under 20 s old
    // An old server sync leaves only this screen's own recent request to block the resume.
    MonitorSync.serverSyncAt = 1;
    first.pause().resume(); // this screen asked under 20 s ago
    MonitorSync.serverSyncAt = 0;
    MonitorSync.level2Running = true;
    TestHost.start(); // a sync is running
    TestHost.settle(5000);
    MonitorSync.level2Running = false;
    assertEquals(started, MonitorSync.level2StartedAt);
  }

  @Test
  public void badSyncAnswersAreFailuresOfTheirKind() throws Exception {
    // The reply is held in a one-slot array so the handler lambda sees each case's new body.
    String[] body = {""};
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", x -> {
      byte[] b = body[0].getBytes(StandardCharsets.UTF_8);
      // An empty body is sent with length -1, meaning no body at all.
      x.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    server.start();
    TestHost.setHosts("http://127.0.0.1:" + server.getAddress().getPort());
    try {
      // Each case pairs a reply body with its expected error kind. An empty reply and no server
      // give kind 1. A non-object, broken JSON or an object without latest give kind 2. A latest
      // whose bscBlock is 0 gives kind 3.
      String[][] cases = {{"", "1"}, {"[1]", "2"}, {"{oops", "2"}, {"{\"burnSplit\":{}}", "2"},
          {"{\"latest\":{\"bscBlock\":0}}", "3"}, {null, "1"}};
      for (String[] k : cases) {
        // The null case stops the server so the connection itself fails; it comes last because the
        // server is not started again.
        if (k[0] == null) server.stop(0); else body[0] = k[0];
        assertFalse(k[0], MonitorSync.runLevel2Sync(app));
        assertTrue(MonitorSync.level2Failed());
        assertTrue(k[0], MonitorSync.level2ErrorText().startsWith(MonitorSync.describeErrorKind(Integer.parseInt(k[1]))));
      }
      // No failed reply may leave a snapshot in App.market.
      assertNull(app.market);
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void alertsAreStoredQuietlyWhenNotifyingIsOffAndFireOnce() throws Exception {
    // The first sync stores its alerts without posting anything. The second, with notifying on,
    // stores no new alerts and posts nothing, so each alert fires at most once.
    app.config.notifyEnabled = false;
    assertTrue(MonitorSync.runLevel2Sync(app));
    int stored = app.store.loadRecentAlerts(500).size();
    assertTrue(stored > 0);
    assertTrue(notes().isEmpty());
    app.config.notifyEnabled = true;
    assertTrue(MonitorSync.runLevel2Sync(app));
    assertEquals(stored, app.store.loadRecentAlerts(500).size());
    assertTrue(notes().isEmpty());
  }
}
