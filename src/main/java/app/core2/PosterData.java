/*
 * Turns three JSON documents (price, average and flow) into a PosterSnapshot, then maps each named
 * slot of a fixed 1122×1402 template onto a canvas of the requested width as centred, size-fitted
 * text. buildSnapshot resolves the target day first, and every per-day lookup reuses that day.
 * buildLayout asks the snapshot to format each slot key and asks fitFontSize to size it through
 * the caller's TextMeasurer. The format helpers share one rule: null, NaN or infinite input prints
 * a dash. Dates are computed in UTC+8 and default to the day before now.
 */
package app.core2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public abstract class PosterData {

    /** 文字量测，供字号自适应使用. */
    public interface TextMeasurer {
        float measureWidth(String text, float fontSize);
        /**
         * fitFontSize passes the candidate font size here, not a width, and compares the result
         * with the slot's height limit.
         */
        float heightForWidth(float wrapWidth);
    }

    /**
     * Mutable holder of one day's values; a null boxed field means the value was missing and
     * prints as a dash.
     */
    public static final class PosterSnapshot {
        public String day;
        public Double price;
        public Double avg;
        public Double flow;
        public Long holders;
        public long timeMillis;
        public Double stake;
        public Double burn;
        public Double apr300;
        public Double apr600;

        /**
         * Falls back to the day before now, not the current day, when the snapshot is null or its
         * day is null or empty.
         */
        public static String dayOrToday(PosterSnapshot s) {
            if (s != null && s.day != null && !s.day.isEmpty()) return s.day;
            return previousDay(System.currentTimeMillis());
        }

        /**
         * Null fields appear as the text null. timeMillis, stake, burn and the APR fields are left
         * out, so snapshots that differ only there share a key. Example: day D with price 1.5 and
         * everything else null gives D|1.5|null|null|null.
         */
        public String cacheKey() {
            return day + "|" + price + "|" + avg + "|" + flow + "|" + holders;
        }

        /**
         * The apr, apr300 and apr600 keys print fixed constants rather than snapshot fields.
         * Unknown keys print a dash, the same as missing values. lp always shows two decimals,
         * while stake and burn use formatAu, whose decimals shrink as the value grows.
         */
        public String formatField(String key) {
            if ("date".equals(key)) return dayOrToday(this);
            if ("lp".equals(key)) return formatAuFixed(flow);
            if ("apr".equals(key)) return formatPercent(Double.valueOf(131.4));
            if ("addr".equals(key)) return formatCount(holders);
            if ("price".equals(key)) return formatPrice(price);
            if ("avg".equals(key)) return formatPrice(avg);
            if ("apr300".equals(key)) return formatPercent(Double.valueOf(43.8));
            if ("apr600".equals(key)) return formatPercent(Double.valueOf(87.6));
            if ("stake".equals(key)) return formatAu(stake);
            if ("burn".equals(key)) return formatAu(burn);
            return "—";
        }
    }

    /**
     * Rectangle in the 1122×1402 reference space that buildLayout scales; key selects the text
     * through formatField.
     */
    public static final class LayoutSlot {
        public final String key;
        public final float x;
        public final float y;
        public final float width;
        public final float height;
        public LayoutSlot(String key, float x, float y, float width, float height) {
            this.key = key;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * x and y are the scaled centre of the slot, not a corner, and fontSize is already in canvas
     * pixels.
     */
    public static final class PlacedText {
        public final String key;
        public final String text;
        public final float x;
        public final float y;
        public final float fontSize;
        public final int color;
        public PlacedText(String key, String text, float x, float y, float fontSize, int color) {
            this.key = key;
            this.text = text;
            this.x = x;
            this.y = y;
            this.fontSize = fontSize;
            this.color = color;
        }
    }

    /**
     * items holds PlacedText entries in slot order; scale is the smaller of the two axis factors.
     */
    public static final class Layout {
        public final int width;
        public final int height;
        public final float scale;
        public final List<PlacedText> items;
        public Layout(int width, int height, float scale, List<PlacedText> items) {
            this.width = width;
            this.height = height;
            this.scale = scale;
            this.items = items;
        }
    }

    /**
     * Both slot tables use the same keys in the same order and differ by a pixel or two per
     * rectangle.
     */
    public static final LayoutSlot[] zhSlots = new LayoutSlot[] {
            new LayoutSlot("date", 339, 475, 446, 46),
            new LayoutSlot("lp", 192, 629, 378, 50),
            new LayoutSlot("apr", 884, 631, 172, 47),
            new LayoutSlot("addr", 184, 826, 173, 46),
            new LayoutSlot("price", 237, 1031, 273, 46),
            new LayoutSlot("avg", 756, 1031, 271, 46),
            new LayoutSlot("apr300", 237, 1187, 273, 50),
            new LayoutSlot("apr600", 756, 1187, 272, 49)
    };

    public static final LayoutSlot[] enSlots = new LayoutSlot[] {
            new LayoutSlot("date", 340, 475, 445, 46),
            new LayoutSlot("lp", 192, 628, 379, 52),
            new LayoutSlot("apr", 884, 629, 171, 48),
            new LayoutSlot("addr", 185, 825, 173, 47),
            new LayoutSlot("price", 238, 1031, 272, 46),
            new LayoutSlot("avg", 756, 1031, 271, 48),
            new LayoutSlot("apr300", 238, 1187, 272, 49),
            new LayoutSlot("apr600", 756, 1187, 273, 49)
    };

    /**
     * Refers to the zh table itself, not a copy.
     */
    public static final LayoutSlot[] defaultSlots = zhSlots;

    /**
     * Any value other than exactly "en", including null, picks the zh table.
     */
    public static LayoutSlot[] slotsFor(String lang) {
        return "en".equals(lang) ? enSlots : zhSlots;
    }

    public static Layout buildLayout(PosterSnapshot s, int widthPx, TextMeasurer m, String lang) {
        // Width is clamped to 320..1122, so the template is never scaled up. For example, 2000
        // gives 1122 with both factors at 1.0, and 100 gives 320.
        int canvasW = Math.max(320, Math.min(widthPx, 1122));
        // Height keeps the 1122:1402 ratio after rounding. 561 gives 701, so sx = sy = 0.5. 320
        // gives round(399.86) = 400, so sx ≈ 0.28520 and sy ≈ 0.28531, which means the two factors
        // can differ slightly.
        int canvasH = Math.round((float) canvasW * 1402f / 1122f);
        float sx = (float) canvasW / 1122f;
        float sy = (float) canvasH / 1402f;
        float scale = Math.min(sx, sy);
        List items = new ArrayList();
        LayoutSlot[] slots = slotsFor(lang);
        for (int i = 0; i < slots.length; i++) {
            LayoutSlot slot = slots[i];
            String text;
            if (s == null) {
                // With no snapshot, the date and the three fixed APR figures still print, and
                // every other slot shows a dash.
                if ("date".equals(slot.key)) text = previousDay(System.currentTimeMillis());
                else if ("apr".equals(slot.key)) text = formatPercent(Double.valueOf(131.4));
                else if ("apr300".equals(slot.key)) text = formatPercent(Double.valueOf(43.8));
                else if ("apr600".equals(slot.key)) text = formatPercent(Double.valueOf(87.6));
                else text = "—";
            } else {
                text = s.formatField(slot.key);
            }
            // Example at sx = sy = 0.5: the zh date slot (339, 475, 446, 46) becomes 223×23. Its
            // text may span at most 191.78 px wide and 22.54 px tall, and its centre is
            // ((339+223)*0.5, (475+23)*0.5) = (281, 249).
            float slotW = slot.width * sx;
            float slotH = slot.height * sy;
            // The 0.86 and 0.98 factors keep the text inside the slot with a margin; slotH is the
            // upper bound of the font search.
            float fontSize = fitFontSize(text, slotW * 0.86f, slotH * 0.98f, slotH, m);
            items.add(new PlacedText(
                    slot.key,
                    text,
                    (slot.x + slot.width / 2f) * sx,
                    (slot.y + slot.height / 2f) * sy,
                    fontSize,
                    0xFF1B2A5E));
        }
        return new Layout(canvasW, canvasH, scale, items);
    }

    /**
     * Returns null only when none of the three inputs parses to a JSON object. Otherwise the
     * snapshot is built from whichever documents parsed, and fields from the others stay null.
     */
    public static PosterSnapshot buildSnapshot(String priceJson, String avgJson, String flowJson, String hintDay) {
        Map p = Json.asMap(Json.parse(priceJson));
        Map a = Json.asMap(Json.parse(avgJson));
        Map f = Json.asMap(Json.parse(flowJson));
        if (p == null && a == null && f == null) return null;

        PosterSnapshot out = new PosterSnapshot();
        // The day is resolved before the lookups below because avg and flow are chosen by it. A
        // hint not shaped like yyyy-MM-dd is replaced by the previous day.
        out.day = hintDay != null && isIsoDate(hintDay) ? hintDay : previousDay(System.currentTimeMillis());
        if (p != null) {
            // The cast truncates any fraction. A missing or unparseable value gives 0, which the
            // check below replaces with the current time.
            out.timeMillis = (long) toDoubleOr(p.get("at"), 0);
            out.price = toPositiveDouble(p.get("price"));
            Map today = Json.asMap(p.get("today"));
            if (today != null) {
                // Zero or negative counts become null, and fractional counts are rounded, so 12.6
                // becomes 13.
                Double holders = toPositiveDouble(today.get("holdersCount"));
                out.holders = holders == null ? null : Long.valueOf(Math.round(holders.doubleValue()));
            }
        }
        if (out.timeMillis <= 0) out.timeMillis = System.currentTimeMillis();
        Double avg72h = findDayValue(a, out.day, "avg72h");
        // Re-checking positivity turns a zero or negative average into null, so it prints as a
        // dash.
        out.avg = avg72h == null ? null : toPositiveDouble(avg72h);
        out.flow = dailyFlowAu(f, out.day);
        // stake and burn are never filled here and stay null.
        out.apr300 = 43.8;
        out.apr600 = 87.6;
        return out;
    }

    /**
     * Searches the days array first and uses the today object only when no entry matches. A
     * matching entry whose key is missing or non-numeric returns null without trying today. day
     * must be non-null.
     */
    public static Double findDayValue(Map doc, String day, String key) {
        Map item = PoolDashboard.findDayEntry(doc, day);
        return item == null ? null : toDoubleOrNull(item.get(key));
    }

    /** 当日新增流动性与回收 AU 之和；缺数据时返回 null. */
    public static Double dailyFlowAu(Map flowDoc, String day) {
        // Finds the entry for day in the same order as findDayValue: first match in days, then
        // today.
        Map target = PoolDashboard.findDayEntry(flowDoc, day);
        if (target == null) return null;
        // Only an explicit Boolean false rejects the entry; an absent hasData counts as having
        // data.
        if (Boolean.FALSE.equals(target.get("hasData"))) return null;
        Double add = toDoubleOrNull(target.get("addLiquidityAu"));
        Double recy = toDoubleOrNull(target.get("recycleAu"));
        // Both parts are required, so one missing part gives null rather than a partial sum. For
        // example, 10 and 2.5 give 12.5.
        if (add == null || recy == null) return null;
        return Double.valueOf(add.doubleValue() + recy.doubleValue());
    }

    public static String previousDay(long timeMillis) {
        // Subtracts exactly 24 hours, giving the UTC+8 calendar day before the one containing
        // timeMillis.
        return formatDate(timeMillis - 86400000L);
    }

    /** 按 UTC+8 格式化为 yyyy-MM-dd. */
    public static String formatDate(long timeMillis) {
        // The instant is shifted by 8 hours and then read in UTC, which yields the UTC+8 date
        // fields. For example, 17:00 UTC already reads as the next calendar day.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        Calendar cal = Calendar.getInstance(tz, Locale.CHINA);
        cal.setTimeInMillis(timeMillis + 8 * 60 * 60 * 1000L);
        // Calendar months are zero-based, hence the +1.
        return String.format(Locale.CHINA, "%04d-%02d-%02d",
                Integer.valueOf(cal.get(Calendar.YEAR)),
                Integer.valueOf(cal.get(Calendar.MONTH) + 1),
                Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
    }

    public static String formatPrice(Double v) {
        if (v == null || v.isNaN() || v.isInfinite()) return "—";
        // Always four decimals with no grouping, so 1.5 prints 1.5000.
        return String.format(Locale.CHINA, "%.4f", v);
    }

    public static String formatAmount(Double v) {
        if (v == null || v.isNaN() || v.isInfinite()) return "—";
        // The thresholds use the absolute value, so negatives format like positives. For example,
        // 12345.6 gives 12,346, 123.45 gives 123.5, and -1.234 gives -1.23.
        double abs = Math.abs(v.doubleValue());
        if (abs >= 10000) return String.format(Locale.CHINA, "%,.0f", v);
        if (abs >= 100) return String.format(Locale.CHINA, "%,.1f", v);
        return String.format(Locale.CHINA, "%,.2f", v);
    }

    public static String formatAu(Double v) {
        String n = formatAmount(v);
        // The unit is added only to a real number, so a missing value stays a bare dash.
        return "—".equals(n) ? n : n + " AU";
    }

    /** 保留两位小数并带 AU 单位. */
    public static String formatAuFixed(Double v) {
        if (v == null || v.isNaN() || v.isInfinite()) return "—";
        // For example, 1234.5 prints 1,234.50 AU.
        return String.format(Locale.CHINA, "%,.2f AU", v);
    }

    public static String formatPercent(Double v) {
        if (v == null || v.isNaN() || v.isInfinite()) return "—";
        // The value is already a percentage, so 12.34 prints 12.3%.
        return String.format(Locale.CHINA, "%.1f%%", v);
    }

    public static String formatCount(Long v) {
        if (v == null) return "—";
        // Grouped integer, so 1234567 prints 1,234,567.
        return String.format(Locale.CHINA, "%,d", v);
    }

    /**
     * Checks only the shape (four digits, dash, two digits, dash, two digits). Month and day
     * ranges are not checked, so 9999-99-99 passes.
     */
    public static boolean isIsoDate(String v) {
        if (v == null || v.length() != 10) return false;
        for (int i = 0; i < 10; i++) {
            char ch = v.charAt(i);
            if (i == 4 || i == 7) {
                if (ch != '-') return false;
            } else if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }

    public static Double toPositiveDouble(Object v) {
        Double n = toDoubleOrNull(v);
        // Zero counts as missing, just as negatives, non-numbers and non-finite values do.
        return n == null || n.doubleValue() <= 0 ? null : n;
    }

    /**
     * Accepts a Number or numeric text. Any other type, unparseable text, NaN or infinity
     * (including the strings NaN and Infinity) returns null.
     */
    public static Double toDoubleOrNull(Object v) {
        double n;
        if (v instanceof Number) n = ((Number) v).doubleValue();
        else if (v instanceof String) {
            try {
                n = Double.parseDouble((String) v);
            } catch (NumberFormatException ex) {
                return null;
            }
        } else return null;
        return Double.isNaN(n) || Double.isInfinite(n) ? null : Double.valueOf(n);
    }

    public static double toDoubleOr(Object v, double df) {
        Double n = toDoubleOrNull(v);
        return n == null ? df : n.doubleValue();
    }

    /** 二分查找能放入宽高限制的最大字号（最小 8，步长 0.1）. */
    public static float fitFontSize(String text, float maxWidth, float maxHeight, float referenceHeight, TextMeasurer m) {
        float min = 8f;
        // The bounds start at 8 and referenceHeight, raised to 8 if smaller, and each probe is
        // rounded to one decimal. For example, referenceHeight 23 first tries 15.5, then moves min
        // to 15.6 on success or max to 15.4 on failure.
        float max = Math.max(min, referenceHeight);
        // If even 8 does not fit, 8 is still returned, so text can overflow a very small slot.
        float best = min;
        while (min <= max) {
            float mid = Math.round(((min + max) / 2f) * 10f) / 10f;
            boolean fitWidth = m.measureWidth(text, mid) <= maxWidth;
            // Height is measured only when the width already fits, which saves a measurer call.
            boolean fitHeight = fitWidth && m.heightForWidth(mid) <= maxHeight;
            if (fitWidth && fitHeight) {
                best = mid;
                min = mid + 0.1f;
            } else {
                max = mid - 0.1f;
            }
        }
        return best;
    }
}
