/*
 * Collects CSV output as a list of sections, each holding comment lines, an optional header and
 * rows, and renders them into one string. header, comment and row all work on the last section,
 * which currentSection creates when there is none, and a second header starts a new section. row
 * formats cells through formatValue. build passes every comment, header and row through escapeCsv
 * and ends each line with CRLF.
 */
package app.core2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class CsvWriter {

    /**
     * build always writes a section's comments first, then its header, then its rows, whatever
     * order they were added in.
     */
    public static final class CsvSection {
        public String[] header;
        public final List<String> comments = new ArrayList<>();
        public final List<String[]> rows = new ArrayList<>();
    }

    public final List<CsvSection> sections = new ArrayList<>();
    public boolean withBom = true;  // 带 BOM，让 Excel 按 UTF-8 读中文

    /** 追加另一份 csv 的全部段落。 */
    public CsvWriter append(CsvWriter other) {
        if (null == other) return this;
        // The other writer's section objects are shared, not copied, so a change to a shared
        // section shows in both writers. The next row or comment here goes into the other's last
        // section.
        sections.addAll(other.sections);
        return this;
    }

    /**
     * 单元格格式化：null、NaN、无穷和空串显示为「暂无数据」，
     * Double 按 10 位小数输出后去掉尾部零。
     */
    public static String formatValue(Object cell) {
        // 0.5 prints as "0.5000000000" and trims to "0.5", 3.0 gives "3", and 1e-11 gives "0".
        // Integers and other non-Double values go through String.valueOf unchanged.
        if (null == cell) return "暂无数据";
        if (cell instanceof Double) {
            double v = (Double) cell;
            if (Double.isNaN(v) || Double.isInfinite(v)) return "暂无数据";
            return trimZeros(String.format(Locale.ROOT, "%.10f", (Double) cell));
        }
        if (cell instanceof Float) return formatValue(((Float) cell).doubleValue());
        if (cell instanceof Boolean) return (Boolean) cell ? "true" : "false";
        String text = String.valueOf(cell);
        return text.isEmpty() ? "暂无数据" : text;
    }

    /** 去掉小数的尾部零，整数部分后的小数点也一并去掉 */
    public static String trimZeros(String s) {
        // Text without a dot is returned as it is, so integer text such as "100" keeps its zeros.
        if (s.indexOf('.') < 0) return s;
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '0') end--;
        if (end > 0 && s.charAt(end - 1) == '.') end--;
        // If every character was removed, as for ".000", the result is "0".
        return end <= 0 ? "0" : s.substring(0, end);
    }

    /** 毫秒时间戳 → UTC+8 的 "yyyy-MM-dd HH:mm:ss"，不依赖 SimpleDateFormat */
    public static String formatDateTime(long epochMilli) {
        // Zero and negative times are treated as missing.
        if (epochMilli <= 0) return "暂无数据";
        // 先 +8h，再用 floorDiv 拆出天数和当天毫秒，然后由天数推出年月日
        long cst = epochMilli + 28800000L; long cd = Math.floorDiv(cst, 86400000L); cst -= cd * 86400000L;
        long zc = cd + 719468; long era = Math.floorDiv(zc, 146097); long doe = zc - era * 146097;
        long yoe = (doe - doe/1460 + doe/36524 - doe/146096) / 365; long yc = era * 400 + yoe;
        long doy = doe - (365*yoe + yoe/4 - yoe/100); long mp = (5*doy + 2) / 153;
        long dom = doy - (153*mp + 2)/5 + 1; long mc = mp + (mp < 10 ? 3 : -9); if (mc <= 2) yc++;
        // Hour, minute and second come from the milliseconds left in the shifted day; epochMilli
        // 3600000 leaves 32400000, which prints as 09:00:00.
        return String.format(Locale.ROOT, "%04d-%02d-%02d %02d:%02d:%02d",
                yc, mc, dom, cst/3600000, cst%3600000/60000, cst%60000/1000);
    }

    public static String formatDay(long epochMilli) {
        String date = formatDateTime(epochMilli);
        // The placeholder text is shorter than 10 characters and is returned whole.
        return date.length() >= 10 ? date.substring(0, 10) : date;
    }

    /** 文件名：前缀_时间戳.csv，时间戳里的 ':' 换成 '-'、空格换成 '_' */
    public static String fileName(String prefix, String timestamp) {
        // A null timestamp gives the prefix followed by "_.csv".
        String day = timestamp == null ? "" : timestamp.replace(':',
                '-').replace(' ', '_');
        return prefix + "_" + day + ".csv";
    }

    /** 设置当前段的表头；当前段已有表头时开新段。 */
    public CsvWriter header(String... columns) {
        CsvSection current = currentSection();
        // header("a").row(1).header("b") yields two sections; comments or rows added before the
        // first header stay in that first section.
        if (current.header != null) { // 当前段已有表头，开新一段
            current = new CsvSection();
            sections.add(current);
        }
        current.header = columns;
        return this;
    }

    /** 注释行，输出时以 `#` 开头。 */
    public CsvWriter comment(String text) {
        // Null or empty text is dropped rather than producing a bare # line.
        if (text != null && !text.isEmpty()) currentSection().comments.add(text);
        return this;
    }

    /** 追加一行，各 cell 经 formatValue 格式化。 */
    public CsvWriter row(Object... cells) {
        // A null cells array gives an empty row, which build writes as a bare CRLF line.
        String[] formatted = new String[cells == null ? 0 : cells.length];
        for (int i = 0; i < formatted.length; i++) {
            formatted[i] = formatValue(cells[i]);
        }
        currentSection().rows.add(formatted);
        return this;
    }

    /** 整体拼接，每行以 CRLF 结尾，开头可带 BOM。 */
    public String build() {
        StringBuilder out = new StringBuilder();
        // The BOM is a single U+FEFF char at the start of the string; the caller decides how the
        // string is encoded to bytes.
        if (withBom) out.append('\ufeff');
        for (CsvSection section : sections) {
            for (String comment : section.comments) {
                // Comment text is escaped like a cell, so a comment containing a comma is quoted
                // after the #.
                out.append('#').append(escapeCsv(comment)).append("\r\n");
            }
            if (section.header != null) {
                for (int i = 0; i < section.header.length; i++) {
                    if (i > 0) out.append(',');
                    out.append(escapeCsv(section.header[i]));
                }
                out.append("\r\n");
            }
            for (String[] row : section.rows) {
                for (int i = 0; i < row.length; i++) {
                    if (i > 0) out.append(',');
                    out.append(escapeCsv(row[i]));
                }
                out.append("\r\n");
            }
        }
        return out.toString();
    }

    /** 标准 CSV 转义：含逗号/引号/换行即外层双引号并双写内部引号。 */
    public static String escapeCsv(String raw) {
        String value = raw == null ? "" : raw;
        // CSV 注入（公式注入）：首字 =+@ 或 - 后接非数字，Excel 会当公式求值。
        // 前导单引号阻断求值。负数放过，保留数值类型。
        if (!value.isEmpty()) {
            // The prefix is added before quoting, so "=a,b" becomes "'=a,b" and is then quoted.
            // "-5" and "-.5" pass unchanged, while "-" alone and "-x" get the prefix.
            char c0 = value.charAt(0);
            if (c0 == '=' || c0 == '+' || c0 == '@' || c0 == '\t' || c0 == '\r'
                    || (c0 == '-' && (value.length() < 2 || (!Character.isDigit(value.charAt(1)) && value.charAt(1) != '.')))) {
                value = "'" + value;
            }
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // One trigger character is enough: the whole value is wrapped in quotes and inner
            // quotes are doubled, so a"b becomes "a""b".
            if (c == ',' || c == '"' || c == '\n' || c == '\r') {
                return '"' + value.replace("\"", "\"\"") + '"';
            }
        }
        return value;
    }

    public final CsvSection currentSection() {
        // Creates the first section when none exists, so header, comment and row never see an
        // empty list.
        if (sections.isEmpty()) sections.add(new CsvSection());
        return sections.get(sections.size() - 1);
    }

}
