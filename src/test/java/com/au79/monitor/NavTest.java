/*
 * Walks MainActivity's navigation. Each bottom-bar slot shows its page, and a horizontal drag on
 * SwipeNavLayout moves to the neighbouring slot but not past the first. A page opened by link and
 * not on the bar ignores swipes, back returns to the page the link was on without finishing, and a
 * recreate keeps the shown page.
 */
package com.au79.monitor;

import static org.junit.Assert.*;

import android.view.View;
import com.au79.monitor.ui.SwipeNavLayout;
import org.robolectric.android.controller.ActivityController;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bottom bar, the swipe between its pages, back from a linked page and a recreate. */
@RunWith(RobolectricTestRunner.class)
public class NavTest {
  @After public void close() throws Exception { TestHost.closeAll(); }

  @Test
  public void barSlotsAndSwipesShowTheirPages() throws Exception {
    TestHost.startServer();
    ActivityController<MainActivity> c = TestHost.launch(MainActivity.class, null);
    MainActivity main = c.get();
    View root = TestHost.root(main);
    // slots and pages pair by index, and each page is recognised by a heading text only it shows.
    String[] slots = {"行情", "数据", "设置", "总览"};
    String[] pages = {"K 线 · 成交量 · 资金流", "分析 · 持仓 · 风险", "显示 · 后台 · 预警", "价格 · 各池余额"};
    for (int i = 0; i < slots.length; i++) {
      // The leading line break makes find match only text that has one before the label, as the
      // bar slots' text does.
      TestHost.find(root, "\n" + slots[i]).performClick();
      TestHost.settle(100);
      assertNotNull(slots[i], TestHost.find(root, pages[i]));
    }
    View stage = TestHost.find(root, SwipeNavLayout.class);
    // The loop ended on 总览. A leftward drag of half the width then shows pages[0], and the
    // rightward drags below return to 总览 and then stay there.
    TestHost.drag(stage, -stage.getWidth() / 2f, 0);
    TestHost.settle(100);
    assertNotNull(TestHost.find(root, pages[0]));
    TestHost.drag(TestHost.find(root, SwipeNavLayout.class), stage.getWidth() / 2f, 0);
    TestHost.settle(100);
    assertNotNull(TestHost.find(root, pages[3]));
    TestHost.drag(TestHost.find(root, SwipeNavLayout.class), stage.getWidth() / 2f, 0);
    TestHost.settle(100);
    assertNotNull("no slot left of the first", TestHost.find(root, pages[3]));
    // Tab 3 is a page with no bar slot, so a leftward drag leaves it showing.
    main.selectTab(3);
    TestHost.drag(TestHost.find(root, SwipeNavLayout.class), -stage.getWidth() / 2f, 0);
    TestHost.settle(100);
    assertNotNull("a page without a slot stays", TestHost.find(root, "每一笔进出主池与各池的转账"));

    // open clicks "▦" and then the "⇄ 资金流" link, so back is expected to return to pages[1].
    TestHost.open(main, "⇄ 资金流");
    main.onBackPressed();
    assertNotNull("back shows the page the link was on", TestHost.find(root, pages[1]));
    assertFalse(main.isFinishing());
    TestHost.find(root, "\n设置").performClick();
    TestHost.tap(root, "👁  地址监控  ›");
    main.onBackPressed();
    assertNotNull(TestHost.find(root, pages[2]));
    TestHost.find(root, "\n行情").performClick();
    // A recreate after choosing 行情 must bring 行情 back on the new activity's window.
    c.recreate();
    TestHost.settle(100);
    assertNotNull("a recreate keeps the page", TestHost.find(TestHost.root(c.get()), pages[0]));
  }
}
