/*
 * Pure static helpers that bound a price-adjustment rate. clampRate limits it to ±96 and maps NaN
 * to 0, intervalFor turns its magnitude into an interval between 120 and 180, and isExtreme flags
 * large moves.
 */
package app.core2;

/**
 * 调价边界纯函数。
 * <ul>
 *   <li>clampRate: clamp 调价百分比到 ±96%；NaN → 0。</li>
 *   <li>intervalFor: 按调价幅度缩短间隔：180−min(|rate|,96)，限定在 [120,180]。</li>
 *   <li>isExtreme: 幅度/绝对涨跌额过大（≥80% 或 ≥600）。</li>
 * </ul>
 */
public abstract class Bounds {
    public static final float CLAMP_RATE = 96.0f;
    public static final long MIN_INTERVAL_MS = 120L;
    public static final long MAX_INTERVAL_MS = 180L;
    public static final float EXTREME_PERCENT = 80.0f;
    public static final float EXTREME_PRICE = 600.0f;

    /** 把调价百分比 clamp 到 ±CLAMP_RATE；NaN 返回 0 */
    public static float clampRate(float rate) {
        if (Float.isNaN(rate)) return 0.0f;
        if (rate > CLAMP_RATE) return CLAMP_RATE;
        if (rate < -CLAMP_RATE) return -CLAMP_RATE;
        return rate;
    }

    /** 调价幅度越大间隔越小；NaN → 160。 */
    public static long intervalFor(float absRate) {
        if (Float.isNaN(absRate)) return 160L;
        // The magnitude is taken and then truncated: 30.7 or −30.7 gives 30 and an interval of
        // 150. Any magnitude of 60 or more reaches the 120 floor, so the 96 cap never changes the
        // result.
        long amt = (long) Math.min(CLAMP_RATE, Math.abs(absRate));
        long interval = MAX_INTERVAL_MS - amt;
        if (interval < MIN_INTERVAL_MS) interval = MIN_INTERVAL_MS;
        if (interval > MAX_INTERVAL_MS) interval = MAX_INTERVAL_MS;
        return interval;
    }

    /** 是否极端行情（涨跌% 或涨跌额过大）；任一非有限数返回 false。 */
    public static boolean isExtreme(float rate, float diff) {
        if (Float.isNaN(rate) || Float.isNaN(diff) || Float.isInfinite(rate) || Float.isInfinite(diff)) return false;
        return Math.abs(rate) >= EXTREME_PERCENT || Math.abs(diff) >= EXTREME_PRICE;
    }
}
