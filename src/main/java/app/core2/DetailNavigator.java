/*
 * Points the monitor at the active token: label checks a pool and, when it is valid, copies its
 * addresses into ContractAddresses and sets the vanguard-pool address the flow detail filters by.
 */
package app.core2;

public final class DetailNavigator {

    /** 先锋池明细按此地址过滤（DataFetcher.matchesFilter）。 */
    public static volatile String address = ContractAddresses.bridgeAddress;

    private DetailNavigator() {}

    /** 切换到该代币；合法时返回 null，否则返回错误信息。 */
    public static String label(TokenPool pool) {
        String err = pool.validate();
        if (err != null) return err;
        ContractAddresses.treasuryAddress = pool.token;
        ContractAddresses.lpAddress = pool.pair;
        ContractAddresses.stakingAddress = pool.stake;
        ContractAddresses.bridgeAddress = pool.vanguard;
        ContractAddresses.burnAddress = pool.treasury;
        ContractAddresses.reserveAddress = pool.ico;
        ContractAddresses.feeAddress = pool.hierarchy;
        ContractAddresses.airdropAddress = pool.studio;
        address = pool.vanguard;
        return null;
    }
}
