/*
 * Fetches the relationship graph and single node values over HTTP, keeps a short-lived in-memory
 * JSON cache per source, and persists the raw graph body to a file. probePath runs one node
 * through fetchJsonCached, GraphParser.resolvePath and formatValue, recording the value, any error
 * and the timing in a PathProbe. probeGraph makes one uncached request for the full graph and
 * parses it into a GraphProbe. latestGraph is the shared slot for the last usable graph:
 * setLatestGraph replaces it when the graph has nodes, while loadGraphFile fills it only when it
 * is still null. Every access to the cache map synchronizes on the map itself.
 */
package app.core2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * graph 关系网拉取、解析与磁盘缓存。
 */
public abstract class MemoryGraph {

    /**
     * Written by setLatestGraph and loadGraphFile only; volatile so that readers on other threads
     * see the newest reference.
     */
    public static volatile GraphParser.ChartGraph latestGraph = null;

    /** 60s 内存缓存，最多 12 条，按插入顺序淘汰。 */
    public static final Map<String, Object[]> cache = new LinkedHashMap<String, Object[]>() {
        // Runs after each put. In insertion order, the thirteenth distinct source evicts the
        // earliest inserted one, and putting an existing key again does not move it. Each value is
        // an array holding a Long timestamp and the parsed JSON.
        @Override public boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
            return size() > 12;
        }
    };

    private static final long CACHE_TTL_MS = 60_000L;

    /** 返回最近一次<strong>成功</strong>的关系网全量图（可 null）。 */
    public static GraphParser.ChartGraph getLatestGraph() { return latestGraph; }

    /** 清空 in-memory 缓存。 */
    public static void clearCache() {
        // Takes the same lock as fetchJsonCached, so clearing never interleaves with a lookup or a
        // put.
        synchronized (cache) { cache.clear(); }
    }

    public static String toApiPath(String source) {
        if (source == null || source.isEmpty()) return null;
        // A leading "/api/" (five characters) is stripped before building the URL, so "/api/stats"
        // and "stats" resolve the same; null or empty gives null.
        return RemoteConfig.buildUrl(source.startsWith("/api/") ? source.substring(5) : source);
    }

    /** graph 接口完整 URL。 */
    public static String graphPath() { return RemoteConfig.buildUrl("graph"); }

    public static final class PathProbe {
        public String source;
        public String apiPath;
        public Double value;
        public String display = "—";
        public boolean found;
        public String error;
        public long elapsedMs;
    }

    /** 走完整 fetchJsonCached → resolvePath → formatValue 链路（接口行为探针）。 */
    public static PathProbe probePath(GraphParser.GraphNode node, int timeoutMs) {
        // Always returns a PathProbe, never null. elapsedMs is filled only on paths that reach the
        // end, so the early returns leave it 0.
        PathProbe r = new PathProbe();
        if (node == null || !node.hasSourcePath()) {
            r.error = "该节点没有 source / path";
            return r;
        }
        r.source = node.source;
        r.apiPath = toApiPath(node.source);
        long t0 = System.currentTimeMillis();
        try {
            Object body = fetchJsonCached(node.source, r.apiPath, timeoutMs);
            if (body == null) {
                r.error = "接口无响应";
                return r;
            }
            // found is true only when the resolved value passes parseNumber, so a path that exists
            // but holds non-numeric data still gets the path error.
            Object hit = GraphParser.resolvePath(body, node.path);
            r.value = GraphParser.parseNumber(hit);
            r.display = GraphParser.formatValue(r.value, node.unit);
            r.found = r.value != null;
            if (!r.found) r.error = "path 取不到（" + node.path + "）";
        } catch (Throwable t) {
            r.error = String.valueOf(t.getMessage());
        }
        r.elapsedMs = System.currentTimeMillis() - t0;
        return r;
    }

    /** 全量 graph 一次裸请求 + 图解析（接口行为探针，写回失败原因）。 */
    public static GraphProbe probeGraph(int timeoutMs, int[] outStatus) {
        // Bypasses the cache entirely. A status of 400 or above is recorded as an error without
        // parsing, and a thrown request leaves status 0, which is then copied to outStatus[0].
        GraphProbe r = new GraphProbe();
        r.url = graphPath();
        long t0 = System.currentTimeMillis();
        try {
            HttpClient.HttpResponse resp = HttpClient.fetchResponse(r.url, timeoutMs);
            r.status = resp.statusCode;
            r.body = resp.body;
            r.bytes = resp.body == null ? 0 : resp.body.length();
            if (resp.statusCode >= 400) {
                r.error = "HTTP " + resp.statusCode;
            } else {
                r.graph = GraphParser.parseGraph(resp.body);
                if (r.graph == null) r.error = "解析失败（nodes/edges 缺失）";
            }
        } catch (Throwable t) {
            r.error = String.valueOf(t.getMessage());
        }
        r.elapsedMs = System.currentTimeMillis() - t0;
        if (outStatus != null && outStatus.length > 0) outStatus[0] = r.status;
        return r;
    }

    /** 按 source 缓存 60s 的 JSON 请求；失败返回 null。 */
    public static Object fetchJsonCached(String source, String apiPath, int timeoutMs) {
        // The cache key is source, not apiPath, and a hit younger than 60 seconds returns the same
        // parsed object to every caller. The stored timestamp is taken before the request, so an
        // entry's age counts from the request's start.
        long now = System.currentTimeMillis();
        synchronized (cache) {
            Object[] hit = cache.get(source);
            if (hit != null && (now - (Long) hit[0]) < CACHE_TTL_MS) return hit[1];
        }
        Object parsed;
        try {
            String body = HttpClient.getWithHeaders(apiPath, null, timeoutMs);
            parsed = Json.parse(body);
        } catch (Throwable t) {
            return null;
        }
        // Thrown failures and null parses are never stored, so the next call tries the network
        // again.
        if (parsed == null) return null;
        synchronized (cache) { cache.put(source, new Object[] { now, parsed }); }
        return parsed;
    }

    public static final class GraphProbe {
        public String url;
        public int status;
        public int bytes;
        public String body;
        public GraphParser.ChartGraph graph;
        public String error;
        public long elapsedMs;

        public String describe() {
            StringBuilder sb = new StringBuilder();
            // Prints a dash for a missing url or a status of 0 or less, so a failed request still
            // yields a one-line summary.
            sb.append("GET ").append(url == null ? "—" : url)
                    .append(" · ").append(elapsedMs).append("ms")
                    .append(" · HTTP ").append(status > 0 ? String.valueOf(status) : "—")
                    .append(" · ").append(bytes).append("B").append(" · ");
            // Counts are shown only for a parsed graph; otherwise the text shows the error, or a
            // no-response label when error is null.
            if (graph == null) {
                sb.append("失败：").append(error == null ? "无响应" : error);
            } else {
                sb.append("节点 ").append(graph.nodes.size())
                        .append(" / 边 ").append(graph.edges.size())
                        .append(" · 环内边 ").append(graph.countCycleEdges())
                        .append(" · 近似边 ").append(graph.countApproxEdges());
            }
            return sb.toString();
        }
    }

    // ===== 磁盘缓存 =====

    /** 从 filesDir 读取上一次磁盘 graph；成功时同时回填 latestGraph（若进程内还没成功过）。 */
    public static GraphParser.ChartGraph loadGraphFile(File filesDir) {
        if (filesDir == null) return null;
        File f = new File(filesDir, "memory-graph.json");
        if (!f.isFile()) return null;
        try {
            // Reads at most 4 MiB; a larger file is cut off at that size before parsing.
            int len = (int) Math.min(f.length(), 4 * 1024 * 1024);
            byte[] buf = new byte[len];
            FileInputStream fis = new FileInputStream(f);
            int off = 0;
            try {
                while (off < len) {
                    int n = fis.read(buf, off, len - off);
                    if (n <= 0) break;
                    off += n;
                }
            } finally { try { fis.close(); } catch (Throwable ign) { /* ignore */ } }
            String json = new String(buf, StandardCharsets.UTF_8);
            GraphParser.ChartGraph g = GraphParser.parseGraph(json);
            // Fills latestGraph only when nothing has been set yet, so a graph fetched earlier
            // over the network keeps priority over the disk copy.
            synchronized (MemoryGraph.class) { if (g != null && latestGraph == null) latestGraph = g; }
            return g;
        } catch (Throwable ignore) {
            return null;
        }
    }

    /** 把一份有节点的 graph 设为 latestGraph。 */
    public static void setLatestGraph(GraphParser.ChartGraph g) {
        // A null graph or one without nodes is ignored, so an empty result never clears the
        // previous graph.
        synchronized (MemoryGraph.class) { if (g != null && g.hasNodes()) latestGraph = g; }
    }

    /** 把原始 body 写到 filesDir/memory-graph.json。 */
    public static void saveGraphFile(File filesDir, String body) {
        if (filesDir == null || body == null || body.isEmpty()) return;
        try {
            // Writes to a .tmp sibling and renames it onto memory-graph.json; when the rename
            // fails the temp file is deleted and the existing file stays.
            File out = new File(filesDir, "memory-graph.json");
            File tmp = new File(filesDir, "memory-graph.json.tmp");
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                fos.write(body.getBytes(StandardCharsets.UTF_8));
                fos.flush();
            } finally { try { fos.close(); } catch (Throwable ign) { /* ignore */ } }
            if (!tmp.renameTo(out)) tmp.delete();
        } catch (Throwable ignore) {
            /* 磁盘留存失败不影响在线使用 */
        }
    }
}
