/*
 * Integer and float clamping helpers that map pixel positions to 0-1 fractions and back, with
 * every method reducing to clampInt or clampUnit. NaN becomes 0, and a reversed range collapses to
 * its minimum.
 */
package app.core2;

import java.util.Locale;

// Shared numeric clamping and mapping helpers.
public abstract class ClampUtil {

    // Clamp to [min, max]; an out-of-order range collapses to min.
    public static int clampInt(int value, int min, int max) {
        if (max < min) {
            return min;
        }
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    // NaN-safe clamp of a unit value to [0,1].
    public static float clampUnit(float value) {
        if (Float.isNaN(value)) {
            return 0f;
        }
        if (value < 0f) {
            return 0f;
        }
        if (value > 1f) {
            return 1f;
        }
        return value;
    }

    // Clamp offset to [max(0, span), max(0, span) + max(0, start - end)].
    public static int clampOffset(int offset, int start, int end, int span) {
        int min = Math.max(0, span);
        // Offset 50, start 80, end 30 and span 10 give the range [10, 60], so the result is 50.
        int max = min + nonNegativeDiff(start, end);
        return clampInt(offset, min, max);
    }

    // Clamp end to [max(0, span), max(0, span) + max(0, startPlusSpan - endMinusSpan)].
    public static int clampEnd(int end, int startPlusSpan, int endMinusSpan, int span) {
        int min = Math.max(0, span);
        int max = min + nonNegativeDiff(startPlusSpan, endMinusSpan);
        return clampInt(end, min, max);
    }

    // Clamp both values of a pair with clampOffset and clampEnd and return them.
    public static int[] rangeBounds(
            int key1P, int key2P,
            int startPlusSpanPct, int endMinusSpanPct,
            int syncRangeRange, int syncRangeStart) {
        // The two results are clamped independently, so outStart may end up greater than outEnd.
        int outStart = clampOffset(key1P, startPlusSpanPct, syncRangeRange, syncRangeStart);
        int outEnd = clampEnd(key2P, endMinusSpanPct, syncRangeRange, syncRangeStart);
        return new int[]{outStart, outEnd};
    }

    // Parse a decimal fraction and clamp to [0,1]; fall back to a default.
    public static float parseUnitFloat(String text, float fallback) {
        if (text == null || text.isEmpty()) {
            return clampUnit(fallback);
        }
        try {
            // Surrounding whitespace is trimmed: "1.5" gives 1, and "abc" gives the clamped
            // fallback.
            return clampUnit(Float.parseFloat(text.trim()));
        } catch (NumberFormatException e) {
            return clampUnit(fallback);
        }
    }

    // Format a fraction with 4 decimals in a culture-invariant way.
    public static String formatUnit(float value) {
        // Clamps before formatting, so 1.2 formats as 1.0000.
        return String.format(Locale.US, "%.4f", Float.valueOf(clampUnit(value)));
    }

    // Map a pixel measured from max(0, start) to a 0-1 fraction of max(0, offset - range).
    public static float fractionOf(int pixel, int offset, int range, int start) {
        // Pixel 150, offset 300, range 100 and start 50 give a span of 200 and (150 - 50) / 200 =
        // 0.5.
        int span = nonNegativeDiff(offset, range);
        if (span <= 0) {
            return 0f;
        }
        int origin = Math.max(0, start);
        return clampUnit((float) (pixel - origin) / span);
    }

    // Inverse of fractionOf: map a 0-1 fraction back to a pixel.
    public static int scaleToPixels(float fraction, int offset, int range, int start) {
        // Rounds to the nearest pixel; fraction 0.5 with span 200 and origin 50 gives 150.
        int span = nonNegativeDiff(offset, range);
        int origin = Math.max(0, start);
        return origin + Math.round(clampUnit(fraction) * span);
    }

    public static int nonNegativeDiff(int a, int b) {
        // Returns 0 when b is at least a: (3, 7) gives 0 and (7, 3) gives 4.
        return Math.max(0, a - b);
    }
}
