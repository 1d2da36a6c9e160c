/*
 * Holds one round of token and pool state decoded from a JSON-style map, and turns it back into a
 * map. parse reads every raw value through readLong, readAmount, readBoolean and readCount, and
 * none of these throw. An unparsable value becomes 0 or false, its key goes into problemKeys and a
 * description into parseProblems. After all reads, applyReadFlags lowers the read-status flags
 * tied to those keys, so a placeholder zero is never reported as read. computeRatios then derives
 * the double-valued price and percentages. Flow entries become TransferFlow views, and mergeFlows
 * joins lists of them without duplicates.
 */
package app.core2;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class TokenSnapshot {

    /**
     * Fixed-point unit of 10^18 used by parseAu; amount fields hold whole units times this value,
     * so 1.5 tokens is stored as 1500000000000000000.
     */
    public static final BigInteger AU_SCALE = BigInteger.TEN.pow(18);

    /** 整数金额在这道门槛及以下才按 1e18 定点数处理 */
    public static final BigInteger SCALE_THRESHOLD = BigInteger.TEN.pow(15);

    // ==================== 原始链上值（全部 BigInteger） ====================

    public long timestamp;
    public long bscBlock;
    public long bscBlockTime;
    /** BSC 读取端点 */
    public String reportNote = "";
    public long pscBlock;
    public long extraTime;
    /** PSC 读取端点 */
    public String statusText = "";
    /** PSC 块高已读到（0 也照样显示） */
    public boolean hasHistory;
    /** 本轮读取失败项的描述 */
    public final List<String> warnings = new ArrayList<>();
    /** 角色授予/撤销事件 "GRANT|地址|交易" */
    public final List<String> errors = new ArrayList<>();
    public BigInteger totalSupply = BigInteger.ZERO;
    public BigInteger burnedSupply = BigInteger.ZERO;
    public BigInteger maxSupply = BigInteger.ZERO;
    public BigInteger burnLimit = BigInteger.ZERO;
    public boolean paused;

    public BigInteger reserveAu = BigInteger.ZERO;
    public BigInteger reserveUsdt = BigInteger.ZERO;
    public BigInteger stakePoolAu = BigInteger.ZERO;
    public BigInteger stakeTotalStaked = BigInteger.ZERO;
    public BigInteger stakeOrderCount = BigInteger.ZERO;
    public BigInteger vanguardAu = BigInteger.ZERO;
    public BigInteger treasuryAu = BigInteger.ZERO;

    public BigInteger auBalance = BigInteger.ZERO;

    public BigInteger icoPrice = BigInteger.ZERO;
    public BigInteger icoSold = BigInteger.ZERO;
    public BigInteger icoTotal = BigInteger.ZERO;

    public BigInteger speakerCount = BigInteger.ZERO;
    public BigInteger studioCount = BigInteger.ZERO;
    public boolean speakerReadOk;
    public boolean studioReadOk;

    public boolean hotWalletIsOperator;
    public boolean deployerIsOperator;
    public boolean newWalletIsOperator;
    public boolean structureReadOk;

    public boolean roleReadOk;
    public boolean stakeReadOk;
    public boolean vanguardReadOk;
    public boolean treasuryReadOk;
    public boolean reserveReadOk;

    public boolean pausedReadOk;
    /** supply/burnedSupply/maxSupply/burnLimit 四总量是否全部读成功 */
    public boolean supplyReadOk;
    public boolean orderCountReadOk;
    /** ICO price/sold/total 是否全部读成功 */
    public boolean icoReadOk;
    public boolean deadReadOk;
    public boolean multisigIsOperator;
    public boolean whitelistAIsOperator;
    public boolean whitelistBIsOperator;
    public boolean tokenPausedRoleKnown;
    public boolean vanguardLocked;
    public boolean stakeLocked;
    /** 为空时是 null */
    public String vanguardOperator;

    /**
     * Filled by parse from the flows array; entries that are not maps, or whose parsing throws,
     * are counted in skippedFlowCount instead of being added.
     */
    public final List<TransferFlow> flows = new ArrayList<>();
    /** 本轮读取失败的项名 */
    public final List<String> pendingFlows = new ArrayList<>();

    /**
     * 本轮数据的解析问题记录：读到了但不是可解析的值时，不能静默当 0，
     * 在这里记下描述，并就地把字段置为 0。
     */
    public final List<String> parseProblems = new ArrayList<>();
    /** 解析出问题的键名，用来把对应的读状态位降为 false */
    public final java.util.Set<String> problemKeys = new java.util.LinkedHashSet<>();
    /** 被丢弃的 flows[] 条数 */
    public int skippedFlowCount;

    /**
     * Derived values written only by computeRatios; toMap does not serialize them, so every parse
     * recomputes them from the amounts.
     */
    public double price;
    public double reserveValueUsd;
    public double burnedPercent;
    public double allocatedPercent;
    public double icoPriceValue;
    public double burnedAu;
    public PoolDailyStats poolFlows;
    /** 整轮采集失败（连不上任何节点） */
    public boolean scanFailed;

    public static TokenSnapshot parse(Map root) {
        TokenSnapshot s = new TokenSnapshot();
        // Problems from an earlier round, as written by toMap, are carried over first, so new
        // problems from this parse append after them; null or empty entries are dropped.
        readTexts(root.get("parseProblems"), s.parseProblems);
        readTexts(root.get("warnings"), s.warnings);
        readTexts(root.get("errors"), s.errors);
        readTexts(root.get("pendingFlows"), s.pendingFlows);
        // A non-numeric flowSkipped is ignored and the count starts at 0; flows skipped below are
        // added on top of the carried count.
        Object skipped = root.get("flowSkipped");
        if (skipped instanceof Number) s.skippedFlowCount = ((Number) skipped).intValue();

        s.timestamp = s.readLong(root, "ts");
        s.bscBlock = s.readLong(root, "bscBlock");
        s.bscBlockTime = s.readLong(root, "bscBlockTime");
        s.pscBlock = s.readLong(root, "pscBlock");
        s.hasHistory = s.readBoolean(root, "hasHistory");
        // The server and stored maps keep the key dexFlowsReadOk; true there means this round failed.
        s.scanFailed = s.readBoolean(root, "dexFlowsReadOk");
        String bscRpc = Json.asString(root.get("reportNote"));
        if (bscRpc != null) s.reportNote = bscRpc;
        String pscRpc = Json.asString(root.get("statusText"));
        if (pscRpc != null) s.statusText = pscRpc;

        // Amounts go through parseAu, so a small plain integer such as 5 becomes 5 times 10^18,
        // while an integer above 10^15 is kept as it is.
        s.totalSupply = s.readAmount(root, "totalSupply");
        s.burnedSupply = s.readAmount(root, "burnedSupply");
        s.maxSupply = s.readAmount(root, "maxSupply");
        s.burnLimit = s.readAmount(root, "burnLimit");
        s.paused = s.readBoolean(root, "paused");

        s.reserveAu = s.readAmount(root, "reserveAu");
        s.reserveUsdt = s.readAmount(root, "reserveUsdt");
        s.stakePoolAu = s.readAmount(root, "stakePoolAu");
        s.stakeTotalStaked = s.readAmount(root, "stakeTotalStaked");
        // Counts use readCount, not parseAu, so they are never scaled: 12 stays 12.
        s.stakeOrderCount = s.readCount(root, "stakeOrderCount");
        s.vanguardAu = s.readAmount(root, "vanguardAu");
        s.treasuryAu = s.readAmount(root, "treasuryAu");

        s.icoPrice = s.readAmount(root, "icoPrice");
        s.icoSold = s.readAmount(root, "icoSold");
        s.icoTotal = s.readAmount(root, "icoTotal");

        s.speakerCount = s.readCount(root, "speakerCount");
        s.studioCount = s.readCount(root, "studioCount");
        s.speakerReadOk = s.readBoolean(root, "speakerReadOk");
        s.studioReadOk = s.readBoolean(root, "studioReadOk");

        s.hotWalletIsOperator = s.readBoolean(root, "hotWalletIsOperator");
        s.deployerIsOperator = s.readBoolean(root, "deployerIsOperator");
        s.newWalletIsOperator = s.readBoolean(root, "newWalletIsOperator");
        s.structureReadOk = s.readBoolean(root, "structureReadOk");
        s.roleReadOk = s.readBoolean(root, "roleReadOk");
        s.stakeReadOk = s.readBoolean(root, "stakeReadOk");
        s.vanguardReadOk = s.readBoolean(root, "vanguardReadOk");
        s.treasuryReadOk = s.readBoolean(root, "treasuryReadOk");
        s.reserveReadOk = s.readBoolean(root, "reserveReadOk");
        s.pausedReadOk = s.readBoolean(root, "pausedReadOk");
        s.supplyReadOk = s.readBoolean(root, "supplyReadOk");
        s.orderCountReadOk = s.readBoolean(root, "orderCountReadOk");
        s.icoReadOk = s.readBoolean(root, "icoReadOk");
        s.deadReadOk = s.readBoolean(root, "deadReadOk");

        s.multisigIsOperator = s.readBoolean(root, "multisigIsOperator");
        s.whitelistAIsOperator = s.readBoolean(root, "whitelistAIsOperator");
        s.whitelistBIsOperator = s.readBoolean(root, "whitelistBIsOperator");
        s.tokenPausedRoleKnown = s.readBoolean(root, "tokenPausedRoleKnown");
        s.vanguardLocked = s.readBoolean(root, "vanguardLocked");
        s.stakeLocked = s.readBoolean(root, "stakeLocked");
        // An empty operator string is turned into null, so toMap leaves the key out entirely.
        String operator = Json.asString(root.get("vanguardOperator"));
        s.vanguardOperator = (null != operator && !operator.isEmpty()) ? operator : null;

        List flowList = Json.asList(root.get("flows"));
        if (flowList != null) {
            for (Object item : flowList) {
                Map flowMap = Json.asMap(item);
                if (null == flowMap) { s.skippedFlowCount++; continue; }
                try {
                    s.flows.add(TransferFlow.fromMap(flowMap, s.parseProblems));
                } catch (Throwable poison) {
                    // 兜底：一条字段形态意外的流水整条丢弃并记描述，不让坏流水吞掉整轮 parse
                    s.skippedFlowCount++;
                    s.parseProblems.add("flows[] 一条流水结构损坏被丢弃（" + poison + "）");
                }
            }
        }
        try {
            s.poolFlows = PoolDailyStats.fromMap(Json.asMap(root.get("poolFlows")));
        } catch (Throwable poison) {
            // 日报解析失败只丢日报，不连坐整轮 parse
            s.poolFlows = null;
            s.parseProblems.add("poolFlows 解析失败被丢弃（" + poison + "）");
        }
        // Must run after every read above, because it only sees the keys those reads put into
        // problemKeys, and after the flag reads, whose values it overrides.
        s.applyReadFlags();
        // Runs last so the ratios use the final amounts; placeholder zeros give 0 ratios rather
        // than a division by zero.
        s.computeRatios();
        return s;
    }

    /** 文本列表：非列表忽略，null 与空串丢弃。 */
    public static void readTexts(Object raw, List<String> out) {
        List list = Json.asList(raw);
        if (list == null) return;
        for (Object key : list) {
            String text = Json.asString(key);
            if (text != null && !text.isEmpty()) out.add(text);
        }
    }

    /** 按 dedupKey 去重，把 incoming 中新的流水追加到 target，返回新增条数 */
    public static int mergeFlows(List<TransferFlow> target, List<TransferFlow> incoming) {
        // Keys of the existing target entries are collected first. An incoming flow that matches
        // an existing entry, or an earlier incoming one, is skipped, and nulls are skipped on both
        // sides. Null lists or an empty incoming list return 0 and change nothing.
        int added = 0;
        if (target != null && incoming != null && !incoming.isEmpty()) {
            // Merging a list into itself adds nothing; returning here also avoids appending to a
            // list while iterating over it.
            if (target == incoming) return 0;
            HashSet<String> seen = new HashSet<>();
            for (TransferFlow flow : target) {
                if (flow != null) seen.add(flow.dedupKey());
            }
            for (TransferFlow flow : incoming) {
                if (flow == null || !seen.add(flow.dedupKey())) continue;
                target.add(flow);
                added++;
            }
        }
        return added;
    }

    /** 任一键在本轮解析中出过问题即为 true */
    public final boolean anyProblem(String... keys) {
        // With no keys passed it returns false.
        for (String key : keys) if (problemKeys.contains(key)) return true;
        return false;
    }

    /** 把解析出问题的字段所属的读状态位降为 false。 */
    public void applyReadFlags() {
        // Flags only move from true to false here; a flag already false from the input stays
        // false. One key can feed several flags: a bad stakePoolAu lowers both stakeReadOk and
        // structureReadOk.
        if (problemKeys.isEmpty()) return;
        if (anyProblem("totalSupply", "burnedSupply", "maxSupply", "burnLimit")) supplyReadOk = false;
        if (anyProblem("reserveAu", "reserveUsdt")) reserveReadOk = false;
        if (anyProblem("stakePoolAu", "stakeTotalStaked")) stakeReadOk = false;
        if (anyProblem("stakeOrderCount")) orderCountReadOk = false;
        if (anyProblem("vanguardAu")) vanguardReadOk = false;
        if (anyProblem("treasuryAu")) treasuryReadOk = false;
        if (anyProblem("paused")) pausedReadOk = false;
        if (anyProblem("icoPrice", "icoSold", "icoTotal")) icoReadOk = false;
        if (anyProblem("speakerCount")) speakerReadOk = false;
        if (anyProblem("studioCount")) studioReadOk = false;
        // The structure flag depends on the three allocation amounts, so it overlaps with the
        // stake, vanguard and treasury flags above.
        if (anyProblem("stakePoolAu", "vanguardAu", "treasuryAu")) structureReadOk = false;
        // A bad value in any role or lock boolean lowers roleReadOk for the whole group.
        if (anyProblem("hotWalletIsOperator", "deployerIsOperator", "newWalletIsOperator",
                "multisigIsOperator", "whitelistAIsOperator", "whitelistBIsOperator",
                "tokenPausedRoleKnown", "vanguardLocked", "stakeLocked")) roleReadOk = false;
    }

    public boolean hasPendingFlows() { return !pendingFlows.isEmpty(); }

    /** 有 BSC 块高且总量为正才算一份有效数据。 */
    public boolean isChainSynced() { return bscBlock > 0 && totalSupply.signum() > 0; }

    /** 单项长整读：解析不了记描述并按 0 占位，不抛异常。 */
    public long readLong(Map root, String key) {
        // Numbers are taken with longValue, so a numeric 3.7 becomes 3 with no problem entry,
        // while the text "3.7" fails Long.parseLong and is recorded.
        Object raw = root.get(key);
        if (null == raw) return 0;
        if (raw instanceof Number) return ((Number) raw).longValue();
        String text = Json.asString(raw).trim();
        // Blank text counts as missing and returns 0 without recording a problem.
        if (text.isEmpty()) return 0;
        try {
            return Long.parseLong(text);
        } catch (RuntimeException e) {
            problemKeys.add(key);
            parseProblems.add(key + "=\"" + text + "\" 不是可解析的整数（按 0 占位）");
            return 0;
        }
    }

    /**
     * Covers only the four balance reads; the supply, ico, paused and role flags are not part of
     * this check.
     */
    public boolean allReadsOk() { return stakeReadOk && vanguardReadOk && treasuryReadOk && reserveReadOk; }

    /** 金额读：缺失按 0；存在但不可解析时记描述和问题键，按 0 占位。 */
    public BigInteger readAmount(Map root, String key) {
        // A missing key returns 0 silently. Only a present value that parseAu rejects, such as
        // "1e18" or "abc", goes into problemKeys so that applyReadFlags can lower the matching
        // flag.
        Object raw = root.get(key);
        if (null == raw) return BigInteger.ZERO;
        BigInteger parsed = parseAu(Json.asString(raw));
        if (null == parsed) {
            problemKeys.add(key);
            parseProblems.add(key + "=\"" + Json.asString(raw) + "\" 不是可解析的金额（按 0 占位，且读状态置为「未读到」—— 0 不会被当成真值）");
            return BigInteger.ZERO;
        }
        return parsed;
    }

    public boolean readBoolean(Map root, String key) {
        Object raw = root.get(key);
        // Text is compared after trimming and lowercasing: "TRUE" and "1" give true, while
        // "false", "0" and blank give false without a problem. Anything else, such as "yes", is
        // recorded.
        if (raw instanceof Boolean) return (Boolean) raw;
        if (null == raw) return false;
        String text = Json.asString(raw).trim().toLowerCase(Locale.ROOT);
        if (text.equals("true") || text.equals("1")) return true;
        if (text.equals("false") || text.equals("0") || text.isEmpty()) return false;
        // 其余形态：按 false 占位并记描述
        problemKeys.add(key);
        parseProblems.add(key + "=\"" + Json.asString(raw) + "\" 不是可解析的布尔（按 false 占位）");
        return false;
    }

    /** 计数读：截掉小数点后的部分；解析不了记描述和问题键，按 0 占位。 */
    public BigInteger readCount(Map root, String key) {
        Object raw = root.get(key);
        if (null == raw) return BigInteger.ZERO;
        String s = Json.asString(raw).trim();
        if (s.isEmpty()) return BigInteger.ZERO;
        // Digits after the first dot are dropped before parsing, so "12.9" gives 12. For ".5" the
        // head is empty, BigInteger rejects it, and the value is recorded as a problem.
        int dot = s.indexOf('.');
        String head = (dot >= 0) ? s.substring(0, dot) : s;
        try {
            return new BigInteger(head);
        } catch (RuntimeException e) {
            problemKeys.add(key);
            parseProblems.add(key + "=\"" + Json.asString(raw) + "\" 不是可解析的计数（按 0 占位，且读状态置为「未读到」）");
            return BigInteger.ZERO;
        }
    }

    /** 原始数 → 18 位定点 BigInteger；解析不了返 null */
    public static BigInteger parseAu(String raw) {
        if (null == raw) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        // The sign is stripped first and reapplied at the end, so the threshold check below
        // compares magnitudes.
        boolean negative = s.startsWith("-");
        if (negative) s = s.substring(1);
        // 科学计数形式不支持
        if (Math.max(s.indexOf('e'), s.indexOf('E')) >= 0) return null;
        int dot = s.indexOf('.');
        try {
            if (dot < 0) {
                if (s.isEmpty()) return null;
                BigInteger whole = new BigInteger(s);
                // Plain integers at or below 10^15 are taken as whole tokens and scaled, so "5"
                // gives 5 times 10^18. Larger ones are taken as already scaled, so
                // "2000000000000000000" stays unchanged.
                BigInteger val = whole.abs().compareTo(SCALE_THRESHOLD) <= 0 ? whole.multiply(AU_SCALE) : whole;
                return negative ? val.negate() : val;
            }
            // With a dot the value is always scaled, whatever its size. For "1.5" the digits "1"
            // and "5" are joined and padded with seventeen zeros, giving 1500000000000000000. An
            // empty whole part, as in ".25", is read as 0.
            String whole = s.substring(0, dot);
            String frac = s.substring(dot + 1);
            for (int i = 0; i < frac.length(); i++) {
                // Only the fraction is checked digit by digit; a bad character in the whole part
                // makes BigInteger throw, which the catch below also turns into null.
                if (!Character.isDigit(frac.charAt(i))) return null;
            }
            // Digits past the eighteenth are cut, not rounded.
            if (frac.length() > 18) frac = frac.substring(0, 18);
            StringBuilder scaled = new StringBuilder(whole.isEmpty() ? "0" : whole).append(frac);
            for (int i = frac.length(); i < 18; i++) scaled.append('0');
            BigInteger val = new BigInteger(scaled.toString());
            return negative ? val.negate() : val;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** 派生比例。 */
    public void computeRatios() {
        // Both reserves are converted at 18 decimals. If they come out as 2000 tokens and 1000
        // USDT, price is 0.5 per token and reserveValueUsd is 2000. A zero token reserve leaves
        // price at 0.
        double reserveAuValue = HexWordUtils.toScaledDouble(reserveAu, 18);
        double reserveUsdtValue = HexWordUtils.toScaledDouble(reserveUsdt, 18);
        this.price = (reserveAuValue > 0) ? (reserveUsdtValue / reserveAuValue) : 0;
        // 储备池总值按 USDT 一侧的两倍估算
        this.reserveValueUsd = reserveUsdtValue * 2.0;
        double maxAuValue = HexWordUtils.toScaledDouble(maxSupply, 18);
        double burnedAuValue = HexWordUtils.toScaledDouble(burnedSupply, 18);
        this.burnedAu = burnedAuValue;
        // Burned share of maxSupply in percent; a zero maxSupply gives 0.
        this.burnedPercent = (maxAuValue > 0) ? (burnedAuValue / maxAuValue * 100.0) : 0;
        double totalSupplyAu = HexWordUtils.toScaledDouble(totalSupply, 18);
        // Counts the stake pool, vanguard, treasury and reserve token balances against
        // totalSupply; the result can exceed 100 when they sum above supply.
        double allocAu = HexWordUtils.toScaledDouble(stakePoolAu, 18)
                + HexWordUtils.toScaledDouble(vanguardAu, 18)
                + HexWordUtils.toScaledDouble(treasuryAu, 18)
                + reserveAuValue;
        this.allocatedPercent = (totalSupplyAu > 0) ? (allocAu / totalSupplyAu * 100.0) : 0;
        this.icoPriceValue = HexWordUtils.toScaledDouble(icoPrice, 18);
    }

    public Map<String, Object> toMap() {
        // Insertion order is kept. Amounts are written as decimals with 18 places, which parseAu
        // reads back unchanged, and the problem list is copied so that later additions to
        // parseProblems do not show in the returned map. Flows, problemKeys and the derived
        // doubles are left out; poolFlows and vanguardOperator appear only when non-null.
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("ts", timestamp);
        stats.put("bscBlock", bscBlock);
        stats.put("bscBlockTime", bscBlockTime);
        stats.put("pscBlock", pscBlock);
        stats.put("hasHistory", hasHistory);
        stats.put("dexFlowsReadOk", scanFailed);
        stats.put("reportNote", reportNote);
        stats.put("statusText", statusText);
        stats.put("totalSupply", auText(totalSupply));
        stats.put("burnedSupply", auText(burnedSupply));
        stats.put("maxSupply", auText(maxSupply));
        stats.put("burnLimit", auText(burnLimit));
        stats.put("paused", paused);
        stats.put("reserveAu", auText(reserveAu));
        stats.put("reserveUsdt", auText(reserveUsdt));
        stats.put("stakePoolAu", auText(stakePoolAu));
        stats.put("stakeTotalStaked", auText(stakeTotalStaked));
        stats.put("stakeOrderCount", stakeOrderCount.toString());
        stats.put("vanguardAu", auText(vanguardAu));
        stats.put("treasuryAu", auText(treasuryAu));
        stats.put("icoPrice", auText(icoPrice));
        stats.put("icoSold", auText(icoSold));
        stats.put("icoTotal", auText(icoTotal));
        stats.put("speakerCount", speakerCount.toString());
        stats.put("studioCount", studioCount.toString());
        stats.put("speakerReadOk", speakerReadOk);
        stats.put("studioReadOk", studioReadOk);
        stats.put("structureReadOk", structureReadOk);
        stats.put("roleReadOk", roleReadOk);
        stats.put("stakeReadOk", stakeReadOk);
        stats.put("vanguardReadOk", vanguardReadOk);
        stats.put("treasuryReadOk", treasuryReadOk);
        stats.put("reserveReadOk", reserveReadOk);
        stats.put("pausedReadOk", pausedReadOk);
        stats.put("supplyReadOk", supplyReadOk);
        stats.put("orderCountReadOk", orderCountReadOk);
        stats.put("icoReadOk", icoReadOk);
        stats.put("deadReadOk", deadReadOk);
        stats.put("tokenPausedRoleKnown", tokenPausedRoleKnown);
        stats.put("vanguardLocked", vanguardLocked);
        stats.put("stakeLocked", stakeLocked);
        if (null != vanguardOperator) stats.put("vanguardOperator", vanguardOperator);
        stats.put("multisigIsOperator", multisigIsOperator);
        stats.put("whitelistAIsOperator", whitelistAIsOperator);
        stats.put("whitelistBIsOperator", whitelistBIsOperator);
        stats.put("hotWalletIsOperator", hotWalletIsOperator);
        stats.put("deployerIsOperator", deployerIsOperator);
        stats.put("newWalletIsOperator", newWalletIsOperator);
        stats.put("parseProblems", new ArrayList<>(parseProblems));
        stats.put("warnings", new ArrayList<>(warnings));
        stats.put("errors", new ArrayList<>(errors));
        stats.put("pendingFlows", new ArrayList<>(pendingFlows));
        stats.put("flowSkipped", skippedFlowCount);
        PoolDailyStats fs = poolFlows;
        if (null != fs) stats.put("poolFlows", fs.toMap());
        return stats;
    }

    /** 金额写成 18 位小数的文本：parseAu 不会把小额再乘一次 1e18。 */
    private static String auText(BigInteger amount) {
        return new BigDecimal(amount, 18).toPlainString();
    }

    /** 按当前价格把 token 数量折成 USD。 */
    public double toUsdValue(BigInteger auAmount) {
        // Depends on the price set by computeRatios; before that runs, or with an empty token
        // reserve, it returns 0 for any amount.
        return HexWordUtils.toScaledDouble(auAmount, 18) * this.price;
    }

    /**
     * One transfer entry: amountWei keeps full integer precision, while amountAu is a separate
     * double read from the au field.
     */
    public static final class TransferFlow {
        public String txHash;
        public long block;
        public long time;
        public String from;
        public String to;
        public BigInteger amountWei;
        public double amountAu;
        /** 金额字段是否可信；false 时 amountWei 是占位 0。 */
        public boolean amountOk = true;
        public String kind;
        public String note = "";
        /** LIQ_ADD / LIQ_REMOVE 同笔的 USDT（wei）；usdtKnown 为 false 时未下发。 */
        public BigInteger usdtAmount = BigInteger.ZERO;
        public boolean usdtKnown;

        /** 一条流水视图。amount 按 wei 保留精度进 BigInteger。 */
        @SuppressWarnings("unchecked")
        public static TransferFlow fromMap(Map map, List<String> problems) {
            TransferFlow item = new TransferFlow();
            item.txHash = Json.asString(map.get("tx"));
            // block and time count only when given as numbers; a string such as "12" leaves 0.
            item.block = Json.getPath(map, "block") instanceof Number ? ((Number) Json.getPath(map, "block")).longValue() : 0L;
            item.time = Json.getPath(map, "time") instanceof Number ? ((Number) Json.getPath(map, "time")).longValue() : 0L;
            item.from = Json.asString(map.get("from"));
            item.to = Json.asString(map.get("to"));
            // amount 不是整数时按「未读到」处理，流水本身保留
            item.amountWei = BigInteger.ZERO;
            String rawAmount = Json.asString(map.get("amount"));
            if (null != rawAmount && !rawAmount.isEmpty()) {
                try {
                    // Text is trimmed before parsing; a decimal such as "1.5" fails here and
                    // clears amountOk.
                    item.amountWei = new BigInteger(rawAmount.trim());
                } catch (NumberFormatException e) {
                    item.amountWei = BigInteger.ZERO;
                    item.amountOk = false;
                    if (null != problems) problems.add("flows[].amount=\"" + rawAmount + "\" 不是整数"
                            + (null == item.txHash ? "" : "（tx " + item.txHash + "）")
                            + " —— 该条流水的 wei 金额按「未读到」处理（流水本身保留，用 au 判定）");
                }
            }
            item.amountAu = Json.getPath(map, "au") instanceof Number ? ((Number) Json.getPath(map, "au")).doubleValue() : 0.0;
            Object amountReadOk = map.get("amountReadOk");
            // An explicit boolean amountReadOk in the map overrides the result above in either
            // direction.
            if (amountReadOk instanceof Boolean) item.amountOk = (Boolean) amountReadOk;
            item.kind = Json.asString(map.get("kind"));
            item.usdtKnown = map.get("usdt") != null;
            if (item.usdtKnown) item.usdtAmount = RpcClient.toBigInteger(map.get("usdt"));
            item.note = Json.asString(map.get("note"));
            // note is never null after this, so callers can use it without a check.
            if (null == item.note) item.note = "";
            return item;
        }

        /** 去重键：tx|from|to|block。 */
        public String dedupKey() {
            // Null parts become empty strings, so tx "0xab", from "A", to "B" and block 12 give
            // "0xab|A|B|12". Time, amounts and kind are not part of the key.
            return (txHash == null ? "" : txHash)
                    + "|" + (from == null ? "" : from)
                    + "|" + (to == null ? "" : to)
                    + "|" + block;
        }

        public String label() {
            // Returns null for any kind other than DEX_OUT or DEX_IN; otherwise both parts exist,
            // giving for example "买入 · 出池".
            String action = actionLabel();
            String counterpart = counterpartLabel();
            if (null == action) return null;
            return null == counterpart ? action : action + " · " + counterpart;
        }

        public String actionLabel() {
            if (isBuy()) return "买入";
            if (isSell()) return "卖出";
            return null;
        }

        /** DEX_OUT 算买入，DEX_IN 算卖出。 */
        public boolean isBuy() {
            // Exact, case-sensitive match; any other kind, or a null one, is neither buy nor sell.
            return "DEX_OUT".equals(kind);
        }
        public boolean isSell() {
            return "DEX_IN".equals(kind);
        }

        /** 相反侧标签：买=出池、卖=卖入。 */
        public String counterpartLabel() {
            if (isBuy()) return "出池";
            if (isSell()) return "卖入";
            return null;
        }
    }

}
