/*
 * The lock-period table of the supply screen: one row per tier of StageForecast.STAGE_THRESHOLDS,
 * with that tier's daily rate in each of the three rate stages. Short-term tiers
 * (StageForecast.isShortTerm) are listed in the model but cannot be ordered on chain yet; the
 * longest tier is the top one.
 */
package app.core2;

/** 锁定期加成表。 */
public abstract class StakeTiers {

    /** 档位天数，与 buildTable 的行一一对应。 */
    public static final int[] tierDays = StageForecast.STAGE_THRESHOLDS;

    /** 每行：档位 + 第一至第三阶段的日利率。 */
    public static String[][] buildTable() {
        String[][] rows = new String[tierDays.length][4];
        for (int i = 0; i < tierDays.length; i++) {
            rows[i][0] = tierDays[i] + " 天档";
            for (int stage = 1; stage <= 3; stage++) {
                rows[i][stage] = FormatUtils.formatPercent(StageForecast.tierRatePct(stage, tierDays[i])) + "/日";
            }
        }
        return rows;
    }

    public static String[] termLabels() {
        return new String[]{"锁定期", StageForecast.stageName(1), StageForecast.stageName(2), StageForecast.stageName(3)};
    }

    /** 短期档链上还下不了单。 */
    public static boolean isListed(int days) {
        return !StageForecast.isShortTerm(days);
    }

    public static boolean isTopTier(int days) {
        return days == tierDays[tierDays.length - 1];
    }

    /** 未上架档位的说明；可选档位为 null。 */
    public static String unavailableNote(int days) {
        return isListed(days) ? null : "尚未上线";
    }

    public static String disclaimer() {
        return "锁定越久加成越高；日利率随先锋池阶段下调。\n"
                + "⚠ 标「尚未上线」的档位链上实测 **0 笔** —— 数字来自模型，但目前下不了单。";
    }
}
