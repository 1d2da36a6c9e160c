/*
 * The status line under the LP pool card: when the main pool's AU reserve in the /sync daily bars
 * grew over the last week, it says so with the change and the dates compared. With no full week
 * of data, or no growth, there is nothing to show and createDefault returns null.
 */
package app.ask;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import app.core.MonitorSync;
import app.core2.DexStats;
import app.core2.PoolFormatter;

import com.au79.monitor.ui.UiKit;

/** LP 池储备趋势（近 7 天变厚时显示）。 */
public abstract class PoolStatusView {

    public static View createDefault(Context context) {
        DexStats.Summary dex = DexStats.summarize(MonitorSync.dailyBars);
        if (!dex.isRising()) return null;
        LinearLayout box = UiKit.createColumn(context);
        box.addView(UiKit.createTextView(context, PoolFormatter.UI_TEXTS[39], 12, UiKit.successColor, true));
        box.addView(UiKit.createTextView(context, PoolFormatter.reserveGainNote(dex) + "\n"
                + PoolFormatter.dexReserveNote(dex), 11, UiKit.textSubtleColor, false));
        return box;
    }
}
