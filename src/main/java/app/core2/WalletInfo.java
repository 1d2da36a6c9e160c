/*
 * Reads per-address state from two JSON-RPC endpoints and writes it into the given WalletInfo
 * objects in place. fetchWalletInfo builds one batch for the primary client with four requests per
 * address and one for the optional secondary client with three. It then maps results back by
 * position, so result order must match request order. Each value has a has* flag that turns false
 * when its result is null, which tells a failed read from a real zero. A failed primary batch only
 * records an error message and the secondary batch still runs; a failed secondary batch leaves
 * everything else untouched.
 */
package app.core2;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public final class WalletInfo {

  // -- BSC main account --
  public String address;
  public String label;
  public BigInteger balance     = BigInteger.ZERO; // main account BNB balance
  public long nonce;                              // transaction count
  public boolean hasCode;
  public int codeSize;           // contract code length in bytes (non-zero means there is contract code at this address)
  public BigInteger tokenBalance = BigInteger.ZERO; // token balance at this address (balanceOf on the treasury contract)
  // -- Secondary chain (old account) --
  public BigInteger balance2    = BigInteger.ZERO;
  public long nonce2;
  public boolean hasCode2;
  // -- Failure flags: distinguish a real zero from a failed read (false = the RPC call failed) --
  public boolean hasBalance = true, hasTokenBalance = true, hasNonce = true, hasCodeResponse = true;
  public boolean hasBalance2 = true, hasNonce2 = true, hasCodeResponse2 = true;
  /**
   * Set only by the secondary batch, so it stays false when secondary is null or its batch throws.
   */
  public boolean fullyLoaded;    // whether old-account data is loaded too
  public String error;           // failure reason (if any)

  public WalletInfo() {}

  /**
   * Positional lookup into a batch result that gives null for a null list or an index past the
   * end, which callers treat as a failed read.
   */
  public static Object getOrNull(List<Object> list, int i) {
    return list != null && i < list.size() ? list.get(i) : null;
  }

  /**
   * Fetches balance / deployment status for all addresses via two batch calls: one
   * to the primary RPC (BSC main, including token balances) and one to the secondary
   * RPC (old account). A failure of the first does not stop the second.
   */
  public static List<WalletInfo> fetchWalletInfo(RpcClient primary, RpcClient secondary,
                                            List<WalletInfo> list) {
    // -- Batch 1: primary RPC (BSC) for all addresses: balance/nonce/code as 3 items, plus 1 eth_call per address --
    List<Object> batch1 = new ArrayList<>();
    for (WalletInfo w : list) {
      batch1.add(new Object[]{"eth_getBalance", new Object[]{w.address, "latest"}});
      batch1.add(new Object[]{"eth_getTransactionCount", new Object[]{w.address, "latest"}});
      batch1.add(new Object[]{"eth_getCode", new Object[]{w.address, "latest"}});
      // Treasury calldata: ERC20 balanceOf(address) -> token balance for this address.
      Object call = RpcClient.toMap(new Object[]{
          "to", ContractAddresses.treasuryAddress,
          "data", HexWordUtils.concat("0x70a08231", HexWordUtils.padWord(w.address))
      });
      batch1.add(new Object[]{"eth_call", new Object[]{call, "latest"}});
    }
    try {
      List<Object> results1 = primary.batchCall(batch1);
      for (int i = 0; i < list.size(); i++) {
        WalletInfo w = list.get(i);
        // There are four requests per address, in the order balance, nonce, code, eth_call, so the
        // address at index 2 reads results 8 to 11.
        int base = i * 4;
        Object balResult = getOrNull(results1, base);
        Object nonceResult = getOrNull(results1, base + 1);
        Object codeResult = getOrNull(results1, base + 2);
        Object tokResult = getOrNull(results1, base + 3);

        w.hasBalance = balResult != null;
        w.hasNonce = nonceResult != null;
        w.hasCodeResponse = codeResult != null;
        w.hasTokenBalance = tokResult != null;

        w.balance = RpcClient.toBigInteger(balResult);
        w.nonce = RpcClient.toLong(nonceResult);
        String code = Json.asString(codeResult);
        // Example: "0x600160" has 8 chars, giving (8-2)/2 = 3 bytes, and "0x" gives 0; the max
        // keeps an empty or one-char string from giving -1.
        w.codeSize = code == null ? 0 : Math.max(0, (code.length() - 2) / 2); // "0x" prefix, 2 hex chars per byte
        w.hasCode = w.codeSize > 0;
        w.tokenBalance = TokenPair.parseBalance(tokResult);
      }
    } catch (IOException e) {
      // Only the error text is set here: values and has* flags from before the call stay as they
      // were, and the secondary batch below still runs.
      for (WalletInfo w : list) {
        w.error = "BSC: " + e.getMessage();
      }
    }

    // -- Batch 2: secondary RPC (old accounts) for all addresses: no token call needed --
    if (secondary != null) {
      List<Object> batch2 = new ArrayList<>();
      for (WalletInfo w : list) {
        batch2.add(new Object[]{"eth_getBalance", new Object[]{w.address, "latest"}});
        batch2.add(new Object[]{"eth_getTransactionCount", new Object[]{w.address, "latest"}});
        batch2.add(new Object[]{"eth_getCode", new Object[]{w.address, "latest"}});
      }
      try {
        List<Object> results2 = secondary.batchCall(batch2);
        for (int i = 0; i < list.size(); i++) {
          WalletInfo w = list.get(i);
          // This batch has three requests per address, so its stride differs from the four used in
          // batch 1.
          int base = i * 3;
          Object balResult = getOrNull(results2, base);
          Object nonceResult = getOrNull(results2, base + 1);
          Object codeResult = getOrNull(results2, base + 2);

          w.hasBalance2 = balResult != null;
          w.hasNonce2 = nonceResult != null;
          w.hasCodeResponse2 = codeResult != null;

          w.balance2 = RpcClient.toBigInteger(balResult);
          w.nonce2 = RpcClient.toLong(nonceResult);
          String code2 = Json.asString(codeResult);
          w.hasCode2 = code2 != null && code2.length() > 2; // "0x" prefix = 2 chars, so >2 means actual code bytes
          // A full load is only truly done when all three old-account calls succeeded.
          w.fullyLoaded = w.hasBalance2 && w.hasNonce2 && w.hasCodeResponse2;
        }
      } catch (IOException ignore) {
        // Old account unreadable; leave main account data as-is
      }
    }

    // Returns the same list it was given, with its elements updated in place.
    return list;
  }

}
