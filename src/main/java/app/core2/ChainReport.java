/*
 * Parses a chain-report JSON body into public fields and row lists grouped by section: window,
 * totals, burn check, rewards, buyback, daily rows, address ratios, holders and vanguard daily
 * reconciliation. Each section is read only when its object or array is present. Missing numbers
 * become 0, or null for nullable columns, and missing text becomes "", so one malformed section
 * leaves defaults instead of failing the report. reconciledCount later works on the vanguard rows
 * and totals that parse fills in.
 */
package app.core2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 链上报告的结构化数据。解析放宽：取不到的字段各自留默认值，
 * 不让整份报告因为单个字段而解析失败。
 */
public final class ChainReport {
    /**
     * True only when parse found an object at the root. Otherwise every field keeps its
     * initializer.
     */
    public boolean loaded;

    // —— 生成与窗口 ——
    public String banner = "以下为链上推算的待验证数据，非官方口径";
    public String generated = "";
    public String windowFrom = "";
    public String windowTo = "";
    public String windowNote = "";
    public String flowFrom = "";
    public int windowDays;
    public int windowFiles;
    public int windowMb;
    public int poolDup;
    public int overlap;
    public int unionRows;
    public String caliber = "";

    // —— 窗口合计 ——
    public double sell;
    public double sellN;
    public double burn;
    public int burnN;
    public double burn26;
    public double poolReflect;
    public int poolReflectN;
    public double seriesA;
    public int aN;
    public double seriesB;
    public int bN;
    public double poolOut;
    public int poolOutN;
    public double reward;
    public double rewardToUsers;
    public double poolBurnOut;
    public int covDays;

    // —— 销毁核验 ——
    public double threePctOfSell;
    public double zeroInflow;
    public double zeroInflow26;
    public double share;

    // —— 奖励 ——
    public String formula = "";
    public String formula2 = "";
    public double rewardTotal;
    public double rewardTotalUsers;
    public double avgPerDay;
    public double avgPerDayUsers;
    public String rewardNote = "";

    // —— 回购可行性核验 ——
    public String verdict = "";
    public String summary = "";
    public String limits = "";
    public final List methods = new ArrayList<>();
    public final List numbers = new ArrayList<>();

    // —— 每日明细 ——
    public final List days = new ArrayList<>();

    // —— 地址比例 ——
    public final List ratios = new ArrayList<>();

    // —— 持有人 ——
    public double totalSupply;
    public double totalHolders;
    public final List holders = new ArrayList<>();

    // —— 先锋逐日对账 ——
    public String vanguardTitle = "";
    public String vanguardCaliber = "";
    public String vanguardNote = "";
    public String partialLabel = "";
    /**
     * Nullable so that an absent total is distinguishable from zero. reconciledCount treats null
     * as "no constraint" on that side.
     */
    public Double vanguardTotalIn;
    public Double vanguardTotalOut;
    public Double vanguardNetOut;
    public final List vanguardRows = new ArrayList<>();

    /** 口径是否为 gengfu。 */
    public static boolean isGengfu(String caliber) {
        // Case-sensitive exact match; null and every other value give false.
        return caliber != null && "gengfu".equals(caliber);
    }

    /** 宽松取数——字段缺失或读不出来给 0，字符串形式的数字也接受。 */
    public static double readNumber(Map m, String key) {
        Object v = m.get(key);
        // A numeric string such as "12.5" gives 12.5, while "abc" or a missing key gives 0.0. A
        // real 0 and an absent value therefore look the same to callers.
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof String) {
            try { return Double.parseDouble((String) v); } catch (Exception ignored) {}
        }
        return 0.0;
    }

    /** 可空数字：缺失、非数字或读不出来都给 null。 */
    public static Double readNullableNumber(Map m, String key) {
        Object v = m.get(key);
        // Same parsing as readNumber, but failure yields null so blank cells are not shown as 0.
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof String) {
            try { return Double.valueOf((String) v); } catch (Exception ignored) {}
        }
        return null;
    }

    /** null → 空列表：单个区块形状变了只让那一段为空，不连累整份报告。 */
    public static List orEmpty(List list) {
        // A non-null list is returned as is. For null, a new empty list is created on each call,
        // so loops over an absent array simply do nothing.
        return list == null ? new ArrayList() : list;
    }

    public static ChainReport parse(String body) {
        ChainReport r = new ChainReport();
        // Nothing here catches exceptions from Json.parse, so they propagate to the caller. Only a
        // non-object root is absorbed, and it returns an unloaded report.
        Map root = Json.asMap(Json.parse(body));
        if (root == null) return r;
        r.loaded = true;

        String banner = Json.asString(root.get("banner"));
        if (banner != null && !banner.isEmpty()) r.banner = banner;
        String generated = Json.asString(root.get("generated"));
        if (generated != null) r.generated = generated;

        Map window = Json.asMap(root.get("window"));
        if (window != null) {
            r.windowFrom = readText(window, "from");
            r.windowTo = readText(window, "to");
            // The cast truncates toward zero, so a days value of 12.9 is stored as 12. The same
            // holds for every int field below.
            r.windowDays = (int) readNumber(window, "days");
            r.windowFiles = (int) readNumber(window, "files");
            r.windowMb = (int) readNumber(window, "mb");
            r.flowFrom = readText(window, "flowFrom");
            r.windowNote = readText(window, "note");
            r.caliber = readText(window, "caliber");
            // Dedupe counts are nested inside window; if that object is absent, they stay 0 even
            // when window is present.
            Map dedupe = Json.asMap(window.get("dedupe"));
            if (dedupe != null) {
                r.poolDup = (int) readNumber(dedupe, "poolDup");
                r.overlap = (int) readNumber(dedupe, "overlap");
                r.unionRows = (int) readNumber(dedupe, "unionRows");
            }
        }

        Map totals = Json.asMap(root.get("totals"));
        if (totals != null) {
            r.sell = readNumber(totals, "sell");
            r.sellN = readNumber(totals, "sellN");
            r.burn = readNumber(totals, "burn");
            r.burnN = (int) readNumber(totals, "burnN");
            r.burn26 = readNumber(totals, "burn26");
            r.poolReflect = readNumber(totals, "poolReflect");
            r.poolReflectN = (int) readNumber(totals, "poolReflectN");
            // The JSON keys "a" and "b" (with "aN" and "bN") feed seriesA and seriesB.
            r.seriesA = readNumber(totals, "a");
            r.aN = (int) readNumber(totals, "aN");
            r.seriesB = readNumber(totals, "b");
            r.bN = (int) readNumber(totals, "bN");
            r.poolOut = readNumber(totals, "poolOut");
            r.poolOutN = (int) readNumber(totals, "poolOutN");
            r.reward = readNumber(totals, "reward");
            r.rewardToUsers = readNumber(totals, "rewardToUsers");
            r.poolBurnOut = readNumber(totals, "poolBurnOut");
            r.covDays = (int) readNumber(totals, "covDays");
        }

        Map burnCheck = Json.asMap(root.get("burnCheck"));
        if (burnCheck != null) {
            r.threePctOfSell = readNumber(burnCheck, "threePctOfSell");
            r.zeroInflow = readNumber(burnCheck, "zeroInflow");
            r.zeroInflow26 = readNumber(burnCheck, "zeroInflow26");
            r.share = readNumber(burnCheck, "share");
        }

        Map rewards = Json.asMap(root.get("rewards"));
        if (rewards != null) {
            r.formula = readText(rewards, "formula");
            r.formula2 = readText(rewards, "formula2");
            r.rewardTotal = readNumber(rewards, "total");
            r.rewardTotalUsers = readNumber(rewards, "totalUsers");
            r.avgPerDay = readNumber(rewards, "avgPerDay");
            r.avgPerDayUsers = readNumber(rewards, "avgPerDayUsers");
            r.rewardNote = readText(rewards, "note");
        }

        Map buyback = Json.asMap(root.get("buyback"));
        if (buyback != null) {
            r.verdict = readText(buyback, "verdict");
            r.summary = readText(buyback, "summary");
            r.limits = readText(buyback, "limits");
            // Entries go in exactly as Json.asString returns them, without the "" fallback that
            // readText applies.
            for (Object o : orEmpty(Json.asList(buyback.get("methods")))) {
                r.methods.add(Json.asString(o));
            }
            for (Object o : orEmpty(Json.asList(buyback.get("numbers")))) {
                Map m = Json.asMap(o);
                // Entries that are not objects are skipped silently, here and in the row loops
                // below.
                if (m == null) continue;
                KeyValue kv = new KeyValue();
                kv.key = readText(m, "k");
                kv.value = readText(m, "v");
                r.numbers.add(kv);
            }
        }

        for (Object o : orEmpty(Json.asList(root.get("days")))) {
            Map m = Json.asMap(o);
            if (m == null) continue;
            DailyRow d = new DailyRow();
            d.date = readText(m, "d");
            d.sell = readNumber(m, "sell");
            d.sellN = (int) readNumber(m, "sellN");
            // 可空列：读不出来给 null，不退成 0。
            d.burn = readNullableNumber(m, "burn");
            d.burnN = (int) readNumber(m, "burnN");
            d.burnSrc = readText(m, "burnSrc");
            d.reflect = readNullableNumber(m, "reflect");
            d.reflectN = (int) readNumber(m, "reflectN");
            d.poolOut = readNullableNumber(m, "poolOut");
            d.poolOutN = (int) readNumber(m, "poolOutN");
            d.reward = readNullableNumber(m, "reward");
            d.rewardToUsers = readNullableNumber(m, "rewardToUsers");
            d.seriesA = readNullableNumber(m, "a");
            d.seriesB = readNullableNumber(m, "b");
            r.days.add(d);
        }

        for (Object o : orEmpty(Json.asList(root.get("ratios")))) {
            Map m = Json.asMap(o);
            if (m == null) continue;
            RatioRow row = new RatioRow();
            row.name = readText(m, "name");
            row.amount = readNumber(m, "amount");
            // The count comes from key "n" and is truncated to int.
            row.count = (int) readNumber(m, "n");
            row.pct = readNumber(m, "pct");
            row.plan = readNumber(m, "plan");
            row.reach = readNumber(m, "reach");
            row.planLabel = readText(m, "planLabel");
            row.method = readText(m, "method");
            Map active = Json.asMap(m.get("active"));
            // When active is absent, activeFrom and activeTo stay null rather than "", activePct
            // stays null and activeCount stays 0.
            if (active != null) {
                row.activeFrom = readText(active, "from");
                row.activeTo = readText(active, "to");
                row.activePct = readNullableNumber(active, "pct");
                row.activeCount = (int) readNumber(active, "n");
            }
            r.ratios.add(row);
        }

        Map holders = Json.asMap(root.get("holders"));
        if (holders != null) {
            r.totalSupply = readNumber(holders, "totalSupply");
            r.totalHolders = readNumber(holders, "totalHolders");
            for (Object o : orEmpty(Json.asList(holders.get("list")))) {
                Map m = Json.asMap(o);
                if (m == null) continue;
                HolderRow h = new HolderRow();
                h.address = readText(m, "addr");
                h.balance = readNumber(m, "bal");
                h.pct = readNumber(m, "pct");
                h.label = readText(m, "label");
                if (h.label == null) h.label = "";
                r.holders.add(h);
            }
        }

        Map vanguard = Json.asMap(root.get("vanguardDaily"));
        if (vanguard != null) {
            r.vanguardTitle = readText(vanguard, "title");
            r.vanguardCaliber = readText(vanguard, "caliber");
            r.vanguardNote = readText(vanguard, "note");
            r.partialLabel = readText(vanguard, "partialLabel");
            Map vt = Json.asMap(vanguard.get("totals"));
            if (vt != null) {
                r.vanguardTotalIn = readNullableNumber(vt, "in");
                r.vanguardTotalOut = readNullableNumber(vt, "out");
                r.vanguardNetOut = readNullableNumber(vt, "netOut");
            }
            for (Object o : orEmpty(Json.asList(vanguard.get("rows")))) {
                Map m = Json.asMap(o);
                if (m == null) continue;
                VanguardRow row = new VanguardRow();
                row.date = readText(m, "d");
                row.open = readNullableNumber(m, "open");
                row.in = readNullableNumber(m, "in");
                row.out = readNullableNumber(m, "out");
                row.netOut = readNullableNumber(m, "netOut");
                row.close = readNullableNumber(m, "close");
                row.diff = readNullableNumber(m, "diff");
                // Only a JSON boolean true marks the row partial; the string "true" or a missing
                // key gives false.
                row.partial = Boolean.TRUE.equals(m.get("partial"));
                r.vanguardRows.add(row);
            }
        }
        return r;
    }

    /** 防御式取串字段——缺省给空串。 */
    public static String readText(Map m, String key) {
        // Missing or non-string values give "", so text fields filled through this never hold
        // null.
        String s = Json.asString(m.get(key));
        return s == null ? "" : s;
    }

    /**
     * 先锋逐日对账：从首行起逐日累计流入/流出，返回与合计对上的最长前缀行数；
     * 没有任何前缀对上（或没有合计）时返回全部行数。
     */
    public int reconciledCount() {
        // Rounds each day's in and out and sums them from the first row. okDays keeps the longest
        // prefix whose running sums fall within tolerance of every non-null total. For example,
        // with totals in=300 and out=100 and rows (100,40), (100,30), (100,30): day 1 is 200 off
        // (tolerance 2), day 2 is 100 off (tolerance 3), and day 3 matches exactly (tolerance 4),
        // so the result is 3.
        if (vanguardRows.isEmpty()) return 0;
        // When both totals are absent there is nothing to reconcile against, so every row counts.
        if (vanguardTotalIn == null && vanguardTotalOut == null) return vanguardRows.size();
        long accIn = 0, accOut = 0;
        int okDays = 0;
        for (int i = 0; i < vanguardRows.size(); i++) {
            VanguardRow d = (VanguardRow) vanguardRows.get(i);
            // The first row missing in or out ends the walk, so later rows never extend the
            // prefix.
            if (d.in == null || d.out == null) break;
            accIn += Math.round(d.in);
            accOut += Math.round(d.out);
            int day = i + 1;
            double tolerance = day + 1; // 逐日取整累计的容差，随天数放宽
            boolean pinIn = vanguardTotalIn == null || Math.abs(accIn - vanguardTotalIn) <= tolerance;
            boolean pinOut = vanguardTotalOut == null || Math.abs(accOut - vanguardTotalOut) <= tolerance;
            if (pinIn && pinOut) okDays = day;
            // A null total counts as already exceeded on that side, so the early stop then depends
            // only on the other side going past its total plus tolerance.
            boolean overIn = vanguardTotalIn == null || accIn > vanguardTotalIn + tolerance;
            boolean overOut = vanguardTotalOut == null || accOut > vanguardTotalOut + tolerance;
            if (overIn && overOut) break;
        }
        // Zero matched days falls back to the full row count, so 0 is returned only when there are
        // no rows.
        return okDays > 0 ? okDays : vanguardRows.size();
    }

    /**
     * Every amount is a nullable Double, so a missing cell stays distinct from a zero.
     */
    public static final class VanguardRow {
        public String date;
        public Double open;
        public Double in;
        public Double out;
        public Double netOut;
        public Double close;
        public Double diff;
        public boolean partial;
    }

    /**
     * The sell and count columns are primitives that read 0 when missing, while the other amounts
     * are nullable and stay null when unreadable.
     */
    public static final class DailyRow {
        public String date;
        public double sell;
        public int sellN;
        public Double burn;
        public int burnN;
        public String burnSrc;
        public Double reflect;
        public int reflectN;
        public Double poolOut;
        public int poolOutN;
        public Double reward;
        public Double rewardToUsers;
        public Double seriesA;
        public Double seriesB;
    }

    public static final class RatioRow {
        public String name;
        public double amount;
        public int count;
        public double pct;
        public double plan;
        public double reach;
        public String planLabel;
        public String method;
        public String activeFrom;
        public String activeTo;
        public Double activePct;
        public int activeCount;
    }

    /**
     * Read from keys "addr", "bal", "pct" and "label" of each holders.list entry.
     */
    public static final class HolderRow {
        public String address;
        public double balance;
        public double pct;
        public String label;
    }

    /**
     * Filled from the "k" and "v" keys of buyback.numbers entries, both defaulting to "".
     */
    public static final class KeyValue {
        public String key;
        public String value;
    }
}
