package app.core2;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 先锋池每日流水统计。
 */
public final class PoolDailyStats {

    public String date;
    /**
     * hasData and hasAmounts together decide whether toSummary prints figures or only dashes.
     */
    public boolean hasData;

    // ---- 交易 AU ----
    public Double tradeBuyAu;
    public Double tradeSellAu;

    // ---- 加池 ----
    public Double addLiquidityAu;
    public Double addLiquidityUsdt;

    // ---- 复投 ----
    public Double recycleAu;
    public Double recycleUsdt;

    // ---- 复投细分 ----
    /** 存量复投（卖 AU） */
    public Double recycleSellAu;
    public Double recycleSellUsdt;
    /** 买入复投（买 AU）；字段缺失时为 null */
    public Double recycleBuyAu;
    public Double recycleBuyUsdt;
    /** 存量复投 笔数；字段缺失时为 null */
    public Long recycleSellCount;
    /** 买入复投 / 买入加池 笔数；字段缺失时为 null */
    public Long recycleBuyCount;
    public Long recycleCount;

    // ---- 撤池 / USDT 进出 ----
    public Double removeAu;
    public Double removeUsdt;
    public Double usdtInBuy;
    public Double usdtInAdd;
    public Double usdtIn;
    public Double usdtOutSell;
    public Double usdtOutRemove;
    public Double usdtOut;
    public Double usdtNet;
    public Double usdtActual;
    public Double usdtPct;
    public Boolean usdtOk;

    // ---- 时间戳 ----
    /** 可选字段，缺失时为 null。 */
    public Long archiveHeadGapBlocks;
    /**
     * asOf is a primitive, so a missing value reads as 0 rather than null.
     */
    public long asOf;

    // ---- 工具方法 ----

    public static String formatAu(Double value) {
        if (value == null) return "—";
        return String.format(Locale.CHINA, "%,.2f", value);
    }

    public static double orZero(Double v) { return v == null ? 0.0 : v; }

    public Double totalLiquidityAu() {
        // Returns null only when both parts are missing, e.g. addLiquidityAu 100 and recycleAu
        // null give 100.0.
        if (addLiquidityAu == null && recycleAu == null) return null;
        return orZero(addLiquidityAu) + orZero(recycleAu);
    }

    public Double totalLiquidityUsdt() {
        // Follows the same rule as the AU total, using the add-liquidity USDT and the buy-side
        // reinvest USDT.
        if (addLiquidityUsdt == null && recycleBuyUsdt == null) return null;
        return orZero(addLiquidityUsdt) + orZero(recycleBuyUsdt);
    }

    /** 是否有任一金额数据。 */
    public boolean hasAmounts() {
        return tradeBuyAu != null || tradeSellAu != null
            || addLiquidityAu != null || recycleAu != null
            || recycleSellAu != null || recycleBuyAu != null
            || removeAu != null || usdtIn != null || usdtOut != null || usdtNet != null;
    }

    /**
     * USDT/AU 均价：优先用买入复投的 USDT ÷ AU，否则用加池的 USDT ÷ AU；都没有时为 null。
     */
    public Double usdtPerAu() {
        // The buy reinvest price wins when its AU amount is positive, e.g. 50 USDT for 100 AU
        // gives 0.5; requiring AU above zero avoids dividing by zero.
        if (recycleBuyAu != null && recycleBuyAu > 0 && recycleBuyUsdt != null) return recycleBuyUsdt / recycleBuyAu;
        if (addLiquidityAu != null && addLiquidityAu > 0 && addLiquidityUsdt != null) return addLiquidityUsdt / addLiquidityAu;
        return null;
    }

    public String toSummary() {
        // A false hasData flag or all amount fields null gives the dash placeholder for both
        // lines.
        if (!hasData || !hasAmounts()) {
            return "今日：—\n复投：—";
        }
        // Counts use thousands grouping, and a missing count shows as the dash.
        String sellCountStr = recycleSellCount == null ? "—" :
            String.format(Locale.CHINA, "%,d", recycleSellCount);
        String buyCountStr = recycleBuyCount == null ? "—" :
            String.format(Locale.CHINA, "%,d", recycleBuyCount);

        return "今日：交易买入 " + formatAu(tradeBuyAu) + " AU · 交易卖出 " +
            formatAu(tradeSellAu) + " AU · 新增加池 " +
            formatAu(addLiquidityAu) + " AU · 撤池 " + formatAu(removeAu) + " AU\n" +
            "复投：存量复投（卖 AU）" + formatAu(recycleSellAu) + " AU（" + sellCountStr + " 笔） · " +
            "买入加池（买 AU）" + formatAu(recycleBuyAu) + " AU（" + buyCountStr + " 笔）";
    }

    // ================= 序列化/反序列化 =================

    /** 从 Map 构造；map 为 null 或空时返回 null。 */
    @SuppressWarnings("unchecked")
    public static PoolDailyStats fromMap(Map m) {
        // An empty map returns null just like a null map, so callers must check the result for
        // null.
        if (m == null || m.isEmpty()) return null;
        PoolDailyStats s = new PoolDailyStats();
        Object dateVal = m.get("date");
        // A date of any non-String type is dropped to null instead of being converted.
        s.date = (dateVal instanceof String) ? (String) dateVal : null;
        // Only a real Boolean TRUE counts; a "true" string or a missing key leaves hasData false.
        s.hasData = Boolean.TRUE.equals(m.get("hasData"));
        s.tradeBuyAu = readDoubleField(m, "tradeBuyAu");
        s.tradeSellAu = readDoubleField(m, "tradeSellAu");
        s.addLiquidityAu = readDoubleField(m, "addLiquidityAu");
        s.addLiquidityUsdt = readDoubleField(m, "addLiquidityUsdt");
        s.recycleAu = readDoubleField(m, "recycleAu");
        s.recycleUsdt = readDoubleField(m, "recycleUsdt");
        // 复投细分：字段缺失时为 null
        s.recycleSellAu = readDoubleField(m, "recycleSellAu");
        s.recycleSellUsdt = readDoubleField(m, "recycleSellUsdt");
        s.recycleBuyAu = readDoubleField(m, "recycleBuyAu");
        s.recycleBuyUsdt = readDoubleField(m, "recycleBuyUsdt");
        s.recycleSellCount = toLong(m.get("recycleSellCount"));
        s.recycleBuyCount = toLong(m.get("recycleBuyCount"));
        s.recycleCount = toLong(m.get("recycleCount"));
        s.removeAu = readDoubleField(m, "removeAu");
        s.removeUsdt = readDoubleField(m, "removeUsdt");
        s.usdtInBuy = readDoubleField(m, "usdtInBuy");
        s.usdtInAdd = readDoubleField(m, "usdtInAdd");
        s.usdtIn = readDoubleField(m, "usdtIn");
        s.usdtOutSell = readDoubleField(m, "usdtOutSell");
        s.usdtOutRemove = readDoubleField(m, "usdtOutRemove");
        s.usdtOut = readDoubleField(m, "usdtOut");
        s.usdtNet = readDoubleField(m, "usdtNet");
        s.usdtActual = readDoubleField(m, "usdtActual");
        s.usdtPct = readDoubleField(m, "usdtPct");
        Object usdtOkVal = m.get("usdtOk");
        // usdtOk accepts only Boolean instances and otherwise stays null, which keeps its three
        // states: true, false and unknown.
        s.usdtOk = (usdtOkVal instanceof Boolean) ? (Boolean) usdtOkVal : null;
        s.archiveHeadGapBlocks = toLong(m.get("archiveHeadGapBlocks"));
        Double asOfVal = toDouble(m.get("asOf"));
        s.asOf = asOfVal != null ? asOfVal.longValue() : 0;
        return s;
    }

    public static Double readDoubleField(Map m, String key) {
        if (m == null) return null;
        return toDouble(m.get(key));
    }

    public static Double toDouble(Object o) {
        // Any Number subtype is converted with doubleValue; NaN and infinity become null, so
        // fields only ever hold finite values.
        if (o instanceof Number) {
            double v = ((Number) o).doubleValue();
            return Double.isFinite(v) ? v : null;
        }
        if (o instanceof String) {
            // Strings are trimmed first, e.g. " 12.5 " parses to 12.5; a blank or unparsable
            // string gives null.
            String s = ((String) o).trim();
            if (s.isEmpty()) return null;
            try {
                double v = Double.parseDouble(s);
                return Double.isFinite(v) ? v : null;
            } catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    public static Long toLong(Object o) {
        Double d = toDouble(o);
        // Math.round rounds halves upward, e.g. 2.5 gives 3; because the value passes through a
        // double, integers above 2^53 can lose precision.
        return d == null ? null : Math.round(d);
    }

    /** 转换为 Map；可空字段为 null 时不写入。 */
    @SuppressWarnings("unchecked")
    public Map toMap() {
        Map m = new LinkedHashMap<>();
        // date is left out when null, while hasData and asOf are always written.
        if (date != null) m.put("date", date);
        m.put("hasData", hasData);
        putIfPresent(m, "tradeBuyAu", tradeBuyAu);
        putIfPresent(m, "tradeSellAu", tradeSellAu);
        putIfPresent(m, "addLiquidityAu", addLiquidityAu);
        putIfPresent(m, "addLiquidityUsdt", addLiquidityUsdt);
        putIfPresent(m, "recycleAu", recycleAu);
        putIfPresent(m, "recycleUsdt", recycleUsdt);
        putIfPresent(m, "recycleSellAu", recycleSellAu);
        putIfPresent(m, "recycleSellUsdt", recycleSellUsdt);
        putIfPresent(m, "recycleBuyAu", recycleBuyAu);
        putIfPresent(m, "recycleBuyUsdt", recycleBuyUsdt);
        if (recycleSellCount != null) m.put("recycleSellCount", recycleSellCount);
        if (recycleBuyCount != null) m.put("recycleBuyCount", recycleBuyCount);
        if (recycleCount != null) m.put("recycleCount", recycleCount);
        putIfPresent(m, "removeAu", removeAu);
        putIfPresent(m, "removeUsdt", removeUsdt);
        putIfPresent(m, "usdtInBuy", usdtInBuy);
        putIfPresent(m, "usdtInAdd", usdtInAdd);
        putIfPresent(m, "usdtIn", usdtIn);
        putIfPresent(m, "usdtOutSell", usdtOutSell);
        putIfPresent(m, "usdtOutRemove", usdtOutRemove);
        putIfPresent(m, "usdtOut", usdtOut);
        putIfPresent(m, "usdtNet", usdtNet);
        putIfPresent(m, "usdtActual", usdtActual);
        putIfPresent(m, "usdtPct", usdtPct);
        if (usdtOk != null) m.put("usdtOk", usdtOk);
        if (archiveHeadGapBlocks != null) m.put("archiveHeadGapBlocks", archiveHeadGapBlocks);
        m.put("asOf", asOf);
        return m;
    }

    public static void putIfPresent(Map m, String key, Double value) {
        // Skips nulls, so fields that were absent stay absent when the map is read back by
        // fromMap.
        if (value != null) m.put(key, value);
    }
}
