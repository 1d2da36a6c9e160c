/*
 * Builds a TokenPanel on a bare activity and pushes bad input through its add dialog and a row
 * long-press. TokenPool.validate is called directly first. The saved cfg value is read before any
 * attempt and compared at the end, so every refused input must leave storage and the token list
 * untouched.
 */
package app.ask;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import app.core2.TokenPool;

import com.au79.monitor.App;
import com.au79.monitor.TestHost;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The token list refuses bad input before anything is stored or looked up. */
@RunWith(RobolectricTestRunner.class)
public class TokenPanelTest {
  View panel;

  @After public void close() throws Exception { TestHost.closeAll(); }

  /** Opens 添加代币, fills token and pair, taps 添加; returns the dialog's view. */
  View add(String token, String pair) {
    TestHost.find(panel, "＋ 添加代币").performClick();
    // The dialog is the latest one opened by the click. Its first two text fields are token and
    // pair, in layout order.
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    View box = dialog.getWindow().getDecorView();
    List<EditText> fields = TestHost.all(box, EditText.class);
    fields.get(0).setText(token);
    fields.get(1).setText(pair);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling the main looper lets the toast posted by the add click be read.
    ShadowLooper.idleMainLooper();
    return box;
  }

  @Test
  public void badAddressesDuplicatesAndBuiltInDeletesAreRefused() throws Exception {
    assertEquals("代币合约地址不合法（需要 0x 开头的 42 位十六进制）", TokenPool.fromAddresses("x", "0x12", "").validate());
    panel = new TokenPanel(TestHost.launch(Activity.class, null).get(), App.instance).createView();
    String stored = String.valueOf(App.instance.store.getKv("cfg"));

    View box = add("0x12", "");
    assertEquals("代币地址不合法（需要 0x 开头 42 位十六进制）", ShadowToast.getTextOfLatestToast());
    // The lookup button needs a valid token first and says so inside the dialog.
    TestHost.find(box, "自动查找交易对").performClick();
    assertNotNull(TestHost.find(box, "先填一个合法的代币合约地址"));
    add("0xbb4CdB9CBd36B01bD1cBaEBF2De08d9173bc095c", "pair");
    assertEquals("交易对地址不合法", ShadowToast.getTextOfLatestToast());
    // The built-in token in lower case still counts as a duplicate, so the comparison ignores
    // case.
    add(TokenPool.createDefault().token.toLowerCase(), "");
    assertEquals("这个代币已经在列表里了", ShadowToast.getTextOfLatestToast());

    // The row is the label's grandparent. Its long press is not handled, so the built-in token
    // stays and storage is unchanged.
    assertFalse(((View) TestHost.find(panel, "79AU").getParent().getParent()).performLongClick());
    assertEquals(1, App.instance.config.tokens.size());
    assertEquals(stored, String.valueOf(App.instance.store.getKv("cfg")));
  }
}
