/*
 * Wraps Ethereum-style JSON-RPC over HTTP across a fixed, shuffled list of node URLs, turning node
 * failures into short reasons kept per node in nodeErrors. Single calls and batches walk the nodes
 * starting at nodeIndex and move nodeIndex to whichever node answered, so later calls start there.
 * Log queries work differently: findLogNode first probes one node and a block span, then getLogs
 * pages through the range on that node, shrinking the span on errors and probing again when the
 * node keeps failing. When every node fails, the thrown message joins describeFailures with
 * dnsHint.
 */
package app.core2;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** 带故障转移的以太坊 JSON-RPC 客户端 */
public final class RpcClient {

    // ---- 预置节点 ----
    public static final String[] BSC_DEFAULT = {
            "https://bsc-rpc.publicnode.com",
            "https://rpc.48.club",
            "https://bsc.publicnode.com",
            "https://binance.llamarpc.com",
            "https://bsc-dataseed.binance.org"
    };

    /** PolySmartChain 节点 */
    public static final String[] POLYSMART_DEFAULT = {
            "https://seed0.polysmartchain.com",
            "https://seed1.polysmartchain.com",
            "https://psc-mainnet.cloud.pschain.asia"
    };

    /**
     * Holds the constructor's shuffled copy of the URLs; every rotation below indexes into this
     * order, never the caller's.
     */
    public final String[] nodes;
    /**
     * Start position for callWithFailover and batchCall, advanced to the last node that answered;
     * it is a plain int shared without locking.
     */
    public int nodeIndex = 0;
    /**
     * Gives each single call a distinct id; batchCall uses its own ids 1..N instead.
     */
    public final AtomicLong requestId = new AtomicLong(1);
    /**
     * Keeps only the latest reason for each node URL, in first-failure order. Nothing shown clears
     * it, so older failures still appear in later error messages.
     */
    public final Map<String, String> nodeErrors = Collections.synchronizedMap(new LinkedHashMap<>());

    /** 最近一次调用成功的节点 */
    public volatile String activeNode;

    /** 日志查询探测出的可用节点 */
    public volatile String logNode;
    /** 日志查询当前分段大小（探测成功后更新） */
    public volatile int logSpan = 5000;

    public RpcClient(String... nodes) {
        if (nodes == null || nodes.length == 0) throw new IllegalArgumentException("需要至少一个 RPC 节点");
        // 打散节点顺序
        List<String> list = new ArrayList<>(Arrays.asList(nodes));
        // The list is a copy, so shuffling never reorders the caller's array. Each client
        // therefore starts its rotation at a random node.
        Collections.shuffle(list);
        this.nodes = list.toArray(new String[0]);
    }

    public static RpcClient ofBsc() {
        return new RpcClient(BSC_DEFAULT);
    }

    public static RpcClient ofPolySmart() {
        return new RpcClient(POLYSMART_DEFAULT);
    }

    /** 把节点错误转成简短的中文原因 */
    public static String describeError(Throwable t) {
        String msg = t.getMessage();
        // Exceptions without a message fall back to their class name so the reason is never null.
        if (msg == null) msg = t.getClass().getSimpleName();
        msg = msg.replace('\n', ' ').trim();
        if (msg.contains("Unable to resolve host") || msg.contains("No address associated")) return "域名解析失败";
        if (msg.contains("Archive requests require")) return "不支持该区块范围的日志（需归档节点）";
        if (msg.contains("limit exceeded")) return "节点拒绝日志查询";
        if (msg.contains("must not exceed")) return "日志区间超限";
        if (msg.contains("maximum block range")) return "日志区间超限";
        if (msg.contains("rate limit") || msg.contains("usage limit") || msg.contains("cu limit")) return "节点限流";
        if (msg.contains("timed out") || msg.contains("timeout")) return "超时";
        // Unrecognised messages are cut to 48 characters plus an ellipsis; a 60-character message
        // keeps its first 48.
        return msg.length() > 48 ? msg.substring(0, 48) + "…" : msg;
    }

    /**
     * 调用一个方法，返回节点的 "result"；失败自动切换下一个节点。
     * 当前可用节点会成为下次的起点（粘性）。
     */
    public Object callWithFailover(String method, Object... params) throws IOException {
        for (int i = 0; i < nodes.length; i++) {
            // Walks every node exactly once from nodeIndex, wrapping around. With 3 nodes and
            // nodeIndex 1 the order is 1, 2, 0.
            String node = nodes[(nodeIndex + i) % nodes.length];
            try {
                Object result = callNode(node, method, params);
                // In that example, if node 1 fails and node 2 answers, nodeIndex becomes 2 and the
                // next call starts at node 2.
                nodeIndex = (nodeIndex + i) % nodes.length; // 粘在能用的节点
                activeNode = node;
                return result;
            } catch (IOException e) {
                // A failure only records its reason and moves on. Only IOException is caught, so
                // other exceptions stop the loop at once.
                nodeErrors.put(node, describeError(e));
            }
        }
        throw new IOException("全部 " + nodes.length + " 个节点均失败 → " + describeFailures() + dnsHint());
    }

    /** 向单个节点发送 JSON-RPC 请求 */
    public Object callNode(String node, String method, Object[] params) throws IOException {
        Map<String, Object> req = new LinkedHashMap<>();
        req.put("jsonrpc", "2.0");
        req.put("id", requestId.getAndIncrement());
        req.put("method", method);
        List<Object> p = new ArrayList<>();
        // Null params become an empty JSON array rather than an absent field.
        if (params != null) for (Object x : params) p.add(x);
        req.put("params", p);

        String body = Json.toJson(req);
        String respText = HttpClient.postJson(node, body);
        Object resp = Json.parse(respText);
        // An unparsable or empty body counts as a node failure, so callWithFailover moves to the
        // next node.
        if (resp == null) throw new IOException("空响应");
        Object err = Json.getPath(resp, "error");
        if (err != null) {
            String em = Json.getString(err, "message");
            // The node's error message is preferred; without one, the whole error object is
            // serialised into the exception text.
            throw new IOException(em != null ? em : Json.toJson(err));
        }
        // A missing result yields null without an exception, which callers must handle.
        return Json.getPath(resp, "result");
    }

    // ---- 常用便捷方法 ----

    public long getBlockNumber() throws IOException {
        Object r = callWithFailover("eth_blockNumber");
        return toLong(r);
    }

    public String ethCall(String to, String data) throws IOException {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("to", to);
        call.put("data", data);
        Object r = callWithFailover("eth_call", call, "latest");
        String s = Json.asString(r);
        // A null or non-string result is reported as "0x" instead of null.
        return s != null ? s : "0x";
    }

    // ============ eth_getLogs 日志查询 ============

    /** 探测阶梯（从大到小） */
    public static final int[] LOG_RANGE_SIZES = {5000, 2000, 1000, 500, 100};

    /** 探测出的日志查询节点 */
    public String getLogNode() { return logNode; }

    /**
     * 探测：逐个节点从大到小试一小段——≥500 块就锁定该节点；
     * 都 <500 → 用最先成功的小档节点应急。
     */
    public boolean findLogNode(String contract, Object topic0, long toBlock) {
        List<Object> topics = new ArrayList<>();
        topics.add(topic0);

        String fallbackNode = null;
        int fallbackSpan = 0;
        for (String node : nodes) {
            for (int size : LOG_RANGE_SIZES) {
                // Probes the last size blocks ending at toBlock, clamped to block 1. For toBlock
                // 3000 and size 5000 the range is 1 to 3000.
                long from = toBlock - size + 1;
                if (from < 1) from = 1;
                try {
                    Object r = callNode(node, "eth_getLogs", new Object[]{
                            buildLogFilter(contract, topics, from, toBlock) });
                    // A result that parses as an array counts as success even if it is empty.
                    if (Json.asList(r) != null) {
                        if (size >= 500) {
                            this.logNode = node;
                            this.logSpan = size;
                            return true;
                        }
                        // A working span below 500 is only remembered for the first node that had
                        // one.
                        if (fallbackNode == null) { fallbackNode = node; fallbackSpan = size; }
                        break; // 小档已验证可行，不再试更小的
                    }
                    // A non-array result leaves this node without recording an error.
                    break;
                } catch (IOException e) {
                    nodeErrors.put(node, describeError(e));
                    // Spans of 500 and above step down on failure. A failure at a smaller size
                    // moves on to the next node.
                    if (size >= 500) continue; // 大档失败时再试更小的一档
                    break; // 换下一个节点
                }
            }
        }
        if (fallbackNode != null) { // 只有小档可用，用它应急
            this.logNode = fallbackNode;
            // The stored span is never below 50, the same floor getLogs applies.
            this.logSpan = Math.max(50, fallbackSpan);
            return true;
        }
        this.logNode = null;
        return false;
    }

    /** 构造 eth_getLogs 过滤对象（地址可为 null） */
    public final Map<String, Object> buildLogFilter(String contract, List<Object> topics, long from, long to) {
        Map<String, Object> filter = new LinkedHashMap<>();
        if (contract != null) filter.put("address", contract);
        if (topics != null && !topics.isEmpty()) filter.put("topics", topics);
        // Block numbers go out as 0x-prefixed lowercase hex without padding; block 255 becomes
        // 0xff.
        filter.put("fromBlock", "0x" + Long.toHexString(from));
        filter.put("toBlock", "0x" + Long.toHexString(to));
        return filter;
    }

    /**
     * 分段拉取日志。自动 探测可用区间 + 按错误收缩区间 + 切换节点。
     * 返回原始日志对象列表（每项是 JSON Map）。
     */
    public List<Object> getLogs(String contract, List<Object> topics, long fromBlock, long toBlock)
            throws IOException {
        // An inverted range returns an empty list without any network call.
        if (fromBlock > toBlock) return new ArrayList<>();
        // 尚无日志节点时先探测
        if (logNode == null && !findLogNode(contract,
                topics != null && !topics.isEmpty() ? topics.get(0) : null, toBlock)) {
            throw new IOException("没有节点支持日志查询 → " + describeFailures());
        }

        List<Object> out = new ArrayList<>();
        // The working span can shrink below logSpan here while logSpan stays the ceiling for
        // regrowth.
        int span = Math.max(50, logSpan);
        int fails = 0;
        long cur = fromBlock;
        while (cur <= toBlock) {
            // The last window is clipped to toBlock. With span 5000 from block 1 to 7000 the
            // windows are 1–5000, then 5001–7000.
            long end = Math.min(cur + span - 1, toBlock);
            try {
                Object r = callNode(logNode, "eth_getLogs",
                        new Object[]{ buildLogFilter(contract, topics, cur, end) });
                List<Object> batch = Json.asList(r);
                if (batch == null) throw new IOException("日志响应不是数组");
                out.addAll(batch);
                cur = end + 1;
                fails = 0;
                // After a success a shrunk span doubles, up to logSpan.
                if (span < logSpan) span = Math.min(logSpan, span * 2); // 收缩后逐步恢复
            } catch (IOException e) {
                nodeErrors.put(logNode, describeError(e));
                fails++;
                // The first two failures on a window quarter the span, never below 50, and lower
                // logSpan to match. From 5000 this gives 1250, then 312, and the same window is
                // retried.
                if (fails < 3 && span > 50) { span = Math.max(50, span / 4); logSpan = Math.max(50, Math.min(logSpan, span)); continue; }
                // 该节点多次失败 → 重新探测
                String dead = logNode;
                logNode = null;
                // This seeds the span before probing again; a successful probe overwrites it.
                logSpan = Math.max(50, span / 4);
                // The new probe ends at the failing window's end, and cur stays unchanged, so the
                // same window is retried on the new node.
                if (!findLogNode(contract, topics != null && !topics.isEmpty() ? topics.get(0) : null, end)) {
                    throw new IOException(hostOf(dead) + " 日志查询失败（" + describeError(e) + "），且无备选节点 → " + describeFailures());
                }
                span = Math.max(50, logSpan);
                fails = 0;
            }
        }
        return out;
    }

    /**
     * 批量调用：把多个 JSON-RPC 方法一次性发给一个节点（HTTP 批量请求，一次往返）。
     * 多节点故障转移：一个节点整批失败就换下一个。
     * 全部节点批量都失败时，自动降级成逐个调用。
     *
     * @param calls 每项 = new Object[]{method, paramsArray}；paramsArray 本身是 Object[]
     * @return 与 calls 等长的列表；每项是该调用的 result（失败为 null）
     */
    public List<Object> batchCall(List<?> calls) throws IOException {
        List<Object> out = new ArrayList<>();
        if (calls == null || calls.isEmpty()) return out;
        IOException last = null;
        for (int n = 0; n < nodes.length; n++) {
            // Uses the same sticky rotation as callWithFailover.
            String node = nodes[(nodeIndex + n) % nodes.length];
            try {
                // 构造批量请求 JSON（id 用 1..N，便于回填）
                List<Object> batch = new ArrayList<>();
                for (int i = 0; i < calls.size(); i++) {
                    Object[] c = (Object[]) calls.get(i);
                    Map<String, Object> req = new LinkedHashMap<>();
                    req.put("jsonrpc", "2.0");
                    req.put("id", i + 1);
                    req.put("method", c[0]);
                    List<Object> params = new ArrayList<>();
                    if (c.length > 1 && c[1] != null) {
                        // The second element must be an Object[] when present and non-null;
                        // otherwise the cast fails with a runtime exception that is not caught
                        // here.
                        for (Object p : (Object[]) c[1]) params.add(p);
                    }
                    req.put("params", params);
                    batch.add(req);
                }
                String respText = HttpClient.postJson(node, Json.toJson(batch));
                Object resp = Json.parse(respText);
                // A non-array reply, such as a single error object, fails this node.
                List<Object> arr = Json.asList(resp);
                if (arr == null) throw new IOException("批量响应不是数组");
                Object[] slots = new Object[calls.size()];
                int ok = 0;
                for (Object item : arr) {
                    Map<?, ?> m = Json.asMap(item);
                    if (m == null) continue;
                    long id = toLong(m.get("id"));
                    // Responses whose id is outside 1..N are ignored.
                    if (id < 1 || id > calls.size()) continue;
                    // Replies may arrive in any order; the id puts each result back at its call's
                    // position. Errors and missing replies stay null.
                    slots[(int) id - 1] = (m.get("error") != null) ? null : m.get("result");
                    if (slots[(int) id - 1] != null) ok++;
                }
                // A batch where every result is null or an error counts as a node failure, so the
                // next node is tried.
                if (ok == 0) throw new IOException("批量请求全部返回错误");
                nodeIndex = (nodeIndex + n) % nodes.length;
                activeNode = node;
                for (Object s : slots) out.add(s);
                return out;
            } catch (IOException e) {
                last = e;
                nodeErrors.put(node, describeError(last));
            }
        }
        // 全部节点批量都不行 → 逐个降级
        for (Object o : calls) {
            Object[] c = (Object[]) o;
            // Each call in the fallback path runs its own full failover, and a call that fails on
            // every node adds null at its position.
            try { out.add(callWithFailover(String.valueOf(c[0]), c.length > 1 ? (Object[]) c[1] : new Object[0])); }
            catch (IOException e2) { out.add(null); }
        }
        if (out.isEmpty() && last != null) throw last;
        return out;
    }

    // ---- 工具 ----

    public static long toLong(Object o) {
        // Null maps to -1. Hex strings need a lowercase 0x prefix; "0x1a" gives 26, and other text
        // is parsed as decimal.
        if (o == null) return -1;
        if (o instanceof Number) return ((Number) o).longValue();
        String s = String.valueOf(o);
        if (s.startsWith("0x")) return Long.parseLong(s.substring(2), 16);
        return Long.parseLong(s);
    }

    public static BigInteger toBigInteger(Object o) {
        if (o == null) return BigInteger.ZERO;
        if (o instanceof BigInteger) return (BigInteger) o;
        String s = String.valueOf(o);
        // A bare "0x" is treated as zero rather than an invalid number.
        if (s.startsWith("0x")) return s.length() == 2 ? BigInteger.ZERO : new BigInteger(s.substring(2), 16);
        return new BigInteger(s);
    }

    public static Map<String, Object> toMap(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Pairs are read as key, value; an odd trailing key is dropped, so toMap("a", 1, "b")
        // gives {a=1}.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    public String describeFailures() {
        // Iterating a synchronized map needs its lock held, so the loop runs inside this block.
        synchronized (nodeErrors) {
            if (nodeErrors.isEmpty()) return "";
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : nodeErrors.entrySet()) {
                if (sb.length() > 0) sb.append("；");
                sb.append(hostOf(e.getKey())).append(": ").append(e.getValue());
            }
            return sb.toString();
        }
    }

    /** 全部节点都是域名解析失败时给用户的操作建议 */
    public final String dnsHint() {
        if (nodeErrors.isEmpty()) return "";
        int n = 0, dns = 0;
        for (String e : nodeErrors.values()) { n++; if ("域名解析失败".equals(e)) dns++; }
        // The hint appears only when every recorded reason is the DNS-resolution reason from
        // describeError.
        if (n > 0 && dns == n) {
            return "\n\n【这通常不是节点的问题，而是这台设备的 DNS 查不到域名】\n"
                    + "常见原因和处理办法：\n"
                    + "  · **开着 VPN / 代理** —— 很多代理只转发流量但不管 DNS\n"
                    + "    → 先试试关掉 VPN 再刷新\n"
                    + "  · 当前网络（WiFi / 移动数据）的 DNS 不可用\n"
                    + "    → 换成另一个网络试试\n"
                    + "  · 把 DNS 改成 223.5.5.5 或 8.8.8.8\n\n"
                    + "⚠️ 这不代表链上没有数据 —— **只是我们这次没读到**。";
        }
        return "";
    }

    public static String hostOf(String url) {
        try {
            String s = url.replaceFirst("^https?://", "");
            int i = s.indexOf('/');
            return i > 0 ? s.substring(0, i) : s;
        } catch (RuntimeException e) { return url; }
    }
}
