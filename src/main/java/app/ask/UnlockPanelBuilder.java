/*
 * The 关键指标 panel at the top of the unlock page. bind answers three questions from the unlock
 * calendar (the server census when it has days, as on the rest of the page, else the sample
 * ledger) and the main pool: when the next big unlock comes (the largest unlock day in the next 90
 * days, as a countdown), whether the pool can take it (the pressure ratio: the next 30 days of
 * unlocks over what the pool absorbs before a 2% drop, and the constant-product drop if all of it
 * were sold), and which terms new stakes choose (the share of each duration over the last 30
 * days, a leading indicator). createContainer must run before bind.
 */
package app.ask;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import app.core2.AmmMath;
import app.core2.HexWordUtils;
import app.core2.OrderSeries;
import app.core2.TokenSnapshot;

import com.au79.monitor.ui.UiKit;
import com.au79.monitor.ui.UnlockView;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** 解锁压力指标：倒计时、压力比、新质押期限选择。 */
public class UnlockPanelBuilder {
    public static final long DAY = 86400L;

    public final Context context;
    public LinearLayout rootLayout;

    public UnlockPanelBuilder(Context context) {
        this.context = context;
    }

    public View createContainer() {
        rootLayout = UiKit.createColumn(context);
        return rootLayout;
    }

    public void bind(UnlockView unlocks, TokenSnapshot snapshot, OrderSeries series, long nowSec) {
        if (rootLayout == null) return;
        rootLayout.removeAllViews();
        if (series == null || series.isEmpty()) {
            rootLayout.addView(UiKit.createTextView(context, "等待解锁数据…", 12, UiKit.textMutedColor, false));
            return;
        }
        OrderSeries.DayTotals peak = null;
        for (OrderSeries.DayTotals d : unlocks.loadUnlocks(nowSec, nowSec + 90 * DAY)) {
            if (peak == null || d.stakedTotal > peak.stakedTotal) peak = d;
        }
        addRow("下一波大解锁", peak == null ? "90 天内没有解锁"
                : ((peak.dayStart - OrderSeries.dayStart(nowSec)) / DAY) + " 天后 · " + peak.dayLabel()
                + " · " + UiKit.formatMoneyCn(peak.stakedTotal) + " AU", UiKit.textColor);

        double poolAu = snapshot == null ? 0 : HexWordUtils.toScaledDouble(snapshot.reserveAu, 18);
        double poolUsdt = snapshot == null ? 0 : HexWordUtils.toScaledDouble(snapshot.reserveUsdt, 18);
        double window = unlocks.sumAuBetween(nowSec, nowSec + 30 * DAY);
        double absorb = AmmMath.maxInputForImpact(2, poolAu, poolUsdt);
        addRow("未来 30 天解锁", UiKit.formatMoneyCn(window) + " AU", UiKit.textColor);
        if (absorb > 0 && !Double.isInfinite(absorb)) {
            double ratio = window / absorb;
            addRow("主池跌 2% 前可吸收", UiKit.formatMoneyCn(absorb) + " AU", UiKit.textColor);
            addRow("压力比", String.format(Locale.CHINA, "%.2f×", ratio), ratio >= 1 ? UiKit.dangerColor : UiKit.successColor);
            OrderSeries.StakeSplit split = OrderSeries.projectStake(window, poolAu, poolUsdt);
            addRow("全部卖出的理论跌幅", String.format(Locale.CHINA, "%+.2f%%", split.returnPercent), UiKit.warnColor);
        } else {
            addRow("压力比", "等待主池储备数据…", UiKit.textMutedColor);
        }

        // Orders placed over the last 30 days, summed by duration.
        Map<Integer, Double> byTerm = new TreeMap<>();
        double total = 0;
        long today = OrderSeries.dayStart(nowSec);
        for (int k = 0; k < 30; k++) {
            for (OrderSeries.OrderEntry e : series.entriesOnDay(today - k * DAY, 0)) {
                Double acc = byTerm.get(e.duration);
                byTerm.put(e.duration, (acc == null ? 0 : acc) + e.amount);
                total += e.amount;
            }
        }
        StringBuilder terms = new StringBuilder();
        for (Map.Entry<Integer, Double> t : byTerm.entrySet()) {
            if (terms.length() > 0) terms.append(" · ");
            terms.append(String.format(Locale.CHINA, "%d 天 %.0f%%", t.getKey(), t.getValue() / total * 100));
        }
        addRow("近 30 天新质押期限", total > 0 ? terms.toString() : "样本里近 30 天没有新质押", UiKit.textColor);
    }

    public final void addRow(String key, String value, int color) {
        rootLayout.addView(UiKit.createMetricRow(context, key, value, color));
    }
}
