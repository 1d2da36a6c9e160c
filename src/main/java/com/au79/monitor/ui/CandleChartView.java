/*
 * Draws a candlestick chart whose price area holds grid lines, optional moving-average lines and
 * candles, with a volume strip below it and price labels in the right margin. setCandles and
 * setMovingAverages replace the state and request a redraw, and onDraw recomputes the whole layout
 * from the view size on every frame. Touch maps the finger's x position to a candle index through
 * indexAt, which must use the same margins as onDraw. When a candle is selected, it is highlighted
 * and its details are written on the bottom line; otherwise that line shows the time span and the
 * last candle's change.
 */
package com.au79.monitor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import app.core2.I18n;
import app.core2.MarketData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 成交量 + 移动均线 + 十字光标详情的 K 线图。 */
public class CandleChartView extends View {
    /**
     * Moving-average line colors, chosen by the period's position in maPeriods and wrapping if
     * there are more periods than colors.
     */
    public static final int[] maColors = new int[]{
        Color.parseColor("#F0B90B"), Color.parseColor("#22D3EE"), Color.parseColor("#A78BFA")};
    public final Paint candlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final List<MarketData.Candle> candles = new ArrayList<>();
    /**
     * Last touched x position; it is passed straight to indexAt to compute selectedIndex.
     */
    public float touchX = -1;
    /**
     * -1 means nothing is selected; it is reset whenever new candles arrive, because an old index
     * could point past the new list.
     */
    public int selectedIndex = -1;
    public int[] maPeriods = new int[]{7, 25, 99};
    public boolean showMa = true;

    public CandleChartView(Context c) {
        super(c);
        textPaint.setColor(UiKit.isIceTheme() ? 0xFF586880 : UiKit.textMutedColor);
        textPaint.setTextSize(UiKit.toPixels(c, 12));
        gridPaint.setColor(UiKit.isIceTheme() ? 0x1FFFFFFF : UiKit.borderColor);
        gridPaint.setStrokeWidth(1);
    }

    public void setCandles(List<MarketData.Candle> data) {
        candles.clear();
        if (data != null) candles.addAll(data);
        // The previous selection refers to the old list, so it is cleared.
        selectedIndex = -1;
        invalidate();
    }

    public void setMovingAverages(boolean visible, int[] periods) {
        showMa = visible;
        // A null or empty array keeps the current periods; otherwise the array is stored by
        // reference, so later changes made by the caller affect the next draw.
        if (periods != null && periods.length > 0) maPeriods = periods;
        invalidate();
    }

    @Override public void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // These margins must match the ones in indexAt, or touches would select the wrong candle.
        float left = UiKit.toPixels(getContext(), 8), right = UiKit.toPixels(getContext(), 46);
        float top = UiKit.toPixels(getContext(), 14), bottom = UiKit.toPixels(getContext(), 14);
        float chartHeight = h - top - bottom;
        // The volume strip takes 22% of the drawing height; the price area gets the rest minus an
        // 8 dp gap.
        float volumeHeight = chartHeight * 0.22f;
        float priceHeight = chartHeight - volumeHeight - UiKit.toPixels(getContext(), 8);
        float chartWidth = w - left - right;
        for (int i = 0; i <= 3; i++) {
            float y = top + priceHeight * i / 3f;
            canvas.drawLine(left, y, w - right, y, gridPaint);
        }
        // With fewer than two candles, only the grid and a placeholder message are drawn.
        if (candles.size() < 2) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(UiKit.isIceTheme() ? "—" : "暂无 K 线数据（等待服务端下发行情）", w / 2f, h / 2f, textPaint);
            return;
        }
        double maxPrice = -Double.MAX_VALUE, minPrice = Double.MAX_VALUE, maxVolume = 0;
        for (MarketData.Candle c : candles) {
            maxPrice = Math.max(maxPrice, c.high);
            minPrice = Math.min(minPrice, c.low);
            maxVolume = Math.max(maxVolume, c.buyVolume);
        }
        // A flat series would make the price range zero and divide by zero in priceToY, so it is
        // widened slightly.
        if (maxPrice - minPrice < 1e-9) { maxPrice += 0.000001; minPrice -= 0.000001; }
        double pricePad = (maxPrice - minPrice) * 0.08;
        maxPrice += pricePad; minPrice -= pricePad;
        // Each candle gets an equal slot; the body fills 62% of that slot but is never narrower
        // than 1.2 px.
        float candleW = chartWidth / candles.size();
        float bodyW = Math.max(1.2f, candleW * 0.62f);
        if (showMa) {
            for (int idx = 0; idx < maPeriods.length; idx++) {
                int period = maPeriods[idx];
                // A period of 1 or less, or longer than the series, is skipped because it cannot
                // produce a line.
                if (period <= 1 || candles.size() < period) continue;
                Paint mp = new Paint(Paint.ANTI_ALIAS_FLAG); mp.setStyle(Paint.Style.STROKE); mp.setStrokeWidth(UiKit.toPixels(getContext(), 1.2f));
                mp.setColor(maColors[idx % maColors.length]); mp.setAlpha(230);
                Path path = new Path(); double sum = 0; boolean started = false;
                for (int i = 0; i < candles.size(); i++) {
                    sum += candles.get(i).close;
                    // Running sum over the last period closes: for period 7, the first point
                    // appears at i = 6, and from i = 7 on, the oldest close is subtracted each
                    // step.
                    if (i >= period) sum -= candles.get(i - period).close;
                    if (i >= period - 1) {
                        float x = left + i * candleW + candleW / 2f, y = priceToY(maxPrice, minPrice, top, priceHeight, sum / period);
                        if (!started) { path.moveTo(x, y); started = true; } else path.lineTo(x, y);
                    }
                }
                if (started) canvas.drawPath(path, mp);
            }
        }
        for (int i = 0; i < candles.size(); i++) {
            MarketData.Candle c = candles.get(i);
            float cx = left + i * candleW + candleW / 2f; boolean up = c.isUp();
            candlePaint.setColor(up ? UiKit.getSuccessColor() : UiKit.getDangerColor());
            candlePaint.setStyle(Paint.Style.STROKE); candlePaint.setStrokeWidth(Math.max(1f, candleW * 0.12f));
            canvas.drawLine(cx, priceToY(maxPrice, minPrice, top, priceHeight, c.high), cx, priceToY(maxPrice, minPrice, top, priceHeight, c.low), candlePaint);
            candlePaint.setStyle(Paint.Style.FILL);
            float openY = priceToY(maxPrice, minPrice, top, priceHeight, c.open), closeY = priceToY(maxPrice, minPrice, top, priceHeight, c.close);
            float bodyTop = Math.min(openY, closeY), bodyBottom = Math.max(openY, closeY);
            float halfBody = bodyW / 2f, bodyLeft = cx - halfBody, bodyRight = cx + halfBody;
            // A body less than 1 px tall, such as when open equals close, is drawn 1 px tall so it
            // stays visible.
            canvas.drawRect(bodyLeft, bodyTop, bodyRight, bodyBottom - bodyTop < 1 ? bodyTop + 1 : bodyBottom, candlePaint);
            if (maxVolume > 0) {
                // Bar height is buyVolume scaled against the largest buyVolume; the color depends
                // on whether buyCount is at least sellCount.
                float vh = (float) (c.buyVolume / maxVolume * volumeHeight);
                int volColor = c.buyCount >= c.sellCount ? UiKit.getSuccessColor() : UiKit.getDangerColor();
                // Keeps the RGB of the up or down color and replaces its alpha with 0x66, so
                // volume bars are translucent.
                candlePaint.setColor((volColor & 0x00FFFFFF) | 0x66000000);
                float volTop = top + priceHeight + UiKit.toPixels(getContext(), 8);
                canvas.drawRect(bodyLeft, volTop + (volumeHeight - vh), bodyRight, volTop + volumeHeight, candlePaint);
            }
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i <= 3; i++) {
            // Four labels, one per grid line, running from the padded max at the top to the padded
            // min at the bottom.
            double price = maxPrice - (maxPrice - minPrice) * i / 3.0;
            canvas.drawText(String.format(Locale.CHINA, "%.4f", price), w - right + UiKit.toPixels(getContext(), 4), top + priceHeight * i / 3f + UiKit.toPixels(getContext(), 4), textPaint);
        }
        // The range check protects against a stale index if the list shrank without going through
        // setCandles.
        if (selectedIndex >= 0 && selectedIndex < candles.size()) {
            MarketData.Candle c = candles.get(selectedIndex);
            candlePaint.setColor(UiKit.isIceTheme() ? 0xFFE8C36A : UiKit.accentColor); candlePaint.setStyle(Paint.Style.FILL);
            candlePaint.setAlpha(160); float cx = left + selectedIndex * candleW + candleW / 2f;
            canvas.drawRect(cx - candleW / 2f, top, cx + candleW / 2f, top + priceHeight, candlePaint);
            candlePaint.setAlpha(255); textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(String.format(Locale.CHINA, I18n.translate("%s  开%.4f 高%.4f 低%.4f 收%.4f  %+.2f%%  量%.1fAU  买%d/卖%d"), UiKit.formatTimestamp(c.start), c.open, c.high, c.low, c.close, c.changePercent(), c.buyVolume, c.buyCount, c.sellCount), left, getHeight() - UiKit.toPixels(getContext(), 2), textPaint);
        } else {
            MarketData.Candle last = candles.get(candles.size() - 1); textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(String.format(Locale.CHINA, I18n.translate("%s ~ %s   最后一根 %+.2f%%"), UiKit.formatTimestamp(candles.get(0).start), UiKit.formatTimestamp(last.start), last.changePercent()), left, getHeight() - UiKit.toPixels(getContext(), 2), textPaint);
        }
    }

    /**
     * Maps a price linearly into the price area, with higher prices nearer the top; for example,
     * with max 110, min 90, top 14 and height 100, a price of 100 gives ratio 0.5 and y 64.
     */
    public final float priceToY(double maxPrice, double minPrice, float top, float height, double price) {
        double ratio = (maxPrice - price) / (maxPrice - minPrice);
        return top + (float) (ratio * height);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touchX = event.getX(); selectedIndex = indexAt(touchX); invalidate(); return true;
            case MotionEvent.ACTION_UP:
                // Lifting the finger keeps the selection, so the detail line stays visible until
                // the next touch or new data.
                invalidate(); return true;
            case MotionEvent.ACTION_CANCEL:
                invalidate(); return true;
        }
        return super.onTouchEvent(event);
    }

    public final int indexAt(float x) {
        if (candles.isEmpty()) return -1;
        float left = UiKit.toPixels(getContext(), 8), right = UiKit.toPixels(getContext(), 46);
        float chartWidth = getWidth() - left - right, candleW = chartWidth / candles.size();
        // Out-of-range x positions are clamped to the first or last candle, so any touch inside or
        // beside the chart selects a valid index.
        int i = (int) ((x - left) / candleW); if (i < 0) i = 0; if (i >= candles.size()) i = candles.size() - 1; return i;
    }
}
