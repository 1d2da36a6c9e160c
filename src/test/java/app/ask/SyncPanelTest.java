/*
 * Runs a SyncPanel whose loader fails until serverUp is set. It checks that the retry hint waits
 * for a second failure in a row and that one success hides it again. The render count reaches 1
 * only after the server is up.
 */
package app.ask;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.au79.monitor.TestHost;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The status line of an auto-refreshed panel when its fetch fails and recovers. */
@RunWith(RobolectricTestRunner.class)
public class SyncPanelTest {
  @After public void close() throws Exception { TestHost.closeAll(); }

  @Test
  public void aSecondFailureInARowShowsTheRetryHintAndASuccessClearsIt() throws Exception {
    AtomicBoolean serverUp = new AtomicBoolean(false);
    AtomicInteger renders = new AtomicInteger();
    SyncPanel panel = new SyncPanel(RuntimeEnvironment.getApplication(), renders::incrementAndGet, "Test");
    AtomicInteger loads = new AtomicInteger();
    panel.start(() -> { loads.incrementAndGet(); return serverUp.get(); });
    try {
      // start triggers the first load by itself. Once the status leaves the syncing text, that
      // single failure has been reported, yet the hint stays hidden.
      TestHost.until(() -> loads.get() == 1 && !panel.statusText.getText().toString().equals("同步中"), 10000);
      assertEquals(View.GONE, panel.hintText.getVisibility());
      // A manual update fails again, the second failure in a row, which must show the hint.
      TestHost.tap(panel.getRoot(), "更新");
      TestHost.until(() -> panel.hintText.getVisibility() == View.VISIBLE, 10000);
      assertEquals("数据可能不是最新 · 点更新重试", panel.hintText.getText().toString());
      serverUp.set(true);
      TestHost.tap(panel.getRoot(), "更新");
      TestHost.until(() -> renders.get() == 1, 10000);
      TestHost.settle(200);
      assertEquals(View.GONE, panel.hintText.getVisibility());
      // Three loads means the automatic one plus two taps, so no other load ran in between.
      assertEquals(3, loads.get());
    } finally {
      // stop in finally keeps the panel's refreshing from outliving the test.
      panel.stop();
    }
  }
}
