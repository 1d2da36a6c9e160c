/*
 * Builds a ranking of token holders, either by scanning the chain or by reading a server list, and
 * converts snapshots to and from compact maps. The chain path first gathers candidate addresses
 * from a fixed label table, caller-supplied extras and transfer logs in a block window. It then
 * reads each balance through batched eth_call requests. Holders are split into locked ones
 * (categories 池子, 主池, 销毁) and float ones, whose share is measured against total supply minus the
 * locked amount. The server path fills the same Snapshot shape from JSON, and the map helpers use
 * short keys and carry only the float and locked lists.
 */
package app.core2;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances keep an RpcClient only for scanHolders; every other method is static and needs no
 * instance.
 */
public final class HolderRanking {

    /**
     * One ranked address; in the chain path every field is filled from a balance lookup plus the
     * window statistics gathered by accumulate.
     */
    public static final class Holder {
        public String address;
        public double balance;          // AU (18 decimals)
        public double percent;          // % of total supply
        public double floatPercent;     // % of float (excluding locked pools)
        public boolean isLocked;        // category 池子 / 主池 / 销毁
        public String label = "";       // label if known
        public String category = "普通";  // 普通 | 合约 | 池子 | 主池 | 销毁
        /**
         * Exact integer balance used for sorting in the chain path; the server path can only
         * approximate it from the double balance.
         */
        public BigInteger rawBalance = BigInteger.ZERO;
        public double netChange;        // over sampled window
        public int inCount;
        public int outCount;
        /**
         * Highest block in the scanned window in which this address sent or received; stays 0
         * without window activity.
         */
        public long lastBlock;
    }

    /**
     * Result of one ranking run; holders is the full list, while floatTopHolders and lockedHolders
     * are its unlocked and locked subsets.
     */
    public static final class Snapshot {
        public double totalSupply;
        public double lockedAmount;      // in protocol pools
        public double floatSupply;       // total - locked
        public double top10Percent;
        public double top50Percent;
        public double top100Percent;
        /**
         * candidateCount counts addresses looked up, scannedCount the lookups that returned a row,
         * failedLookups the rows that were missing or null.
         */
        public int candidateCount;
        public int scannedCount;
        public int failedLookups;
        public long windowBlocks;
        public long fromBlock;
        public long toBlock;
        /**
         * Seconds: snapshotFromMap divides the stored millisecond value by 1000.
         */
        public long timestamp;
        public final List<Holder> holders = new ArrayList<Holder>();
        public final List<Holder> floatTopHolders = new ArrayList<Holder>();
        public final List<Holder> lockedHolders = new ArrayList<Holder>();
        public String source = "链上扫描";
        public String note = "";
        public final List<String> tags = new ArrayList<String>();
    }

    public final RpcClient rpc;

    public HolderRanking(RpcClient rpc) {
        this.rpc = rpc;
    }

    /**
     * 累计地址在日志窗口内的数据：[0] 净变化，[1] 转入次数，[2] 转出次数，[3] 最后区块。
     */
    public static void accumulate(Map<String, double[]> stats, String address, double delta,
            boolean incoming, boolean outgoing, long block) {
        // Creates the four-slot counter on the first sight of an address, so later calls add to
        // it. For example, +5 incoming at block 120 followed by -2 outgoing at block 90 leaves [3,
        // 1, 1, 120], because slot 3 keeps the maximum block, not the latest call's block.
        double[] acc = stats.get(address);
        if (acc == null) {
            acc = new double[]{0.0, 0.0, 0.0, 0.0};
            stats.put(address, acc);
        }
        acc[0] += delta;
        if (incoming) {
            acc[1] += 1.0;
        }
        if (outgoing) {
            acc[2] += 1.0;
        }
        acc[3] = Math.max(acc[3], block);
    }

    public Snapshot scanHolders(long windowBlocks, int topN, List<String> extraAddresses,
            BigInteger totalSupplyRaw, BigInteger unusedRaw) throws IOException {
        // totalSupplyRaw must be the raw 18-decimal integer; every percent below is measured
        // against its scaled value.
        Snapshot snap = new Snapshot();
        snap.windowBlocks = windowBlocks;
        snap.totalSupply = HexWordUtils.toScaledDouble(totalSupplyRaw, 18);

        long latest = rpc.getBlockNumber();
        snap.toBlock = latest;
        // With latest 1000 and windowBlocks 200 the window is 800 to 1000. With a window of 0 or
        // less it collapses to latest and no logs are read.
        long fromBlock = windowBlocks > 0 ? Math.max(1L, latest - windowBlocks) : latest;
        snap.fromBlock = fromBlock;

        Map<String, String[]> known = knownLabels();
        Map<String, double[]> accMap = new HashMap<String, double[]>();
        Set<String> candidates = new HashSet<String>();
        // Labelled addresses are always candidates, so pools are looked up even when they had no
        // transfer in the window.
        candidates.addAll(known.keySet());
        if (extraAddresses != null) {
            for (String extra : extraAddresses) {
                // Extras are kept only when they pass the address check, and they are lowercased
                // to match the lowercase keys of the label table.
                if (extra != null && HexWordUtils.isEvmAddress(extra)) {
                    candidates.add(extra.toLowerCase());
                }
            }
        }

        if (windowBlocks > 0) {
            List<Object> topics = new ArrayList<Object>();
            topics.add("0xddf252ad1be2c89b69c2b068fc378daa952ba7f163c4a11628f55a4df523b3ef");
            // Reads logs of treasuryAddress filtered by the fixed topic. Topics 1 and 2 are read
            // as sender and receiver, and the first 32-byte data word is read as the amount.
            for (Object item : rpc.getLogs(ContractAddresses.treasuryAddress, topics, fromBlock, latest)) {
                Map<String, Object> l = Json.asMap(item);
                if (l == null) {
                    continue;
                }
                List<Object> logTopics = Json.asList(l.get("topics"));
                // Logs with fewer than three topics carry no sender and receiver pair and are
                // skipped.
                if (logTopics == null || logTopics.size() < 3) {
                    continue;
                }
                String from = "0x" + trimAddressTopic(Json.asString(logTopics.get(1)));
                String to = "0x" + trimAddressTopic(Json.asString(logTopics.get(2)));
                String dataHex = HexWordUtils.stripHexPrefix(Json.asString(l.get("data")));
                // Less than 64 hex characters of data means no full amount word, so the log is
                // skipped.
                if (dataHex.length() < 64) {
                    continue;
                }
                BigInteger value = new BigInteger(dataHex.substring(0, 64), 16);
                // Scaled by 18 decimals, so a raw 2500000000000000000 becomes 2.5.
                double au = HexWordUtils.toScaledDouble(value, 18);
                long blockNum = RpcClient.toLong(l.get("blockNumber"));

                // The all-zero address is never credited or debited, so a transfer from it updates
                // only the receiver.
                boolean fromZero = isZeroAddress(from);
                boolean toZero = isZeroAddress(to);
                if (!fromZero) {
                    candidates.add(from);
                    accumulate(accMap, from, -au, false, true, blockNum);
                }
                if (!toZero) {
                    candidates.add(to);
                    accumulate(accMap, to, au, true, false, blockNum);
                }
            }
        }

        // Counted before the lookups, so it includes addresses that later fail or hold zero.
        snap.candidateCount = candidates.size();

        List<String> candidateList = new ArrayList<String>(candidates);
        // Sorting fixes the batch boundaries, so the same candidate set always splits into the
        // same requests.
        Collections.sort(candidateList);
        Map<String, BigInteger> balances = new HashMap<String, BigInteger>();
        // With 650 candidates the batches cover 0–299, 300–599 and 600–649.
        int chunk = 300;
        for (int offset = 0; offset < candidateList.size(); offset += chunk) {
            List<String> batch = candidateList.subList(offset, Math.min(offset + chunk, candidateList.size()));
            List<Object> calls = new ArrayList<Object>();
            for (String addr : batch) {
                // Each request is an eth_call to treasuryAddress at "latest", with the fixed
                // selector followed by the padded address. Balances therefore reflect the chain
                // head at call time, not the block read at the start.
                calls.add(new Object[]{"eth_call", new Object[]{
                    RpcClient.toMap("to", ContractAddresses.treasuryAddress,
                        "data", HexWordUtils.concat("0x70a08231", HexWordUtils.padWord(addr))),
                    "latest"
                }});
            }
            List<Object> results = rpc.batchCall(calls);
            for (int i = 0; i < batch.size(); i++) {
                // A short result list or a null row counts as a failed lookup, and that address is
                // left out of the ranking.
                Object row = i < results.size() ? results.get(i) : null;
                if (row == null) {
                    snap.failedLookups++;
                    continue;
                }
                BigInteger bal = TokenPair.parseBalance(row);
                balances.put(batch.get(i), bal);
                snap.scannedCount++;
            }
        }

        for (Map.Entry<String, BigInteger> entry : balances.entrySet()) {
            String addr = entry.getKey();
            BigInteger bal = entry.getValue();
            // Zero balances are dropped, so holders can be shorter than scannedCount.
            if (bal.signum() == 0) {
                continue;
            }
            Holder h = new Holder();
            h.address = addr;
            h.rawBalance = bal;
            h.balance = HexWordUtils.toScaledDouble(bal, 18);
            // A balance of 50 against a supply of 1000 gives 5.0; a non-positive supply leaves 0.
            h.percent = snap.totalSupply > 0 ? (h.balance / snap.totalSupply) * 100.0 : 0;
            String[] info = known.get(addr);
            if (info != null) {
                h.label = info[0];
                h.category = info[1];
                // Only these three categories count as locked; 合约 and 普通 addresses stay in the
                // float.
                h.isLocked = "池子".equals(info[1]) || "主池".equals(info[1]) || "销毁".equals(info[1]);
            }
            // Addresses seen only through labels or extras have no window entry and keep netChange
            // 0 and zero counts.
            double[] acc = accMap.get(addr);
            if (acc != null) {
                h.netChange = acc[0];
                h.inCount = (int) acc[1];
                h.outCount = (int) acc[2];
                h.lastBlock = (long) acc[3];
            }
            snap.holders.add(h);
        }

        // Sorts by the exact raw integer in descending order, so close balances are not reordered
        // by double rounding.
        Collections.sort(snap.holders, new Comparator<Holder>() {
            @Override
            public int compare(Holder a, Holder b) {
                return b.rawBalance.compareTo(a.rawBalance);
            }
        });

        // Locked holders are collected after the sort, so lockedHolders is also in descending
        // balance order.
        double locked = 0;
        for (Holder h : snap.holders) {
            if (h.isLocked) {
                locked += h.balance;
                snap.lockedHolders.add(h);
            }
        }
        snap.lockedAmount = locked;
        // With total 1000 and locked 400 the float is 600; clamped at 0 if locked exceeds total.
        snap.floatSupply = Math.max(0, snap.totalSupply - locked);

        for (Holder h : snap.holders) {
            if (h.isLocked) {
                continue;
            }
            // A holder of 60 against a float of 600 gets 10.0. Locked holders keep floatPercent 0
            // and never enter the float list.
            h.floatPercent = snap.floatSupply > 0 ? (h.balance / snap.floatSupply) * 100.0 : 0;
            snap.floatTopHolders.add(h);
        }

        // Computed before truncation, so top100 sums the first 100 float holders even when topN is
        // smaller.
        snap.top10Percent = sumTopPercent(snap.floatTopHolders, 10);
        snap.top50Percent = sumTopPercent(snap.floatTopHolders, 50);
        snap.top100Percent = sumTopPercent(snap.floatTopHolders, 100);

        // topN must not be negative, or subList throws; a topN at or above the list size leaves
        // the list whole.
        if (snap.floatTopHolders.size() > topN) {
            snap.floatTopHolders.subList(topN, snap.floatTopHolders.size()).clear();
        }

        // An empty locked list means none of the pool addresses held a balance, so the float
        // equals the whole supply.
        if (snap.lockedHolders.isEmpty()) {
            snap.note = "未识别到锁仓池子地址，请检查配置";
        }
        return snap;
    }

    /**
     * Sums floatPercent over the first n entries, so the list must already be sorted by descending
     * balance. An n beyond the size sums every entry, and an empty list gives 0.
     */
    public static double sumTopPercent(List<Holder> list, int n) {
        double sum = 0;
        for (int i = 0; i < Math.min(n, list.size()); i++) {
            sum += list.get(i).floatPercent;
        }
        return sum;
    }

    /**
     * Maps lowercase address to {label, category}. The category is what decides isLocked in both
     * scan paths. A new map is built on each call, in insertion order.
     */
    public static Map<String, String[]> knownLabels() {
        Map<String, String[]> m = new LinkedHashMap<String, String[]>();
        m.put(ContractAddresses.stakingAddress.toLowerCase(), new String[]{"质押池", "池子"});
        m.put(ContractAddresses.bridgeAddress.toLowerCase(), new String[]{"先锋池", "池子"});
        m.put(ContractAddresses.burnAddress.toLowerCase(), new String[]{"国库池", "池子"});
        m.put(ContractAddresses.lpAddress.toLowerCase(), new String[]{"主池 Pair", "主池"});
        m.put(ContractAddresses.reserveAddress.toLowerCase(), new String[]{"购买/ICO", "合约"});
        m.put(ContractAddresses.feeAddress.toLowerCase(), new String[]{"层级/推荐", "合约"});
        m.put(ContractAddresses.airdropAddress.toLowerCase(), new String[]{"Studio", "合约"});
        m.put("0x4bdc869514d474F94D30d6AE6d9014FB03C732D4".toLowerCase(), new String[]{"用户注册", "合约"});
        m.put("0xca8a228066fa810a593010a166ebac758b2af2df".toLowerCase(), new String[]{"团队多签", "合约"});
        m.put("0x019bd8ed017d11af0eb24d28dcdd0f9930c85ca3".toLowerCase(), new String[]{"被盗运营热钱包", "普通"});
        m.put("0xe45c0199a65f55ce2efbb865025a52b3c75440bc".toLowerCase(), new String[]{"部署者 deployer", "普通"});
        m.put("0xc3e90f78a918594a605d584887b2775f4b80a099".toLowerCase(), new String[]{"卖方A", "普通"});
        m.put("0xf219d0733ad6c0a3dbb36d7654ea0457dd690938".toLowerCase(), new String[]{"卖方B", "普通"});
        m.put("0xa9537b40b02af7af8f1543aea3691992b2174f89".toLowerCase(), new String[]{"资金池 14,384 BNB", "普通"});
        m.put("0x1e2a669ec4e54e3960588b35eca6a075f31216a3".toLowerCase(), new String[]{"资金池 1,212 BNB", "普通"});
        m.put("0x205b99cbc8d0d756e68d70c67da0ef156c63dd07".toLowerCase(), new String[]{"当前 operator", "普通"});
        m.put("0x000000000000000000000000000000000000dEaD".toLowerCase(), new String[]{"黑洞销毁", "销毁"});
        m.put("0x0000000000000000000000000000000000000000", new String[]{"零地址", "销毁"});
        return m;
    }

    /**
     * A null topic yields TokenPair.zeros(40). A 64-character topic keeps its last 40 characters,
     * and shorter input is returned unchanged.
     */
    public static String trimAddressTopic(String topic) {
        if (topic == null) {
            return TokenPair.zeros(40);
        }
        String s = HexWordUtils.stripHexPrefix(topic);
        if (s.length() > 40) {
            return s.substring(s.length() - 40);
        }
        return s;
    }

    /**
     * Needs the 0x prefix and exactly 40 zeros, in any letter case; null is never zero.
     */
    public static boolean isZeroAddress(String address) {
        return address != null && address.matches("(?i)0x0{40}");
    }

    /* ---- 服务端快照支持 ---- */

    /**
     * 从服务端获取持有人榜单并分类。
     * 请求失败、数据为空或结构异常时返回 null。
     */
    public static Snapshot fetchServerHolders(int limit) {
        try {
            // Asks for at least 10 holders; the reply is not cut back to limit.
            String url = "https://api.example/api/holders?n=" + Math.max(10, limit);
            String json = HttpClient.getWithHeaders(url, null, 12000);
            if (json == null || json.isEmpty()) {
                return null;
            }
            Map<String, Object> root = Json.asMap(Json.parse(json));
            if (root == null) {
                return null;
            }
            List<Object> hs = Json.asList(root.get("holders"));
            if (hs == null || hs.isEmpty()) {
                return null;
            }

            Snapshot snap = new Snapshot();
            snap.source = "服务端";
            snap.candidateCount = (int) toDouble(root.get("candidateCount"));
            snap.scannedCount = (int) toDouble(root.get("withBalance"));
            snap.windowBlocks = (long) toDouble(root.get("windowBlocks"));
            snap.fromBlock = (long) toDouble(root.get("fromBlock"));
            snap.toBlock = (long) toDouble(root.get("toBlock"));
            double supply = toDouble(root.get("totalSupply"));
            // A missing or non-positive totalSupply falls back to maxSupply. If both are missing,
            // percent and floatPercent stay 0.
            if (supply <= 0) {
                supply = toDouble(root.get("maxSupply"));
            }
            snap.totalSupply = supply;

            Map<String, String[]> known = knownLabels();
            for (Object o : hs) {
                Map<String, Object> m = Json.asMap(o);
                if (m == null) {
                    continue;
                }
                String addr = Json.asString(m.get("address"));
                // Entries without an address of at least 42 characters, or with a non-positive
                // balance, are skipped.
                if (addr == null || addr.length() < 42) {
                    continue;
                }
                double bal = toDouble(m.get("balance"));
                if (bal <= 0) {
                    continue;
                }
                Holder h = new Holder();
                h.address = addr;
                // For the rawBalance below, a balance of 1.5 becomes 1,500,000 and then ×10^12 =
                // 1.5×10^18, so only six decimal places survive.
                h.balance = bal;
                // 服务端只提供浮点余额，rawBalance 构造近似值
                h.rawBalance = BigDecimal.valueOf(bal * 1e6).toBigInteger().multiply(BigInteger.valueOf(1000000000000L));
                String[] info = known.get(addr.toLowerCase());
                if (info != null) {
                    h.label = info[0];
                    h.category = info[1];
                    h.isLocked = "池子".equals(info[1]) || "主池".equals(info[1]) || "销毁".equals(info[1]);
                } else {
                    h.category = "普通";
                }
                if (supply > 0) {
                    h.percent = (bal / supply) * 100.0;
                }
                // Only locked holders present in the reply add to lockedAmount, so the float
                // includes supply held by addresses the server did not list.
                if (h.isLocked) {
                    snap.lockedAmount += bal;
                }
                snap.holders.add(h);
            }
            // Returns null when every entry was skipped, just as for an empty reply.
            if (snap.holders.isEmpty()) {
                return null;
            }

            snap.floatSupply = Math.max(0, snap.totalSupply - snap.lockedAmount);
            for (Holder h : snap.holders) {
                if (!h.isLocked && snap.floatSupply > 0) {
                    h.floatPercent = (h.balance / snap.floatSupply) * 100.0;
                }
                if (h.isLocked) {
                    snap.lockedHolders.add(h);
                } else {
                    snap.floatTopHolders.add(h);
                }
            }
            // Sorted by the double balance. holders and lockedHolders keep the server's order, and
            // no topN truncation happens here.
            Collections.sort(snap.floatTopHolders, new Comparator<Holder>() {
                @Override
                public int compare(Holder a, Holder b) {
                    return Double.compare(b.balance, a.balance);
                }
            });
            snap.top10Percent = sumTopPercent(snap.floatTopHolders, 10);
            snap.top50Percent = sumTopPercent(snap.floatTopHolders, 50);
            snap.top100Percent = sumTopPercent(snap.floatTopHolders, 100);
            // Copied as given, with no unit conversion.
            snap.timestamp = (long) toDouble(root.get("at"));
            snap.note = "数据来自服务端（近似榜单：只含服务端扫描窗口内出现过的地址）。候选 " + snap.candidateCount
                + " 个，有余额 " + snap.scannedCount + " 个。";
            return snap;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Numbers pass through, other values are parsed from their string form, and null or unparsable
     * input gives 0.
     */
    public static double toDouble(Object o) {
        if (o == null) {
            return 0;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(o));
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- 通用 holder 与 Map 互转 ----

    public static Holder holderFromMap(Map<String, Object> m) {
        // lastBlock is not read here, so a restored holder always has lastBlock 0.
        Holder h = new Holder();
        h.address = Json.asString(m.get("a"));
        h.label = Json.asString(m.get("l"));
        h.category = Json.asString(m.get("k"));
        // Only a Boolean true counts; the string "true" leaves the holder unlocked.
        h.isLocked = Boolean.TRUE.equals(m.get("lk"));
        h.balance = doubleOf(m, "au");
        h.percent = doubleOf(m, "pt");
        h.floatPercent = doubleOf(m, "pf");
        h.netChange = doubleOf(m, "n");
        h.inCount = (int) doubleOf(m, "i");
        h.outCount = (int) doubleOf(m, "o");
        String b = Json.asString(m.get("b"));
        // A missing or empty "b" gives zero, while a non-numeric string throws
        // NumberFormatException.
        h.rawBalance = (b != null && !b.isEmpty()) ? new BigInteger(b) : BigInteger.ZERO;
        return h;
    }

    public static double doubleOf(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    public static long longOf(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    /** 从 Map 还原快照（at 为毫秒时间戳）。 */
    public static Snapshot snapshotFromMap(Map<String, Object> m) {
        // A null map yields a snapshot with the field defaults, not null.
        Snapshot s = new Snapshot();
        if (m == null) {
            return s;
        }
        s.totalSupply = doubleOf(m, "totalSupplyAu");
        s.lockedAmount = doubleOf(m, "lockedAu");
        s.floatSupply = doubleOf(m, "floatSupplyAu");
        s.top10Percent = doubleOf(m, "top10");
        s.top50Percent = doubleOf(m, "top50");
        s.top100Percent = doubleOf(m, "top100");
        s.candidateCount = (int) longOf(m, "cand");
        s.scannedCount = (int) longOf(m, "scanned");
        s.windowBlocks = longOf(m, "windowBlocks");
        s.fromBlock = longOf(m, "fromBlock");
        s.toBlock = longOf(m, "toBlock");
        s.source = Json.asString(m.get("source"));
        s.note = Json.asString(m.get("note"));
        // Milliseconds become seconds by integer division, so 5,250 becomes 5.
        s.timestamp = longOf(m, "at") / 1000L;
        if (s.source == null) {
            s.source = "链上扫描";
        }
        if (s.note == null) {
            s.note = "";
        }
        // Only the float and locked lists are restored; holders stays empty, and failedLookups and
        // tags keep their defaults.
        List<Object> ft = Json.asList(m.get("floatTop"));
        if (ft != null) {
            for (Object o : ft) {
                Map<String, Object> hm = Json.asMap(o);
                if (hm != null) { s.floatTopHolders.add(holderFromMap(hm)); }
            }
        }
        List<Object> lk = Json.asList(m.get("locked"));
        if (lk != null) {
            for (Object o : lk) {
                Map<String, Object> hm = Json.asMap(o);
                if (hm != null) { s.lockedHolders.add(holderFromMap(hm)); }
            }
        }
        return s;
    }

    public static Map<String, Object> holderToMap(Holder h) {
        // Keys pair one-to-one with holderFromMap; lastBlock is not written.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("a", h.address);
        m.put("l", h.label);
        m.put("k", h.category);
        m.put("lk", h.isLocked);
        m.put("au", h.balance);
        m.put("pt", h.percent);
        m.put("pf", h.floatPercent);
        m.put("n", h.netChange);
        m.put("i", h.inCount);
        m.put("o", h.outCount);
        // Written as a decimal string, so the exact integer survives and holderFromMap can parse
        // it back.
        m.put("b", h.rawBalance.toString());
        return m;
    }

    /** 将一次快照（浮动榜单 + 锁仓池）序列化为 Map，at 为当前毫秒时间戳。 */
    public static Map<String, Object> snapshotToMap(Snapshot s) {
        // Key names must match snapshotFromMap; holders, failedLookups and tags are not written.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("totalSupplyAu", s.totalSupply);
        m.put("lockedAu", s.lockedAmount);
        m.put("floatSupplyAu", s.floatSupply);
        m.put("top10", s.top10Percent);
        m.put("top50", s.top50Percent);
        m.put("top100", s.top100Percent);
        m.put("cand", s.candidateCount);
        m.put("scanned", s.scannedCount);
        m.put("windowBlocks", s.windowBlocks);
        m.put("fromBlock", s.fromBlock);
        m.put("toBlock", s.toBlock);
        m.put("source", s.source);
        m.put("note", s.note);
        // Stores the time of serialization, not s.timestamp, so a round trip replaces the
        // snapshot's timestamp with the moment it was saved.
        m.put("at", System.currentTimeMillis());
        List<Object> ft = new ArrayList<Object>();
        for (Holder h : s.floatTopHolders) {
            ft.add(holderToMap(h));
        }
        m.put("floatTop", ft);
        List<Object> lk = new ArrayList<Object>();
        for (Holder h : s.lockedHolders) {
            lk.add(holderToMap(h));
        }
        m.put("locked", lk);
        return m;
    }
}
