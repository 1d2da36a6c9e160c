/*
 * Computes stage-transition forecasts for a pool whose AU balance selects one of four stages.
 * stageOf maps a balance to its stage and stageThreshold gives that stage's lower bound; the gap
 * between the balance and that bound is divided by a daily drain to estimate days. analyzeStage is
 * the local path: it averages recent per-day decreases from history with computeDrainWindow, and
 * falls back to a stake-weighted bridge rate from buildCollateralPlan when fewer than five
 * measured days exist. buildStageAnalysis fills the same StageAnalysis from a pre-computed map
 * instead, and buildRunwayForecast makes a separate estimate from a caller-supplied measured
 * drain. All members are static and share only the constant tables.
 */
package app.core2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class StageForecast {
    /**
     * Tier lengths in days, in the column order of TIER_RATES. tierIndexFor buckets any day count
     * into the first entry it does not exceed, and buildRunwayForecast pairs stakedAmounts[i] with
     * the i-th entry.
     */
    public static final int[] STAGE_THRESHOLDS = new int[]{30, 100, 300, 600};
    /**
     * Daily rate percentages, one row per stage 1 to 3 and one column per tier. Stage 4 has no
     * row, so tierRatePct returns 0 for it. Example: stage 2 with the 100-day tier is row 1,
     * column 1, giving 0.1.
     */
    public static final double[][] TIER_RATES = new double[][]{{0.1, 0.15, 0.25, 0.5}, {0.07, 0.1, 0.18, 0.35}, {0.05, 0.07, 0.12, 0.24}};
    /**
     * Tier lengths matched exactly by isShortTerm. The resulting eligible flag only marks a tier;
     * buildCollateralPlan's weighting does not read it.
     */
    public static final int[] SHORT_TERM_DAYS = new int[]{30, 100};

    /**
     * Result of buildRunwayForecast. canEstimate tells whether daysEstimate was filled, and every
     * return path sets note to a readable explanation.
     */
    public static final class RunwayForecast {
        public int stage;
        public double poolAu;
        public double thresholdAu;
        public double surplusAu;
        public double bridgeOffsetAu;
        public double outflowPerDay;
        /**
         * Holds the same value as netDrain: gross outflow minus bridgeOffsetAu.
         */
        public double netOutflow;
        public double netDrain;
        public double measuredDrain;
        /**
         * Either zero or the negative of a positive measured drain. adjustedDrain subtracts it, so
         * adjustedDrain equals netDrain plus the measured drain.
         */
        public double negatedMeasuredDrain;
        public int sampleDays;
        public boolean hasValidSamples;
        public double adjustedDrain;
        public boolean canEstimate;
        public double daysEstimate;
        public String method = "";
        public String note = "";
    }

    public static Double asNumber(Object value) {
        return StageForecast.toDouble(value);
    }

    /**
     * Uses a flat 365-day year, so 2.5 years gives 912.5 days.
     */
    public static double yearsToDays(double year) {
        return year * 365.0;
    }

    /**
     * Weights each tier's stage rate by that tier's share of the staked ledger. keys maps a tier
     * length to a row whose index 1 is the staked amount, and stakedAu replaces the ledger total
     * when positive. The plan comes back with feasible false and a reason when the ledger is
     * empty, the stage has no rates, or the value is not positive.
     */
    public static CollateralPlan buildCollateralPlan(int stage, double stakedAu, Map<Integer, double[]> keys) {
        double totalStakedAmount;
        CollateralPlan plan = new CollateralPlan();
        if (keys != null) {
            totalStakedAmount = 0.0;
            // The total counts every key with a positive amount, including lengths outside
            // STAGE_THRESHOLDS, so the shares of the four tiers can sum to less than 1.
            for (Map.Entry entry : keys.entrySet()) {
                double[] row = (double[])entry.getValue();
                if (row == null || row.length < 2 || !(row[1] > 0.0)) continue;
                totalStakedAmount += row[1];
            }
        } else {
            totalStakedAmount = 0.0;
        }
        // Returning here leaves tiers empty and stakedAu at 0.
        if (totalStakedAmount <= 0.0) {
            plan.reason = "档位台账暂无数据（解锁账本为空）";
            return plan;
        }
        for (int d : STAGE_THRESHOLDS) {
            BridgeTier tier = new BridgeTier();
            // The int is boxed to Integer for the lookup, so a key must be exactly 30, 100, 300 or
            // 600 to be found; a missing tier gets amount 0.
            double[] row = keys == null ? null : keys.get(d);
            tier.days = d;
            if (row != null && row.length >= 2) {
                tier.amountAu = row[1];
            } else {
                tier.amountAu = 0.0;
            }
            tier.share = totalStakedAmount > 0.0 ? tier.amountAu / totalStakedAmount : 0.0;
            tier.ratePct = StageForecast.tierRatePct(stage, d);
            // contribPct stays in percent units. Example: stage 1 with ledger {30: 100, 600: 100}
            // gives shares of 0.5 each, contributions of 0.05 and 0.25, and a total of 0.3.
            tier.contribPct = tier.share * tier.ratePct;
            tier.eligible = !StageForecast.isShortTerm(d);
            plan.tiers.add(tier);
        }
        double totalWeightPct = 0.0;
        for (BridgeTier t : plan.tiers) {
            totalWeightPct += t.contribPct;
        }
        plan.totalWeightPct = totalWeightPct;
        // In stage 4 every rate is 0, so the plan always stops here.
        if (totalWeightPct <= 0.0) {
            plan.reason = "当前阶段没有可用的档位利率（第四阶段改为算力模型）";
            return plan;
        }
        // Continuing the example with stakedAu 0: the ledger total of 200 is used, so
        // collateralValue is 200 * 0.3 / 100 = 0.6, which analyzeStage uses as a daily drain.
        double useStaked = stakedAu > 0.0 ? stakedAu : totalStakedAmount;
        plan.stakedAu = useStaked;
        plan.collateralValue = useStaked * totalWeightPct / 100.0;
        plan.feasible = plan.collateralValue > 0.0;
        if (!plan.feasible) {
            plan.reason = "质押总价值暂无数据";
        }
        return plan;
    }

    /**
     * Returns a daily rate in percent. It is 0 outside stages 1 to 3 or for tier lengths beyond
     * 600 days, and an in-between length such as 45 uses the 100-day column.
     */
    public static double tierRatePct(int stage, int d) {
        int index;
        if (stage < 1 || stage > 3) {
            return 0.0;
        }
        if ((index = StageForecast.tierIndexFor(d)) < 0) {
            return 0.0;
        }
        return TIER_RATES[stage - 1][index];
    }

    /**
     * Rounds to whole AU with comma grouping, so 1234567.6 becomes 1,234,568.
     */
    public static String formatAu(double au) {
        return String.format(Locale.CHINA, "%,.0f", au);
    }

    public static StageAnalysis buildStageAnalysis(Map<String, Object> map) {
        Map<String, Object> bridge;
        if (map == null) {
            return null;
        }
        Object methodValue = map.get("method");
        String method = methodValue == null ? null : String.valueOf(methodValue);
        if (method == null || method.isEmpty()) {
            return null;
        }
        StageAnalysis sa = new StageAnalysis();
        sa.method = method;
        sa.source = "服务端 /sync";
        Object methodLabelValue = map.get("methodLabel");
        if (methodLabelValue != null) {
            sa.methodLabel = String.valueOf(methodLabelValue);
        }
        Double requiredDays = StageForecast.toDouble(map.get("requiredDays"));
        // Integer fields are rounded, so 4.6 becomes 5. A missing requiredDays defaults to 5, the
        // same window the local path uses.
        sa.requiredDays = requiredDays == null ? 5 : (int)Math.round(requiredDays);
        Double sampleDays = StageForecast.toDouble(map.get("sampleDays"));
        sa.sampleDays = sampleDays == null ? 0 : (int)Math.round(sampleDays);
        // The pool balance is read from the key vanguard, whereas history rows use vanguardAu.
        Double poolAu = StageForecast.toDouble(map.get("vanguard"));
        sa.poolAu = poolAu == null ? 0.0 : poolAu;
        Double thresholdAu = StageForecast.toDouble(map.get("threshold"));
        sa.thresholdAu = thresholdAu == null ? 0.0 : thresholdAu;
        Double gapAu = StageForecast.toDouble(map.get("gap"));
        sa.gapAu = gapAu == null ? 0.0 : gapAu;
        Double stageIndex = StageForecast.toDouble(map.get("stageIndex"));
        sa.stageIndex = stageIndex == null ? 0 : (int)Math.round(stageIndex);
        Object nextStageValue = map.get("nextStage");
        if (nextStageValue != null) {
            sa.nextStage = String.valueOf(nextStageValue);
        }
        Double drainPerDay = StageForecast.toDouble(map.get("drainPerDay"));
        sa.drainPerDay = drainPerDay == null ? 0.0 : drainPerDay;
        Double measuredDrainPerDay = StageForecast.toDouble(map.get("measuredDrainPerDay"));
        sa.measuredDrainPerDay = measuredDrainPerDay == null ? 0.0 : measuredDrainPerDay;
        Double bridgeDrainPerDay = StageForecast.toDouble(map.get("bridgeDrainPerDay"));
        sa.bridgeDrainPerDay = bridgeDrainPerDay == null ? 0.0 : bridgeDrainPerDay;
        Double daysToThreshold = StageForecast.toDouble(map.get("days"));
        // Defaulting to -1 keeps hasDaysEstimate false when no day count is supplied.
        sa.daysToThreshold = daysToThreshold == null ? -1.0 : daysToThreshold;
        Object unreadReason = map.get("unreadReason");
        if (unreadReason != null) {
            sa.unreadReason = String.valueOf(unreadReason);
        }
        Object caveat = map.get("caveat");
        if (caveat != null) {
            sa.caveat = String.valueOf(caveat);
        }
        if ((bridge = Json.asMap(map.get("bridge"))) != null) {
            Double weightedDailyRatePct = StageForecast.toDouble(bridge.get("weightedDailyRatePct"));
            sa.weightedRatePct = weightedDailyRatePct == null ? 0.0 : weightedDailyRatePct;
            Double totalStakedAu = StageForecast.toDouble(bridge.get("totalStakedAu"));
            sa.totalStakedAu = totalStakedAu == null ? 0.0 : totalStakedAu;
            Object rowsValue = bridge.get("rows");
            if (rowsValue instanceof List) {
                for (Object rowObject : (List)rowsValue) {
                    // Rows that are not maps are skipped one by one rather than failing the whole
                    // list.
                    Map<String, Object> r = rowObject instanceof Map ? Json.asMap(rowObject) : null;
                    if (r == null) continue;
                    BridgeTier tier = new BridgeTier();
                    Double days = StageForecast.toDouble(r.get("days"));
                    tier.days = days == null ? 0 : (int)Math.round(days);
                    Double share = StageForecast.toDouble(r.get("share"));
                    tier.share = share == null ? 0.0 : share;
                    Double ratePct = StageForecast.toDouble(r.get("ratePct"));
                    tier.ratePct = ratePct == null ? 0.0 : ratePct;
                    Double contribPct = StageForecast.toDouble(r.get("contribPct"));
                    tier.contribPct = contribPct == null ? 0.0 : contribPct;
                    Double amountAu = StageForecast.toDouble(r.get("amountAu"));
                    tier.amountAu = amountAu == null ? 0.0 : amountAu;
                    // eligible is recomputed from the rounded days instead of being read from the
                    // row.
                    tier.eligible = !StageForecast.isShortTerm(tier.days);
                    sa.tiers.add(tier);
                }
            }
        }
        // An empty label from the map is replaced, not only a missing one.
        if (sa.methodLabel == null || sa.methodLabel.isEmpty()) {
            sa.methodLabel = "暂无数据";
        }
        return sa;
    }

    /**
     * Step function over the current sample count: up to 30 needs 10, up to 100 needs 15, up to
     * 300 needs 25, and anything higher needs 50. So 45 gives 15 and 301 gives 50.
     */
    public static int requiredSampleDays(int currentSampleDays) {
        if (currentSampleDays <= 30) {
            return 10;
        }
        if (currentSampleDays <= 100) {
            return 15;
        }
        if (currentSampleDays <= 300) {
            return 25;
        }
        return 50;
    }

    /**
     * Matches exactly only, so 31 is not short-term even though it falls in the 100-day rate
     * column.
     */
    public static boolean isShortTerm(int d) {
        for (int sd : SHORT_TERM_DAYS) {
            if (sd != d) continue;
            return true;
        }
        return false;
    }

    /**
     * Fixes the window at five days, the same length that hasMeasuredWindow requires.
     */
    public static DrainWindow buildDrainWindow(List<Map<String, Object>> history, int stageIndex) {
        return StageForecast.computeDrainWindow(history, stageIndex, 5);
    }

    /**
     * Averages the most recent per-day pool decreases. A positive avgDrain means the balance fell;
     * it is negative when the pool grew. A requiredDays of 0 or less falls back to 5, and a null
     * history returns an empty window with days 0.
     */
    public static DrainWindow computeDrainWindow(List<Map<String, Object>> history, int stageIndex, int requiredDays) {
        DrainWindow w = new DrainWindow();
        int need = requiredDays > 0 ? requiredDays : 5;
        if (history == null) {
            return w;
        }
        ArrayList<Map<String, Object>> valid = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> m : history) {
            if (m == null) continue;
            Double v = StageForecast.toDouble(m.get("vanguardAu"));
            Double t = StageForecast.toDouble(m.get("day"));
            // Samples missing a balance or day are dropped. When stageIndex is positive, samples
            // whose balance lies in another stage are dropped too, which keeps the average within
            // the current stage.
            if (v == null || t == null || stageIndex > 0 && StageForecast.stageOf(v) != stageIndex) continue;
            valid.add(m);
        }
        // Ascending day order makes the tail of each series the most recent days.
        valid.sort(new Comparator<Map<String, Object>>(){
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Double.compare(StageForecast.asNumber(a.get("day")), StageForecast.asNumber(b.get("day")));
            }
        });
        w.sampleCount = valid.size();
        ArrayList<double[]> dailyDeltaSeries = new ArrayList<double[]>();
        for (Map<String, Object> m : valid) {
            Double dv = StageForecast.toDouble(m.get("vanguardAuDelta"));
            if (dv == null) continue;
            Double sp = StageForecast.toDouble(m.get("deltaSpanDays"));
            // A delta recorded over a span other than one day is skipped. A missing span is
            // treated as one day.
            if (sp != null && Math.round(sp) != 1L) continue;
            // The delta is a balance change, so negating it turns a decrease of 500 into a drain
            // of 500.
            double du = -dv;
            dailyDeltaSeries.add(new double[]{StageForecast.toDouble(m.get("day")), du});
        }
        ArrayList<double[]> intervalSeries = new ArrayList<double[]>();
        for (int i = 1; i < valid.size(); ++i) {
            double prevDay = StageForecast.toDouble(valid.get(i - 1).get("day"));
            double day = StageForecast.toDouble(valid.get(i).get("day"));
            // only neighbouring samples exactly one day apart count as an interval
            if (Math.abs((day - prevDay) / 86400.0 - 1.0) > 1e-06) continue;
            // Drain is the earlier balance minus the later one, and day values are in seconds, so
            // 86400 apart means one day. Example: balances of 1000 then 900 give a drain of 100.
            intervalSeries.add(new double[]{day, StageForecast.toDouble(valid.get(i - 1).get("vanguardAu")) - StageForecast.toDouble(valid.get(i).get("vanguardAu"))});
        }
        w.deltaCount = Math.min(dailyDeltaSeries.size(), need);
        w.intervalCount = Math.min(intervalSeries.size(), need);
        // The longer series wins and a tie favours the recorded deltas; the two series are never
        // mixed.
        List<double[]> drains = dailyDeltaSeries.size() >= intervalSeries.size() ? dailyDeltaSeries : intervalSeries;
        w.source = dailyDeltaSeries.size() >= intervalSeries.size() ? "dailyDelta" : "interval";
        // Keeps only the last need entries. Example: 7 deltas with need 5 gives start 2, so
        // entries 2 to 6 are averaged.
        int start = Math.max(0, drains.size() - need);
        int n = drains.size() - start;
        if (n <= 0) {
            w.days = 0;
            w.avgDrain = 0.0;
            return w;
        }
        double sum = 0.0;
        for (int i = start; i < drains.size(); ++i) {
            double d;
            d = drains.get(i)[1];
            sum += d;
        }
        w.days = n;
        w.avgDrain = sum / (double)n;
        return w;
    }

    /**
     * Returns the lower bound of the stage the balance is in, using the same constants that
     * stageOf compares against. It returns 0 for stage 4, which callers read as having no next
     * stage.
     */
    public static double stageThreshold(double au) {
        switch (StageForecast.stageOf(au)) {
            case 1: {
                return 6.72E7;
            }
            case 2: {
                return 4.032E7;
            }
            case 3: {
                return 1.6128E7;
            }
        }
        return 0.0;
    }

    /**
     * Accepts any Number, or a numeric string after trimming; anything else, including null, gives
     * null. Double.parseDouble also accepts strings such as NaN or Infinity.
     */
    public static Double toDouble(Object o) {
        if (o instanceof Number) {
            return ((Number)o).doubleValue();
        }
        if (o instanceof String) {
            try {
                return Double.parseDouble(((String)o).trim());
            }
            catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Builds the local forecast. Every early return leaves daysToThreshold at -1 and explains why
     * in unreadReason; method stays unread unless it was set before that return. overrideStaked
     * and stakesByDays go straight to buildCollateralPlan.
     */
    public static StageAnalysis analyzeStage(double currentAu, List<Map<String, Object>> history, double overrideStaked, Map<Integer, double[]> stakesByDays) {
        StageAnalysis a = new StageAnalysis();
        a.poolAu = currentAu;
        // A non-positive balance is treated as missing data, not as an empty pool.
        if (currentAu <= 0.0) {
            a.unreadReason = "先锋池余额暂无数据 —— 没有这个数就不给阶段预测（不是 0）。";
            return a;
        }
        a.stageIndex = StageForecast.stageOf(currentAu);
        double threshold = StageForecast.stageThreshold(currentAu);
        a.thresholdAu = threshold;
        // stageOf uses strict comparisons, so within stages 1 to 3 this gap is positive.
        a.gapAu = currentAu - threshold;
        a.nextStage = a.thresholdAu <= 0.0 ? "" : StageForecast.stageName(a.stageIndex + 1);
        if (a.thresholdAu <= 0.0) {
            a.method = "none";
            a.methodLabel = "没有下一阶段";
            a.unreadReason = "已在最低阶段（第四阶段 · 算力挖矿）—— 没有更低的阈值，不产生阶段预测。";
            return a;
        }
        // The window is restricted to history samples from the current stage.
        DrainWindow dw = StageForecast.buildDrainWindow(history, a.stageIndex);
        double measuredPerDay = dw.days > 0 ? dw.avgDrain : 0.0;
        a.measuredDrainPerDay = measuredPerDay;
        a.windowSource = dw.source;
        a.sampleDays = dw.days;
        CollateralPlan plan = StageForecast.buildCollateralPlan(a.stageIndex, overrideStaked, stakesByDays);
        a.weightedRatePct = plan.totalWeightPct;
        a.totalStakedAu = plan.stakedAu;
        a.tiers = plan.tiers;
        // The bridge figure is recorded even when measured data is used, so both rates stay
        // visible.
        a.bridgeDrainPerDay = plan.feasible ? plan.collateralValue : 0.0;
        // Measured data takes priority once five days are available; the bridge is only a
        // fallback.
        if (dw.hasMeasuredWindow()) {
            a.method = "measured5d";
            a.methodLabel = "近 " + dw.days + " 天实测净流出（主口径）";
            a.drainPerDay = dw.avgDrain;
        } else {
            if (!plan.feasible) {
                a.unreadReason = "本阶段实测只有 " + dw.days + " 天（不足 " + 5 + " 天），且桥接所需的" + (plan.reason.isEmpty() ? "档位占比/质押总价值" : plan.reason) + " —— 暂无数据，不给天数。";
                return a;
            }
            a.method = "bridge";
            a.methodLabel = "加权年化桥接（本阶段实测不足 5 天）";
            a.drainPerDay = plan.collateralValue;
            a.caveat = "本阶段实测只有 " + dw.days + " 天（< 5 天）→ 用加权年化桥接。等本阶段实测满 5 天后**自动**改用实测。";
        }
        // Catches a measured average that is zero or negative, meaning the pool did not shrink.
        if (a.drainPerDay <= 0.0) {
            a.method = "unread";
            a.methodLabel = "暂无数据";
            a.drainPerDay = 0.0;
            a.unreadReason = "采用的日均流出 ≤ 0（先锋池没有净减少，或在增加）—— 不外推天数。";
            return a;
        }
        if (a.gapAu <= 0.0) {
            a.unreadReason = "先锋池余额已经不在" + StageForecast.stageName(a.stageIndex) + "区间内 —— 不给天数。";
            return a;
        }
        // Example: a gap of 1,000,000 AU at 80,000 AU per day gives 12.5 days. Anything over 365
        // days is reported instead of given.
        double days = a.gapAu / a.drainPerDay;
        if (days > 365.0) {
            a.unreadReason = String.format(Locale.CHINA, "按当前口径外推需要 %.0f 天（超过一年）—— 超过一年就不给天数了，那时候流速早变了。", days);
            return a;
        }
        // Rounds to one decimal, so 12.34 becomes 12.3.
        a.daysToThreshold = Math.round(days * 10.0) / 10.0;
        // The bridge caveat set earlier is kept. The measured path, or an empty caveat, gets the
        // generic forecast caveat instead.
        if (a.caveat.isEmpty() || a.method.equals("measured5d")) {
            a.caveat = "预测：按「" + a.methodLabel + "」线性外推（日均 " + StageForecast.formatAu(a.drainPerDay) + " AU），实际速度会波动 —— 这是预测，不是已发生的事实。";
        }
        return a;
    }

    /**
     * Passes no measured drain and hasValidSamples false, so canEstimate is never true here. The
     * result carries only the gross, offset and net outflow figures plus a note.
     */
    public static RunwayForecast forecastRunway(double currentAu, double[] stakedAmounts, double minerDrainPerDay, double shortTermMultiplier) {
        return StageForecast.buildRunwayForecast(currentAu, stakedAmounts, minerDrainPerDay, shortTermMultiplier, 0.0, 0, false);
    }

    /**
     * Fills outflow components for display but estimates days from the measured drain alone; the
     * offset and net figures do not enter daysEstimate. The checks run in order: no lower
     * threshold, no valid samples, no positive measured drain, more than a year.
     */
    public static RunwayForecast buildRunwayForecast(double currentAu, double[] stakedAmounts, double minerDrainPerDay, double shortTermMultiplier, double measuredDrainPerDay, int sampleDays, boolean hasValidSamples) {
        double grossOutflow;
        double netOutflow;
        double bridgeOffset;
        RunwayForecast f = new RunwayForecast();
        f.poolAu = currentAu;
        f.stage = StageForecast.stageOf(currentAu);
        f.thresholdAu = StageForecast.stageThreshold(currentAu);
        // Clamped at 0. The surplus is how much the pool can still lose before it leaves its
        // stage.
        f.surplusAu = Math.max(0.0, currentAu - f.thresholdAu);
        if (f.stage <= 3 && stakedAmounts != null) {
            bridgeOffset = 0.0;
            // Pairs stakedAmounts[i] with the i-th tier length and stops at the shorter array.
            // Example: stage 2 with {1000, 0, 0, 2000} gives 1000 * 0.0007 + 2000 * 0.0035 = 7.7.
            for (int i = 0; i < STAGE_THRESHOLDS.length && i < stakedAmounts.length; ++i) {
                int days = STAGE_THRESHOLDS[i];
                double ratePct = StageForecast.tierRatePct(f.stage, days);
                double basePct = ratePct / 100.0;
                bridgeOffset += stakedAmounts[i] * basePct;
            }
        } else {
            bridgeOffset = 0.0;
        }
        f.bridgeOffsetAu = bridgeOffset;
        f.outflowPerDay = grossOutflow = minerDrainPerDay * shortTermMultiplier;
        // Stage 4 skips the tier loop, so the offset starts at 0; here it is replaced by a tenth
        // of the balance.
        if (f.stage == 4) {
            f.bridgeOffsetAu = currentAu / 10.0;
        }
        f.netDrain = netOutflow = grossOutflow - f.bridgeOffsetAu;
        f.netOutflow = netOutflow;
        f.measuredDrain = measuredDrainPerDay > 0.0 ? measuredDrainPerDay : 0.0;
        f.negatedMeasuredDrain = measuredDrainPerDay > 0.0 ? -measuredDrainPerDay : 0.0;
        f.sampleDays = sampleDays;
        f.hasValidSamples = hasValidSamples;
        // With valid samples and a positive measured drain this equals netDrain plus
        // measuredDrain; otherwise it is 0.
        f.adjustedDrain = hasValidSamples && measuredDrainPerDay > 0.0 ? f.netDrain - f.negatedMeasuredDrain : 0.0;
        if (f.thresholdAu <= 0.0) {
            f.canEstimate = false;
            f.note = "已在最低阶段（第四阶段 · 算力挖矿），没有更低的阈值。";
            return f;
        }
        if (!hasValidSamples) {
            f.canEstimate = false;
            f.note = String.format(Locale.CHINA, "实测有效观测只有 %d 天（至少 3 天才够），暂不给出天数。", sampleDays);
            return f;
        }
        if (f.measuredDrain <= 0.0) {
            f.canEstimate = false;
            f.note = "最近实测里先锋池没有净减少（或在增加），暂不给出天数。";
            return f;
        }
        // Example: a surplus of 2,000,000 AU at a measured 50,000 AU per day gives 40 days. Unlike
        // analyzeStage, the result is not rounded.
        double days = f.surplusAu / f.measuredDrain;
        if (days > 365.0) {
            f.canEstimate = false;
            f.note = String.format(Locale.CHINA, "按最近 %d 天实测日均减少 %s AU 外推需要 %.0f 天（超过一年）——超过一年就不给天数了，那时候流速早变了。", sampleDays, StageForecast.formatAu(f.measuredDrain), days);
            return f;
        }
        f.daysEstimate = days;
        f.method = "实测";
        f.canEstimate = true;
        f.note = String.format(Locale.CHINA, "按最近 %d 天**实测**（先锋池日均减少 %s AU）外推：约 %.0f 天后余额跌破 %s，进入%s。", sampleDays, StageForecast.formatAu(f.measuredDrain), days, StageForecast.formatAu(f.thresholdAu), StageForecast.stageName(f.stage + 1));
        return f;
    }

    /**
     * Uses strict greater-than, so a balance exactly on a bound belongs to the lower stage. Zero
     * and negative balances give stage 4.
     */
    public static int stageOf(double au) {
        if (au > 6.72E7) {
            return 1;
        }
        if (au > 4.032E7) {
            return 2;
        }
        if (au > 1.6128E7) {
            return 3;
        }
        return 4;
    }

    /**
     * Any value other than 1 to 3, including 0 and 5, gets the fourth-stage label. So
     * stageName(stage + 1) from stage 3 names stage 4.
     */
    public static String stageName(int s) {
        switch (s) {
            case 1: {
                return "第一阶段";
            }
            case 2: {
                return "第二阶段";
            }
            case 3: {
                return "第三阶段";
            }
        }
        return "第四阶段 · 算力挖矿";
    }

    /**
     * Returns the first tier whose length is at least d: 30 gives 0, 45 gives 1, 600 gives 3, and
     * anything above 600 gives -1. Zero and negative d give 0.
     */
    public static int tierIndexFor(int d) {
        for (int i = 0; i < STAGE_THRESHOLDS.length; ++i) {
            if (d > STAGE_THRESHOLDS[i]) continue;
            return i;
        }
        return -1;
    }

    /**
     * Result of buildCollateralPlan. totalWeightPct is the share-weighted daily rate in percent
     * and collateralValue is the AU figure derived from it; that figure is meaningful only when
     * feasible is true.
     */
    public static final class CollateralPlan {
        public List<BridgeTier> tiers = new ArrayList<BridgeTier>();
        public double totalWeightPct;
        public double collateralValue;
        public double stakedAu;
        public boolean feasible;
        public String reason = "";
        public List<Object> tierDetails = new ArrayList<Object>();
    }

    /**
     * One tier row. share is a fraction of the ledger total, while ratePct and contribPct are
     * percentages; when built locally, contribPct equals share times ratePct.
     */
    public static final class BridgeTier {
        public int days;
        public double share;
        public double ratePct;
        public double contribPct;
        public boolean eligible;
        public double amountAu;
    }

    /**
     * The defaults describe an unread forecast: method unread, daysToThreshold -1, requiredDays 5,
     * and the local source label, which buildStageAnalysis replaces.
     */
    public static final class StageAnalysis {
        public double poolAu;
        public double thresholdAu;
        public double gapAu;
        public int stageIndex;
        public double daysToThreshold = -1.0;
        public double drainPerDay;
        public double measuredDrainPerDay;
        public double bridgeDrainPerDay;
        public int sampleDays;
        public double weightedRatePct;
        public double totalStakedAu;
        public String method = "unread";
        public String methodLabel = "暂无数据";
        public int requiredDays = 5;
        public String nextStage = "";
        public String unreadReason = "";
        public String caveat = "";
        public List<BridgeTier> tiers = new ArrayList<BridgeTier>();
        public String source = "本地计算";
        public String windowSource = "";

        public boolean hasDaysEstimate() {
            return this.daysToThreshold >= 0.0;
        }
    }

    /**
     * days is how many entries were averaged, capped at the requested window. sampleCount counts
     * all filtered samples, while deltaCount and intervalCount are the two series lengths capped
     * at the window. source names the series used and stays empty when history was null.
     */
    public static final class DrainWindow {
        public int days;
        public double avgDrain;
        public int sampleCount;
        public int deltaCount;
        public int intervalCount;
        public String source = "";

        /**
         * Fixed at five days, regardless of the window length passed to computeDrainWindow.
         */
        public boolean hasMeasuredWindow() {
            return this.days >= 5;
        }
    }
}
