/*
 * The two pool-detail reports behind the overview's day rows and the pools page: 先锋池收支 (what
 * the vanguard pool paid out and took back today, and the last 7 days) and 销毁与抛压 (today's burn,
 * its comparisons, the sell pressure inferred from the 3% tax, and a cross-check against the /sync
 * ledger through SummaryBuilder). Both read PoolDetailCache's latest snapshot, with labels from
 * PoolReportText, inside a dialog whose SyncPanel refetches pool-detail while it is open.
 */
package com.au79.monitor.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.ask.SyncPanel;
import app.core.MonitorSync;
import app.core2.AutoRefresher;
import app.core2.PoolDailyStats;
import app.core2.PoolDetailCache;
import app.core2.PoolReportText;
import app.core2.RemoteConfig;
import app.core2.SummaryBuilder;

import java.util.Locale;

/** 先锋池收支 / 销毁与抛压 报告弹窗。 */
public abstract class PoolReport {
    static final String[] G = PoolReportText.glossaryLines;

    public static void showPoolFlowDialog(final Context context) {
        showSyncDialog(context, G[0], "PoolFlow", new Renderer() {
            @Override public void render(LinearLayout c) { renderFlow(context, c); }
        }, detailProvider(context));
    }

    public static void showDestructionDialog(final Context context) {
        showSyncDialog(context, G[1], "PoolBurn", new Renderer() {
            @Override public void render(LinearLayout c) { renderBurn(context, c); }
        }, detailProvider(context));
    }

    /** Refills the dialog's content column from cached data. */
    public interface Renderer {
        void render(LinearLayout content);
    }

    /**
     * Opens a dialog whose body is a SyncPanel above a content column. The column is drawn from the
     * cache at once and again after every successful fetch; dismissing the dialog stops the panel.
     */
    public static void showSyncDialog(Context context, String title, String label, final Renderer renderer,
                                      AutoRefresher.Provider provider) {
        LinearLayout body = UiKit.createColumn(context);
        int p = UiKit.toPixels(context, 18);
        body.setPadding(p, UiKit.toPixels(context, 6), p, UiKit.toPixels(context, 6));
        final LinearLayout content = UiKit.createColumn(context);
        final Runnable render = new Runnable() {
            @Override public void run() { content.removeAllViews(); renderer.render(content); }
        };
        final SyncPanel panel = new SyncPanel(context, render, label);
        body.addView(panel.getRoot());
        body.addView(content);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(body);
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(scroll)
                .setPositiveButton(G[67], null).create();
        dialog.setOnDismissListener(d -> panel.stop());
        dialog.show();
        render.run();
        panel.start(provider);
    }

    /** Fetches 7 days of pool-detail; only a snapshot with usable data is cached and saved. */
    public static AutoRefresher.Provider detailProvider(final Context context) {
        if (PoolDetailCache.getLatest() == null) PoolDetailCache.loadFromFile(context.getFilesDir());
        return () -> {
            PoolDetailCache.FetchResult r = PoolDetailCache.fetch(RemoteConfig.getExtraTimeout(), 7);
            Log.d("79AU.pool", r.summary());
            if (r.snapshot == null || !r.snapshot.any()) return false;
            PoolDetailCache.setLatest(r.snapshot);
            PoolDetailCache.saveToFile(context.getFilesDir(), r.body);
            return true;
        };
    }

    public static void renderFlow(Context context, LinearLayout c) {
        PoolDetailCache.PoolSnapshot s = PoolDetailCache.getLatest();
        if (s == null || s.vanguardToday == null) { note(context, c, G[68]); return; }
        note(context, c, header(s));
        PoolDetailCache.DailyFlow d = s.vanguardToday;
        title(context, c, G[2], d.out);
        row(context, c, G[6], d.interest);
        row(context, c, G[8], d.hierarchy);
        // The other destination is what the listed items leave of the total sent out.
        Double other = d.out == null ? null : d.out - PoolDailyStats.orZero(d.interest) - PoolDailyStats.orZero(d.hierarchy) - PoolDailyStats.orZero(d.burn);
        row(context, c, G[9], other);
        if (d.burn != null) row(context, c, G[10], d.burn);
        note(context, c, G[7] + "\n" + (d.burn != null ? G[14] : G[15]) + PoolReportText.formatAmount(d.out) + " AU");
        title(context, c, G[3], d.in);
        note(context, c, G[11]);
        title(context, c, G[4], d.net);
        if (d.net != null && d.net != 0) note(context, c, d.net > 0 ? G[12] : G[13]);
        title(context, c, G[5], null);
        note(context, c, String.join("  ", PoolReportText.flowHeaders));
        for (Object o : s.lastVanguardDays(7)) {
            PoolDetailCache.DailyFlow f = (PoolDetailCache.DailyFlow) o;
            note(context, c, PoolReportText.shortDate(f.date) + "  " + PoolReportText.formatAmount(f.out) + "  "
                    + PoolReportText.formatAmount(f.in) + "  " + PoolReportText.formatAmount(f.net));
        }
        note(context, c, G[37]);
    }

    public static void renderBurn(Context context, LinearLayout c) {
        PoolDetailCache.PoolSnapshot s = PoolDetailCache.getLatest();
        if (s == null || s.burnToday == null) { note(context, c, G[68]); return; }
        note(context, c, header(s));
        PoolDetailCache.BurnDay b = s.burnToday;
        title(context, c, G[38], b.total);
        row(context, c, G[43], b.furnace);
        row(context, c, G[44], b.sell3);
        row(context, c, G[45], b.other);
        title(context, c, G[39], null);
        compare(context, c, G[46], s.compareYesterday);
        compare(context, c, G[47], s.compareD7);
        compare(context, c, G[48], s.compareD30);
        title(context, c, G[40], b.impliedSell);
        note(context, c, G[61] + PoolReportText.formatAmount(b.sellAfterTax) + G[62] + "\n"
                + G[63] + PoolReportText.formatAmount(b.sell3) + G[64] + "\n" + G[53]);
        title(context, c, G[41], null);
        ratio(context, c, G[49], s.impliedSellVsStake);
        ratio(context, c, G[50], s.impliedSellVsInterest);
        row(context, c, G[51], s.inputNewStake);
        row(context, c, G[52], s.inputInterest);
        // The /sync ledger's own view of the same day: 3% of its sells against its burn change.
        SummaryBuilder.Summary ledger = SummaryBuilder.buildSummary(null, MonitorSync.dailyBars, s.day);
        if (ledger.hasFee()) {
            note(context, c, String.format(Locale.CHINA, "账本核对：当日卖出 %s AU × 3%% = %s AU；销毁增量 %s AU%s",
                    PoolReportText.formatAmount(ledger.sellAu), PoolReportText.formatAmount(ledger.fee),
                    PoolReportText.formatAmount(ledger.burnedDelta),
                    ledger.burnRatio == null ? "" : String.format(Locale.CHINA, "（%.2f 倍）", ledger.burnRatio)));
        }
        title(context, c, G[42], null);
        note(context, c, String.join("  ", PoolReportText.burnHeaders));
        for (Object o : s.lastBurnDays(7)) {
            PoolDetailCache.BurnDay d = (PoolDetailCache.BurnDay) o;
            note(context, c, PoolReportText.shortDate(d.date) + "  " + PoolReportText.formatAmount(d.total) + "  "
                    + PoolReportText.formatAmount(d.impliedSell));
        }
        note(context, c, G[56]);
    }

    /** "数据日 … （UTC+8） · 截至 HH:mm", plus the recompute notice while the server is stale. */
    public static String header(PoolDetailCache.PoolSnapshot s) {
        return G[57] + (s.day == null ? G[65] : s.day) + G[58]
                + (s.asOf == null ? "" : G[59] + AutoRefresher.formatClock(s.asOf * 1000L))
                + (s.stale ? G[60] : "");
    }

    public static void compare(Context context, LinearLayout c, String label, PoolDetailCache.BurnCompare cmp) {
        String v = cmp == null || !cmp.available ? G[65] : PoolReportText.formatAmount(cmp.total) + " AU · "
                + (cmp.diff != null && cmp.diff >= 0 ? "+" : "") + PoolReportText.formatAmount(cmp.diff)
                + "（" + PoolReportText.formatPercent(cmp.pct) + "）";
        c.addView(UiKit.createKeyValueRow(context, label, v, UiKit.textColor));
    }

    public static void ratio(Context context, LinearLayout c, String label, Double value) {
        c.addView(UiKit.createKeyValueRow(context, label,
                value == null ? G[65] : String.format(Locale.CHINA, "%.2f", value), UiKit.textColor));
    }

    public static void row(Context context, LinearLayout c, String label, Double amount) {
        c.addView(UiKit.createKeyValueRow(context, label, PoolReportText.formatAmount(amount) + " AU", UiKit.textColor));
    }

    public static void title(Context context, LinearLayout c, String text, Double amount) {
        c.addView(UiKit.createMetricRow(context, text,
                amount == null ? "" : PoolReportText.formatAmount(amount) + " AU", UiKit.accentColor));
    }

    public static void note(Context context, LinearLayout c, String text) {
        android.widget.TextView t = PoolViews.createNote(context, text, UiKit.textSubtleColor);
        t.setPadding(0, UiKit.toPixels(context, 4), 0, 0);
        c.addView(t);
    }
}
