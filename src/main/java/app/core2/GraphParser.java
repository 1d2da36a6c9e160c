/*
 * Turns JSON text into a graph of nodes and edges and offers helpers to style and format it.
 * parseGraph parses the text with Json and reads optional meta strings and a kinds label map. It
 * builds nodes through parseNode and indexes them by id, then keeps only the edges from parseEdge
 * whose ends are both indexed. A parse error, a non-object root, a missing nodes list or zero
 * usable nodes all yield null. The kind helpers map pool, data and derived to indexes 0, 1 and 2,
 * which select fixed colours.
 */
package app.core2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * graph 字段的防御式解析。
 *
 * 节点字段：
 *   id, label, group, unit, tone, formula, path, source, deps[], method, drilldown,
 *   value, note, weight, cycle, approx
 */
public abstract class GraphParser {

    // —— 单图模型 ——
    public static final class ChartGraph {
        /**
         * nodes keeps document order. A later node with a repeated id replaces the earlier one in
         * nodeIndex, while both stay in nodes.
         */
        public final List<GraphNode> nodes = new ArrayList<GraphNode>();
        public final List<GraphEdge> edges = new ArrayList<GraphEdge>();
        public final Map<String, GraphNode> nodeIndex = new LinkedHashMap<String, GraphNode>();
        public String title;
        public String subtitle;
        public String updated;
        public String note;   // meta.note
        public String unitNote;
        /**
         * Length in chars of the raw JSON passed to parseGraph.
         */
        public int sourceLength;
        /** kinds 字段 —— kind label map (如 {"pool":"资金池","data":"数据","derived":"派生"}). */
        public final Map<String, String> kindLabels = new LinkedHashMap<String, String>();

        public boolean hasNodes() { return !nodes.isEmpty(); }

        public GraphNode findNode(String id) {
            return id == null ? null : nodeIndex.get(id);
        }

        /**
         * Counts edges whose endpoint nodes both have cycle set. An endpoint missing from
         * nodeIndex makes the edge count as zero.
         */
        public int countCycleEdges() {
            int n = 0;
            for (GraphEdge e : edges) {
                GraphNode a = nodeIndex.get(e.from);
                GraphNode b = nodeIndex.get(e.to);
                if (a != null && b != null && a.cycle && b.cycle) n++;
            }
            return n;
        }

        public int countApproxEdges() {
            int n = 0;
            for (GraphEdge e : edges) if (e.approx) n++;
            return n;
        }

        /** 自身及直接邻居的集合 */
        public Set<String> neighbors(String id) {
            // The queried id comes first, then its neighbours in edge order without duplicates.
            // Direction is ignored, a self-loop adds nothing new, and an unknown id returns a set
            // holding just that id.
            Set<String> out = new LinkedHashSet<String>();
            if (id == null) return out;
            out.add(id);
            for (GraphEdge e : edges) {
                if (id.equals(e.from)) out.add(e.to);
                else if (id.equals(e.to)) out.add(e.from);
            }
            return out;
        }
    }

    public static final class GraphNode {
        public String id;
        public String label;
        public String group;
        public String unit;
        public String tone;          // pool | data | derived（缺省时本地兜底）
        public String formula;
        public String path;          // 点分路径
        public String source;
        public final List<String> deps = new ArrayList<String>();
        public String method;
        public String drilldown;
        /**
         * Stays 1 unless parseNode reads a numeric weight.
         */
        public int weight = 1;
        public boolean approx;
        /**
         * Null when the value is absent or not a finite number.
         */
        public Double value;
        public String note;
        public boolean cycle;

        /** 节点依赖，以 " · " 连接；为空时返回 —。 */
        public String dependencyText() {
            // e.g. deps ["a","b"] gives "a · b".
            if (deps.isEmpty()) return "—";
            return formatList(deps);
        }

        public boolean hasSourcePath() {
            // True only when source and path are both non-empty.
            return source != null && !source.isEmpty() && path != null && !path.isEmpty();
        }

        /** 节点的展示名 —— 有 label 就用，没有退到 id。 */
        public String displayName() {
            if (label != null && !label.isEmpty()) return label;
            return id == null ? "—" : id;
        }
    }

    public static final class GraphEdge {
        public String from;
        public String to;
        public String kind;      // pool | data | derived
        public String metric;    // 字段提示
        public boolean reverse;  // dir: "reverse"
        public boolean approx;   // 近似/合成估算
    }

    /** 解析入口。任何不可识别内容返回 null。 */
    public static ChartGraph parseGraph(String rawJson) {
        // Null or empty input, unparseable text and a root that is not an object all give null.
        if (rawJson == null || rawJson.isEmpty()) return null;
        Object root;
        try { root = Json.parse(rawJson); }
        catch (Throwable t) { return null; }

        Map<String, Object> r = Json.asMap(root);
        if (r == null) return null;

        ChartGraph g = new ChartGraph();
        g.sourceLength = rawJson.length();
        // Each meta field is read only when meta is present; Json.getPath then looks up meta.title
        // and the other keys, and the result goes through Json.asString.
        g.title = Json.asString(r.get("meta") == null ? null : Json.getPath(r, "meta", "title"));
        g.subtitle = Json.asString(r.get("meta") == null ? null : Json.getPath(r, "meta", "subtitle"));
        g.updated = Json.asString(r.get("meta") == null ? null : Json.getPath(r, "meta", "updated"));
        g.note = Json.asString(r.get("meta") == null ? null : Json.getPath(r, "meta", "note"));
        g.unitNote = Json.asString(r.get("meta") == null ? null : Json.getPath(r, "meta", "unitNote"));

        // kinds 字典（可选）
        Map<String, Object> kinds = Json.asMap(r.get("kinds"));
        if (kinds != null) {
            for (Map.Entry<String, Object> ke : kinds.entrySet()) {
                String v = Json.asString(ke.getValue());
                // Kinds whose label comes back null or empty are skipped.
                if (v != null && !v.isEmpty()) g.kindLabels.put(ke.getKey(), v);
            }
        }

        // nodes
        List<Object> nodes = Json.asList(r.get("nodes"));
        // A missing or non-list nodes field rejects the whole graph, whereas a missing edges field
        // only leaves the graph without edges.
        if (nodes == null) return null;
        for (Object o : nodes) {
            GraphNode node = parseNode(Json.asMap(o));
            // Nodes without an id are dropped, so they can never be edge endpoints.
            if (node != null && node.id != null) {
                g.nodes.add(node);
                g.nodeIndex.put(node.id, node);
            }
        }

        // edges
        List<Object> edges = Json.asList(r.get("edges"));
        if (edges != null) {
            for (Object o : edges) {
                GraphEdge edge = parseEdge(Json.asMap(o));
                // Nodes are indexed before edges are read, so an edge is kept only when both ids
                // already resolve through nodeIndex.
                if (edge != null && g.nodeIndex.containsKey(edge.from) && g.nodeIndex.containsKey(edge.to)) {
                    g.edges.add(edge);
                }
            }
        }
        return g.hasNodes() ? g : null;
    }

    public static GraphNode parseNode(Map<String, Object> m) {
        if (m == null) return null;
        GraphNode n = new GraphNode();
        n.id = Json.asString(m.get("id"));
        n.label = Json.asString(m.get("label"));
        n.group = Json.asString(m.get("group"));
        n.tone = Json.asString(m.get("tone"));
        n.unit = Json.asString(m.get("unit"));
        n.formula = Json.asString(m.get("formula"));
        n.source = Json.asString(m.get("source"));
        n.path = Json.asString(m.get("path"));
        n.note = Json.asString(m.get("note"));
        n.method = Json.asString(m.get("method"));
        n.drilldown = Json.asString(m.get("drilldown"));
        Long w = asLong(m.get("weight"));
        // weight is truncated to int, e.g. 2.7 gives 2.
        n.weight = w == null ? 1 : w.intValue();
        // Only a JSON boolean sets cycle or approx; a string such as "true" leaves them false.
        n.cycle = asBoolean(m.get("cycle"), false);
        n.approx = asBoolean(m.get("approx"), false);
        n.value = asFiniteDouble(m.get("value"));
        List<Object> deps = Json.asList(m.get("deps"));
        if (deps != null) {
            for (Object d : deps) {
                String s = Json.asString(d);
                // Entries that Json.asString returns as null or empty are skipped.
                if (s != null && !s.isEmpty()) n.deps.add(s);
            }
        }
        return n;
    }

    public static GraphEdge parseEdge(Map<String, Object> m) {
        if (m == null) return null;
        GraphEdge e = new GraphEdge();
        e.from = Json.asString(m.get("from"));
        e.to = Json.asString(m.get("to"));
        // An edge needs both from and to. Only a dir of exactly "reverse" sets reverse.
        if (e.from == null || e.to == null) return null;
        e.kind = Json.asString(m.get("kind"));
        e.metric = Json.asString(m.get("metric"));
        e.reverse = "reverse".equals(Json.asString(m.get("dir")));
        e.approx = asBoolean(m.get("approx"), false);
        return e;
    }

    /**
     * Any kind other than pool or data, including null, maps to 2. The colour helpers treat that
     * index as derived.
     */
    public static int kindIndex(String kind) {
        if ("pool".equals(kind)) return 0;
        if ("data".equals(kind)) return 1;
        return 2;
    }

    /** 由 kind 兜底回退到固定中文。 */
    public static String kindLabel(String kind) {
        if ("pool".equals(kind)) return "资金池";
        if ("data".equals(kind)) return "数据";
        return "派生";
    }

    /**
     * Colours are ARGB ints with full alpha. Any index other than 0 or 1 gets the third colour.
     */
    public static int backgroundColor(int kindIdx) {
        if (kindIdx == 0) return 0xFFFFD98A;
        if (kindIdx == 1) return 0xFF7FE3FF;
        return 0xFFCDB8FF;
    }

    public static int borderColor(int kindIdx) {
        if (kindIdx == 0) return 0xFF7A4410;
        if (kindIdx == 1) return 0xFF0C4F6B;
        return 0xFF3E2A7A;
    }

    public static int accentColor(int kindIdx) {
        if (kindIdx == 0) return 0xFFE8A54B;
        if (kindIdx == 1) return 0xFF4FC3F7;
        return 0xFFA581FF;
    }

    /** 资金池节点名字关键词（探测 kind 用）。 */
    public static final Pattern poolPattern = Pattern.compile(
            "pool|dex|vanguard|treasury|blackhole|burn|池|黑洞|国库|销毁",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Both patterns are used with find, so a substring match counts, ignoring case, e.g. an id
     * holder_count matches holder.
     */
    public static final Pattern valuePattern = Pattern.compile(
            "price|avg|flow|rows|holder|receiver|swap|mint|remove|archive|order_value|balance|流水|价格|均价|余额|行数|地址",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * A tone is kept only if it is exactly pool, data or derived. Otherwise the id and label text
     * decide, and pool keywords win over group "A" or value keywords, e.g. dex_price is classified
     * pool.
     */
    public static String classifyTone(GraphNode n) {
        if (n == null) return "derived";
        if (n.tone != null && !n.tone.isEmpty()
                && ("pool".equals(n.tone) || "data".equals(n.tone) || "derived".equals(n.tone))) {
            return n.tone;
        }
        String text = (n.id == null ? "" : n.id) + " " + (n.label == null ? "" : n.label);
        if (poolPattern.matcher(text).find()) return "pool";
        if ("A".equals(n.group) || valuePattern.matcher(text).find()) return "data";
        return "derived";
    }

    /** 把 JSON 数字或字符串解析成 Double；nan/null → null */
    public static Double parseNumber(Object v) {
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return Double.isFinite(d) ? d : null;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.isEmpty()) return null;
            // 抽取最前面的数字串（容错带 unit 字符串）
            StringBuilder sb = new StringBuilder();
            // Collects the first run of digit, sign and dot characters, e.g. " 12.5 AU" gives 12.5
            // and "≈-3%" gives -3. A run such as "1-2" fails to parse and gives null.
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if ((c >= '0' && c <= '9') || c == '.' || c == '-' || c == '+') sb.append(c);
                else if (sb.length() > 0) break;
            }
            if (sb.length() == 0) return null;
            try {
                double d = Double.parseDouble(sb.toString());
                return Double.isFinite(d) ? d : null;
            } catch (NumberFormatException ignore) { return null; }
        }
        return null;
    }

    /** 按点分路径取值；遇到列表时该段按下标解析。 */
    public static Object resolvePath(Object row, String path) {
        if (row == null || path == null || path.isEmpty()) return null;
        Object cur = row;
        // Empty segments are skipped, e.g. "a..b" reads a then b.
        String[] parts = path.split("\\.");
        for (String k : parts) {
            if (cur == null) return null;
            if (k.isEmpty()) continue;
            // On a list the segment must be an in-range integer index, as in rows.0.price;
            // anything else makes the whole lookup return null.
            if (cur instanceof List) {
                int i;
                try { i = Integer.parseInt(k); }
                catch (NumberFormatException ex) { return null; }
                List<Object> list = (List<Object>) cur;
                if (i < 0 || i >= list.size()) return null;
                cur = list.get(i);
                continue;
            }
            // Any value that is neither a list nor a map stops the walk with null.
            Map<String, Object> m = Json.asMap(cur);
            if (m == null) return null;
            cur = m.get(k);
        }
        return cur;
    }

    /** 数字格式化：根据 unit 决定；null、NaN 或无穷返回 — */
    public static String formatValue(Double v, String unit) {
        if (v == null || Double.isNaN(v) || Double.isInfinite(v)) return "—";
        String u = unit == null ? "" : unit;
        // Percent values get two decimals without grouping, e.g. 12.3 gives 12.30%.
        if ("%".equals(u)) return String.format(Locale.CHINA, "%.2f%%", v);
        if ("AU".equals(u) || "USDT".equals(u)) {
            // AU and USDT values get thousands separators and two decimals, e.g. 1234.5 gives
            // 1,234.50 AU.
            return String.format(Locale.CHINA, "%,.2f", v) + " " + u;
        }
        if ("地址".equals(u) || "行".equals(u) || "天".equals(u)
                || "标签".equals(u) || "级".equals(u)) {
            // Count-like units are rounded to whole numbers, e.g. 1234.6 with 行 gives 1,235 行.
            return String.format(Locale.CHINA, "%,d", Math.round(v)) + " " + u;
        }
        if (u.isEmpty()) return String.format(Locale.CHINA, "%,.2f", v);
        return String.format(Locale.CHINA, "%,.2f", v) + " " + u;
    }

    // —— 数值 / 字符串工具 ——

    public static String formatList(List<String> xs) {
        return join(xs);
    }

    public static String join(List<String> xs) {
        // Joins with " · " between items; an empty list gives an empty string, which
        // dependencyText replaces with — before it gets here.
        StringBuilder sb = new StringBuilder();
        for (String s : xs) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(s);
        }
        return sb.toString();
    }

    public static Long asLong(Object v) {
        // Any Number is truncated to long; all other types give null.
        return v instanceof Number ? ((Number) v).longValue() : null;
    }

    public static Double asFiniteDouble(Object v) {
        if (!(v instanceof Number)) return null;
        double d = ((Number) v).doubleValue();
        return Double.isFinite(d) ? d : null;
    }

    public static boolean asBoolean(Object v, boolean def) {
        // Only a real Boolean is read; anything else, including null, returns def.
        if (v instanceof Boolean) return ((Boolean) v);
        return def;
    }
}
