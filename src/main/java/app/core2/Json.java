/*
 * Minimal JSON reader and writer. Objects become LinkedHashMap (insertion order), arrays
 * ArrayList, integral numbers Long (Double when fractional or too large), plus String, Boolean
 * and null. Malformed input throws IllegalArgumentException; blank input parses to null.
 */
package app.core2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {

    /**
     * s holds the whole input and pos is the shared read cursor; each reader method starts at pos
     * and leaves it just past what it consumed.
     */
    private final String s;
    private int pos;

    private Json(String s) {
        this.s = s;
    }

    public static Object parse(String text) {
        // Null or blank text returns the same null as the literal "null", so a caller cannot tell
        // empty input from a JSON null.
        if (text == null || text.trim().isEmpty()) return null;
        Json p = new Json(text);
        Object v = p.value();
        // After the single top-level value only whitespace may remain; for example "1 2" throws
        // "trailing data at 2".
        p.skipWs();
        if (p.pos < p.s.length()) throw p.error("trailing data");
        return v;
    }

    /**
     * Any non-map input, null included, gives null instead of an exception, which lets getPath
     * chain lookups without type checks.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : null;
    }

    public static String asString(Object o) {
        // String.valueOf turns a parsed Long 5 into "5" and Boolean true into "true"; only null
        // stays null.
        return o == null ? null : String.valueOf(o);
    }

    // Walks nested maps; null on any miss.
    public static Object getPath(Object root, String... keys) {
        Object cur = root;
        for (String k : keys) {
            Map<String, Object> m = asMap(cur);
            if (m == null) return null;
            // A missing key and a key mapped to JSON null both yield null here.
            cur = m.get(k);
        }
        return cur;
    }

    public static String getString(Object map, String key) {
        return asString(getPath(map, key));
    }

    public static String toJson(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                // Keys go through String.valueOf, so a non-string map key is still written as a
                // quoted JSON key.
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object x : (List<?>) o) {
                if (!first) sb.append(',');
                first = false;
                write(sb, x);
            }
            sb.append(']');
        } else if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            // NaN and the infinities have no JSON form and are written as null; other numbers use
            // toString, so Double 1.0 prints as 1.0 and Long 5 as 5.
            sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : o.toString());
        } else if (o instanceof Boolean) {
            sb.append(o.toString());
        } else {
            // Any other object, a String included, is written as the quoted text of its toString.
            quote(sb, o.toString());
        }
    }

    private static void quote(StringBuilder sb, String str) {
        sb.append('"');
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    // ---- reader ----

    private IllegalArgumentException error(String msg) {
        // pos in the message is the cursor index where reading stopped.
        return new IllegalArgumentException("JSON " + msg + " at " + pos);
    }

    private void skipWs() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
    }

    private Object value() {
        skipWs();
        if (pos >= s.length()) throw error("unexpected end");
        char c = s.charAt(pos);
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        // Literals are matched by prefix only, so in "trueX" the X is left for the caller's next
        // check.
        if (s.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
        if (s.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
        if (s.startsWith("null", pos)) { pos += 4; return null; }
        return number();
    }

    private Map<String, Object> object() {
        Map<String, Object> m = new LinkedHashMap<>();
        // object is entered with pos on the opening brace, and this step skips it.
        pos++;
        skipWs();
        if (pos < s.length() && s.charAt(pos) == '}') { pos++; return m; }
        while (true) {
            skipWs();
            if (pos >= s.length() || s.charAt(pos) != '"') throw error("expected key");
            String key = string();
            skipWs();
            if (pos >= s.length() || s.charAt(pos) != ':') throw error("expected ':'");
            pos++;
            // With a duplicate key, put keeps the last value, and the key stays at its first
            // position in the LinkedHashMap.
            m.put(key, value());
            skipWs();
            if (pos >= s.length()) throw error("unexpected end");
            // The separator is consumed before it is checked, so the next pass starts just after a
            // comma.
            char c = s.charAt(pos++);
            if (c == '}') return m;
            if (c != ',') throw error("expected ',' or '}'");
        }
    }

    private List<Object> array() {
        List<Object> list = new ArrayList<>();
        pos++;
        skipWs();
        // An empty array returns here, because the loop would otherwise call value on ']' and fail
        // in number.
        if (pos < s.length() && s.charAt(pos) == ']') { pos++; return list; }
        while (true) {
            list.add(value());
            skipWs();
            if (pos >= s.length()) throw error("unexpected end");
            char c = s.charAt(pos++);
            if (c == ']') return list;
            if (c != ',') throw error("expected ',' or ']'");
        }
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (true) {
            if (pos >= s.length()) throw error("unterminated string");
            char c = s.charAt(pos++);
            if (c == '"') return sb.toString();
            if (c != '\\') { sb.append(c); continue; }
            if (pos >= s.length()) throw error("unterminated string");
            char e = s.charAt(pos++);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    if (pos + 4 > s.length()) throw error("bad \\u escape");
                    // The four hex digits become one char; a non-hex digit makes parseInt throw
                    // NumberFormatException, a subclass of IllegalArgumentException, without the
                    // position text.
                    sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                // Any other escaped character stands for itself, which covers the quote, backslash
                // and slash escapes.
                default: sb.append(e);
            }
        }
    }

    private Object number() {
        int start = pos;
        while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) pos++;
        // The scan accepts any run of sign, digit, dot and exponent characters in any order,
        // leaving parseLong or parseDouble to reject forms such as "1-2".
        String t = s.substring(start, pos);
        if (t.isEmpty()) throw error("unexpected character");
        // Only text without '.', 'e' or 'E' tries Long; "12" gives Long 12, "12.0" gives Double
        // 12.0, and "99999999999999999999" overflows long and becomes Double 1.0E20.
        if (t.indexOf('.') < 0 && t.indexOf('e') < 0 && t.indexOf('E') < 0) {
            try {
                return Long.parseLong(t);
            } catch (NumberFormatException ignored) {
                // too large for a long: falls through to Double
            }
        }
        return Double.parseDouble(t);
    }
}
