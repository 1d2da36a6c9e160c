/*
 * Robolectric tests for the address watch page and the RPC reads behind it. The two page tests
 * open the page through TestHost, type into an EditText, tap the add button, and then check both
 * the row views and the watchlist saved in App.instance.store. A long click on a row opens an edit
 * dialog. That dialog's neutral button leads to a delete confirmation. The third test calls
 * RpcClient and WalletInfo directly against the server that TestHost starts. After each test,
 * close runs TestHost.closeAll.
 */
package app.ask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import app.core2.Base58Check;
import app.core2.HexWordUtils;
import app.core2.RpcClient;
import app.core2.WalletInfo;
import com.au79.monitor.App;
import com.au79.monitor.TestHost;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The address watch page (地址监控), opened from the 数据 page's link, reading the stand-in's chain nodes. */
@RunWith(RobolectricTestRunner.class)
public class AddressWatchPageTest {
  /** u16 of the stand-in: 0.608 BNB, 4 PSC, and 79AU from its stake claims. */
  static final String ADDR = "0x81b849163cecda24d32e5d27187658bfb858dff3";

  @After public void close() throws Exception { TestHost.closeAll(); }

  @Test
  public void anAddressIsAddedReadFromBothChainsEditedAndRemoved() throws Exception {
    View root = TestHost.open(TestHost.startSynced(), "👁 地址监控");
    input(root, 0).setText(Base58Check.hexToAddress(ADDR));
    TestHost.tap(root, "添加并监控");
    String label = "自定义 " + HexWordUtils.abbreviateAddress(ADDR);
    // Balances arrive after the row itself, so this waits up to 15000 ms for both the row and its
    // PSC balance line.
    TestHost.until(() -> TestHost.find(root, label) != null && TestHost.find(row(root, label), "PSC 余额") != null, 15000);
    String shown = TestHost.text(row(root, label));
    assertTrue(shown, shown.contains("0.608000") && shown.contains("4.000000 PSC") && shown.contains("79AU 余额"));
    // loadConfig reads the saved config, so this proves the entry was persisted and not only
    // shown.
    assertNotNull(App.instance.store.loadConfig().findWatchEntry(ADDR));

    row(root, label).performLongClick();
    AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
    // In the edit dialog, the first EditText is the display name and the second is the note.
    input(edit.getWindow().getDecorView(), 0).setText("质押领取人");
    input(edit.getWindow().getDecorView(), 1).setText("每天领收益");
    edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestHost.settle(200);
    assertNotNull(TestHost.find(row(root, "质押领取人"), "备注：每天领收益"));
    assertEquals("每天领收益", App.instance.store.loadConfig().findWatchEntry(ADDR).note);

    row(root, "质押领取人").performLongClick();
    // The neutral button does not remove the entry at once; it opens a second dialog that asks for
    // confirmation.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    TestHost.settle(200);
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertNotNull(TestHost.find(confirm.getWindow().getDecorView(), "将从监控清单里删掉：质押领取人"));
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestHost.settle(200);
    assertNull(TestHost.find(root, "质押领取人"));
    // Removal must also reach the stored config, not just the list on screen.
    assertNull(App.instance.store.loadConfig().findWatchEntry(ADDR));
  }

  @Test
  public void badOrRepeatedAddressesAreRefused() throws Exception {
    View root = TestHost.open(TestHost.startSynced(), "👁 地址监控");
    // The count is taken from the in-memory config, and the last assertion compares it with the
    // stored config after both refusals.
    int before = App.instance.config.watchlist.size();
    String listed = App.instance.config.watchlist.get(0).address;
    input(root, 0).setText("T9yD14Nj9j7xAB4dbGeiX9h8unkKHxuWwc");
    TestHost.tap(root, "添加并监控");
    assertEquals("地址格式不对", ShadowToast.getTextOfLatestToast());
    // Surrounding spaces and uppercase hex digits must still match the listed address, so the page
    // trims input and compares case-insensitively before it rejects a repeat.
    input(root, 0).setText(" 0x" + listed.substring(2).toUpperCase() + " ");
    TestHost.tap(root, "添加并监控");
    assertEquals("该地址已在清单里", ShadowToast.getTextOfLatestToast());
    assertEquals(before, App.instance.store.loadConfig().watchlist.size());
  }

  @Test
  public void jsonRpcErrorsBecomeFailedReads() throws Exception {
    TestHost.startServer();
    RpcClient bsc = RpcClient.ofBsc();
    try {
      bsc.callWithFailover("eth_nothing");
      throw new AssertionError("no error");
    } catch (IOException e) {
      // When every node fails, the message states how many nodes were tried.
      assertTrue(e.getMessage(), e.getMessage().startsWith("全部 " + bsc.nodes.length + " 个节点均失败"));
    }
    // One failed call in a batch leaves only its slot empty.
    List<Object> r = bsc.batchCall(Arrays.asList(new Object[] {"eth_blockNumber", new Object[0]}, new Object[] {"eth_nothing", new Object[0]}));
    assertNotNull(r.get(0));
    // The failed method's slot is null while the successful call's slot keeps its result.
    assertNull(r.get(1));
    // A node that answers nothing usable: every read is marked failed, not read as zero.
    WalletInfo w = new WalletInfo();
    w.address = ADDR;
    WalletInfo.fetchWalletInfo(new RpcClient("https://monitor.example/api/no-rpc"), null, Arrays.asList(w));
    // Each flag stays false, so a failed read is not counted as a zero balance, and fullyLoaded
    // stays false.
    assertFalse(w.hasBalance || w.hasNonce || w.hasCodeResponse || w.hasTokenBalance || w.fullyLoaded);
  }

  private static EditText input(View v, int index) {
    // The index counts EditText views in the order TestHost.all returns them.
    return TestHost.all(v, EditText.class).get(index);
  }

  /** The list row whose name line shows label. */
  private static View row(View root, String label) {
    View name = TestHost.find(root, label);
    assertNotNull(label, name);
    // This assumes the name text sits two levels below the row view.
    return (View) name.getParent().getParent();
  }
}
