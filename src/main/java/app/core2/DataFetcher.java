/*
 * Collects transfers for a time range by fetching the first page synchronously, sizing the run
 * from its total, then fetching the remaining pages on a small thread pool. Every page feeds one
 * TopCollector that filters, deduplicates and keeps two bounded heaps. fetchCached wraps
 * fetchHistory with a shared map keyed by direction, address and range, storing only complete
 * results, which expire after CACHE_TTL_MS. All page requests go through fetchPageWithRetry, which
 * returns only parsed results of kind 1 or 2.
 */
package app.core2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Fetches the transfer history of a time range page by page (1000 rows per
 * page, remaining pages in parallel) and keeps the largest and the most
 * recent matching transfers. Only complete runs are cached, for a short time.
 */
public abstract class DataFetcher {
  final static int HISTORY_PAGE = 1000;
  /** Ranges holding more rows than this are not fetched. */
  final static int HISTORY_LIMIT = 40000;
  /** Most pages fetched per run. */
  final static int HISTORY_PAGES_MAX = 40;
  /** Attempts per history page before giving up on it. */
  final static int HISTORY_PAGE_TRIES = 2;
  /** Threads fetching the remaining pages in parallel. */
  final static int HISTORY_WORKERS = 4;
  /**
   * 180000 ms, i.e. three minutes.
   */
  final static long CACHE_TTL_MS = 3 * 60_000L;

  /** Up to 60 largest matching transfers (largest first) and up to 60 most
   *  recent ones (newest first). {@code complete} is set only when every
   *  page was scanned. {@code scanned} counts distinct matching rows. */
  public static final class FetchResult {
    public boolean complete;
    public final List<TokenSnapshot.TransferFlow> topBurn = new ArrayList<>();
    public final List<TokenSnapshot.TransferFlow> topSell = new ArrayList<>();
    public int scanned;
  }

  public static final class CacheEntry {
    public final FetchResult result;
    public final long createdAt;
    public CacheEntry(FetchResult result) { this.result = result; this.createdAt = System.currentTimeMillis(); }
    public boolean isFresh() { return System.currentTimeMillis() - createdAt < CACHE_TTL_MS; }
  }

  /**
   * Shared across threads; every access in fetchCached synchronizes on the map itself.
   */
  public final static Map<String, CacheEntry> cache = new HashMap<>();

  /** Fetches one page, with retries. */
  public static ReportUtils.FetchResult fetchPage(String url) {
    return fetchPageWithRetry(url);
  }

  public static boolean matchesFilter(TokenSnapshot.TransferFlow p, boolean inbound) {
    if (p == null) return false;
    // Matches against DetailNavigator.address rather than an argument; when it is null or empty,
    // every row is rejected.
    String addr = DetailNavigator.address;
    if (addr == null || addr.isEmpty()) return false;
    if (inbound) {
      return addr.equalsIgnoreCase(p.to);
    }
    return addr.equalsIgnoreCase(p.from);
  }

  /** Walks all pages of the history window [from, to]. */
  public static FetchResult fetchHistory(String address, boolean inbound, long from, long to) {
    FetchResult res = new FetchResult();
    if (address == null || address.isEmpty() || to <= from) return res;
    ReportUtils.FetchResult first = fetchPageWithRetry(ReportUtils.rangeUrl(address, from, to, HISTORY_PAGE, 0));
    // Only kind 1 continues; a kind 2 page from the retry helper ends the run incomplete.
    if (first == null || first.kind != 1) return res;
    // A negative total falls back to the row count of the first page.
    int total = first.total >= 0 ? first.total : first.count;
    // Ranges with more than HISTORY_LIMIT rows are left unfetched.
    if (total > HISTORY_LIMIT) return res;
    // Ceiling division: total 2500 gives (2500 + 999) / 1000 = 3 pages, capped at 40.
    int pages = (int) Math.min((long) HISTORY_PAGES_MAX,
        Math.max(1L, (total + HISTORY_PAGE - 1) / HISTORY_PAGE));
    if (total <= 0) { res.complete = true; return res; }
    TopCollector top = new TopCollector(inbound);
    top.offerAll(first.items);

    // All pages feed one collector; a failed or missing page ends the run
    // incomplete. Workers are shut down on every exit.
    ExecutorService workers = Executors.newFixedThreadPool(HISTORY_WORKERS);
    try {
      List<Future<ReportUtils.FetchResult>> futures = new ArrayList<>();
      for (int p = 1; p < pages; p++) {
        // Page p starts at row offset p * 1000, because page 0 was already fetched.
        final String url = ReportUtils.rangeUrl(address, from, to, HISTORY_PAGE, p * HISTORY_PAGE);
        futures.add(workers.submit(new Callable<ReportUtils.FetchResult>() {
          @Override public ReportUtils.FetchResult call() { return fetchPage(url); }
        }));
      }
      // Futures are read in submission order, each with a 60 s wait; any failure, timeout or
      // unusable page returns res, which is still empty and incomplete, because rows went into the
      // collector's own result.
      for (Future<ReportUtils.FetchResult> f : futures) {
        ReportUtils.FetchResult pg;
        try { pg = f.get(60, TimeUnit.SECONDS); }
        catch (Throwable th) { return res; }
        if (pg == null || pg.kind != 1) return res;
        top.offerAll(pg.items);
      }
      return top.snapshot();
    } finally { workers.shutdownNow(); }
  }

  /** Up to HISTORY_PAGE_TRIES attempts; null when none yields a usable response. */
  public static ReportUtils.FetchResult fetchPageWithRetry(String url) {
    // Two attempts with a 20 s timeout each; exceptions are swallowed so that the next attempt
    // runs.
    for (int attempt = 0; attempt < HISTORY_PAGE_TRIES; attempt++) {
      try {
        String body = HttpClient.getWithHeaders(url, null, 20000);
        ReportUtils.FetchResult r = ReportUtils.parseResponse(body, new ArrayList<>());
        // only results of kind 1 or 2 are returned
        if (r != null && (r.kind == 1 || r.kind == 2)) return r;
      } catch (Throwable th) { /* try the next attempt */ }
    }
    return null;
  }

  public static FetchResult fetchCached(String address, boolean inbound, long from, long to) {
    String key = (inbound ? "in|" : "out|") + address + "|" + from + "|" + to;
    synchronized (cache) {
      CacheEntry cached = cache.get(key);
      if (cached != null) {
        // A fresh hit returns the same instance to every caller.
        if (cached.isFresh()) return cached.result;
        cache.remove(key);
      }
    }
    // Fetched outside the lock, so concurrent callers for one key may each fetch; the later put
    // replaces the earlier entry.
    FetchResult fetched = fetchHistory(address, inbound, from, to);
    if (fetched != null && fetched.complete) {
      synchronized (cache) {
        // Once four entries exist, the whole map is cleared before inserting, so it never holds
        // more than four.
        if (cache.size() >= 4) {
          cache.clear();
        }
        cache.put(key, new CacheEntry(fetched));
      }
    }
    return fetched;
  }

  public static final class TopCollector {
    public final Set<String> seen = new HashSet<String>();
    public final FetchResult result = new FetchResult();
    /**
     * Both comparators are ascending, so each heap is a min-heap whose peek is the smallest amount
     * or the oldest time, the entry to evict.
     */
    public final PriorityQueue<TokenSnapshot.TransferFlow> topBySell;
    public final PriorityQueue<TokenSnapshot.TransferFlow> topByIn;

    public TopCollector(boolean inbound) {
      this.inbound = inbound;
      java.util.Comparator<TokenSnapshot.TransferFlow> sell = new java.util.Comparator<TokenSnapshot.TransferFlow>() {
        public int compare(TokenSnapshot.TransferFlow a, TokenSnapshot.TransferFlow b) { return Double.compare(a.amountAu, b.amountAu); }
      };
      java.util.Comparator<TokenSnapshot.TransferFlow> in = new java.util.Comparator<TokenSnapshot.TransferFlow>() {
        public int compare(TokenSnapshot.TransferFlow a, TokenSnapshot.TransferFlow b) { return Long.compare(a.time, b.time); }
      };
      this.topBySell = new PriorityQueue<TokenSnapshot.TransferFlow>(61, sell);
      this.topByIn = new PriorityQueue<TokenSnapshot.TransferFlow>(61, in);
    }
    public final boolean inbound;

    public void offer(TokenSnapshot.TransferFlow r) {
      if (r == null || !matchesFilter(r, inbound)) return;
      if (!r.amountOk) return;
      String key = r.dedupKey();
      // Repeated rows, such as overlapping pages, are dropped by dedupKey before counting, so
      // scanned counts distinct matches.
      if (!seen.add(key)) return;
      result.scanned++;

      // Keeps the 60 largest: a new row replaces the heap minimum only when strictly larger, so
      // ties keep the earlier row.
      if (topBySell.size() < 60) {
        topBySell.add(r);
      } else if (r.amountAu > topBySell.peek().amountAu) {
        topBySell.poll();
        topBySell.add(r);
      }

      // The same eviction by time keeps the 60 newest rows.
      if (topByIn.size() < 60) {
        topByIn.add(r);
      } else if (r.time > topByIn.peek().time) {
        topByIn.poll();
        topByIn.add(r);
      }
    }

    public void offerAll(List<TokenSnapshot.TransferFlow> page) {
      if (page == null) return;
      for (TokenSnapshot.TransferFlow p : page) offer(p);
    }

    /**
     * Marks the result complete and rebuilds both lists from the heaps, so repeated calls do not
     * duplicate rows; topBurn receives the newest-time heap and topSell the largest-amount heap,
     * each sorted descending with the other field breaking ties.
     */
    public FetchResult snapshot() {
      result.complete = true;
      result.topBurn.clear();
      result.topSell.clear();
      result.topBurn.addAll(topByIn);
      result.topSell.addAll(topBySell);
      java.util.Collections.sort(result.topSell, new java.util.Comparator<TokenSnapshot.TransferFlow>() {
        public int compare(TokenSnapshot.TransferFlow a, TokenSnapshot.TransferFlow b) {
          int c = Double.compare(b.amountAu, a.amountAu);
          return c != 0 ? c : Long.compare(b.time, a.time);
        }
      });
      java.util.Collections.sort(result.topBurn, new java.util.Comparator<TokenSnapshot.TransferFlow>() {
        public int compare(TokenSnapshot.TransferFlow a, TokenSnapshot.TransferFlow b) {
          int c = Long.compare(b.time, a.time);
          return c != 0 ? c : Double.compare(b.amountAu, a.amountAu);
        }
      });
      return result;
    }
  }
}
