package com.au79.monitor.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import app.core.MonitorSync;
import app.core2.HexWordUtils;
import app.core2.OrderCalendar;
import app.core2.OrderSeries;

import com.au79.monitor.App;
import com.au79.monitor.MainActivity;
import com.au79.monitor.TestHost;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The unlock page: calendar filters, the lookup by staking date and the price-impact scenario. */
@RunWith(RobolectricTestRunner.class)
public class UnlockViewTest {

  @After public void close() throws Exception { TestHost.closeAll(); }

  @Test
  public void filtersLookupAndScenarioFollowTheCalendarAndLedger() throws Exception {
    MainActivity a = TestHost.startSynced();
    a.selectTab(2);
    View root = TestHost.root(a);
    OrderCalendar cal = MonitorSync.unlockSchedule;
    long now = System.currentTimeMillis() / 1000;
    // The key indicators count the same census as the overview below them.
    String thirty = UiKit.formatMoneyCn(cal.sumStaked(now, now + 30L * 86400)) + " AU";
    assertTrue(TestHost.text(root), TestHost.text(root).contains("未来 30 天解锁\n" + thirty)
        && TestHost.text(root).contains("未来 30 天 " + thirty));
    // Without filters the days listed are the whole of the chosen period.
    assertTrue(TestHost.text(root), TestHost.text(root).contains("全部解锁量的 100.0%"));
    // The stand-in's census follows today's date: the year chip is the later one with big days.
    int n = 0, year = 2029;
    double sum = 0;
    while (n == 0 && --year >= 2027) {
      sum = 0;
      for (OrderSeries.DayTotals d : cal.entriesInRange(now, now + 730L * 86400)) {
        if (d.stakedTotal >= 1e6 && d.dayLabel().startsWith(year + "-")) { n++; sum += d.stakedTotal; }
      }
    }
    for (String chip : new String[] {"未来 24 个月", "筛选", "≥ 100 万", year + " 年"}) TestHost.tap(root, chip);
    assertTrue(n > 0);
    assertTrue(TestHost.text(root), TestHost.text(root).contains(
        "筛选生效：· ≥ 100 万 AU · 只看 " + year + " 年 → 命中 " + n + " 天 / " + UiKit.formatMoneyCn(sum) + " AU"));

    // The sample ledger holds a 300-day and a 600-day order staked on 2026-06-17.
    TestHost.tap(root, "收起筛选");
    EditText date = TestHost.find(root, EditText.class);
    date.setText("2026-06-17");
    TestHost.tap(root, "🔍  查询");
    String text = TestHost.text(root);
    assertTrue(text, text.contains("（300 天档）\n共 1 笔样本") && text.contains("  2027-04-13   解锁 ") && !text.contains("2028-02-07   解锁"));
    TestHost.tap(root, "全部期限");
    text = TestHost.text(root);
    assertTrue(text, text.contains("共 2 笔样本") && text.contains("  2027-04-13   解锁 ") && text.contains("  2028-02-07   解锁 "));
    date.setText("6月17日");
    TestHost.tap(root, "🔍  查询");
    assertTrue(TestHost.text(root).contains("日期格式看不懂"));

    TestHost.tap(root, "未来 12 个月", 1);
    TestHost.tap(root, "卖出 10%");
    double h12 = cal.sumStaked(now, now + 365L * 86400);
    double poolAu = HexWordUtils.toScaledDouble(App.instance.market.reserveAu, 18);
    double poolUsdt = HexWordUtils.toScaledDouble(App.instance.market.reserveUsdt, 18);
    OrderSeries.StakeSplit s = OrderSeries.projectStake(h12 * 0.1, poolAu, poolUsdt);
    text = TestHost.text(root);
    assertTrue(text, text.contains(String.format(Locale.CHINA, "冲击 %+.2f%%", s.returnPercent)));
    assertFalse(text.contains("卖出量已超过池内 AU 储备"));
    TestHost.tap(root, "卖出 80%");
    assertTrue(TestHost.text(root).contains("卖出量已超过池内 AU 储备"));
  }
}
