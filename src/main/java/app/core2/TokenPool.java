/*
 * Holds one token pool's settings: the token contract, its chain, the pair address, quote-currency
 * details and, for "rich" pools, six more contract addresses. Pools come from a built-in default,
 * from a parsed JSON map or from bare addresses. toMap writes them back in a fixed key order.
 * Every address check uses isValidAddress, which requires "0x" plus 40 hex digits.
 */
package app.core2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 代币合约池：代币合约 + 所在链 + 交易对地址。
 *  rich=true 的池额外带齐 6 个富数据地址。 */
public final class TokenPool {

    /**
     * String fields default to "" rather than null, so calls such as pair.isEmpty() in validate
     * work on pools built by any factory.
     */
    public String label = "";          // 池名
    public String chain = "bsc";       // 所在链，默认 bsc
    public String token = "";          // 代币合约 0x
    public String pair = "";           // 交易对地址 0x
    public String quoteSymbol = "USDT"; // 报价币符号
    public int quoteDecimals = 18;     // 报价币精度
    public int decimals = 18;          // 该代币精度
    public boolean rich = false;       // 是否带齐 6 个富数据合约

    // 以下地址仅 rich=true 时写出
    public String stake = "";
    public String vanguard = "";
    public String treasury = "";
    public String ico = "";
    public String hierarchy = "";
    public String studio = "";

    /** 默认池：79AU，带齐 6 个富数据合约。 */
    public static TokenPool createDefault() {
        TokenPool p = new TokenPool();
        p.label = "79AU";
        p.chain = "bsc";
        p.token = "0xC35ef0564751A27b468F791113c686C8eeBaa9Ca";
        p.pair = "0x02D50b93e65D4572Af5db2EEB6dD3c6ff08FDa09";
        p.quoteSymbol = "USDT";
        p.quoteDecimals = 18;
        p.stake = "0xF07f1760Ade617C4F6c71BD7914Bc6Bd92e5899b";
        p.vanguard = "0xEC268CadAfC68A4A659B225F3a87bcfe3B891a20";
        p.treasury = "0x2137f97F248B17C23CC17a2AaD08169B285eD72c";
        p.ico = "0xD54b039efD88b27CF3d7a4A716aa47c63A3d62e6";
        p.hierarchy = "0xDD36a2321563d4954ff9Cc8f0a4920688F650014";
        p.studio = "0x9379d8af68f2C2384dd821Cd09A0951774a1CCCC";
        p.rich = true;
        return p;
    }

    /**
     * Returns null when the input is not a map. Missing keys become "" through toText, and a blank
     * chain or quote symbol falls back to "bsc" or "USDT". Addresses are stored without validation
     * here, so callers filter them later, as parseList does.
     */
    public static TokenPool fromMap(Object o) {
        Map<String, Object> m = Json.asMap(o);
        if (m == null) return null;
        TokenPool p = new TokenPool();
        p.label = toText(m.get("label"));
        p.chain = toText(m.get("chain"));
        if (p.chain.isEmpty()) p.chain = "bsc";
        p.token = toText(m.get("token"));
        p.pair = toText(m.get("pair"));
        p.quoteSymbol = toText(m.get("quoteSymbol"));
        if (p.quoteSymbol.isEmpty()) p.quoteSymbol = "USDT";
        p.quoteDecimals = (int) toDouble(m.get("quoteDecimals"), 18);
        p.decimals = (int) toDouble(m.get("decimals"), 18);
        // Only a real Boolean true counts; the string "true" leaves rich false.
        p.rich = Boolean.TRUE.equals(m.get("rich"));
        p.stake = toText(m.get("stake"));
        p.vanguard = toText(m.get("vanguard"));
        p.treasury = toText(m.get("treasury"));
        p.ico = toText(m.get("ico"));
        p.hierarchy = toText(m.get("hierarchy"));
        p.studio = toText(m.get("studio"));
        return p;
    }

    /** 只记名 + 合约 + 交易对的轻量池。 */
    public static TokenPool fromAddresses(String label, String token, String pair) {
        TokenPool p = new TokenPool();
        // A blank label is taken from the raw token, before normalizing, so even an invalid token
        // still yields a visible label.
        p.label = label == null || label.trim().isEmpty() ? shortenAddress(token) : label.trim();
        // Invalid addresses become "", so validate later rejects the token and toMap writes "" for
        // the pair.
        p.token = normalizeAddress(token);
        p.pair = normalizeAddress(pair);
        p.rich = false;
        return p;
    }

    /**
     * Surrounding whitespace is ignored, and the prefix may be "0x" or "0X". A total length of 42
     * leaves exactly 40 hex digits, in any letter case.
     */
    public static boolean isValidAddress(String s) {
        if (s == null) return false;
        s = s.trim();
        if (!(s.startsWith("0x") || s.startsWith("0X"))) return false;
        if (s.length() != 42) return false;
        for (int i = 2; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) return false;
        }
        return true;
    }

    /**
     * Returns an empty list when the input is not a list. Items that are not maps, or whose token
     * fails isValidAddress, are skipped, and input order is kept.
     */
    public static List<TokenPool> parseList(Object o) {
        List<TokenPool> out = new ArrayList<TokenPool>();
        List<Object> arr = Json.asList(o);
        if (arr == null) return out;
        for (Object item : arr) {
            TokenPool p = fromMap(item);
            if (p != null && isValidAddress(p.token)) out.add(p);
        }
        return out;
    }

    public static List<Map<String, Object>> toMaps(List<TokenPool> pools) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (TokenPool x : pools) out.add(x.toMap());
        return out;
    }

    /**
     * The LinkedHashMap keeps keys in insertion order, and the decimals are stored as long. The
     * six extra addresses are written only when rich is set, so reading back a non-rich pool gives
     * "" for them.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("label", label);
        m.put("chain", chain);
        m.put("token", token);
        m.put("pair", pair);
        m.put("quoteSymbol", quoteSymbol);
        m.put("quoteDecimals", (long) quoteDecimals);
        m.put("decimals", (long) decimals);
        m.put("rich", rich);
        if (rich) {
            m.put("stake", stake);
            m.put("vanguard", vanguard);
            m.put("treasury", treasury);
            m.put("ico", ico);
            m.put("hierarchy", hierarchy);
            m.put("studio", studio);
        }
        return m;
    }

    /**
     * Returns null when valid, or otherwise a message. The token is required, while the pair may
     * be empty but must be well-formed if given.
     */
    public String validate() {
        if (!isValidAddress(token)) return "代币合约地址不合法（需要 0x 开头的 42 位十六进制）";
        if (!pair.isEmpty() && !isValidAddress(pair)) return "交易对地址不合法";
        return null;
    }

    /**
     * A non-Number value is parsed from its string form, and any failure returns def. The string
     * "NaN" parses, and it becomes 0 after the callers' int cast.
     */
    public static double toDouble(Object o, double def) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try { return Double.parseDouble(String.valueOf(o)); } catch (Exception e) { return def; }
    }

    /**
     * Null gives "", and strings shorter than 10 characters are returned unchanged. Otherwise the
     * result is the first 6 characters, "…" and the last 4, so a 42-character address shrinks to
     * 11.
     */
    public static String shortenAddress(String s) {
        if (s == null || s.length() < 10) return s == null ? "" : s;
        return s.substring(0, 6) + "…" + s.substring(s.length() - 4);
    }

    public static String normalizeAddress(String s) {
        if (s == null) return "";
        s = s.trim();
        return isValidAddress(s) ? s : "";
    }

    /**
     * Null becomes "", and anything else is converted with String.valueOf and trimmed.
     */
    public static String toText(Object o) {
        return o == null ? "" : String.valueOf(o).trim();
    }
}
