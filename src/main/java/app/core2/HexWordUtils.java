/*
 * Splits hex strings such as log data or calldata into 32-byte ABI words of 64 hex digits each and
 * turns them into numbers, with small helpers to check and shorten addresses. hexWord strips the
 * prefix and slices the string. wordAsBigInteger reads a word as an unsigned integer, and
 * toScaledDouble scales that integer by a decimal count. Short data passes along as null and then
 * NaN instead of throwing an exception.
 */
package app.core2;

import java.math.BigInteger;

/**
 * 链上日志/calldata 的 ABI 静词级解码工具，按 0x 前缀约定处理。
 */
public abstract class HexWordUtils {

    /**
     * 去掉可选的 0x/0X 前缀；null 返回空串，无前缀原样返回。
     */
    public static String stripHexPrefix(String s) {
        if (s == null) return "";
        return (s.startsWith("0x") || s.startsWith("0X")) ? s.substring(2) : s;
    }

    /**
     * 取 hex 数据的第 index 个 32 字节静词（ABI 词边界对齐位置）。
     *
     * @param hexWithOptional0xPrefix hex 串，可带 0x/0X 前缀
     * @param index 从 0 起的静词下标
     * @return 该 64 字符 hex 静词（去 0x 后、未补零），不足时返回 null
     */
    public static String hexWord(String hexWithOptional0xPrefix, int index) {
        String hex = stripHexPrefix(hexWithOptional0xPrefix);
        // A word index maps to character offsets, e.g. index 2 covers characters 128 to 191 of the
        // unprefixed string.
        int start = index * 64;
        int end = start + 64;
        // Data too short for the requested word returns null, which callers treat as an absent
        // value.
        if (hex.length() < end) return null;
        return hex.substring(start, end);
    }

    /** 转小写并补到静词长度（64 字符），不足则前导补零。 */
    public static String padWord(String hexFragment) {
        String s = stripHexPrefix(hexFragment).toLowerCase();
        StringBuilder b = new StringBuilder(64);
        // Left-pads with zeros, e.g. "0xABC" becomes 61 zeros followed by "abc"; input already 64
        // digits or longer is neither padded nor cut.
        for (int i = s.length(); i < 64; i++) b.append('0');
        b.append(s);
        return b.toString();
    }

    /** 把第 index 个静词按 uint256 解析为 BigInteger（无则 null）。 */
    public static BigInteger wordAsBigInteger(String hexWithOptional0xPrefix, int index) {
        String word = hexWord(hexWithOptional0xPrefix, index);
        if (word == null) return null;
        // Parsing in base 16 with no sign reads the word as a non-negative uint256; a non-hex
        // character makes BigInteger throw NumberFormatException.
        return new BigInteger(word, 16);
    }

    /** 除以 10^decimals 得 double；raw 为 null 时返回 NaN。 */
    public static double toScaledDouble(BigInteger raw, int decimals) {
        if (raw == null) return Double.NaN;
        // Precision is lost beyond what a double holds; e.g. raw 1500000000000000000 with 18
        // decimals gives 1.5.
        return raw.doubleValue() / Math.pow(10d, decimals);
    }

    /** 2^256，ABI uint/int 静词宽度模数。 */
    public static final BigInteger UINT256_MODULUS = BigInteger.ONE.shiftLeft(256);

    /** 是否为 0x 加 40 位十六进制的 EVM 地址（不区分大小写）。 */
    public static boolean isEvmAddress(String value) {
        return value != null && value.matches("(?i)0x[0-9a-f]{40}");
    }

    /**
     * 缩写地址：null 返回空串，短串原样返回；其余缩短为 0x1234…5678（前6 + 后4）。
     */
    public static String abbreviateAddress(String value) {
        if (value == null) return "";
        // Strings of 12 characters or fewer are shown in full; longer ones keep the first 6 and
        // last 4 characters around an ellipsis.
        if (value.length() <= 12) return value;
        return value.substring(0, 6) + "…" + value.substring(value.length() - 4);
    }

    public static String concat(String a, String... rest) {
        // The first argument seeds the builder, and the rest are appended in order.
        StringBuilder sb = new StringBuilder(a);
        for (String s : rest) sb.append(s);
        return sb.toString();
    }
}
