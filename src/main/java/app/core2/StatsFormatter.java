/*
 * Builds a one-line statistics string with Locale.CHINA, printing fps without decimals and the
 * last count with grouping separators.
 */
package app.core2;

import java.util.Locale;

public abstract class StatsFormatter {
  public static String formatStats(
      int nodeCount, int edgeCount, double fps, int cacheSize, int poolSize) {
    return String.format(
        Locale.CHINA, "%d 节点 · %d 边 · %.0f fps · 位图缓存 %d（命中 %,d 次）", nodeCount, edgeCount,
        fps, cacheSize, poolSize);
  }
}
