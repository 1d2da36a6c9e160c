/*
 * Splits an amount across six fixed destinations by percentage and treats the first, 60%
 * destination as released in ten equal daily parts. The stage arrays are parallel by index, and
 * PoolPlan sizes its arrays from stageNames, so all four arrays must keep the same length.
 */
package app.core2;

/** 资金分配模型：按各去向百分比拆分金额，先锋池份额分 10 天线性释放。 */
public abstract class PoolModel {

    public static final class PoolPlan {
        public double amount, rate;
        public double[] stageAmounts = new double[stageNames.length];
        public double[] stageValues = new double[stageNames.length];
        public double limit = 20.0;
        public double releasedTotal, firstStage, firstTenth;
    }

    public static final class PoolSummary {
        public int count, remaining;
        public boolean complete;
        public double sum;
    }

    /**
     * Marks the stages counted into releasedTotal: indices 0, 2, 4 and 5, so the total is 60 + 1 +
     * 6 + 10 = 77% of the amount.
     */
    public static final boolean[] stageFlags = {true, false, true, false, true, true};

    public static final double[] stagePercents = {60, 20, 1, 3, 6, 10};

    public static final String[] stageNames = {"先锋池", "留在 / 回到 DEX", "商学院", "AU 销毁", "技术团队", "MCAT 销毁"};

    public static final String[] stageNotes = {"分 10 天线性释放 —— 当天只到账这 60% 的 1/10", "作为池内库存，不自动构成再次卖出", "可以，前提是允许出售", "真正销毁后不能出售", "可以，前提是允许出售", "**购入 MCAT 再销毁**（AU 付给 MCAT 卖方 → 可能再次卖回 DEX；MCAT 无 burn 函数，销毁 = 转零/死地址）"};

    public static boolean isRecyclePoolFlow(String flow) {
        if (flow == null) return false;
        return "回流 先锋池".equals(flow) || "⚠ 主池单边转出（transferFromDEX）".equals(flow)
                || flow.contains("transferFromDEX");
    }

    /** 是否含"回流 先锋池"。 */
    public static boolean isRecycleInflow(String flow) {
        return flow != null && flow.contains("回流 先锋池");
    }

    public static double firstStageAmount(double amount) {
        return amount * stagePercents[0] / 100.0;
    }

    public static PoolSummary summarizeRelease(double[] amounts, int days) {
        PoolSummary summary = new PoolSummary();
        int length = amounts == null ? 0 : amounts.length;
        // Days are limited by the array length, floored at 0 and capped at 10, and NaN entries are
        // skipped without being counted. For example, {1000, NaN, 500} over 5 days gives sum 60 +
        // 30 = 90, count 2 and remaining 8.
        length = Math.min(Math.max(0, Math.min(days, length)), 10);
        for (int i = 0; i < length; i++) if (!Double.isNaN(amounts[i])) {
            summary.sum += amounts[i] * stagePercents[0] / 100.0 / 10.0;
            summary.count += 1;
        }
        summary.remaining = 10 - summary.count;
        summary.complete = summary.remaining == 0;
        return summary;
    }

    public static double firstTenth(double actualPurchase) {
        return firstStageAmount(actualPurchase) / 10.0;
    }

    public static PoolPlan buildPlan(double amount, double rate) {
        PoolPlan pool = new PoolPlan();
        pool.amount = amount;
        pool.rate = rate;
        // For amount 1000 at rate r, the stages are 600, 200, 10, 30, 60 and 100, and each value
        // is that amount times r. releasedTotal is 770, firstStage 600 and firstTenth 60.
        for (int k = 0; k < stageNames.length; k++) {
            pool.stageAmounts[k] = stagePercents[k] * amount / 100.0;
            pool.stageValues[k] = pool.stageAmounts[k] * rate;
            if (stageFlags[k]) pool.releasedTotal += pool.stageAmounts[k];
        }
        pool.firstStage = pool.stageAmounts[0];
        pool.firstTenth = firstTenth(amount);
        return pool;
    }
}
