/*
 * Pure functions over a failure count that the caller keeps: nextFailureCount updates it after
 * each attempt, and backoffDelayMs turns it into a wait. For example, counts 0, 1 and 2 give 20,
 * 40 and 60 seconds.
 */
package app.core2;

/**
 * 刷新退避策略——重试间隔(20/40/60s) + 连败计数。
 */
public abstract class RetryPolicy {

    /**
     * 下一重试距当前毫秒数:{@code failures}=已连败次数 →20/40/60s。
     */
    public static long backoffDelayMs(int failures) {
        if (failures <= 0) return 20_000L;
        if (failures == 1) return 40_000L;
        return 60_000L;
    }

    /**
     * {@code failures} = 调用前已连败次数。跳过(skip/重叠)不算新失败；成功清零。
     */
    public static int nextFailureCount(boolean success, String result, int failures) {
        int n = Math.max(0, failures);
        if (success) return 0;
        if ("skip".equals(result)) return n;   // 重叠跳过:没真看,不计新连败
        return n + 1;
    }
}
