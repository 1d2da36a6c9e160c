/*
 * Shows a sell-alert banner that stays hidden until the server reports an active trigger.
 * refreshAlerts throttles checks to one per minute and one at a time, fetches on a worker thread,
 * then posts the raw response to the container's UI queue. There, applyAlert parses it and sets
 * the message text and visibility. lastCheckMs and inFlight are the state shared between those
 * steps.
 */
package app.ask;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core2.HttpClient;
import app.core2.Json;
import app.core2.RemoteConfig;

import com.au79.monitor.ui.UiKit;

import java.util.Locale;

/**
 * 「抛售预警」横幅：后台拉取 apiBase+"/sell-alerts?days=1"，
 * active.triggered 时显示卖出量与占池比例，否则隐藏。
 */
public final class SellAlertBanner {

    public final Context context;
    /** 横幅容器；默认隐藏，由 applyAlert 决定显隐。 */
    public final LinearLayout container;
    public final TextView messageView;

    /**
     * Set when a check starts, not when it succeeds, so a failed fetch also waits the full minute.
     */
    public long lastCheckMs = 0L;
    /**
     * Volatile because it is set on the calling thread and cleared in the posted runnable.
     */
    public volatile boolean inFlight = false;

    public SellAlertBanner(Context context) {
        this.context = context;

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setPadding(dp(13), dp(11), dp(13), dp(11));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFEAEA);                 // 淡红底
        bg.setCornerRadius(dp(12));
        bg.setStroke(Math.max(1, dp(1)), 0x66C62828);
        container.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(11);
        container.setLayoutParams(lp);

        messageView = new TextView(context);
        messageView.setTextColor(0xFFA11717);
        messageView.setTextSize(13f);
        messageView.setLineSpacing(dp(2), 1f);
        messageView.setTypeface(messageView.getTypeface(), Typeface.BOLD);
        container.addView(messageView);

        container.setVisibility(View.GONE);      // 默认关闭，命中预警才显示
    }

    /** 该面板的根 View。 */
    public View getView() {
        return container;
    }

    public final int dp(float value) {
        return UiKit.toPixels(context, value);
    }

    /**
     * 后台拉 GET apiBase+"/sell-alerts?days=1"，只看 active：triggered 才显示横幅。
     * 60 秒内不重复检测；同一时刻只跑一路。
     */
    public void refreshAlerts() {
        long nowMs = System.currentTimeMillis();
        // For example, calls at 0 s and 30 s: the second is skipped. A call at 61 s runs only if
        // the first one has already finished.
        if (inFlight || nowMs - lastCheckMs < 60000L) return;
        lastCheckMs = nowMs;
        inFlight = true;

        final String url = RemoteConfig.getConfig().apiBase + "/sell-alerts?days=1";
        new Thread(new Runnable() {
            @Override public void run() {
                String json = null;
                try {
                    json = HttpClient.getWithHeaders(url, null, 4000);
                } catch (Throwable error) {
                    Log.d("79AU.alert", "sell-alerts 拉取失败: " + error.getMessage());
                }
                final String finalJson = json;
                // The failure path also posts, so inFlight is always cleared and a null response
                // still reaches applyAlert, which then hides the banner.
                container.post(new Runnable() {
                    @Override public void run() {
                        inFlight = false;
                        applyAlert(finalJson);
                    }
                });
            }
        }, "au79-sell-alert").start();
    }

    /** 解析 /sell-alerts 响应，只取 active：triggered 才显示抛售预警横幅，其余隐藏。 */
    public final void applyAlert(String json) {
        try {
            Object response = Json.parse(json);
            Object active = Json.getPath(response, "active");
            // Only a real Boolean TRUE counts; a string "true" or a missing field leaves the
            // banner hidden.
            boolean triggered = java.lang.Boolean.TRUE.equals(Json.getPath(active, "triggered"));

            double pct = asDouble(Json.getPath(active, "pct"));        // 0..1
            double sellAu = asDouble(Json.getPath(active, "sellAu"));
            double poolAu = asDouble(Json.getPath(active, "poolAu"));
            double windowMin = asDouble(Json.getPath(active, "windowMin"));
            // Both the ratio and the sell amount must be numeric, because asDouble turns anything
            // else into NaN. Any parse error in the catch below also hides the banner.
            if (!triggered || Double.isNaN(pct) || Double.isNaN(sellAu)) {
                container.setVisibility(View.GONE);
                return;
            }

            messageView.setText(String.format(Locale.CHINA,
                    "⚠ 抛售预警 · 过去 %.0f 分钟卖出 %s AU，占池内 %.2f%%",
                    Double.isNaN(windowMin) ? 30d : windowMin,
                    formatAmount(sellAu),
                    Double.valueOf(pct * 100)));
            container.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) {
            container.setVisibility(View.GONE);
        }
    }

    public static double asDouble(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
    }

    /**
     * Rounds to a whole number with digit grouping; for example 1234567.6 becomes "1,234,568".
     */
    public static String formatAmount(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return "—";
        return String.format(Locale.CHINA, "%,.0f", Double.valueOf(value));
    }
}
