/*
 * Draws a time-value line chart over a four-line grid, filling the area under the line with a
 * fading gradient. setData copies in rows where index 0 is a time and index 1 is a value. onDraw
 * scales both axes to the data range, adds 12% vertical padding, marks the last point with a dot,
 * and labels the top value and the latest time. Fewer than two points show only the grid and the
 * empty-state text.
 */
package com.au79.monitor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PriceChartView extends View {

    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final List<double[]> points = new ArrayList<>();
    public String emptyText = "暂无历史数据，运行几轮后自动出现曲线";

    public PriceChartView(Context context) {
        super(context);
        linePaint.setStrokeWidth(UiKit.toPixels(context, 4));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setColor(UiKit.infoColor);

        fillPaint.setStyle(Paint.Style.FILL);

        gridPaint.setColor(UiKit.borderColor);
        gridPaint.setStrokeWidth(1f);

        labelPaint.setColor(UiKit.textMutedColor);
        labelPaint.setTextSize(UiKit.toPixels(context, 12));

        dotPaint.setColor(UiKit.accentColor);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Padding is larger at the bottom to leave room for the time label drawn below the plot.
        float padL = UiKit.toPixels(getContext(), 6);
        float padR = UiKit.toPixels(getContext(), 6);
        float padT = UiKit.toPixels(getContext(), 12);
        float padB = UiKit.toPixels(getContext(), 20);
        float chartW = w - padL - padR;
        float chartH = h - padT - padB;

        // Background grid, four lines total.
        for (int i = 0; i <= 3; i++) {
            float y = padT + chartH * i / 3f;
            canvas.drawLine(padL, y, w - padR, y, gridPaint);
        }

        if (points.size() < 2) {
            labelPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(emptyText, w / 2f, h / 2f, labelPaint);
            return;
        }

        // Scan for the value and time extremes; times are truncated to long.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        long tMin = Long.MAX_VALUE;
        long tMax = Long.MIN_VALUE;
        for (double[] point : points) {
            min = Math.min(min, point[1]);
            max = Math.max(max, point[1]);
            tMin = Math.min(tMin, (long) point[0]);
            tMax = Math.max(tMax, (long) point[0]);
        }
        double realMax = max;
        // A flat series would divide by zero later, so the range is widened by 1% of the value (at
        // least 1e-6). Example: all values at 5 give max 5.05, and after padding a range of 4.994
        // to 5.056.
        if (max - min < 1e-9) {
            max = min + Math.max(1e-6, min * 0.01);
        }
        // 12% headroom above and below; values 10 to 12 plot across 9.76 to 12.24.
        double pad = (max - min) * 0.12;
        min -= pad;
        max += pad;

        Path linePath = new Path();
        float lastX = padL;
        float lastY = padT + chartH;
        for (int i = 0; i < points.size(); i++) {
            double[] point = points.get(i);
            // If every time is equal, the points are spaced evenly by index; 3 points land at 0,
            // 1/2 and all of chartW.
            float x = tMax == tMin
                    ? i * chartW / (points.size() - 1f)
                    : (float) (chartW * ((point[0] - tMin) / (double) (tMax - tMin)));
            x += padL;
            // Y is inverted because screen y grows downward, so the highest value is nearest padT.
            float y = padT + (float) (chartH * ((max - point[1]) / (max - min)));
            lastX = x;
            lastY = y;
            if (i == 0) {
                linePath.moveTo(x, y);
            } else {
                linePath.lineTo(x, y);
            }
        }

        // The fill closes the line down to the plot bottom at the last x and back along the bottom
        // to the left padding.
        Path fillPath = new Path(linePath);
        fillPath.lineTo(lastX, padT + chartH);
        fillPath.lineTo(padL, padT + chartH);
        fillPath.close();
        // The gradient runs from the info colour at alpha 0x55 at the top to fully transparent at
        // the bottom.
        fillPaint.setShader(new LinearGradient(0, padT, 0, padT + chartH,
                (UiKit.infoColor & 0x00FFFFFF) | 0x55000000,
                0x00000000, Shader.TileMode.CLAMP));
        canvas.drawPath(fillPath, fillPaint);

        canvas.drawPath(linePath, linePaint);
        canvas.drawCircle(lastX, lastY, UiKit.toPixels(getContext(), 3.5f), dotPaint);

        labelPaint.setTextAlign(Paint.Align.LEFT);
        // The label shows the largest real value with four decimals.
        canvas.drawText(String.format(Locale.CHINA, "%.4f", realMax),
                padL, padT - UiKit.toPixels(getContext(), 2), labelPaint);
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        // The latest time is divided by 1000 before formatting.
        canvas.drawText(UiKit.formatTimestamp(tMax / 1000),
                w - padR, h - UiKit.toPixels(getContext(), 5), labelPaint);
    }

    /**
     * Copies the list's row references but not the rows; a null list clears the chart.
     */
    public void setData(List<double[]> history) {
        points.clear();
        if (history != null) points.addAll(history);
        invalidate();
    }

    public void setEmptyText(String text) {
        emptyText = text;
        invalidate();
    }
}
