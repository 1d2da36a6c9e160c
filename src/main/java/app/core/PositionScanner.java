/*
 * Refreshes the holder ranking. It prefers a snapshot fetched from the server and falls back to an
 * on-chain scan over stored candidate addresses. Either way the result is stored on the app with a
 * timestamp and persisted, and the fallback also merges positive-balance holders into the
 * candidate list for later scans. The app's keepCache flag marks a scan in progress so overlapping
 * calls return at once, and the finally block clears it even on failure.
 */
package app.core;

import app.core2.ContractAddresses;
import app.core2.HolderRanking;
import app.core2.MonitorSettings;
import app.core2.TokenPair;

import com.au79.monitor.App;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class PositionScanner {

  public static void scanPositions(App app) {
    if (app.keepCache) return;
    app.keepCache = true;
    try {
      MonitorSettings config = app.config;
      HolderRanking.Snapshot serverSnapshot = HolderRanking.fetchServerHolders(config.holderTopN);
      // An empty server list is treated like a failed fetch and falls through to the local scan.
      if (serverSnapshot != null && !serverSnapshot.holders.isEmpty()) {
        app.statsConfig = serverSnapshot;
        app.holdersAt = System.currentTimeMillis();
        app.store.saveHolderSnapshot(serverSnapshot);
        return;
      }

      BigInteger usd1Pool = TokenPair.parseBalance(app.sync.rpc().ethCall(ContractAddresses.treasuryAddress, "0x18160ddd"));
      BigInteger wlfiPool = TokenPair.parseBalance(app.sync.rpc().ethCall(ContractAddresses.treasuryAddress, "0x55d0a1d0"));
      List<String> justHolders = app.store.loadCandidateAddrs();
      HolderRanking scanner = new HolderRanking(app.sync.rpc());
      // 扫描窗口为配置小时数的 2.22 倍。
      long windowSeconds = (long) (config.holderWindowHours * 3600 * 2.22);
      HolderRanking.Snapshot snapshot = scanner.scanHolders(windowSeconds, config.holderTopN, justHolders, usd1Pool, wlfiPool);
      app.statsConfig = snapshot;
      app.holdersAt = System.currentTimeMillis();
      app.store.saveHolderSnapshot(snapshot);
      // Insertion order keeps older candidates first and appends newly seen holders; an address
      // already present keeps its position.
      LinkedHashSet<String> known = new LinkedHashSet<>(justHolders);
      for (HolderRanking.Holder holder : snapshot.holders) {
        if (holder.rawBalance.signum() > 0) known.add(holder.address);
      }
      // Keeps only the last 6000 entries and drops the oldest, so 6500 entries lose their first
      // 500.
      if (known.size() > 6000) {
        List<String> trimmed = new ArrayList<>(known);
        known = new LinkedHashSet<>(trimmed.subList(trimmed.size() - 6000, trimmed.size()));
      }
      app.store.saveCandAddrs(known);
    } catch (Exception e) {
      // A failure is reported only as status text; results assigned before the failure stay in
      // place.
      app.publishStatus(e.getMessage() == null ? "持仓扫描失败" : e.getMessage());
    } finally {
      app.keepCache = false;
    }
  }
}
