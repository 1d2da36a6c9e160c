/*
 * Keeps running totals of DEX_OUT trade records for one UTC+8 day. resetForDay clears everything
 * when the day of its timestamp differs from dayStart, so calling it before addRecords keeps the
 * totals to the current day. addRecords filters each record by kind, dedup key and note, then
 * sends it either to matched and totalValue or to the other counters. countFlagged and
 * getExtraCount split matched by note. All state is public and mutable.
 */
package app.core2;

import app.core2.TokenSnapshot.TransferFlow;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 合约下卖出（DEX_OUT）流水的当日累计统计：
 * <ul>
 *   <li>按流水顺序逐条去重（seenKeys）；</li>
 *   <li>备注含「Swap」或「路由调用」的 DEX_OUT 排除；</li>
 *   <li>备注为回收池出售统计的计入累计金额（amountAu 之和），其余计为额外条数与金额；</li>
 *   <li>按 UTC+8 切日，跨天自动归零。</li>
 * </ul>
 */
public final class DexOutStats {

    /** 已去重处理的流水 key（防重复计数） */
    public final Set seenKeys = new HashSet();
    /** 当日计入累计的流水（回收池出售统计） */
    public final List matched = new ArrayList();
    /** 当前归集累计金额 USDT·AU（流水 amountAu 之和） */
    public double totalValue;
    /** 当前 UTC+8 日 0 点时间戳（跨天归零的边界） */
    public long dayStart;
    /** 当日计入累计的流水条数 */
    public int matchCount;
    /** 当日未计入累计的 DEX_OUT 条数 */
    public int otherCount;
    /** 当日未计入累计的条数的金额合计 USDT·AU */
    public double otherValue;

    public boolean dirty;

    /** UTC+8 当日 0 点的毫秒时间戳 */
    public static long startOfDay(long ts) {
        // Adds 8 hours to get UTC+8 wall time, floors to a whole day by integer division, then
        // subtracts the 8 hours again. For example, 17:00 UTC is 01:00 local time, so the result
        // is 16:00 UTC that day. Division truncates toward zero, so this only holds for timestamps
        // from 8 hours before the epoch onward.
        return ((ts + 28800000L) / 86400000L) * 86400000L - 28800000L;
    }

    public static boolean isExcluded(String note) {
        if (note == null) return false;
        return note.contains("Swap") || note.contains("路由调用");
    }

    /**
     * 逐条处理流水：去重 → 排除备注不计 → 回收池出售统计计入累计 / 其余计额外。
     *
     * @return 当前归集累计金额
     */
    public double addRecords(List records) {
        if (records == null) return totalValue;
        for (Iterator it = records.iterator(); it.hasNext(); ) {
            TransferFlow r = (TransferFlow) it.next();
            if (r == null) continue;
            if (!"DEX_OUT".equals(r.kind)) continue;
            // The key is recorded before the note filter, so an excluded record also blocks later
            // copies of itself. Records that are not DEX_OUT never enter seenKeys.
            if (!seenKeys.add(r.dedupKey())) continue;
            if (isExcluded(r.note)) continue;
            if (PoolModel.isRecycleInflow(r.note) || PoolModel.isRecyclePoolFlow(r.note)) {
                matchCount++;
                // A zero or negative amount still raises matchCount but leaves totalValue
                // unchanged.
                if (r.amountAu > 0) totalValue += r.amountAu;
                matched.add(r);
            } else {
                otherCount++;
                if (r.amountAu > 0) otherValue += r.amountAu;
            }
        }
        return totalValue;
    }

    /** 当日计入累计的流水（回收池出售统计） */
    public List getMatched() {
        return matched;
    }

    /** matched 里按备注标记为归集流水（回收池出售统计）的条数。 */
    public int countFlagged() {
        int n = 0;
        for (Iterator it = matched.iterator(); it.hasNext(); ) {
            TransferFlow r = (TransferFlow) it.next();
            if (PoolModel.isRecycleInflow(r.note)) n++;
        }
        return n;
    }

    /** matched 里除归集流水（回收池出售统计）外的条数。 */
    public int getExtraCount() {
        // matchCount rises with every add to matched, and both are reset together. The result is
        // therefore the number of matched records that qualified only through isRecyclePoolFlow.
        return matchCount - countFlagged();
    }

    /** 当前归集金额是否达到目标 USDT·AU */
    public boolean reachesTarget(double outTargetUsdtAu) {
        return totalValue >= outTargetUsdtAu;
    }

    /**
     * 跨天本地重置：与当前记录的日期相同则不变，否则清零全部统计。
     */
    public void resetForDay(long now) {
        long ds = startOfDay(now);
        if (ds == dayStart) return;
        dayStart = ds;
        totalValue = 0;
        matchCount = 0;
        dirty = false;
        otherCount = 0;
        otherValue = 0;
        seenKeys.clear();
        matched.clear();
    }
}
