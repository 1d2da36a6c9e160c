/*
 * Opens the pools page on a synced app. One test fetches the longer history into the static
 * MonitorSync.historyDays, then exports the depth table and checks the share intent, the file
 * under exports/ and that the content URI serves the same bytes. The other points TestHost's hosts
 * at an unused port, so the history fetch fails and the link shows the failure.
 */
package com.au79.monitor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import app.core.MonitorSync;
import app.core2.CsvWriter;
import app.core2.ReportUtils;
import com.au79.monitor.MainActivity;
import com.au79.monitor.TestHost;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pools page (各池), opened from the 数据 page's link, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PoolsPageTest {
  @After public void close() throws Exception { TestHost.closeAll(); }

  @Test
  public void longerHistoryIsFetchedAndTheDepthTableIsExportedAndShared() throws Exception {
    MainActivity a = TestHost.startSynced();
    View root = TestHost.open(a, "🏦 各池");

    TestHost.find(root, "拉取更长历史").performClick();
    // historyDays stays null until the fetch succeeds, after which the link is removed.
    TestHost.until(() -> MonitorSync.historyDays != null, 10000);
    TestHost.settle(300);
    assertNull(TestHost.find(root, "拉取更长历史"));
    Map<?, ?> last = (Map<?, ?>) MonitorSync.historyDays.get(MonitorSync.historyDays.size() - 1);
    // The last day in the history must be today.
    assertEquals(ReportUtils.formatDate(ReportUtils.unixSeconds(System.currentTimeMillis())), last.get("date"));
    assertNotNull(TestHost.exact(root, "主池 79AU"));

    TestHost.tap(root, "⤓ 导出 CSV");
    // The export is shared through a chooser that wraps an ACTION_SEND intent, whose stream is the
    // content URI.
    Intent chooser = TestHost.lastStarted(a);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // CsvWriter builds the name from the prefix and today's date, which must match both the URI
    // and the file on disk.
    String name = CsvWriter.fileName("79au_pool_depth", CsvWriter.formatDay(System.currentTimeMillis()));
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content://com.au79.monitor.updates/exports/" + name, uri.toString());
    String file = new String(Files.readAllBytes(new File(a.getFilesDir(), "exports/" + name).toPath()), StandardCharsets.UTF_8);
    // The reserve_au column and a sell row mark the file as the depth table.
    assertTrue(file, file.contains("reserve_au,") && file.contains("sell,"));
    // Reading through the ContentResolver must give exactly the file's content.
    try (InputStream in = a.getContentResolver().openInputStream(uri)) {
      assertEquals(file, new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  @Test
  public void aFailedHistoryFetchIsShownOnTheLink() throws Exception {
    View root = TestHost.open(TestHost.startSynced(), "🏦 各池");
    // Nothing listens on port 1: the fetch fails at once.
    TestHost.setHosts("http://127.0.0.1:1");
    TestHost.find(root, "拉取更长历史").performClick();
    assertTrue(TestHost.until(() -> TestHost.find(root, "拉取失败") != null, 10000));
    // A failed fetch leaves historyDays null.
    assertNull(MonitorSync.historyDays);
  }
}
