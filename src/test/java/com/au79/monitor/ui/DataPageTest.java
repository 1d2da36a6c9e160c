/*
 * Robolectric tests that start the app through TestHost, wait for its first sync, open one section
 * of the data page by its tab label and then assert on the flattened text of the view tree. open
 * fills the shared fields activity and root, which screen, exports, count and openEntry all read,
 * so each test must call open before using them. Tests drive the UI by tapping labelled views and
 * poll with TestHost.until for background work, and close tears down whatever TestHost started
 * after every test.
 */
package com.au79.monitor.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import app.core2.TokenSnapshot;

import com.au79.monitor.App;
import com.au79.monitor.MainActivity;
import com.au79.monitor.TestHost;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The 数据 page (bar slot ▦) and its sections, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataPageTest {
  /**
   * Set by open and read by every helper; null until open has run.
   */
  MainActivity activity;
  View root;

  @After public void close() throws Exception { TestHost.closeAll(); }

  /** Starts the app, lets its first sync finish, shows the 数据 page and the section's tag. */
  void open(String section) throws Exception {
    activity = TestHost.startSynced();
    root = TestHost.open(activity, section);
  }

  String screen() {
    return TestHost.text(root);
  }

  /** The export buttons on the card titled title. */
  long exports(String title) {
    // The title's text view sits two levels inside its card, so climbing to the parent twice
    // reaches the card whose export buttons are counted.
    View card = (View) TestHost.exact(root, title).getParent().getParent();
    // Counts matches instead of finding one, so a card that shows its export button twice fails
    // the callers' assertEquals(1, ...).
    return TestHost.all(card, TextView.class).stream().filter(t -> t.getText().toString().equals("⤓ 导出 CSV")).count();
  }

  @Test
  public void analysisScoresTheSyncedDaysAndDiagnosticsShowTheSyncedBlock() throws Exception {
    open("分析");
    // The score must sit on its own line under the heading, such as "健康度评分\n87 / 100"; the message
    // argument prints the whole screen when the check fails.
    assertTrue(screen(), Pattern.compile("健康度评分\n\\d+ / 100").matcher(screen()).find());
    assertTrue(screen().contains("阶段预测"));
    // Publishing the same snapshot three times re-renders the page, and the next check requires
    // the daily card to still hold exactly one export button.
    for (int i = 0; i < 3; i++) App.instance.publishMarket(App.instance.market);
    TestHost.settle(200);
    assertEquals(1, exports("每日出池记录"));
    TestHost.tap(root, "日志");
    // Locale.CHINA with %,d groups thousands with commas, so a block height of 41234567 must
    // appear as "41,234,567".
    assertTrue(screen().contains(String.format(java.util.Locale.CHINA, "BSC 区块高度\n%,d", App.instance.market.bscBlock)));
    assertTrue(screen().contains("本轮没有失败的读取项"));
  }

  @Test
  public void holderScanRanksTheHolders() throws Exception {
    open("分析");
    // The start-up sync also fetches holders; start from none once it is done.
    TestHost.until(() -> !app.core.MonitorSync.level2Running, 20000);
    // With statsConfig cleared, the holders tab shows its not-yet-scanned message, which the next
    // assertion expects.
    App.instance.statsConfig = null;
    TestHost.tap(root, "持仓榜");
    assertTrue(screen().contains("还没有扫描过持仓"));
    TestHost.tap(root, "📊  扫描持仓榜");
    // The scan runs in the background, and "#1\n" appears only once the first ranked row is drawn;
    // the wait is up to 10 seconds.
    assertTrue(TestHost.until(() -> screen().contains("#1\n"), 10000));
    assertTrue(screen().contains("候选地址 "));
    // The scan result is also persisted, so the store's loaded holders must list float top
    // holders.
    assertFalse(App.instance.store.loadHolders().floatTopHolders.isEmpty());
    assertEquals(1, exports("流通盘"));
  }

  @Test
  public void riskCheckShowsWhoHoldsTheOperatorRole() throws Exception {
    open("合约风险");
    assertTrue(screen().contains("当前 operator\n0x205b…dd07\n⚠ 持有"));
    assertTrue(screen().contains("团队多签\n0xca8a…f2df\n⚠ 持有"));
    // split with limit -1 keeps trailing empty pieces, so the piece count minus one equals the
    // number of occurrences even when the text ends with the marker; exactly four roles must be
    // unheld.
    assertEquals(4, screen().split("未持有", -1).length - 1);
    TokenSnapshot unread = App.instance.market;
    // Mutates the live snapshot in place and republishes it, so the page re-renders with
    // roleReadOk false and must drop every holder warning instead of showing stale ones.
    unread.roleReadOk = false;
    App.instance.publishMarket(unread);
    TestHost.settle(200);
    assertTrue(screen().contains("本轮抽币权限没有读全"));
    assertFalse(screen().contains("⚠ 持有"));
  }

  /** The first number after label in the shown text. */
  int count(String label) {
    // Pattern.quote keeps symbols such as ♥ literal, and the number must follow one space: "♥ 点赞
    // 12" gives 12.
    Matcher m = Pattern.compile(Pattern.quote(label) + " (\\d+)").matcher(screen());
    // Fails with the label and the full screen text when no number follows the label.
    assertTrue(label + " in " + screen(), m.find());
    return Integer.parseInt(m.group(1));
  }

  void openEntry(String title) throws Exception {
    // Waits for the list to stop loading; the result of until is ignored, so a list still loading
    // after 10 seconds fails at find instead.
    TestHost.until(() -> !screen().contains("读取中"), 10000);
    ((View) TestHost.find(root, title).getParent().getParent()).performClick();
    // Gives the clicked entry time to open before the caller looks for its buttons.
    TestHost.settle(300);
  }

  @Test
  public void learningEntryIsLikedCommentedKeptAsFavouriteAndVideoPlays() throws Exception {
    open("每日学习");
    openEntry("钱包安全：授权额度要收回");
    // Read before tapping so the check after the tap can expect exactly one more like.
    int likes = count("♥ 点赞");
    TestHost.tap(root, "♥ 点赞");
    // The like is sent in the background, and the button text changes only once it is accepted.
    TestHost.until(() -> TestHost.exact(root, "♥ 已赞") != null, 10000);
    assertEquals(likes + 1, count("♥ 点赞"));
    assertEquals("已点赞，当前 " + (likes + 1) + " 个赞", ShadowToast.getTextOfLatestToast());

    EditText input = TestHost.find(root, EditText.class);
    input.setText("收回授权后再检查一次");
    TestHost.find(root, "发表评论").performClick();
    // The input is emptied only after the comment is posted, which is the signal that the post has
    // finished.
    TestHost.until(() -> input.getText().length() == 0, 10000);
    assertEquals("评论已发布", ShadowToast.getTextOfLatestToast());
    assertTrue(TestHost.until(() -> TestHost.find(root, "收回授权后再检查一次") != null, 10000));

    TestHost.tap(root, "★ 收藏");
    assertNotNull(TestHost.exact(root, "★ 已收藏"));
    // The favourite is stored under the kv key eduFav, which must hold this entry's id.
    assertTrue(App.instance.store.getKv("eduFav").contains("token-approval"));
    // Going back to the list must keep the favourite mark on the entry's row.
    activity.onBackPressed();
    TestHost.settle(200);
    assertTrue(screen(), screen().contains("★ 已收藏"));

    openEntry("模型解析：一枚代币的四个池子");
    VideoView video = TestHost.find(root, VideoView.class);
    // The embedded VideoView must already be pointed at the entry's video address.
    assertEquals("https://acme.example/edu/video/model-overview.mp4", shadowOf(video).getVideoURIString());
    assertNotNull(TestHost.find(root, "全屏播放"));
  }

  @Test
  public void learningRefusesEmptyAndTooFrequentCommentsAndASecondLike() throws Exception {
    open("每日学习");
    openEntry("看懂资金流：买入、卖出和出池");
    TestHost.find(root, "发表评论").performClick();
    // An empty input is refused with a toast before anything is posted.
    assertEquals("请先写点内容再发表", ShadowToast.getTextOfLatestToast());
    EditText input = TestHost.find(root, EditText.class);
    for (String text : new String[] {"第一条", "第二条"}) {
      input.setText(text);
      TestHost.find(root, "发表评论").performClick();
      // pendingActions holds "cmt:" plus the entry id while a post is in flight; waiting for it to
      // clear makes the second post start only after the first finished, so it is refused as too
      // frequent instead of racing.
      TestHost.until(() -> !EduView.pendingActions.contains("cmt:read-the-flows"), 10000);
      TestHost.settle(100);
    }
    assertEquals("评论太频繁，请 10 秒后再试", ShadowToast.getTextOfLatestToast());
    // A refused comment keeps its text in the input.
    assertEquals("第二条", input.getText().toString());
    TestHost.tap(root, "♥ 点赞");
    TestHost.until(() -> TestHost.exact(root, "♥ 已赞") != null, 10000);
    // Tapping the already-liked button is refused with a toast, because a like counts once per
    // entry.
    TestHost.tap(root, "♥ 已赞");
    assertEquals("你已经给这一条点过赞了（同一条只计一次）", ShadowToast.getTextOfLatestToast());
  }
}
