/*
 * Holds the two chain clients the app reads through: BSC, where the token lives, and PolySmart,
 * where old accounts are looked up. rpc() is the BSC client. The static helpers read an eth_call
 * result as an unsigned integer and build runs of zeros for address padding.
 */
package app.core2;

import java.math.BigInteger;

/** BSC + PolySmart 两条链的 RPC 客户端。 */
public final class TokenPair {

    public final RpcClient bsc;
    public final RpcClient psc;

    public TokenPair(RpcClient bsc, RpcClient psc) {
        this.bsc = bsc;
        this.psc = psc;
    }

    /** 代币所在链（BSC）。 */
    public RpcClient rpc() {
        return bsc;
    }

    public RpcClient primaryClient() {
        return bsc;
    }

    /** PolySmart（老账户）。 */
    public RpcClient secondaryClient() {
        return psc;
    }

    /** eth_call 返回的十六进制余额；null 与 "0x" 为 0。 */
    public static BigInteger parseBalance(Object hexResult) {
        return RpcClient.toBigInteger(hexResult);
    }

    /** n 个 '0'。 */
    public static String zeros(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) sb.append('0');
        return sb.toString();
    }
}
