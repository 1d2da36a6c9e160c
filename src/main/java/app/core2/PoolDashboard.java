/*
 * Scores the vanguard pool's health for the last finished UTC+8 day. The /sync "reflux" section
 * (the reflection-ratio shape: {designPct, days:[{date, inflow, sell, ratio, …}]}) gives what the
 * pool received against the pure sell, the daily bars give the main pool's USDT on that day and
 * the day before, and the depth section gives the main pool reserves. Each Indicator carries its
 * ratio, score and the texts that explain them; a metric whose data is missing says so in
 * dataStatus ("unread" when the section itself is absent, "noData" when the day is not in it,
 * "notApplicable" when there is nothing to divide by, e.g. no second finished day) and gets no
 * score. The total is the weight-averaged score of the scored metrics, -1 when none is scored.
 */
package app.core2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 先锋池健康度评分卡。 */
public abstract class PoolDashboard {

    /** 一项可回算的数字。 */
    public static final class Step {
        public final String label;
        public final Double value;
        public final String unit;

        public Step(String label, Double value, String unit) {
            this.label = label;
            this.value = value;
            this.unit = unit;
        }

        /**
         * Builds the text from label, formatted value and unit joined by single spaces; value may
         * be null when the source had no number, and that null goes straight to formatAmount.
         */
        public String describe() {
            return label + " " + PoolReportText.formatAmount(value) + " " + unit;
        }
    }

    public static final class Indicator {
        public String key, ordinal, title, formula, statusText, rule, sourceNote, detailNote,
                whitePaperNote, numeratorNote, ratioNote, scoreRationale;
        /**
         * Stays "unread" unless score() or the depth branch in buildScorecard sets it to "ok",
         * "noData" or "notApplicable".
         */
        public String dataStatus = "unread";
        /** -1 = 无法评分 */
        public int score = -1;
        /** 1 达标，2 危险 */
        public int statusLevel;
        /** 0 = 不参与总分 */
        public double weight;
        public boolean hasRatio;
        public Double ratioPercent;
        /**
         * Stays NaN until score() stores num / den. The depth metric stores its USDT reserve here
         * instead of a ratio.
         */
        public double value = Double.NaN;
        public final List<String> notes = new ArrayList<>();
        public final List<Step> steps = new ArrayList<>();
        public Step primary, secondary, tertiary;

        public boolean hasScore() { return score >= 0; }
        /**
         * "ok" does not imply a score: the depth metric can be "ok" while its score stays -1,
         * because it never goes through score().
         */
        public boolean isAvailable() { return "ok".equals(dataStatus); }
        public double ratio() { return value; }
    }

    public static final class Scorecard {
        public String day;
        /** 评分 < 40 的项数 */
        public int riskCount;
        public final List<Indicator> metrics = new ArrayList<>();

        /** 可评分且有权重的项按权重平均；没有一项能评分时为 -1。 */
        public int totalScore() {
            // Example: reflux score 80 with weight 2 and USDT score 50 with weight 1 give (160 +
            // 50) / 3 = 70. The depth metric has weight 0 and is skipped.
            double sum = 0, weights = 0;
            for (Indicator m : metrics) {
                if (!m.hasScore() || m.weight <= 0) continue;
                sum += m.score * m.weight;
                weights += m.weight;
            }
            return weights > 0 ? (int) Math.round(sum / weights) : -1;
        }

        public String summaryText() {
            int scored = 0;
            // The denominator counts every metric. The depth metric built by buildScorecard is
            // never scored, so that card reads at most 2/3.
            for (Indicator m : metrics) if (m.hasScore()) scored++;
            return "数据日 " + day + "（UTC+8，最近一个已结束的自然日）· " + scored + "/" + metrics.size() + " 项可评分"
                    + (riskCount > 0 ? " · " + riskCount + " 项处于危险区" : "");
        }
    }

    public static Scorecard buildScorecard(List dailyBars, Object refluxRaw, Object depthRaw, long nowMs) {
        Scorecard card = new Scorecard();
        // Must be set before any score() call, because score() writes card.day into detailNote.
        // The same key selects the reflux entry and the daily bars.
        card.day = PosterData.previousDay(nowMs);
        Map<String, Object> refluxDoc = Json.asMap(refluxRaw);
        ReflectionRatios.DayRatio flow = ReflectionRatios.parseDayRatio(findDayEntry(refluxRaw, card.day));
        Double designPct = ReflectionRatios.getDouble(refluxDoc, "designPct");
        // designPct is a percentage, so 60 becomes 0.6. A missing, zero or negative value falls
        // back to 0.6.
        double design = designPct != null && designPct > 0 ? designPct / 100 : 0.6;

        Indicator reflux = new Indicator();
        reflux.key = "reflux";
        reflux.ordinal = "①";
        reflux.title = "先锋池回流率";
        reflux.formula = "先锋池收到 ÷ 纯卖出";
        reflux.rule = "越高越好；达到设计回流率为满分";
        reflux.sourceNote = "/sync reflux";
        reflux.whitePaperNote = "卖出的 60% 进入先锋池（设计 60%）";
        reflux.numeratorNote = PoolReportText.glossaryLines[18];
        reflux.ratioNote = "回流 ÷ 卖出";
        reflux.scoreRationale = "评分 = 回流率 ÷ 设计回流率 × 100，封顶 100；低于 40 分为危险";
        reflux.weight = 2;
        reflux.hasRatio = true;
        reflux.primary = new Step("先锋池收到", flow == null ? null : flow.inflow, "AU");
        reflux.secondary = new Step("纯卖出", flow == null ? null : flow.sell, "AU");
        // read is only whether the reflux body is a map. A missing day entry leaves both values
        // null, which gives "noData".
        score(reflux, refluxDoc != null, reflux.primary.value, reflux.secondary.value, design, card);
        if (reflux.isAvailable()) {
            // Unlike the score, this percentage is not capped. Example: a ratio of 0.9 against a
            // design of 0.6 gives 150.
            reflux.statusText = PoolReportText.achievementText(reflux.value / design * 100, reflux.ratioPercent, card.day);
        }
        card.metrics.add(reflux);

        Map<String, Object> bar = null, prevBar = null;
        // Each bar's day is compared to card.day twice: once as is, for the current day, and once
        // shifted by 86400, for the day before. A later match overwrites an earlier one, so the
        // last matching bar in the list is used.
        for (Map<String, Object> b : (List<Map<String, Object>>) ReportBuilder.toMapList(dailyBars)) {
            Long d = ReportBuilder.getLong(b, "day");
            if (d == null) continue;
            if (card.day.equals(ReportUtils.formatDate(d))) bar = b;
            if (card.day.equals(ReportUtils.formatDate(d + 86400))) prevBar = b;
        }
        Indicator usdt = new Indicator();
        usdt.key = "dexUsdt";
        usdt.ordinal = "②";
        usdt.title = "主池 USDT 留存";
        usdt.formula = "当日主池 USDT ÷ 前一日主池 USDT";
        usdt.rule = "≥ 100% 主池 USDT 没有流失；越低，承接卖盘的 USDT 越少";
        usdt.sourceNote = "/sync daily（dexUsdt）";
        usdt.numeratorNote = "主池（pair）的 USDT 余额，两个已结束的自然日（UTC+8）相比";
        usdt.ratioNote = "当日 ÷ 前一日";
        usdt.scoreRationale = "评分 = 留存比例 × 100，封顶 100；低于 40 分为危险";
        usdt.weight = 1;
        usdt.hasRatio = true;
        usdt.primary = new Step("当日主池 USDT", ReportBuilder.getNumber(bar, "dexUsdt"), "USDT");
        usdt.secondary = new Step("前一日主池 USDT", ReportBuilder.getNumber(prevBar, "dexUsdt"), "USDT");
        // With full = 1.0 the score is the retention ratio times 100. Example: 900 / 1000 = 0.9
        // gives 90, and 1050 / 1000 gives 100 with statusLevel 1.
        score(usdt, dailyBars != null && !dailyBars.isEmpty(), usdt.primary.value, usdt.secondary.value, 1.0, card);
        // Here score() has already returned "noData" for the null previous value, so riskCount is
        // untouched. This line only relabels the case where the current day's bar exists but the
        // day before has none.
        if (bar != null && prevBar == null) usdt.dataStatus = "notApplicable";
        card.metrics.add(usdt);

        Map<String, Object> pool = Json.asMap(depthRaw);
        Map<String, Object> depth = pool == null ? null : Json.asMap(pool.get("depth"));
        Indicator deep = new Indicator();
        deep.key = "depth";
        deep.ordinal = "③";
        deep.title = "主池深度";
        deep.formula = "主池 USDT 储备";
        deep.rule = "越深越好：同样的卖出量，价格冲击越小";
        deep.sourceNote = "/sync depth";
        deep.numeratorNote = "主池（pair）的 USDT 余额";
        // Depth never goes through score(), so it keeps score -1 and weight 0, and it adds nothing
        // to riskCount or totalScore.
        deep.scoreRationale = "只作参考，不参与总分（深度没有设计目标可比）";
        Double reserveUsdt = depth == null ? null : PosterData.toDoubleOrNull(depth.get("reserveUsdt"));
        deep.primary = new Step("主池 AU", depth == null ? null : PosterData.toDoubleOrNull(depth.get("reserveAu")), "AU");
        deep.secondary = new Step("主池 USDT", reserveUsdt, "USDT");
        // A depth body that is a map but has no "depth" map or no reserveUsdt counts as "noData",
        // not "unread".
        deep.dataStatus = pool == null ? "unread" : reserveUsdt == null ? "noData" : "ok";
        if (reserveUsdt != null) deep.value = reserveUsdt;
        List<Object> sells = pool == null ? null : Json.asList(pool.get("sells"));
        if (sells != null) {
            // Each sells row that is a map adds one note, in list order. Rows that are not maps
            // are skipped.
            for (Object o : sells) {
                Map<String, Object> row = Json.asMap(o);
                if (row == null) continue;
                deep.notes.add("卖出 " + PoolReportText.formatAmount(PosterData.toDoubleOrNull(row.get("au")))
                        + " AU → 价格冲击 " + PoolReportText.formatPercent(PosterData.toDoubleOrNull(row.get("impactPct"))));
            }
        }
        card.metrics.add(deep);
        return card;
    }

    /** 比值评分：value / full × 100（0..100）；分母不为正时不适用。 */
    public static void score(Indicator m, boolean read, Double num, Double den, double full, Scorecard card) {
        // Written before the early returns, so every metric passed in gets the data-day note
        // whatever its status.
        m.detailNote = "数据日 " + card.day + "（UTC+8）";
        if (!read) { m.dataStatus = "unread"; return; }
        if (num == null || den == null) { m.dataStatus = "noData"; return; }
        // The negated test also sends a NaN denominator here, together with zero and negative
        // ones.
        if (!(den > 0)) { m.dataStatus = "notApplicable"; return; }
        m.dataStatus = "ok";
        m.value = num / den;
        m.ratioPercent = m.value * 100;
        // Clamped to 0..100. Example: a ratio of 1.2 against a full value of 1 gives 120, stored
        // as 100; a negative ratio gives 0.
        m.score = (int) Math.round(Math.max(0, Math.min(100, m.value / full * 100)));
        // Example: reflux 0.3 against a design of 0.6 scores 50, which is neither full nor below
        // 40, so statusLevel is 0.
        m.statusLevel = m.value >= full ? 1 : m.score < 40 ? 2 : 0;
        if (m.score < 40) card.riskCount++;
    }

    /** 1234 → "1.23K"，1234567 → "1.23M"；NaN / 无穷为 "—"。 */
    public static String formatK(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return "—";
        double a = Math.abs(v);
        // The sign is kept, so -2500 gives "-2.50K". Rounding can pass the unit: 999999 stays
        // below 1e6 and prints as "1000.00K".
        if (a >= 1e6) return String.format(Locale.CHINA, "%.2fM", v / 1e6);
        if (a >= 1e3) return String.format(Locale.CHINA, "%.2fK", v / 1e3);
        return String.format(Locale.CHINA, "%.2f", v);
    }

    /** dash.days 里 date 等于 day 的第一条，没有时看 dash.today；都没有返回 null。 */
    public static Map<String, Object> findDayEntry(Object dash, String day) {
        Map<String, Object> doc = Json.asMap(dash);
        if (doc == null || day == null) return null;
        List<Object> days = Json.asList(doc.get("days"));
        if (days != null) {
            // Entries that are not maps, or that lack a matching date, are skipped; the first
            // match wins even if a later entry has the same date.
            for (Object o : days) {
                Map<String, Object> e = Json.asMap(o);
                if (e != null && day.equals(Json.asString(e.get("date")))) return e;
            }
        }
        // "today" is used only as a fallback, and only when its own date equals day.
        Map<String, Object> today = Json.asMap(doc.get("today"));
        return today != null && day.equals(Json.asString(today.get("date"))) ? today : null;
    }
}
