/*
 * The contract addresses of the monitored token, read by the pools, alerts and holder code. They
 * start as the built-in pool (TokenPool.createDefault()), so they are set before any class reads
 * them in a static initializer; DetailNavigator.label switches them to the active token.
 */
package app.core2;

public final class ContractAddresses {

    private static final TokenPool DEFAULT = TokenPool.createDefault();

    public static volatile String treasuryAddress = DEFAULT.token;    // 代币合约
    public static volatile String lpAddress = DEFAULT.pair;           // 主池 Pair
    public static volatile String stakingAddress = DEFAULT.stake;     // 质押池
    public static volatile String bridgeAddress = DEFAULT.vanguard;   // 先锋池
    public static volatile String burnAddress = DEFAULT.treasury;     // 国库池
    public static volatile String reserveAddress = DEFAULT.ico;       // ICO / 购买合约
    public static volatile String feeAddress = DEFAULT.hierarchy;     // 层级/推荐
    public static volatile String airdropAddress = DEFAULT.studio;    // Studio

    private ContractAddresses() {}
}
