/*
 * The LP panel (LP 加池 · 市场信心) opened from the overview's LP card and the pools page: today's
 * liquidity adds by kind, removals, the U in/out comparison with its balance check, the last 7
 * days and the reserve trend from PoolStatusView. Every line is a PoolFormatter text. The day
 * shown is the cached PoolFlowReport's today when there is one, otherwise the PoolDailyStats the
 * caller passes; the dialog's SyncPanel refetches the pool-flows report while it is open.
 */
package com.au79.monitor.ui;

import android.content.Context;
import android.widget.LinearLayout;

import app.ask.PoolStatusView;
import app.core2.PoolDailyStats;
import app.core2.PoolFlowReport;
import app.core2.PoolFormatter;
import app.core2.RemoteConfig;
import app.core2.ReportUtils;

import com.au79.monitor.App;

import java.io.File;

/** LP 加池专项面板。 */
public abstract class LpPanelBuilder {
    static final String[] T = PoolFormatter.UI_TEXTS;

    public static void showPoolDialog(final Context context, final PoolDailyStats today) {
        final File files = context.getFilesDir();
        if (PoolFlowReport.getCachedReport() == null) PoolFlowReport.loadFrom(files);
        PoolReport.showSyncDialog(context, T[0], "LpPanel", c -> render(context, c, today), () -> fetchReport(files));
    }

    /** Fetches 7 days of pool flows; only a report with data is cached and saved. */
    public static boolean fetchReport(File files) {
        String body = PoolFlowReport.fetchFlows(7, RemoteConfig.getExtraTimeout());
        PoolFlowReport r = PoolFlowReport.parse(body);
        if (r == null || !r.hasData()) return false;
        PoolFlowReport.setCachedReport(r);
        PoolFlowReport.save(files, body);
        return true;
    }

    public static void render(Context context, LinearLayout c, PoolDailyStats passed) {
        PoolFlowReport r = PoolFlowReport.getCachedReport();
        PoolDailyStats day = r != null && r.today != null ? r.today : passed;
        PoolReport.note(context, c, T[1]);
        if (r != null && PoolFlowReport.fetchError != null) {
            PoolReport.note(context, c, PoolFormatter.syncFailedWarning(PoolFlowReport.fetchError));
        }
        if (day == null) { PoolReport.note(context, c, T[6]); return; }
        if (r != null) {
            PoolReport.note(context, c, PoolFormatter.describeDataWindow(r) + (r.warning == null ? "" : "\n⚠ " + r.warning));
            String todayDate = ReportUtils.formatDate(System.currentTimeMillis() / 1000L);
            if (r.dataDate != null && !r.dataDate.equals(todayDate)) {
                PoolReport.note(context, c, PoolFormatter.staleDataWarning(r.dataDate, todayDate));
            }
        }
        Double price = App.instance.market != null ? App.instance.market.price : null;
        PoolReport.title(context, c, T[7], null);
        line(context, c, T[10], PoolFormatter.reinvestSummary(day));
        line(context, c, T[11], PoolFormatter.swapMintSummary(day));
        line(context, c, T[12], PoolFormatter.directMintSummary(day));
        PoolReport.note(context, c, PoolFormatter.triMixSummary(day) + "\n" + T[15]);
        PoolReport.title(context, c, T[16], null);
        PoolReport.note(context, c, PoolFormatter.withdrawSummary(day) + "\n" + T[17]);
        PoolReport.title(context, c, T[20], null);
        line(context, c, T[21], PoolFormatter.buyInSummary(day));
        line(context, c, T[22], PoolFormatter.outflowDescription(day, price));
        line(context, c, PoolFormatter.diffLabel(day, price), PoolFormatter.diffText(day, price));
        PoolReport.note(context, c, T[26]);
        line(context, c, T[27] + T[28], PoolFormatter.formatEndBalance(day) + PoolFormatter.balanceCheckNote(day));
        if (r != null) {
            PoolReport.title(context, c, T[32], null);
            addWeekTable(context, c, r, price);
        }
        android.view.View status = PoolStatusView.createDefault(context);
        if (status != null) c.addView(status);
        PoolReport.note(context, c, T[46]);
    }

    /** The report's last 7 days under the column headers, one note per row. */
    public static void addWeekTable(Context context, LinearLayout c, PoolFlowReport r, Double price) {
        PoolReport.note(context, c, String.join("  ", PoolFormatter.COLUMN_HEADERS));
        for (Object o : r.lastDays(7)) {
            PoolReport.note(context, c, String.join("  ", PoolFormatter.toTableRow((PoolDailyStats) o, price)));
        }
    }

    public static void line(Context context, LinearLayout c, String key, String value) {
        c.addView(UiKit.createMetricRow(context, key, value, UiKit.textColor));
    }
}
