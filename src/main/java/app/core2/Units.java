/*
 * Text helpers: abbreviateWan rewrites the first number in a string in units of 10000 and keeps
 * the text around it; fitSize shrinks a font size to fit a width, with a floor.
 */
package app.core2;

import java.util.Locale;

public abstract class Units {

    /** 把文本中的数字部分绝对值 ≥ 10000 时改写为“x.x 万”，前后缀原样保留。 */
    public static String abbreviateWan(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }

        // The prefix ends at the first digit or sign character, including the Unicode minus
        // U+2212.
        StringBuilder prefix = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isDigit(c) || c == '+' || c == '-' || c == '\u2212') {
                break;
            }
            prefix.append(c);
            i++;
        }

        // The numeric run also takes commas and dots, and stops at the first other character.
        StringBuilder digits = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isDigit(c) || c == ',' || c == '.' || c == '+' || c == '-' || c == '\u2212') {
                digits.append(c);
                i++;
            } else {
                break;
            }
        }
        String suffix = s.substring(i);
        // Example: "收入 -12,345元" splits into "收入 ", "-12,345" and "元"; the value -12345 gives "收入
        // −1.2 万元".
        String numStr = digits.toString().replace(",", "").replace("\u2212", "-");
        double val;
        try {
            val = Double.parseDouble(numStr);
        } catch (Exception e) {
            // A run that does not parse, such as an empty run or "1.2.3", returns the input
            // unchanged.
            return s;
        }
        if (Math.abs(val) < 10000) {
            return s;
        }
        String sign = val < 0 ? "\u2212" : "";
        String out = String.format(Locale.CHINA, "%.1f", Math.abs(val) / 10000);
        return prefix.toString() + sign + out + " 万" + suffix;
    }

    /** 按比例缩小字号，最多缩到原来的 0.55 倍。 */
    public static float fitSize(float size, float maxWidth, int minSpPx) {
        if (size <= 0 || maxWidth <= 0 || minSpPx <= 0) {
            return size;
        }
        if (maxWidth > minSpPx) {
            // Example: size 20, maxWidth 200, minSpPx 100 gives max(11, 10) = 11. When maxWidth ≤
            // minSpPx the size is kept.
            return Math.max(size * 0.55f, size * minSpPx / maxWidth);
        }
        return size;
    }
}
