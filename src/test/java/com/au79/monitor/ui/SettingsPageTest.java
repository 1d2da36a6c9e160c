/*
 * Works the settings page as a user would and reads the results back from the store rather than
 * from memory. One test clicks every checkbox and fills every text field, checking that each
 * action changes exactly one stored key, then picks a preset and a font size. Another adds a
 * token, with its pair filled by lookup, switches the active token, and deletes entries, checking
 * the active index and that a sync follows each change. A third attaches a screenshot to feedback
 * and checks the scaled file that was uploaded.
 */
package com.au79.monitor.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import app.ask.FeedbackDialog;
import app.core.MonitorSync;
import app.core2.ContractAddresses;
import app.core2.MonitorSettings;
import app.core2.TokenPool;

import com.au79.monitor.App;
import com.au79.monitor.MainActivity;
import com.au79.monitor.TestHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings page (bar slot ⚙) as a user works it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
  /**
   * PAIR is the pair address the lookup is expected to fill for TOKEN. Both are compared ignoring
   * case.
   */
  static final String TOKEN = "0xC35ef0564751A27b468F791113c686C8eeBaa9Ca", PAIR = "0x02D50b93e65D4572Af5db2EEB6dD3c6ff08FDa09";

  @After public void close() throws Exception { TestHost.closeAll(); }

  static MainActivity openSettings() throws Exception {
    MainActivity activity = TestHost.start();
    // The bar slot's text is exactly this two-line label, because tap matches the whole text.
    TestHost.tap(TestHost.root(activity), "⚙\n设置");
    return activity;
  }

  static Map<String, Object> stored() {
    // Loads afresh from the store on each call, so it shows what was saved and not
    // App.instance.config.
    return App.instance.store.loadConfig().toMap();
  }

  /** The keys whose stored value changed across one user action. */
  static Set<String> changed(Map<String, Object> before, Map<String, Object> after) {
    Set<String> keys = new HashSet<>();
    // Values are compared as strings, so a key missing before and present after counts as changed.
    // Only keys present after are checked.
    for (String k : after.keySet()) if (!String.valueOf(after.get(k)).equals(String.valueOf(before.get(k)))) keys.add(k);
    return keys;
  }

  @Test
  public void eachSettingIsStoredAndKeptAfterReload() throws Exception {
    View root = TestHost.root(openSettings());
    // Saving first makes the stored baseline equal the config the page shows, so the first diff
    // reflects only the first click.
    App.instance.store.saveConfig(App.instance.config);
    for (CheckBox box : TestHost.all(root, CheckBox.class)) {
      Map<String, Object> before = stored();
      box.performClick();
      Set<String> keys = changed(before, stored());
      assertEquals(box.getText() + " " + keys, 1, keys.size());
      // The one changed key must now hold the box's new checked state.
      assertEquals(box.getText().toString(), box.isChecked(), stored().get(keys.iterator().next()));
    }
    for (EditText field : TestHost.all(root, EditText.class)) {
      // A field whose text contains ':' is treated as a time and gets "06:30". Any other field
      // gets 37, which must be stored as a number equal to 37.0.
      boolean time = field.getText().toString().contains(":");
      Map<String, Object> before = stored();
      field.setText(time ? "06:30" : "37");
      Set<String> keys = changed(before, stored());
      assertEquals(keys.toString(), 1, keys.size());
      Object v = stored().get(keys.iterator().next());
      if (time) assertEquals("06:30", v); else assertEquals(37.0, ((Number) v).doubleValue(), 0);
    }
    TestHost.tap(root, "灵敏");
    TestHost.tap(root, "特大");
    // The config is reloaded from the store, so these asserts see what the taps saved.
    App.instance.refreshConfig();
    MonitorSettings c = App.instance.config;
    assertEquals("sensitive", c.preset);
    assertEquals(60, c.pollIntervalSec);
    assertEquals(1.3f, c.fontScale, 1e-6);
    assertFalse(c.showMascot);
    assertEquals("06:30", c.ttsQuietTo);
    assertEquals(37.0, c.whaleAu, 0);
  }

  @Test
  public void tokenIsAddedWithItsPairLookedUpSwitchedAndDeleted() throws Exception {
    MonitorSettings start = App.instance.config;
    // Two entries with empty pairs go in before the page opens, so the added token lands at index
    // 2.
    start.tokens = new ArrayList<>(Arrays.asList(TokenPool.fromAddresses("BUSD", "0xe9e7CEA3DedcA5984780Bafc599bD69ADd087D56", ""),
        TokenPool.fromAddresses("WBNB", "0xbb4CdB9CBd36B01bD1cBaEBF2De08d9173bc095c", "")));
    App.instance.store.saveConfig(start);
    App.instance.refreshConfig();
    View root = TestHost.root(openSettings());

    TestHost.find(root, "＋ 添加代币").performClick();
    AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    View box = add.getWindow().getDecorView();
    List<EditText> fields = TestHost.all(box, EditText.class);
    // The dialog's fields are used in tree order: token address, then pair, then label.
    fields.get(0).setText(TOKEN);
    fields.get(2).setText("79AU");
    TestHost.find(box, "自动查找交易对").performClick();
    // The pair lookup runs in the background. The test waits until the result text appears.
    TestHost.until(() -> TestHost.find(box, "找到") != null, 10000);
    assertTrue(TestHost.text(box), TestHost.text(box).contains("找到 USDT 交易对"));
    assertTrue(PAIR.equalsIgnoreCase(fields.get(1).getText().toString()));
    // Waits for the start-up sync to finish, so serverSyncAt is a stable baseline before the add.
    assertTrue(TestHost.until(() -> App.instance.market != null && !MonitorSync.level2Running, 20000));
    long added = MonitorSync.serverSyncAt;
    add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestHost.settle(200);
    MonitorSettings c = App.instance.store.loadConfig();
    assertEquals(3, c.tokens.size());
    // The added token becomes the active one, at index 2 of three.
    assertEquals(2, c.activeToken);
    assertTrue(PAIR.equalsIgnoreCase(c.tokens.get(2).pair));
    assertTrue("an add collects at once", TestHost.until(() -> MonitorSync.serverSyncAt > added && !MonitorSync.level2Running, 10000));

    long switched = MonitorSync.serverSyncAt;
    ((View) TestHost.find(root, "○ WBNB").getParent().getParent()).performClick();
    // Clicking the WBNB row makes index 1 active. The same change sets
    // ContractAddresses.treasuryAddress to that token's address.
    assertEquals(1, App.instance.store.loadConfig().activeToken);
    assertEquals("已切换到 WBNB，正在重新采集…", ShadowToast.getTextOfLatestToast());
    assertEquals(start.tokens.get(1).token, ContractAddresses.treasuryAddress);
    assertTrue("a switch collects at once", TestHost.until(() -> MonitorSync.serverSyncAt > switched && App.instance.market != null, 10000));

    // Deleting an entry above the active one keeps the same token active.
    ((View) TestHost.find(root, "○ BUSD").getParent().getParent()).performLongClick();
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestHost.settle(100);
    // Deleting BUSD at index 0 moves WBNB to index 0, and it must remain the active token.
    assertEquals("WBNB", App.instance.store.loadConfig().currentToken().label);
    ((View) TestHost.find(root, "○ 79AU").getParent().getParent()).performLongClick();
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestHost.settle(100);
    // After deleting 79AU only WBNB is left, and no shown text mentions 79AU.
    assertEquals(1, App.instance.store.loadConfig().tokens.size());
    assertNull(TestHost.find(root, "79AU"));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void feedbackWithScreenshotIsPosted() throws Exception {
    MainActivity activity = openSettings();
    TestHost.find(TestHost.root(activity), "意见反馈").performClick();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    View box = dialog.getWindow().getDecorView();
    TestHost.all(box, EditText.class).get(0).setText("K 线不动了");
    TestHost.find(box, "附一张截图").performClick();
    // The screenshot button starts a pick for a result. The test answers that request with a file
    // URI of its own.
    Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    File png = new File(activity.getCacheDir(), "screen.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      // A 1600×800 image is written to the cache as the picked screenshot.
      Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    // Once the result arrives, the dialog's preview must be visible.
    assertEquals(View.VISIBLE, FeedbackDialog.preview.getVisibility());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Waits until the dialog closes after the upload, then expects the thank-you toast.
    TestHost.until(() -> !dialog.isShowing(), 10000);
    assertEquals("已收到，谢谢反馈", ShadowToast.getTextOfLatestToast());
    // The stand-in answers ok only when the text arrived; the attached file is what the upload read.
    Bitmap shot = BitmapFactory.decodeFile(new File(activity.getCacheDir(), "feedback/shot.jpg").getPath());
    // The 1600×800 pick arrives as 1280×640, a scale of 0.8 that keeps the 2:1 ratio.
    assertEquals(1280, shot.getWidth());
    assertEquals(640, shot.getHeight());
  }
}
