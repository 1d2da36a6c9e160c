/*
 * Builds the Android views and CSV tables for the pool-depth, daily-candle, reconciliation-ledger,
 * metric-change and holder-concentration sections. Each render method clears a LinearLayout that
 * the caller owns. It hides the panel (GONE) when its input is absent or marked unavailable;
 * otherwise it appends rows made by UiKit and by the shared createNote, createSpacer and
 * createWarning helpers. parseNumber and the format helpers turn loosely typed JSON values into
 * display text, giving empty text or null instead of zero. The CSV builders produce CsvWriter
 * tables that createExportButton passes to CsvExport.save when tapped, and latestCandle reads the
 * merged daily bars held in MonitorSync.
 */
package com.au79.monitor.ui;

import app.core.CsvExport;
import app.core.MonitorSync;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core2.ConcentrationReport;
import app.core2.CsvWriter;
import app.core2.DailyLedger;
import app.core2.DailyStats;
import app.core2.HolderDistribution;
import app.core2.Json;
import app.core2.MetricsReport;

import com.au79.monitor.App;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 主池深度 / K 线 / 回流对账 / 缩水对比 / 持仓集中度这些可视化块。
 * 没有可靠数据时一律隐藏整块，不显示 0 或假数字。
 */
public abstract class PoolViews {

	/**
	 * Supplies the table for an export button. rows() is called on every tap, not when the button
	 * is built, so each export reflects the data at that moment.
	 */
	public interface CsvRowSource {
		CsvWriter rows();
	}

	/**
	 * dashboardTitle, sectionTitle and csvFileName are not used by the button itself; they are
	 * handed unchanged to CsvExport.save.
	 */
	public static TextView createExportButton(final Context context, final String dashboardTitle,
			final String sectionTitle, final String csvFileName, final CsvRowSource source) {
		TextView button = UiKit.createTagView(context, "⤓ 导出 CSV", false);
		button.setTextColor(UiKit.infoColor);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CsvWriter csv;
				try {
					csv = source.rows();
				} catch (Throwable e) {
					// 数据源抛异常不能闪退——导出按钮写崩了整页就没了。
					Toast.makeText(context, "导出失败：CSV 生成异常 " + e.getClass().getSimpleName(),
							Toast.LENGTH_LONG).show();
					return;
				}
				// Reached only when rows() returned normally; this save call sits outside the try
				// block.
				CsvExport.save(context, dashboardTitle, sectionTitle, csvFileName, csv);
			}
		});
		return button;
	}

	/**
	 * Passes the loosely typed report object as-is to ConcentrationReport.buildReport.
	 */
	public static CsvWriter toCsvTable(Object reportData) {
		return ConcentrationReport.buildReport(reportData);
	}

	/**
	 * Builds the yesterday-baseline table first and appends the last-week table after it; the
	 * result of append is returned.
	 */
	public static CsvWriter comparePeriods(MetricsReport report) {
		return report.buildReport(MetricsReport.Baseline.YESTERDAY)
			.append(report.buildReport(MetricsReport.Baseline.LAST_WEEK));
	}

	/** 主池深度与滑点的长表：把精确值也带上，CSV 是无损的，屏幕为了可读性过过滤。 */
	public static CsvWriter buildDepthCsv(Object poolData) {
		// The comment lines are written first so they head the file. The formulas in them are
		// descriptive only: this method computes nothing and just copies fields out of poolData.
		CsvWriter out = new CsvWriter();
		out.comment("79AU 主池深度与滑点 —— 精确 x·y=k 计算");
		out.comment("口径：**主池单池**，不含其它流动性来源；价格单位 USDT/AU");
		out.comment("卖出公式：effIn = X·0.93·(1−0.0025)，rAu' = rAu+effIn，rUsdt' = k/rAu'");
		out.comment("买入公式：effIn = X·(1−0.0025)，rUsdt' = rUsdt+effIn，rAu' = k/rUsdt'");
		out.comment("缺数据写作「暂无数据」");
		Map<String, Object> pool = Json.asMap(poolData);
		// Without a pool map the export still gets a header and one placeholder row, so it is
		// never an empty table.
		if (pool == null) {
			out.header("item", "value", "unit");
			out.row("depth", "暂无数据", "");
			return out;
		}
		Map<String, Object> depth = Json.asMap(pool.get("depth"));
		// Each depth field falls back to the placeholder text when it is null. For example, depth
		// {reserveAu: 1200, price: null} yields "reserve_au,1200,AU" and
		// "price_spot,暂无数据,USDT_per_AU".
		out.header("item", "value", "unit");
		if (depth != null) {
			out.row("reserve_au", depth.get("reserveAu") == null ? "暂无数据" : depth.get("reserveAu"), "AU");
			out.row("reserve_usdt", depth.get("reserveUsdt") == null ? "暂无数据" : depth.get("reserveUsdt"),
				"USDT");
			out.row("price_spot", depth.get("price") == null ? "暂无数据" : depth.get("price"),
				"USDT_per_AU");
			out.row("k", depth.get("k") == null ? "暂无数据" : depth.get("k"), "AU*USDT");
			out.row("reserve_au_pct_of_total_supply",
				depth.get("reserveAuPctOfTotalSupply") == null ? "暂无数据" : depth.get("reserveAuPctOfTotalSupply"), "%");
			out.row("reserve_au_pct_of_circulating",
				depth.get("reserveAuPctOfCirculating") == null ? "暂无数据" : depth.get("reserveAuPctOfCirculating"), "%");
			out.row("reserve_usdt_over_circulating",
				depth.get("reserveUsdtOverCirculating") == null ? "暂无数据" : depth.get("reserveUsdtOverCirculating"), "USDT_per_AU");
		}
		// This header is written even when all three lists are absent, leaving a header with no
		// rows. Sell, buy and one-sided rows share the eight columns: sell puts the AU size in
		// size and the USDT received in out, and buy does the reverse.
		out.comment("以下为逐档滑点（slippage），不是单点值");
		out.header("side", "size", "size_unit", "effective_in", "new_price_usdt_per_au", "impact_pct", "out", "out_unit");
		List<Object> sells = Json.asList(pool.get("sells"));
		if (sells != null) {
			// Entries that are not maps are skipped. Null field values go straight to
			// CsvWriter.row, unlike the depth block, which substitutes the placeholder.
			for (Object x : sells) {
				Map<String, Object> size = Json.asMap(x);
				if (size == null) {
					continue;
				}
				out.row("sell", size.get("au"), "AU", size.get("effIn"), size.get("newPrice"), size.get("impactPct"),
					size.get("usdtOut"), "USDT");
			}
		}
		List<Object> buys = Json.asList(pool.get("buys"));
		if (buys != null) {
			for (Object x : buys) {
				Map<String, Object> size = Json.asMap(x);
				if (size == null) {
					continue;
				}
				out.row("buy", size.get("usdt"), "USDT", size.get("effIn"), size.get("newPrice"), size.get("impactPct"),
					size.get("auOut"), "AU");
			}
		}
		List<Object> oneSided = Json.asList(pool.get("oneSided"));
		if (oneSided != null) {
			for (Object x : oneSided) {
				Map<String, Object> size = Json.asMap(x);
				if (size == null) {
					continue;
				}
				// One-sided rows have no effective input or output, so those two columns get the
				// placeholder and the output unit is empty.
				out.row("one_sided_out", size.get("au"), "AU", "暂无数据", size.get("newPrice"), size.get("impactPct"),
					"暂无数据", "");
			}
		}
		// A separate header block, written only when riseTable is a list. Each row pairs a target
		// rise with the USDT buy and the one-sided AU withdrawal that reach it.
		List<Object> rise = Json.asList(pool.get("riseTable"));
		if (rise != null) {
			out.comment("「多少量能拉动价格」——判断池子深浅的关键");
			out.header("target_rise_pct", "by_buy_usdt", "by_one_sided_out_au");
			for (Object x : rise) {
				Map<String, Object> size = Json.asMap(x);
				if (size == null) {
					continue;
				}
				out.row(size.get("risePct"), size.get("byBuyUsdt"), size.get("byOneSidedOutAu"));
			}
		}
		return out;
	}

	/** 回流对账：逐日台账 + 最近一天明细。 */
	public static void renderReconciliation(LinearLayout panel, DailyLedger ledger) {
		// Clearing first makes repeated calls replace the panel's content instead of appending to
		// it.
		Context context = panel.getContext();
		panel.removeAllViews();
		if (ledger == null || !ledger.available) {
			panel.setVisibility(View.GONE);
			return;
		}
		panel.setVisibility(View.VISIBLE);
		// This note is added before the empty-days check. If days turns out empty, the whole panel
		// is hidden anyway, note included.
		if (ledger.addressBearingFromDate != null) {
			panel.addView(createNote(context,
				"可回溯范围：带地址的流水归档从 " + ledger.addressBearingFromDate
					+ " 起才有；更早的日子「去向」重建不出来（归档里只有 Swap 事件，Swap 不带地址）。",
				UiKit.warnColor));
		}
		if (ledger.days.isEmpty()) {
			panel.setVisibility(View.GONE);
			return;
		}
		panel.addView(createSpacer(context));
		panel.addView(UiKit.createTextView(context, "逐日台账（最近 " + ledger.days.size() + " 天）",
			12, UiKit.textMutedColor, true));
		// Days with null au are skipped. Status "ok" shows the amount plus an optional count;
		// "partial" shows the amount with a warning mark in warnColor; any other status, null
		// included, shows a cannot-rebuild label. Example: ok, au 1234.5, count 3 gives "1,234.50
		// AU / 3 笔".
		for (DailyLedger.DaySummary row : ledger.days) {
			if (row.au == null) {
				continue;
			}
			String rightText;
			int rightColor = UiKit.textColor;
			if ("ok".equals(row.status)) {
				rightText = PoolViews.formatAmount(row.au) + " AU"
					+ (row.count == null ? "" : " / " + row.count + " 笔");
			} else if ("partial".equals(row.status)) {
				rightText = PoolViews.formatAmount(row.au) + " AU  ⚠不完整";
				rightColor = UiKit.warnColor;
			} else {
				rightText = "无法重建";
				rightColor = UiKit.warnColor;
			}
			panel.addView(UiKit.createKeyValueRow(context, row.date, rightText, rightColor));
		}
		// Prefers latestDetail and otherwise falls back to ledger.latestOkDay(). If both are null,
		// only the spacer and the closing note follow.
		DailyLedger.DaySummary detail = ledger.latestDetail != null ? ledger.latestDetail : ledger.latestOkDay();
		panel.addView(createSpacer(context));
		if (detail != null) {
			panel.addView(UiKit.createTextView(context, "最近一天明细：" + detail.date, 13,
				UiKit.textColor, true));
			if (detail.au != null) {
				panel.addView(UiKit.createKeyValueRow(context, "当日出池合计",
					PoolViews.formatAmount(detail.au) + " AU"
						+ (detail.count == null ? "" : "  /  " + detail.count + " 笔"),
					UiKit.textStrongColor));
				// The three bucket rows read refluxBucket, oneSidedBucket and swapBucket without
				// null checks, so those must be set whenever detail.au is.
				panel.addView(UiKit.createKeyValueRow(context, "回流 先锋池",
					PoolViews.formatAmount(detail.refluxBucket.au) + " AU  /  "
						+ detail.refluxBucket.count + " 笔",
					UiKit.infoColor));
				panel.addView(UiKit.createKeyValueRow(context, "单边转出（其它去向）",
					PoolViews.formatAmount(detail.oneSidedBucket.au) + " AU  /  "
						+ detail.oneSidedBucket.count + " 笔",
					UiKit.warnColor));
				panel.addView(UiKit.createKeyValueRow(context, "正常卖出（不算出池）",
					PoolViews.formatAmount(detail.swapBucket.au) + " AU  /  "
						+ detail.swapBucket.count + " 笔",
					UiKit.textMutedColor));
			}
			// 明细列表被截断时要明说：合计是全日完整值，列表不是。
			if (detail.detailsTruncated) {
				panel.addView(createNote(context,
					"逐笔明细按每桶 " + detail.detailsLimit
						+ " 条截断 —— 上面的合计是全日完整值，下面的列表**不完整**。",
					UiKit.textSubtleColor));
			}
			// There is a budget of 8 rows across both lists, and reflux may take at most 4 of
			// them. Example: with 6 usable reflux rows and 10 one-sided rows, 4 reflux and then 4
			// one-sided rows are shown, so shown is 8. If rowCount() returns 16, the note reports
			// 8 unlisted. With only 1 usable reflux row, one-sided may use 7.
			int shown = 0;
			final int maxRows = 8;
			shown += addTradeRows(panel, detail.refluxRows, "回流", UiKit.infoColor, Math.min(4, maxRows));
			shown += addTradeRows(panel, detail.oneSidedRows, "单边", UiKit.warnColor, maxRows - shown);
			if (detail.rowCount() > shown) {
				panel.addView(createNote(context,
					"另有 " + (detail.rowCount() - shown) + " 笔未在页面上列出 —— 点下面「导出 CSV」拿完整逐笔。",
					UiKit.textSubtleColor));
			}
		}
		panel.addView(createSpacer(context));
		// When the ledger supplies no alertSeparation text, a fixed note says the ledger takes no
		// part in alerting.
		panel.addView(createNote(context, ledger.alertSeparation != null ? ledger.alertSeparation
			: "台账不参与告警判定。", UiKit.textSubtleColor));
	}

	/**
	 * Appends up to budget rows and returns how many it actually added; callers subtract that from
	 * their remaining budget. Rows with null au are skipped and do not use the budget. rows must
	 * be non-null, and a budget of zero or less adds nothing.
	 */
	public static int addTradeRows(LinearLayout panel, List<DailyLedger.Transfer> rows, String tag,
			int amountColor, int budget) {
		Context context = panel.getContext();
		int shown = 0;
		if (budget <= 0) {
			return 0;
		}
		for (DailyLedger.Transfer row : rows) {
			if (shown >= budget) {
				break;
			}
			if (row.au == null) {
				continue;
			}
			// The label is the tag plus the UTC+8 time when present; the value is the amount
			// followed by the shortened recipient address.
			String label = tag + (row.timeUtc8 == null ? "" : " " + row.timeUtc8);
			String value = PoolViews.formatAmount(row.au) + " AU  → " + shortenAddress(row.to);
			panel.addView(UiKit.createKeyValueRow(context, label, value, amountColor));
			shown++;
		}
		return shown;
	}

	/** 地址太长，首尾各留几位。 */
	public static String shortenAddress(String address) {
		if (address == null || address.isEmpty()) {
			return "";
		}
		// Addresses of 12 characters or fewer are returned whole. Longer ones keep the first 6 and
		// last 4 around an ellipsis, so a 42-character address becomes 11 characters.
		if (address.length() <= 12) {
			return address;
		}
		return address.substring(0, 6) + "…" + address.substring(address.length() - 4);
	}

	/** 指标对比：今天对昨天 / 上周。 */
	public static void renderChanges(LinearLayout panel, MetricsReport report, boolean sortedByChange) {
		Context context = panel.getContext();
		panel.removeAllViews();
		if (report == null || report.latest == null) {
			panel.setVisibility(View.GONE);
			return;
		}
		panel.setVisibility(View.VISIBLE);
		// The header always names today and adds yesterday and last week only when those snapshots
		// exist.
		StringBuilder header = new StringBuilder("今天 " + report.latest.dayLabel());
		if (report.yesterday != null) {
			header.append(" ｜ 昨天 ").append(report.yesterday.dayLabel());
		}
		if (report.lastWeek != null) {
			header.append(" ｜ 上周 ").append(report.lastWeek.dayLabel());
		}
		panel.addView(createNote(context, header.toString(), UiKit.textMutedColor));
		panel.addView(createSpacer(context));
		String lastGroup = null;
		// With sortedByChange, group headings are suppressed, because sorting interleaves groups.
		// Otherwise a heading is added whenever row.group differs from the previous row's group.
		// Rows must therefore arrive grouped for each heading to appear once, and group must be
		// non-null because equals is called on it.
		List<MetricsReport.MetricDelta> rows = sortedByChange ? report.sortedByChange() : report.rows;
		for (MetricsReport.MetricDelta row : rows) {
			// Metrics with missing values are left out rather than shown as zero.
			if (row.isMissing()) {
				continue;
			}
			if (!sortedByChange && !row.group.equals(lastGroup)) {
				lastGroup = row.group;
				panel.addView(UiKit.createTextView(context, lastGroup, 12, UiKit.accentColor, true));
			}
			panel.addView(UiKit.createKeyValueRow(context, row.metric, row.formatValue(), UiKit.textStrongColor));
			// A null delta shows a cannot-compute label; otherwise both the delta and the
			// percentage come from the row's own formatters.
			String deltaText = row.delta == null ? "无法计算" : ("较昨 " + row.formatDelta() + "  " + row.formatPct());
			int deltaColor = row.delta == null ? UiKit.textMutedColor : UiKit.textMutedColor;
			panel.addView(createNote(context, "    " + deltaText, deltaColor));
		}
	}

	/** 持仓集中度：永远同时给排除协议地址前后两版，并告诉用户被排除的是谁。 */
	public static void renderHolderConcentration(LinearLayout panel, Object report) {
		Context context = panel.getContext();
		panel.removeAllViews();
		// 持仓集中度被关闭时整块不显示。
		if (MonitorSync.holdersHidden) {
			panel.setVisibility(View.GONE);
			return;
		}
		// The result of parse is used without a null check, so parse must always return an object;
		// unavailability is signalled only through dist.available.
		HolderDistribution dist = HolderDistribution.parse(report);
		if (!dist.available) {
			panel.setVisibility(View.GONE);
			return;
		}
		panel.setVisibility(View.VISIBLE);
		// The coverage note is always shown and falls back to fixed text when no reason is given.
		panel.addView(createNote(context, "覆盖度：" + (dist.coverageReason == null ? "榜单不是全量持仓快照。" : dist.coverageReason),
			UiKit.warnColor));
		panel.addView(createSpacer(context));
		panel.addView(UiKit.createTextView(context, "剔除协议自有地址后（这才是真实的持币集中度）",
			12, UiKit.textMutedColor, true));
		// Each after-exclusion metric appears only when it is non-null. The before-exclusion
		// comparison shows only Top10, HHI and Gini.
		if (dist.after.top10PctOfTotalSupply != null) {
			panel.addView(UiKit.createKeyValueRow(context, "Top10 占总量", formatPercent(dist.after.top10PctOfTotalSupply),
				UiKit.infoColor));
		}
		if (dist.after.top50PctOfTotalSupply != null) {
			panel.addView(UiKit.createKeyValueRow(context, "Top50 占总量", formatPercent(dist.after.top50PctOfTotalSupply),
				UiKit.infoColor));
		}
		if (dist.after.top100PctOfTotalSupply != null) {
			panel.addView(UiKit.createKeyValueRow(context, "Top100 占总量", formatPercent(dist.after.top100PctOfTotalSupply),
				UiKit.infoColor));
		}
		if (dist.after.hhi != null) {
			panel.addView(UiKit.createKeyValueRow(context, "HHI", formatHhi(dist.after.hhi), UiKit.accentColor));
		}
		if (dist.after.gini != null) {
			panel.addView(UiKit.createKeyValueRow(context, "Gini", formatGini(dist.after.gini), UiKit.accentColor));
		}
		panel.addView(createSpacer(context));
		panel.addView(UiKit.createTextView(context, "对照：不剔除协议地址会是什么样", 12,
			UiKit.textMutedColor, true));
		if (dist.before.top10PctOfTotalSupply != null) {
			panel.addView(UiKit.createKeyValueRow(context, "Top10 占总量（未剔除）",
				formatPercent(dist.before.top10PctOfTotalSupply), UiKit.textMutedColor));
		}
		if (dist.before.hhi != null) {
			panel.addView(UiKit.createKeyValueRow(context, "HHI（未剔除）", formatHhi(dist.before.hhi),
				UiKit.textMutedColor));
		}
		if (dist.before.gini != null) {
			panel.addView(UiKit.createKeyValueRow(context, "Gini（未剔除）", formatGini(dist.before.gini),
				UiKit.textMutedColor));
		}
		// The excluded share is printed with four decimals, so 61.23456 becomes "61.2346%". When
		// it is null the number is left blank, but the sentence is still shown.
		panel.addView(createNote(context, "被剔除的 " + dist.excludedCount + " 个协议地址合计占总量 "
			+ (dist.excludedPctOfTotalSupply == null ? "" : String.format(Locale.CHINA, "%.4f%%", dist.excludedPctOfTotalSupply))
			+ "（质押池 / 先锋池 / 国库池 / 主池 / ICO / HIERARCHY / REFUND 等） —— 不剔除的话这三个池子会把集中度整个撑爆。",
			UiKit.textSubtleColor));
		if (!dist.excludedHolders.isEmpty()) {
			panel.addView(createSpacer(context));
			for (HolderDistribution.ExcludedHolder holder : dist.excludedHolders) {
				// Each excluded holder is shown by rank and label, falling back to the raw
				// address. The balance goes through MetricsReport.formatValue with unit AU, and
				// the optional share uses four decimals.
				String name = "#" + holder.rank + " " + (holder.label != null ? holder.label : holder.address);
				String value = MetricsReport.formatValue(holder.balance, "AU")
					+ (holder.pctOfTotalSupply == null ? "" : String.format(Locale.CHINA, "  (%.4f%%)", holder.pctOfTotalSupply));
				panel.addView(UiKit.createKeyValueRow(context, name, value, UiKit.textMutedColor));
			}
		}
		// Shown when some addresses the server flags as protocol-owned are not in the app's own
		// address table; the server's list is still applied.
		if (dist.unlabeledExcludedCount > 0) {
			panel.addView(createWarning(context, "服务端标为「协议地址」的清单里有 "
				+ dist.unlabeledExcludedCount + " 个地址不在 App 的权威地址表里 —— 两边口径可能有差异，已照服务端处理。"));
		}
		panel.addView(createNote(context, dist.note != null ? dist.note
			: "HHI：份额平方和×10000，对头部敏感；Gini：0 平均 / 1 集中。", UiKit.textSubtleColor));
		if (dist.metricScope != null) {
			panel.addView(createNote(context, dist.metricScope, UiKit.textSubtleColor));
		}
	}

	/** 主池深度：池内储备、占比与各档滑点。 */
	public static void renderPoolImpact(LinearLayout panel, Object poolData) {
		Context context = panel.getContext();
		panel.removeAllViews();
		// Hidden when poolData is not a map, or when available is explicitly false. A missing or
		// non-Boolean available counts as available.
		Map<String, Object> pool = Json.asMap(poolData);
		if (pool == null) {
			panel.setVisibility(View.GONE);
			return;
		}
		if (pool.get("available") instanceof Boolean && !(Boolean) pool.get("available")) {
			panel.setVisibility(View.GONE);
			return;
		}
		panel.setVisibility(View.VISIBLE);
		Map<String, Object> depth = Json.asMap(pool.get("depth"));
		if (depth != null) {
			// Every depth figure goes through parseNumber, so both numbers and numeric strings
			// work, and an unusable value just drops its row.
			Double reserveAu = parseNumber(depth.get("reserveAu"));
			Double reserveUsdt = parseNumber(depth.get("reserveUsdt"));
			Double price = parseNumber(depth.get("price"));
			if (reserveAu != null) {
				panel.addView(UiKit.createKeyValueRow(context, "池内 79AU（主池）",
					MetricsReport.formatValue(reserveAu, "AU"), UiKit.textColor));
			}
			if (reserveUsdt != null) {
				panel.addView(UiKit.createKeyValueRow(context, "池内 USDT（主池）",
					MetricsReport.formatValue(reserveUsdt, "USDT"), UiKit.textColor));
			}
			if (price != null) {
				panel.addView(UiKit.createKeyValueRow(context, "池内价格",
					String.format(Locale.CHINA, "%.6f", price), UiKit.accentColor));
			}
			// 池深占总供应 / 流通量的比例。
			Double reserveAuPctOfSupply = parseNumber(depth.get("reserveAuPctOfTotalSupply"));
			if (reserveAuPctOfSupply != null) {
				// Six decimals keep small shares visible; for example 0.0001234 is shown as
				// "0.000123%".
				panel.addView(UiKit.createKeyValueRow(context, "池深 ÷ 总供应",
					String.format(Locale.CHINA, "%.6f%%", reserveAuPctOfSupply), UiKit.infoColor));
			}
			Double reserveAuPctOfCirculating = parseNumber(depth.get("reserveAuPctOfCirculating"));
			if (reserveAuPctOfCirculating != null) {
				panel.addView(UiKit.createKeyValueRow(context, "池深 ÷ 流通量",
					String.format(Locale.CHINA, "%.6f%%", reserveAuPctOfCirculating), UiKit.infoColor));
			}
			Double usdtOverCirculating = parseNumber(depth.get("reserveUsdtOverCirculating"));
			if (usdtOverCirculating != null) {
				panel.addView(UiKit.createKeyValueRow(context, "USDT ÷ 流通量",
					String.format(Locale.CHINA, "%.6f USDT/AU", usdtOverCirculating), UiKit.infoColor));
			}
		}
		panel.addView(createNote(context, "口径：**主池单池**深度，不含其它流动性来源。滑点用精确 x·y=k 算（不是近似公式）。",
			UiKit.textSubtleColor));

		List<Object> sells = Json.asList(pool.get("sells"));
		List<Object> buys = Json.asList(pool.get("buys"));
		// These sections are drawn only for non-empty lists, unlike the CSV, which always writes
		// the slippage header.
		if (sells != null && !sells.isEmpty()) {
			panel.addView(createSpacer(context));
			panel.addView(UiKit.createTextView(context, "卖出 X AU 会砸低多少（含 3% 税 + 0.25% LP 费）",
				12, UiKit.textMutedColor, true));
			for (Object item : sells) {
				Map<String, Object> size = Json.asMap(item);
				if (size == null) {
					continue;
				}
				Double au = parseNumber(size.get("au"));
				Double impact = parseNumber(size.get("impactPct"));
				Double usdtOut = parseNumber(size.get("usdtOut"));
				// A tier without a size is skipped, while impact and output are each optional.
				// Example: au 1000, impactPct -2.5, usdtOut 48.7 gives the label "卖 1,000.00 AU"
				// and the value "-2.50%  到手 48.70 USDT". With impact null, the value starts
				// directly with the output text.
				if (au == null) {
					continue;
				}
				// The %+ flag forces a sign, so drops show a minus and rises a plus.
				String value = impact == null ? "" : String.format(Locale.CHINA, "%+.2f%%", impact);
				if (usdtOut != null) {
					value += (value.isEmpty() ? "" : "  ") + "到手 " + formatAmount(usdtOut) + " USDT";
				}
				panel.addView(UiKit.createKeyValueRow(context, "卖 " + formatAmount(au) + " AU",
					value, UiKit.dangerColor));
			}
		}
		if (buys != null && !buys.isEmpty()) {
			panel.addView(createSpacer(context));
			panel.addView(UiKit.createTextView(context, "买入 X USDT 会拉高多少（含 0.25% LP 费）",
				12, UiKit.textMutedColor, true));
			for (Object item : buys) {
				Map<String, Object> size = Json.asMap(item);
				if (size == null) {
					continue;
				}
				Double usdt = parseNumber(size.get("usdt"));
				Double impact = parseNumber(size.get("impactPct"));
				Double auOut = parseNumber(size.get("auOut"));
				if (usdt == null) {
					continue;
				}
				String value = impact == null ? "" : String.format(Locale.CHINA, "%+.2f%%", impact);
				if (auOut != null) {
					value += (value.isEmpty() ? "" : "  ") + "到手 " + formatAmount(auOut) + " AU";
				}
				panel.addView(UiKit.createKeyValueRow(context, "买 " + formatAmount(usdt) + " USDT",
					value, UiKit.successColor));
			}
		}

		// Rows require risePct, and the label rounds it to a whole percent with a plus sign, so
		// 5.0 becomes "+5%". The buy and one-sided requirements are joined by a bar; if both are
		// null, the value is empty.
		List<Object> rise = Json.asList(pool.get("riseTable"));
		if (rise != null && !rise.isEmpty()) {
			panel.addView(createSpacer(context));
			panel.addView(UiKit.createTextView(context, "想拉动价格，需要多少量", 12,
				UiKit.textMutedColor, true));
			for (Object item : rise) {
				Map<String, Object> size = Json.asMap(item);
				if (size == null) {
					continue;
				}
				Double risePct = parseNumber(size.get("risePct"));
				Double byBuyUsdt = parseNumber(size.get("byBuyUsdt"));
				Double byOneSidedOutAu = parseNumber(size.get("byOneSidedOutAu"));
				if (risePct == null) {
					continue;
				}
				StringBuilder value = new StringBuilder();
				if (byBuyUsdt != null) {
					value.append("买入 ").append(formatAmount(byBuyUsdt)).append(" USDT");
				}
				if (byOneSidedOutAu != null) {
					value.append(value.length() > 0 ? " ｜ " : "").append("单边抽出 ")
						.append(formatAmount(byOneSidedOutAu)).append(" AU");
				}
				panel.addView(UiKit.createKeyValueRow(context,
					String.format(Locale.CHINA, "+%.0f%%", risePct), value.toString(), UiKit.accentColor));
			}
		}
	}

	/** 日线交易价格（K 线）：开/高/低/收。 */
	public static void renderDailyCandle(LinearLayout panel, DailyStats bar) {
		Context context = panel.getContext();
		panel.removeAllViews();
		if (bar == null || !bar.hasOhlc()) {
			panel.setVisibility(View.GONE);
			return;
		}
		panel.setVisibility(View.VISIBLE);
		// The current epoch seconds are normalized with DailyStats.normalizeDay and compared to
		// bar.day. For today's bar the last sample is labelled "latest" rather than "close".
		boolean today = bar.day == DailyStats.normalizeDay(System.currentTimeMillis() / 1000L);
		panel.addView(UiKit.createKeyValueRow(context, "开", formatPrice(bar.open), UiKit.textStrongColor));
		// High and low append their sample time in parentheses; formatTimeShort gives empty text
		// for timestamps of zero or less.
		panel.addView(UiKit.createKeyValueRow(context, "高", formatPrice(bar.high) + "  "
			+ formatTimeShort(bar.highTs), UiKit.successColor));
		panel.addView(UiKit.createKeyValueRow(context, "低", formatPrice(bar.low) + "  "
			+ formatTimeShort(bar.lowTs), UiKit.dangerColor));
		panel.addView(UiKit.createKeyValueRow(context, today ? "最新" : "收", formatPrice(bar.close),
			UiKit.textStrongColor));
		// The range row is omitted when rangePct is NaN.
		if (!Double.isNaN(bar.rangePct)) {
			panel.addView(UiKit.createKeyValueRow(context, "全天振幅", String.format(Locale.CHINA, "%.2f%%", bar.rangePct),
				UiKit.textMutedColor));
		}
		panel.addView(createNote(context, "采样点 " + bar.samplesInDay + " 个 · UTC+8 日 · 开/收 = 当天第一/最后一个采样",
			UiKit.textSubtleColor));
		if (bar.partial) {
			panel.addView(createWarning(context, "该日样本不全"));
		}
	}

	/**
	 * NaN or infinite prices become empty text; otherwise the price gets four decimals and the
	 * unit, so 0.05 becomes "0.0500 USDT/AU".
	 */
	public static String formatPrice(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return "";
		}
		return String.format(Locale.CHINA, "%.4f USDT/AU", value);
	}

	/** 合并后的日线里日期最新的一根。 */
	public static DailyStats latestCandle() {
		// A linear scan for the greatest day; on ties the first bar seen is kept. Returns null
		// when mergedBars is null or empty.
		DailyStats latest = null;
		if (MonitorSync.mergedBars == null) {
			return null;
		}
		for (DailyStats bar : MonitorSync.mergedBars) {
			if (latest == null || bar.day > latest.day) {
				latest = bar;
			}
		}
		return latest;
	}

	public static String formatTimeShort(long ts) {
		if (ts <= 0) {
			return "";
		}
		// 只取完整时间串第 11–16 位的时刻部分。
		String full = CsvWriter.formatDateTime(ts);
		// Characters 11 to 16 of the formatted string are taken as the time of day; a string
		// shorter than 16 characters yields empty text, as does a timestamp of zero or less.
		if (full.length() >= 16) {
			return "(" + full.substring(11, 16) + ")";
		}
		return "";
	}

	/**
	 * Prefixes a warning sign, turns null text into an empty message, and adds 2dp line spacing
	 * and 6dp of top padding to set it off from the row above.
	 */
	public static TextView createWarning(Context context, String text) {
		TextView view = UiKit.createTextView(context, "⚠ " + (text == null ? "" : text), 12,
			UiKit.warnColor, false);
		view.setLineSpacing(dpToPx(2), 1f);
		view.setPadding(0, dpToPx(6), 0, 0);
		return view;
	}

	/**
	 * Two decimals with grouping separators, so 1234567.891 becomes "1,234,567.89"; NaN or
	 * infinite values become empty text.
	 */
	public static String formatAmount(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return "";
		}
		return String.format(Locale.CHINA, "%,.2f", value);
	}

	/**
	 * Two decimals followed by a bracketed description from
	 * HolderDistribution.describeConcentration; null gives empty text.
	 */
	public static String formatHhi(Double value) {
		if (value == null) {
			return "";
		}
		return String.format(Locale.CHINA, "%.2f（%s）", value, HolderDistribution.describeConcentration(value));
	}

	public static String formatGini(Double value) {
		return value == null ? "" : String.format(Locale.CHINA, "%.6f", value);
	}

	public static String formatPercent(Double value) {
		return value == null ? "" : String.format(Locale.CHINA, "%.4f%%", value);
	}

	/**
	 * Numbers are accepted unless they are NaN or infinite. Strings go through Double.parseDouble,
	 * and its NumberFormatException is caught and turned into null, as is every other type.
	 */
	public static Double parseNumber(Object value) {
		if (value instanceof Number) {
			double number = ((Number) value).doubleValue();
			return Double.isNaN(number) || Double.isInfinite(number) ? null : number;
		}
		if (value instanceof String) {
			try {
				return Double.parseDouble((String) value);
			} catch (RuntimeException ignored) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Size 11 text with 2dp extra line spacing; null text becomes empty.
	 */
	public static TextView createNote(Context context, String text, int color) {
		TextView view = UiKit.createTextView(context, text == null ? "" : text, 11, color, false);
		view.setLineSpacing(dpToPx(2), 1f);
		return view;
	}

	/**
	 * A full-width gap 6dp tall; its LinearLayout.LayoutParams assume that a LinearLayout is the
	 * parent.
	 */
	public static View createSpacer(Context context) {
		View spacer = new View(context);
		spacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(6)));
		return spacer;
	}

	/**
	 * Uses the App.instance context rather than a caller's, so App.instance must be set before any
	 * view here is built.
	 */
	public static int dpToPx(float dp) {
		return UiKit.toPixels(App.instance, dp);
	}
}
