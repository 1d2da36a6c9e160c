/*
 * Finds a trading pair between a token and the quote tokens in TOKENS, and reads the token's own
 * decimals, in one batched RPC round trip. queryTokenBalance builds one factory query per quote
 * token plus a final decimals call, sends them through rpc.batchCall, and reads the answers by
 * position, so the answers must line up with the calls. The first non-zero pair wins, which makes
 * TOKENS order a priority order. normalizeAddress, isZeroValue and parseHex turn the raw hex
 * answers into a BalanceResult.
 */
package app.core2;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 按 TOKENS 顺序在工厂合约中查找代币与报价币之间的交易对，并读取代币自身的精度。
 */
public abstract class TokenBalances {

    /** 交易对工厂合约地址。 */
    private static final String FACTORY_ADDRESS = "0xcA143Ce32Fe78f1f7019d7d551a6402fC5350c73";

    /** getPair(address,address) */
    private static final String GET_PAIR_SELECTOR = "0xe6a43905";

    /** decimals() */
    private static final String DECIMALS_SELECTOR = "0x313ce567";

    /**
     * Earlier entries are tried first, and a matched entry's decimals become quoteDecimals.
     */
    public static final Token[] TOKENS = new Token[]{
            new Token("USDT", "0x55d398326f99059fF775485246999027B3197955", 18),
            new Token("BUSD", "0xe9e7CEA3DedcA5984780Bafc599bD69ADd087D56", 18),
            new Token("USDC", "0x8AC76a51cc950d9822D68b83fE1Ad97B32Cd580d", 18),
            new Token("WBNB", "0xbb4CdB9CBd36B01bD1cBaEBF2De08d9173bc095c", 18),
    };

    public static final class Token {
        public final String symbol;
        public final String address;
        public final int decimals;

        public Token(String symbol, String address, int decimals) {
            this.symbol = symbol;
            this.address = address;
            this.decimals = decimals;
        }
    }

    /** 一次查询的结果。 */
    public static final class BalanceResult {
        /** 非空表示本次查询失败。 */
        public String error;
        /** 找到的交易对地址。 */
        public String address = "";
        /** 交易对中报价币的符号。 */
        public String symbol = "";
        /** 报价币的精度。 */
        public int quoteDecimals = 18;
        /** 代币自身的精度。 */
        public int decimals = 18;

        /**
         * Needs a usable address as well as no error, so a lookup that found no pair (address left
         * "") is not ok even though error is null.
         */
        public boolean isOk() {
            return error == null && TokenPool.isValidAddress(address);
        }
    }

    /**
     * 单次批量 eth_call：对每个报价币向工厂查询交易对，末尾一条查询代币自身的 decimals。
     * 返回第一个非零交易对；都没有时 error 为 null、address 为空。
     */
    public static BalanceResult queryTokenBalance(RpcClient rpc, String token) {
        BalanceResult r = new BalanceResult();
        if (!TokenPool.isValidAddress(token)) {
            r.error = "代币地址不合法";
            return r;
        }
        // calls[i] 是第 i 个报价币的交易对查询；calls[TOKENS.length] 是代币自己的 decimals
        List<Object> calls = new ArrayList<>();
        for (Token t : TOKENS) {
            String data = GET_PAIR_SELECTOR + HexWordUtils.padWord(token) + HexWordUtils.padWord(t.address);
            calls.add(new Object[]{"eth_call", new Object[]{callObject(FACTORY_ADDRESS, data), "latest"}});
        }
        int decCallIndex = TOKENS.length;
        calls.add(new Object[]{"eth_call", new Object[]{callObject(token, DECIMALS_SELECTOR), "latest"}});

        List<Object> results;
        try {
            results = rpc.batchCall(calls);
        } catch (IOException e) {
            r.error = "查询节点失败：" + e.getMessage();
            return r;
        }
        // Fewer than TOKENS.length + 1 answers (5 with the current list) means a pair slot or the
        // decimals slot is missing, so the whole query fails.
        if (results == null || results.size() < TOKENS.length + 1) {
            r.error = "节点返回的数据不完整";
            return r;
        }

        // Read before the pair search so the token's decimals are set even when no pair is found;
        // an unreadable answer leaves 18.
        r.decimals = parseHex(results.get(decCallIndex), 18);
        int bestIndex = -1;
        for (int i = 0; i < TOKENS.length; i++) {
            String addr = normalizeAddress(results.get(i));
            // Zero addresses normalize to 0x plus 40 zeros and are skipped, as are unparsable
            // entries; the break keeps the first hit.
            if (addr != null && !isZeroValue(addr)) {
                r.address = addr;
                bestIndex = i;
                break;
            }
        }
        if (bestIndex < 0) {
            // 全部为零地址或无法解析：不视为错误
            r.error = null;
            return r;
        }
        r.symbol = TOKENS[bestIndex].symbol;
        r.quoteDecimals = TOKENS[bestIndex].decimals;
        return r;
    }

    public static Map<String, Object> callObject(String to, String data) {
        // Insertion order puts to before data.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("to", to);
        m.put("data", data);
        return m;
    }

    /** 取 32 字节返回体末尾 40 个十六进制字符，转成 0x + 小写地址。 */
    public static String normalizeAddress(Object entry) {
        if (entry == null) {
            return null;
        }
        String hex = String.valueOf(entry);
        // Checked before stripping, so an unprefixed body also needs 42 characters; a 66-character
        // answer keeps only its last 40 hex digits.
        if (hex.length() < 42) {
            return null;
        }
        if (hex.startsWith("0x")) {
            hex = hex.substring(2);
        }
        if (hex.length() < 40) {
            return null;
        }
        return "0x" + hex.substring(hex.length() - 40).toLowerCase();
    }

    /** 判断前两个字符之后是否全为 '0'；null 视为零。 */
    public static boolean isZeroValue(String hex0x) {
        if (hex0x == null) {
            return true;
        }
        // Starts at index 2 to skip a 0x prefix without checking it; "0x" alone counts as zero.
        for (int i = 2; i < hex0x.length(); i++) {
            char c = hex0x.charAt(i);
            if (c != '0') {
                return false;
            }
        }
        return true;
    }

    /** 解析十六进制精度值；为空、解析失败或超出 0..36 时返回兜底值。 */
    public static int parseHex(Object hex0x, int fallback) {
        if (hex0x == null) {
            return fallback;
        }
        try {
            String body = String.valueOf(hex0x);
            if (body.startsWith("0x")) {
                body = body.substring(2);
            }
            if (body.isEmpty()) {
                return fallback;
            }
            BigInteger v = new BigInteger(body, 16);
            // intValue keeps only the low 32 bits, so the 0..36 check applies to those bits;
            // "0x12" gives 18, while "0x40" (64) returns the fallback.
            int x = v.intValue();
            if (x < 0 || x > 36) {
                return fallback;
            }
            return x;
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
