/*
 * Formats numbers for display in Locale.CHINA: amounts are scaled to 亿 (1e8) or 万 (1e4) units,
 * percentages get two decimals with or without a sign, and Markdown emphasis and code markers are
 * stripped from text.
 */
package app.core2;

import java.util.Locale;

public abstract class FormatUtils {
    public static String formatAmount(double v) {
        double a = Math.abs(v);
        // The thresholds use the absolute value, so negatives scale too: -25000 becomes "-2.50 万".
        if (a >= 1e8) return String.format(Locale.CHINA, "%.4f 亿", v / 1e8);
        if (a >= 1e4) return String.format(Locale.CHINA, "%.2f 万", v / 1e4);
        return String.format(Locale.CHINA, "%,.2f", v);
    }

    public static String formatSignedPercent(double v) {
        return String.format(Locale.CHINA, "%+.2f%%", v);
    }

    /** 不带正负号。 */
    public static String formatPercent(double v) {
        return String.format(Locale.CHINA, "%.2f%%", v);
    }

    /** 去掉 Markdown 的 **、__ 与反引号标记。 */
    public static String stripMarkdown(String s) {
        if (s == null) return null;
        return s.replace("**", "").replace("__", "").replace("`", "");
    }
}
