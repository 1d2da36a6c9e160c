/*
 * Price helpers for the speech path: the spoken label, the minute of the day in a fixed UTC
 * offset, the quiet-hours window (which may wrap past midnight, e.g. 23:00–07:00) and the
 * percentage move that decides whether a price is spoken. Nothing here throws; unreadable input
 * gives an empty label, -1 minutes or false.
 */
package app.core2;

/** 价格播报用的小工具。 */
public abstract class PriceUtils {

    /** 播报文本；价格未读到（≤0、NaN、无穷）时返回空串，不播一个假价格。 */
    public static String formatPriceLabel(double price) {
        if (!(price > 0) || Double.isInfinite(price)) return "";
        return "当前价格 " + formatPrice(price) + " USDT";
    }

    /** 四位小数，无分组。 */
    public static String formatPrice(double price) {
        return PosterData.formatPrice(price);
    }

    /** 整数不带小数点（8 → "8"），其余原样（0.5 → "0.5"）。 */
    public static String formatNumber(double v) {
        return v == Math.rint(v) && !Double.isInfinite(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    /** 相对 old 的涨跌百分比；old 非正时为 0。 */
    public static double percentChange(double old, double now) {
        return old > 0 ? (now - old) / old * 100.0 : 0;
    }

    /** 两个价格都读到，且涨跌幅绝对值达到 pct（%）。 */
    public static boolean exceedsThreshold(double old, double now, double pct) {
        if (!(old > 0) || !(now > 0)) return false;
        return Math.abs(percentChange(old, now)) >= pct;
    }

    /** offsetSec 时区（28800 = UTC+8）下当天的第几分钟，0..1439。 */
    public static int minuteOfDay(long nowMs, int offsetSec) {
        return (int) (Math.floorMod(Math.floorDiv(nowMs, 1000L) + offsetSec, 86400L) / 60L);
    }

    /** "HH:mm" → 分钟数；格式不对返回 -1。 */
    public static int parseTimeToMinutes(String hhmm) {
        if (hhmm == null) return -1;
        String[] p = hhmm.trim().split(":");
        if (p.length != 2) return -1;
        try {
            int h = Integer.parseInt(p[0].trim());
            int m = Integer.parseInt(p[1].trim());
            if (h < 0 || h > 23 || m < 0 || m > 59) return -1;
            return h * 60 + m;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * [from, to) 内为 true；from > to 时区间跨过零点（23:00–07:00 含 23:30 与 06:59，不含 07:00）。
     * from == to 或任一端无效时为空区间。
     */
    public static boolean isMinuteInRange(int minute, int from, int to) {
        if (from < 0 || to < 0 || from == to) return false;
        if (from < to) return minute >= from && minute < to;
        return minute >= from || minute < to;
    }
}
