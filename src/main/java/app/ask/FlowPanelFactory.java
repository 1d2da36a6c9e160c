/*
 * Builds the pioneer-pool daily detail dialog and its rows of inflow or outflow transfers.
 * showFlowDetail sets up the dialog, a sort-tab pair, a status line and a scrolling list, then
 * hands a fetch provider to a SyncPanel. Each successful fetch stores the result in a shared
 * one-element array, and render redraws from that cached result. Tab clicks change only the sort
 * mode and redraw, so re-sorting never refetches. populateFlowList styles the tabs, writes the
 * count header and rebuilds the rows through buildFlowRow.
 */
package app.ask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.core2.ContractAddresses;
import app.core2.DataFetcher;
import app.core2.HexWordUtils;
import app.core2.OrderSeries;
import app.core2.ReportUtils;
import app.core2.TokenSnapshot;
import app.core2.AutoRefresher;

import com.au79.monitor.ui.UiKit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 先锋池当日 top-N 明细面板（进入/出池）。
 */
public abstract class FlowPanelFactory {
    /* ---- 先锋池进入/出池当日 top-N 明细 ---- */

    public static void updateFlowPanel(final Context context, final LinearLayout container, final TextView stateTextView, final TextView amountTabView, final TextView timeTabView, DataFetcher.FetchResult pioneerResult, int sortMode, boolean isInflow) {
        // Pure delegation: the caller's state and tab views become populateFlowList's tabText,
        // amountTab and timeTab in the same order.
        populateFlowList(context, container, stateTextView, amountTabView, timeTabView, pioneerResult, sortMode, isInflow);
    }

    /**
     * Converts epoch seconds to a wall-clock time in a fixed GMT+8 zone, whatever the device zone
     * is; for example 3600 is 01:00 UTC, which gives "09:00:00". Zero or negative times show a
     * dash instead.
     */
    public static String formatClock(long seconds) {
        if (seconds <= 0L) return "—";
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format.format(new Date(seconds * 1000L));
    }

    /**
     * Matches case-insensitively against the configured addresses, and the first match wins. Each
     * label ends in a space so it can sit directly before the abbreviated address. Null or unknown
     * addresses give an empty string.
     */
    public static String poolLabel(String address) {
        if (address == null) return "";
        if (address.equalsIgnoreCase(ContractAddresses.bridgeAddress)) return "先锋池 ";
        if (address.equalsIgnoreCase(ContractAddresses.lpAddress)) return "主池 ";
        if (address.equalsIgnoreCase(ContractAddresses.stakingAddress)) return "质押池 ";
        if (address.equalsIgnoreCase(ContractAddresses.burnAddress)) return "国库池 ";
        if (address.equalsIgnoreCase(ContractAddresses.reserveAddress)) return "ICO ";
        if (address.matches("(?i)0x0{40}")) return "零地址 ";
        if (address.equalsIgnoreCase("0x000000000000000000000000000000000000dead")) return "销毁地址 ";
        return "";
    }

    /**
     * A sortMode of 0 reads topSell and any other value reads topBurn. A value other than 0 or 1
     * leaves both tabs unselected.
     */
    public static void populateFlowList(final Context context, final LinearLayout container, final TextView tabText, final TextView amountTab, final TextView timeTab, DataFetcher.FetchResult pioneerResult, int sortMode, boolean isInflow) {
        styleTab(amountTab, sortMode == 0);
        styleTab(timeTab, sortMode == 1);
        List<TokenSnapshot.TransferFlow> flows = (sortMode == 0) ? pioneerResult.topSell : pioneerResult.topBurn;
        String prefix = (sortMode == 0) ? "当天全部逐笔 · 按金额 · 列前 " : "当天全部逐笔 · 按时间（新→旧）· 列前 ";
        tabText.setText(prefix + flows.size() + " 笔");
        // Clears the old rows first, because render runs again on every refresh and tab click;
        // without this, rows would pile up.
        container.removeAllViews();
        for (TokenSnapshot.TransferFlow flow : flows) {
            container.addView(buildFlowRow(context, flow, isInflow));
        }
    }

    /**
     * Lays out one transfer as a vertical block: a row with time, direction tag and signed amount,
     * then a counterparty line, then a one-pixel divider.
     */
    public static View buildFlowRow(Context context, TokenSnapshot.TransferFlow flow, boolean isInflow) {
        LinearLayout block = new LinearLayout(context);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setPadding(0, UiKit.toPixels(context, 9), 0, UiKit.toPixels(context, 9));

        LinearLayout mainRow = new LinearLayout(context);
        mainRow.setOrientation(LinearLayout.HORIZONTAL);
        mainRow.setGravity(Gravity.CENTER_VERTICAL);

        mainRow.addView(UiKit.createMonoText(context, formatClock(flow.time), 12f, UiKit.textSubtleColor));
        TextView tagText = UiKit.createTextView(context, isInflow ? "进入" : "出池", 10.5f, isInflow ? UiKit.successColor : UiKit.warnColor, true);
        tagText.setPadding(UiKit.toPixels(context, 7), UiKit.toPixels(context, 2), UiKit.toPixels(context, 7), UiKit.toPixels(context, 2));
        tagText.setBackground(UiKit.createRoundedBackground(UiKit.chipBgColor, 0, 6, context));
        LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(-2, -2);
        tagParams.leftMargin = UiKit.toPixels(context, 8);
        tagText.setLayoutParams(tagParams);
        mainRow.addView(tagText);

        TextView amountText = UiKit.createMonoText(context, (isInflow ? "+" : "−") + UiKit.formatNumber(flow.amountAu) + " AU", 14f, UiKit.textColor);
        // Zero width with weight 1 lets the amount take all the space left after the time and the
        // tag, right-aligned and shrunk to fit.
        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        amountParams.leftMargin = UiKit.toPixels(context, 8);
        amountText.setLayoutParams(amountParams);
        amountText.setGravity(Gravity.END);
        UiKit.autoFitText(amountText, 14);
        mainRow.addView(amountText);
        block.addView(mainRow);

        // For an inflow the other side is the sender; for an outflow it is the receiver.
        String counterparty = isInflow ? flow.from : flow.to;
        TextView partyText = UiKit.createTextView(context, "对手方  " + poolLabel(counterparty) + HexWordUtils.abbreviateAddress(counterparty), 11.5f, UiKit.textMutedColor, false);
        partyText.setPadding(0, UiKit.toPixels(context, 3), 0, 0);
        block.addView(partyText);

        View divider = new View(context);
        divider.setBackgroundColor(UiKit.borderColor);
        block.addView(divider, new LinearLayout.LayoutParams(-1, 1));
        return block;
    }

    public static void showFlowDetail(final Context context, final boolean isInflow, final long from) {
        // The window is exactly one day after the start second, so from must be the day's starting
        // epoch second.
        final long to = from + 86400L;
        final String dateLabel = ReportUtils.formatDate(from);

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        int p = UiKit.toPixels(context, 14);
        body.setPadding(p, UiKit.toPixels(context, 2), p, UiKit.toPixels(context, 2));

        LinearLayout sortTabs = new LinearLayout(context);
        sortTabs.setOrientation(LinearLayout.HORIZONTAL);
        final TextView amountSortTab = UiKit.createTagView(context, "金额从大到小", true);
        final TextView timeSortTab = UiKit.createTagView(context, "时间顺序", false);
        LinearLayout.LayoutParams sortParams = new LinearLayout.LayoutParams(-2, -2);
        sortParams.rightMargin = UiKit.toPixels(context, 8);
        amountSortTab.setLayoutParams(sortParams);
        sortTabs.addView(amountSortTab);
        sortTabs.addView(timeSortTab);
        body.addView(sortTabs);

        final TextView stateText = UiKit.createTextView(context, "正在调取今日明细…", 12f, UiKit.textMutedColor, false);
        stateText.setPadding(0, UiKit.toPixels(context, 8), 0, UiKit.toPixels(context, 4));
        body.addView(stateText);

        final LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        // Caps the list at 56% of the screen height so the dialog stays within the screen however
        // many rows there are.
        int listMax = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.56f);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, listMax));

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle((isInflow ? "进入先锋池" : "出池") + " · " + dateLabel)
                .setView(body)
                .setPositiveButton("关闭", null)
                .create();

        // Single-element arrays let the listeners and provider below change the sort mode and the
        // cached result they share.
        final int[] sortMode = {0};
        final DataFetcher.FetchResult[] data = {null};
        final Runnable render = new Runnable() {
            @Override
            public void run() {
                DataFetcher.FetchResult result = data[0];
                // Before the first successful fetch there is nothing to draw, so tab clicks do
                // nothing.
                if (result == null) return;
                updateFlowPanel(context, list, stateText, amountSortTab, timeSortTab, result, sortMode[0], isInflow);
            }
        };
        // The SyncPanel's own view goes in at index 0, above the sort tabs.
        final SyncPanel syncer = new SyncPanel(context, render, "PioneerDetail");
        body.addView(syncer.getRoot(), 0);

        AutoRefresher.Provider provider = new AutoRefresher.Provider() {
            @Override public boolean load() {
                DataFetcher.FetchResult result = DataFetcher.fetchCached(
                        "https://monitor.example/api/flows", isInflow, from, to);
                // A null, incomplete or fully empty result counts as a failure.
                boolean empty = result == null || !result.complete
                        || (result.topSell.isEmpty() && result.topBurn.isEmpty());
                if (empty) {
                    Log.w("79AU.diag", "先锋池当日明细取不到（" + (isInflow ? "进入" : "出池") + "，" + dateLabel + "）");
                    // 从未取到过数据时直接关窗
                    if (data[0] == null) SyncPanel.postToMain(new Runnable() { @Override public void run() { dialog.dismiss(); } });
                    return false;
                }
                // The result is cached only on success, and true reports success to the refresher.
                data[0] = result; return true;
            }
        };
        // Dismissing the dialog stops the syncer, and stopOnDetach also stops it when the body
        // leaves the window.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) { syncer.stop(); }
        });
        dialog.show();
        syncer.stopOnDetach(body);
        syncer.start(provider);

        amountSortTab.setOnClickListener(new View.OnClickListener() {
            // Re-sorts from the cached result, which is why sortMode must be set before render
            // runs.
            @Override public void onClick(View v) { sortMode[0] = 0; render.run(); }
        });
        timeSortTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { sortMode[0] = 1; render.run(); }
        });
    }

    /**
     * A selected tab gets the accent background with background-colored text; an unselected one
     * gets the chip background with muted text.
     */
    public static void styleTab(TextView tabText, boolean selected) {
        tabText.setTextColor(selected ? UiKit.bgColor : UiKit.textMutedColor);
        tabText.setBackground(UiKit.createRoundedBackground(selected ? UiKit.accentColor : UiKit.chipBgColor, UiKit.borderColor, 16, tabText.getContext()));
    }

    /** 先锋池饼图详情里的当日明细入口：说明一行与「进入先锋池」「出池」两个标签。 */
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

    /** Opens showFlowDetail for the current UTC+8 day. */
    public static TextView createTag(final Context context, String text, final boolean isInflow) {
        TextView tag = UiKit.createTagView(context, text, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = UiKit.toPixels(context, 8);
        tag.setLayoutParams(lp);
        tag.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showFlowDetail(context, isInflow, OrderSeries.dayStart(System.currentTimeMillis() / 1000L));
            }
        });
        return tag;
    }
}
