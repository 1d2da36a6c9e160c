/*
 * Builds the entry to the pioneer-pool daily detail that sits under the 先锋池 slice dialog: a
 * caption and two tags, one for today's inflow and one for today's outflow. Each tag opens
 * FlowPanels.showFlowDetail for the current UTC+8 day.
 */
package app.ask;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core2.OrderSeries;

import com.au79.monitor.ui.UiKit;

/** 先锋池当日进入/出池明细入口。 */
public abstract class FlowPanelFactory {

    public static LinearLayout createFlowPanel(final Context context) {
        LinearLayout panel = UiKit.createColumn(context);
        panel.setPadding(0, UiKit.toPixels(context, 10), 0, 0);
        panel.addView(UiKit.createTextView(context, "今日逐笔明细（UTC+8）", 12, UiKit.textMutedColor, true));
        LinearLayout tags = new LinearLayout(context);
        tags.setOrientation(LinearLayout.HORIZONTAL);
        tags.setPadding(0, UiKit.toPixels(context, 6), 0, 0);
        tags.addView(createTag(context, "进入先锋池 ›", true));
        tags.addView(createTag(context, "出池 ›", false));
        panel.addView(tags);
        return panel;
    }

    public static TextView createTag(final Context context, String text, final boolean isInflow) {
        TextView tag = UiKit.createTagView(context, text, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = UiKit.toPixels(context, 8);
        tag.setLayoutParams(lp);
        tag.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                FlowPanels.showFlowDetail(context, isInflow, OrderSeries.dayStart(System.currentTimeMillis() / 1000L));
            }
        });
        return tag;
    }
}
