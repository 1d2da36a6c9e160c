/*
 * Converts between 0x EVM addresses and their Base58Check spelling (TRON style: version byte 0x41,
 * the 20 address bytes, then the first 4 bytes of a double SHA-256 as checksum).
 */
package app.core2;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public final class Base58Check {

    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final BigInteger BASE = BigInteger.valueOf(58);
    private static final byte VERSION = 0x41;

    private Base58Check() {}

    /** 0x 地址或 Base58Check 地址 → 小写 0x 地址；都不是则 null。 */
    public static String normalizeAddress(String in) {
        if (in == null) return null;
        in = in.trim();
        // Input that is already a valid 0x address is only lowercased, never decoded.
        if (TokenPool.isValidAddress(in)) return "0x" + in.substring(2).toLowerCase(Locale.ROOT);
        byte[] raw = decode(in);
        // Only 25 bytes pass: version 0x41, 20 address bytes and a 4-byte checksum recomputed over
        // the first 21.
        if (raw == null || raw.length != 25 || raw[0] != VERSION) return null;
        byte[] sum = checksum(Arrays.copyOfRange(raw, 0, 21));
        if (!Arrays.equals(sum, Arrays.copyOfRange(raw, 21, 25))) return null;
        StringBuilder sb = new StringBuilder("0x");
        for (int i = 1; i < 21; i++) sb.append(String.format("%02x", raw[i] & 0xff));
        return sb.toString();
    }

    /** 0x 地址 → Base58Check 地址。 */
    public static String hexToAddress(String evm0x) {
        String hex = HexWordUtils.stripHexPrefix(evm0x);
        byte[] body = new byte[21];
        body[0] = VERSION;
        // Reads exactly 40 hex digits after the prefix; any characters after them are ignored.
        for (int i = 0; i < 20; i++) body[i + 1] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        byte[] raw = Arrays.copyOf(body, 25);
        System.arraycopy(checksum(body), 0, raw, 21, 4);
        return encode(raw);
    }

    private static byte[] checksum(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Checksum is the first 4 bytes of SHA-256 applied twice.
            return Arrays.copyOf(md.digest(md.digest(data)), 4);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] data) {
        StringBuilder sb = new StringBuilder();
        BigInteger n = new BigInteger(1, data);
        // Division by 58 produces digits least significant first, so the builder is reversed at
        // the end.
        while (n.signum() > 0) {
            BigInteger[] qr = n.divideAndRemainder(BASE);
            sb.append(ALPHABET.charAt(qr[1].intValue()));
            n = qr[0];
        }
        // Leading zero bytes, which BigInteger drops, become leading '1's. Here byte 0 is 0x41, so
        // none are added.
        for (int i = 0; i < data.length && data[i] == 0; i++) sb.append('1');
        return sb.reverse().toString();
    }

    private static byte[] decode(String s) {
        if (s.isEmpty()) return null;
        BigInteger n = BigInteger.ZERO;
        for (int i = 0; i < s.length(); i++) {
            int digit = ALPHABET.indexOf(s.charAt(i));
            if (digit < 0) return null;
            n = n.multiply(BASE).add(BigInteger.valueOf(digit));
        }
        byte[] bytes = n.toByteArray();
        // toByteArray adds a 0x00 sign byte when the top bit is set, so that byte is removed here.
        if (bytes.length > 1 && bytes[0] == 0) bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        int zeros = 0;
        while (zeros < s.length() && s.charAt(zeros) == '1') zeros++;
        // Leading '1' characters are restored as zero bytes at the front.
        byte[] out = new byte[zeros + bytes.length];
        System.arraycopy(bytes, 0, out, zeros, bytes.length);
        return out;
    }
}
