/*
 * Drives RemoteConfig through App. A cache file in the app's files dir is loaded, a fetch from the
 * local test server replaces it and is written back to that file, and a cache with only unknown
 * keys or a failed fetch leaves the current config in place. The style pill and the font-size
 * setting are saved to the store and rebuild the shown views.
 */
package com.au79.monitor;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;
import app.core2.RemoteConfig;
import com.au79.monitor.ui.UiKit;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Remote config as App loads and fetches it; the style and font-scale switches. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
  /**
   * closeAll closes the screens, waits for app worker threads and resets static state, so a fetch
   * or screen from one test cannot land in the next.
   */
  @After public void close() throws Exception { TestHost.closeAll(); }

  /**
   * The one file loadCachedConfig reads and a successful fetch overwrites.
   */
  private static File cache() {
    return new File(App.instance.getFilesDir(), "remote-config.json");
  }

  @Test
  public void remoteConfigLoadsFromCacheThenFetchesAndCaches() throws Exception {
    TestHost.startServer();
    TestHost.awaitWorkers(); // the fetch App.onCreate started must not land in the middle
    Files.write(cache().toPath(), "{\"configVersion\":9,\"refresh\":{\"panelSeconds\":90}}".getBytes(StandardCharsets.UTF_8));
    RemoteConfig.loadCachedConfig(App.instance.getFilesDir());
    assertEquals(9, RemoteConfig.getConfig().configVersion);
    assertEquals(90, RemoteConfig.getConfig().panelSeconds);

    App.instance.startRemoteConfigFetch();
    // The fetch runs off the main thread; until keeps settling the looper and polls for up to 15 s
    // for the version to move away from 9.
    assertTrue(TestHost.until(() -> RemoteConfig.getConfig().configVersion != 9, 15000));
    RemoteConfig.Config fetched = RemoteConfig.getConfig();
    assertTrue(fetched.fromRemote);
    assertEquals(60, fetched.panelSeconds);
    assertEquals("同步成功", fetched.syncOkText);
    // Emptying the in-memory config before reloading shows the fetched version comes from the file
    // the fetch wrote.
    RemoteConfig.cachedConfig = new RemoteConfig.Config();
    assertEquals(fetched.configVersion, RemoteConfig.loadCachedConfig(App.instance.getFilesDir()).configVersion);
  }

  @Test
  public void badConfigKeepsTheCurrentOne() throws Exception {
    TestHost.awaitWorkers();
    RemoteConfig.Config current = new RemoteConfig.Config();
    RemoteConfig.cachedConfig = current;
    Files.write(cache().toPath(), "{\"foo\":1}".getBytes(StandardCharsets.UTF_8));
    // A cache holding only an unknown key loads as null and does not replace the current config.
    assertNull(RemoteConfig.loadCachedConfig(App.instance.getFilesDir()));
    // Nothing listens on loopback port 1, so the fetch below fails within its 1000 ms timeout.
    TestHost.setHosts("http://127.0.0.1:1");
    assertFalse(RemoteConfig.fetchRemoteConfig(App.instance.getFilesDir(), 1000).isSuccess());
    // The failure keeps the same object, and the cache file still holds the bytes written above.
    assertSame(current, RemoteConfig.getConfig());
    assertEquals("{\"foo\":1}", new String(Files.readAllBytes(cache().toPath()), StandardCharsets.UTF_8));
  }

  @Test
  public void stylePillAndFontScaleRebuildTheScreen() throws Exception {
    View root = TestHost.root(TestHost.start());
    assertEquals("ice", App.instance.config.style);
    TextView pill = TestHost.find(root, "简易版");
    ((View) pill.getParent()).performClick();
    TestHost.settle(100);
    assertEquals("classic", App.instance.store.loadConfig().style);
    assertFalse(UiKit.isIceTheme());
    // The old pill is detached, so the switch rebuilt the screen rather than restyling views in
    // place.
    assertFalse(pill.isAttachedToWindow());
    assertNotNull(TestHost.find(root, "冰晶"));
    assertEquals("已切换到「经典浅色」", ShadowToast.getTextOfLatestToast());

    float before = TestHost.find(root, "⟳ 拉取").getTextSize();
    TestHost.find(root, "\n设置").performClick();
    TestHost.find(root, "特大").performClick();
    TestHost.settle(100);
    assertEquals(1.3f, App.instance.store.loadConfig().fontScale, 0.001f);
    // The size ratio after the change equals the stored 1.3 factor, so text sizes scale from it.
    assertEquals(1.3f, TestHost.find(root, "⟳ 拉取").getTextSize() / before, 0.01f);
    assertNotNull("stays on settings", TestHost.find(root, "显示 · 后台 · 预警"));
  }
}
