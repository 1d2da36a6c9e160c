/*
 * CSV export of the holder-concentration section: the Top10/50/100 shares, HHI and Gini before
 * and after the protocol addresses are excluded, then the excluded list. The data is read with
 * HolderDistribution.parse; missing values are written as 「暂无数据」 by CsvWriter.
 */
package app.core2;

public final class ConcentrationReport {

    private ConcentrationReport() {}

    public static CsvWriter buildReport(Object reportData) {
        HolderDistribution d = HolderDistribution.parse(reportData);
        CsvWriter out = new CsvWriter();
        out.comment("79AU 持币集中度（含剔除协议地址前后对照）");
        if (!d.available) out.comment(d.unavailableReason);
        out.comment(d.note);
        out.header("metric", "before_exclusion", "after_exclusion", "unit");
        HolderDistribution.ConcentrationStats b = d.before, a = d.after;
        out.row("count", b.count, a.count, "addresses");
        out.row("observed_sum", b.observedSum, a.observedSum, "AU");
        out.row("observed_sum_pct_of_total_supply", b.observedSumPctOfTotalSupply, a.observedSumPctOfTotalSupply, "%");
        out.row("top10_pct_of_total_supply", b.top10PctOfTotalSupply, a.top10PctOfTotalSupply, "%");
        out.row("top50_pct_of_total_supply", b.top50PctOfTotalSupply, a.top50PctOfTotalSupply, "%");
        out.row("top100_pct_of_total_supply", b.top100PctOfTotalSupply, a.top100PctOfTotalSupply, "%");
        out.row("top10_pct_of_observed", b.top10PctOfObserved, a.top10PctOfObserved, "%");
        out.row("top50_pct_of_observed", b.top50PctOfObserved, a.top50PctOfObserved, "%");
        out.row("top100_pct_of_observed", b.top100PctOfObserved, a.top100PctOfObserved, "%");
        out.row("hhi", b.hhi, a.hhi, "");
        out.row("gini", b.gini, a.gini, "");
        out.header("excluded_address", "label", "balance_au", "rank", "pct_of_total_supply");
        for (HolderDistribution.ExcludedHolder h : d.excludedHolders) {
            out.row(h.address, h.label, h.balance, h.rank, h.pctOfTotalSupply);
        }
        return out;
    }
}
