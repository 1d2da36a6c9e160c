/*
 * Shows token transfer flows in one of two modes, chosen by selectedDay. In the round mode
 * (selectedDay 0) it summarises, filters, folds and sorts the flows of the latest snapshot, or
 * lists stored alerts. In the day mode it shows one day's records, read from the local store or
 * fetched in the background. refresh() is the single redraw entry: it rebuilds the date pills, the
 * hint and the whole list every time. selectDay and the background fetch share state through
 * selectedDay and queryResult, which renderSelectedDay and updateDayHint read. buildContent must
 * run first, because refresh does nothing while listContainer is null.
 */
package com.au79.monitor.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ask.FlowPanelFactory;
import app.core.MonitorSync;

import app.core2.HexWordUtils;
import app.core2.PoolModel;
import app.core2.ReportUtils;
import app.core2.ReportUtils.FetchResult;
import app.core2.TokenSnapshot;
import app.core2.TokenSnapshot.TransferFlow;

import com.au79.monitor.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// FlowsPage —— 资金流页：本轮采集到的流水、按日调取的全天流水，以及告警。
public class FlowsPage extends BasePage {

	/**
	 * Order matters. refresh maps indexes 1 to 5 to kind tests and treats the last index as the
	 * alert view (length - 1). Inserting a label before the last one would therefore move the
	 * alert tab.
	 */
	public static final String[] FILTER_LABELS = {
		"全部", "买入", "卖出", "出池", "大额", "池子", "告警"
	};
	/** 加载「某一天的流水」专用的单线程池 —— 不并发打服务端。 */
	public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	/**
	 * Index into FILTER_LABELS. It is only changed by a filter tab click and only used by the
	 * round view.
	 */
	public int filterIndex = 0;
	public TextView summaryView;
	public LinearLayout listContainer;
	public LinearLayout dateTabRow;
	public TextView hintView;
	public long selectedDay  = 0L;                          // 0=本轮
	public FetchResult queryResult;            // 某一天按需下载的结果（null=还没开始）；kind：0=调取中，1=已取得，2=失败
/**
 * Builds the parts that exist once, inside the collapsible card: summary, filter tabs, date label,
 * date pill row and hint. listContainer is added to the page content after the card, not inside
 * it. The date pills are drawn once here so they appear before the first refresh.
 */
@Override
	public void buildContent() {
		contentLayout.addView(UiKit.createStatCard(context, "资金流",
			"每一笔进出主池与各池的转账"));

		UiKit.Section flowsRow = UiKit.createCollapsibleRowWithInfo(context, "◈", "资金流",
			"「买入」= 交易者用 USDT 换走 79AU，AU **离开**主池（DEX_OUT）；\n"
			+ "「卖出」= 把 79AU 卖进主池，AU **进入**主池（DEX_IN）。\n\n"
			+ "「出池」是同一批事件的**池子视角**叫法（AU 流出主池），与「买入」是同一组流水 —— 保留它是因为旧版本一直这么叫，不是另一类事件。\n\n"
			+ "单笔小于 100 AU 的流水不逐条列出，只汇总笔数与总量 —— 小额刷屏会把真正重要的大额动作淹掉。需要看全部时用「大额」以外的筛选。\n\n"
			+ "**本地只保留最近 15 天**的逐笔流水（这是把手机占用从「一个月 300 MB」压下来的关键）。更早的日子**服务端一个字节都没删** —— 点下面的日期胶囊，按需把那一天从服务端调取回来（走服务端自己的归档，**不消耗任何链上配额**）。");
		ViewGroup flowsContent = flowsRow.content;

		// The text is replaced only by the round view once a snapshot exists. The day view leaves
		// whatever was last written here.
		summaryView = UiKit.createTextView(context, "等待采集…", 13, UiKit.textMutedColor, false);
		summaryView.setLineSpacing(dp(2), 1f);
		flowsContent.addView(summaryView);

		HorizontalScrollView filterScroll = new HorizontalScrollView(context);
		filterScroll.setHorizontalScrollBarEnabled(false);

		final LinearLayout filterRow = new LinearLayout(context);
		filterRow.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		fp.topMargin = dp(12);
		filterRow.setLayoutParams(fp);

		// Each listener captures its own copy of i, so a click selects exactly that tab's index,
		// restyles the tabs so the highlight follows it, and redraws the list.
		for (int i = 0; i < FILTER_LABELS.length; i += 1) {
			View tab = UiKit.createTagView(context, FILTER_LABELS[i], i == filterIndex);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
			);
			p.rightMargin = dp(8);
			tab.setLayoutParams(p);
			final int index = i;
			tab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					filterIndex = index;
					for (int j = 0; j < filterRow.getChildCount(); j += 1) FlowPanelFactory.styleTab((TextView) filterRow.getChildAt(j), j == index);
					refresh();
				}
			});
			filterRow.addView(tab);
		}

		filterScroll.addView(filterRow);
		flowsContent.addView(filterScroll);

		// 第二排：按日期查看。
		TextView dateLabel = UiKit.createTextView(context,
			"按日查看 —— 「本轮」外都是那一天的全天流水；点窗口外的日期会**按需**从服务端调取（本地只留 15 天，服务端全留）",
			11, UiKit.textSubtleColor, false);
		dateLabel.setLineSpacing(dp(2), 1f);
		LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dlp.topMargin = dp(14);
		dateLabel.setLayoutParams(dlp);
		flowsContent.addView(dateLabel);

		HorizontalScrollView dateScroll = new HorizontalScrollView(context);
		dateScroll.setHorizontalScrollBarEnabled(false);
		dateTabRow = new LinearLayout(context);
		dateTabRow.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dp2.topMargin = dp(8);
		dateTabRow.setLayoutParams(dp2);
		dateScroll.addView(dateTabRow);
		flowsContent.addView(dateScroll);

		// 按日提示行：选中那一天的数据从哪来。
		hintView = UiKit.createTextView(context, "", 12, UiKit.textMutedColor, false);
		hintView.setLineSpacing(dp(3), 1f);
		LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		hp.topMargin = dp(8);
		hintView.setLayoutParams(hp);
		flowsContent.addView(hintView);

		contentLayout.addView(flowsRow.card);

		listContainer = UiKit.createColumn(context);
		contentLayout.addView(listContainer);

		renderDateTabs();
}

	@Override
	public void onResume() {
		// Coming back to the page redraws from the current app.market and the current selectedDay.
		refresh();
	}

	@Override
	public void onDataUpdated(TokenSnapshot snapshot) {
		// The snapshot argument is not used; refresh reads app.market itself.
		refresh();
	}

	// =========================================================================
	// 刷新
	// =========================================================================

	public final void refresh() {
		// onResume or onDataUpdated may arrive before buildContent has created the list, so
		// nothing is drawn then.
		if (listContainer == null) return;
		// The list is rebuilt from scratch on every call, and the date pills are redrawn so that
		// the highlight and the hint follow selectedDay.
		listContainer.removeAllViews();
		renderDateTabs();
		// A chosen day replaces the whole round view, so the summary, filter and alert tab are
		// ignored until selectDay(0) is called.
		if (selectedDay > 0L) {
			renderSelectedDay();
			return;
		}
		final TokenSnapshot snap = app.market;
		if (snap == null) {
			listContainer.addView(UiKit.createTextView(context, "还没有数据。点右上角刷新。", 13, UiKit.textMutedColor, false));
			return;
		}

		// No flows but some warnings means collection failed, so only a button is shown in place
		// of the list. No flows and no warnings falls through to a zero summary and the no-records
		// message.
		if (snap.flows.isEmpty() && !snap.warnings.isEmpty()) {
			final TextView retryView = UiKit.createTextView(context, "重新采集", 14, UiKit.bgColor, true);
			retryView.setGravity(android.view.Gravity.CENTER);
			retryView.setBackground(UiKit.createRoundedBackground(UiKit.accentColor, 0, 10, context));
			retryView.setPadding(dp(20), dp(14), dp(20), dp(14));
			final LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
			);
			rp.topMargin = dp(16);
			retryView.setLayoutParams(rp);
			retryView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					retryView.setText("采集中…");
					retryView.setEnabled(false);
					retryView.setAlpha(0.6f);
					if (context instanceof MainActivity) ((MainActivity) context).requestServerRefresh();
				}
			});
			listContainer.addView(retryView);
			return;
		}

		// Totals cover every flow regardless of the active filter. For example, DEX_OUT 150,
		// DEX_OUT 20 and DEX_IN 300 give "buy 2 / 170 AU, sell 300 AU".
		long buyCount = 0;
		double buyAu = 0;
		double sellAu = 0;
		for (TransferFlow r : snap.flows) {
			if ("DEX_OUT".equals(r.kind)) { buyCount += 1; buyAu += r.amountAu; }
			if ("DEX_IN".equals(r.kind)) { sellAu += r.amountAu; }
		}
		// The info setting picks the longer text, which adds the number of matched flows.
		summaryView.setText(UiKit.isInfoEnabled()
			? String.format(Locale.CHINA,
				"本轮扫描窗口内：买入 %d 笔 / %s AU   卖出 %s AU   命中流水 %d 条   更新于 %s",
				buyCount, UiKit.formatNumber(buyAu), UiKit.formatNumber(sellAu),
				snap.flows.size(), UiKit.formatRelativeTime(snap.timestamp))
			: String.format(Locale.CHINA,
				"本轮窗口内：买入 %d 笔 / %s AU   卖出 %s AU   更新于 %s",
				buyCount, UiKit.formatNumber(buyAu), UiKit.formatNumber(sellAu), UiKit.formatRelativeTime(snap.timestamp)));

		// The last tab shows alerts instead of flows; the summary above is still updated.
		if (filterIndex == FILTER_LABELS.length - 1) {
			renderAlerts();
			return;
		}

		// Builds the subset for the active tab. The large-amount tab is inclusive of the
		// threshold, and the pool tab keeps POOL plus both DEX directions.
		List<TransferFlow> filtered = new ArrayList<TransferFlow>();
		for (TransferFlow r : snap.flows) {
			boolean keep;
			// Case 3 uses the same test as case 1 on purpose: the in-app help calls the two labels
			// one set of events seen from two sides.
			switch (filterIndex) {
				case 1: keep = "DEX_OUT".equals(r.kind); break;
				case 2: keep = "DEX_IN".equals(r.kind); break;
				case 3: keep = "DEX_OUT".equals(r.kind); break;
				case 4: keep = r.amountAu >= app.config.whaleAu; break;
				case 5: keep = "POOL".equals(r.kind) || "DEX_OUT".equals(r.kind) || "DEX_IN".equals(r.kind); break;
				default: keep = true; break;
			}
			if (keep) filtered.add(r);
		}

		if (filtered.isEmpty()) {
			listContainer.addView(UiKit.createTextView(context, "当前筛选条件下没有记录。", 13, UiKit.textMutedColor, false));
			return;
		}

		// ── 大额逐条、小额折叠 ──────────────────────────────────────
		// 单笔 < 100 AU 的流水不逐条画，只在下面折叠成一行汇总：小额行数一多会把页面刷屏，
		// 把真正重要的大额动作淹掉。
		List<TransferFlow> display = new ArrayList<TransferFlow>();
		// Amounts below 100 are folded and exactly 100 is listed. For example, 250, 99.9, 100 and
		// 40 give listed rows 250 and 100, and a fold of 2 records totalling 139.9 AU.
		int foldedCount = 0;
		double foldedTotal = 0;
		for (TransferFlow r : filtered) {
			if (r.amountAu < 100.0) {
				foldedCount += 1;
				foldedTotal += r.amountAu;
			} else {
				display.add(r);
			}
		}
		// Sorting largest first means the cap below keeps the biggest rows.
		Collections.sort(display, new Comparator<TransferFlow>() {
			public int compare(TransferFlow a, TransferFlow b) {
				return Double.compare(b.amountAu, a.amountAu);
			}
		});
		// At most 60 rows are drawn in this view; the rest of display is not shown.
		int capped = Math.min(display.size(), 60);
		for (int i = 0; i < capped; i += 1) {
			listContainer.addView(buildTxRow(display.get(i)));
		}

		// The folded summary sits after the listed rows.
		if (foldedCount > 0) {
			LinearLayout payloadBox = UiKit.createPanel(context);
			payloadBox.setPadding(dp(12), dp(12), dp(12), dp(12));
			payloadBox.addView(UiKit.createTextView(context,
				String.format(Locale.CHINA,
					"另有 %d 笔小额流水（单笔 < %s AU）", foldedCount, UiKit.formatNumber(100.0)),
				13, UiKit.textMutedColor, true));
			payloadBox.addView(UiKit.createTextView(context,
				String.format(Locale.CHINA, "合计 %s AU —— 已折叠，不逐条列出", UiKit.formatNumber(foldedTotal)),
				12, UiKit.textSubtleColor, false));
			listContainer.addView(payloadBox);
		}

		if (display.isEmpty() && foldedCount == 0) {
			listContainer.addView(UiKit.createTextView(context, "当前筛选条件下没有记录。",
				13, UiKit.textMutedColor, false));
		}
	}

	/**
	 * Each alert row is a string array: [0] time in milliseconds, [1] level, [2] title, [3] note
	 * (may be null), [4] transaction hash (may be null). [0] and [1] must parse as numbers, or
	 * parseLong/parseInt throws. At most 80 rows are requested.
	 */
	public final void renderAlerts() {
		List<String[]> alerts = FlowContentCache.alerts(app);
		if (alerts.isEmpty()) {
			listContainer.addView(UiKit.createTextView(context, "还没有触发过告警。规则在「设置」里可调。", 13, UiKit.textMutedColor, false));
			return;
		}

		for (String[] row : alerts) {
			LinearLayout box = UiKit.createPanel(context);

			int level = Integer.parseInt(row[1]);
			int color = UiKit.accentColor;
			// Level 2 or higher uses the danger colour, 1 the accent colour, and 0 or negative the
			// info colour. For example, level 3 becomes danger.
			if (level >= 2) {
				color = UiKit.dangerColor;
			} else if (level >= 1) {
				color = UiKit.accentColor;
			} else {
				color = UiKit.infoColor;
			}

			box.addView(UiKit.createTextView(context, row[2], 14, color, true));

			String note = row[3] == null ? "" : row[3];
			TextView noteView = UiKit.createTextView(context, note, 12, UiKit.textMutedColor, false);
			noteView.setLineSpacing(dp(2), 1f);
			noteView.setPadding(0, dp(4), 0, 0);
			box.addView(noteView);

			TextView time = UiKit.createTextView(context, UiKit.formatRelativeTime(Long.parseLong(row[0])), 11, UiKit.textMutedColor, false);
			time.setPadding(0, dp(4), 0, 0);
			box.addView(time);

			final String txHash = row[4];
			// Only a hash longer than 10 characters makes the panel clickable; otherwise the alert
			// is display-only.
			if (txHash != null && txHash.length() > 10) {
				box.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						openUrl("https://bscscan.com/tx/" + txHash);
					}
				});
			}

			listContainer.addView(box);
		}
	}

	/**
	 * Builds one flow row: a kind tag and amount on top, then shortened from → to addresses, an
	 * optional note, and time with block number. Clicking the whole row opens the transaction
	 * page.
	 */
	public final View buildTxRow(TransferFlow r) {
		LinearLayout row = UiKit.createPanel(context);
		row.setPadding(dp(12), dp(12), dp(12), dp(12));

		LinearLayout top = new LinearLayout(context);
		top.setOrientation(LinearLayout.HORIZONTAL);
		top.setGravity(android.view.Gravity.CENTER_VERTICAL);

		TextView tag = UiKit.createTextView(context, typeLabel(r.kind), 11, typeColor(r.kind), true);
		tag.setPadding(dp(8), dp(2), dp(8), dp(2));
		tag.setBackground(UiKit.createRoundedBackground(UiKit.chipBgColor, 0, 6, context));
		top.addView(tag);

		TextView amount = UiKit.createMonoText(context, UiKit.formatNumber(r.amountAu) + " AU", 16, UiKit.textColor);
		// Width 0 with weight 1 lets the amount take the space left after the tag, so END gravity
		// pushes it to the right edge.
		LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		ap.leftMargin = dp(8);
		amount.setLayoutParams(ap);
		amount.setGravity(android.view.Gravity.END);
		top.addView(amount);
		row.addView(top);

		TextView line = UiKit.createTextView(context,
			HexWordUtils.abbreviateAddress(r.from) + "  →  " + HexWordUtils.abbreviateAddress(r.to),
			12, UiKit.textMutedColor, false);
		line.setPadding(0, dp(4), 0, 0);
		row.addView(line);

		// 说明行：回流或带 ⚠ 的说明标红。
		String note = r.note == null ? "" : r.note;
		if (!note.isEmpty()) {
			// Both the recycle tests and the ⚠ check look only at the note text. Any one of them
			// turns the note red.
			boolean recycleInflow = PoolModel.isRecycleInflow(note);
			boolean isRecycle = recycleInflow || PoolModel.isRecyclePoolFlow(note) || note.contains("⚠");
			LinearLayout noteRow = new LinearLayout(context);
			noteRow.setOrientation(LinearLayout.HORIZONTAL);
			noteRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
			noteRow.setPadding(0, dp(3), 0, 0);

			TextView noteView = UiKit.createTextView(context, note, 12, isRecycle ? UiKit.dangerColor : UiKit.textMutedColor, false);
			noteRow.addView(noteView);

			// The dialog and its text are built anew on each tap of the ⓘ, so nothing is held
			// between taps.
			if (recycleInflow) {
				// 只给回流流入加 ⓘ 入口；其余标红说明保持纯文本。
				TextView infoBtn = UiKit.createTextView(context, "ⓘ", 14, UiKit.textMutedColor, true);
				infoBtn.setPadding(dp(8), 0, dp(8), dp(4));
				infoBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ScrollView scroll = new ScrollView(context);
						scroll.setPadding(dp(18), dp(6), dp(18), dp(6));
						TextView body = UiKit.createTextView(context,                                         "「回流 先锋池」= 从主池（DEX 交易对）单边转出的 AU，链上确认其去向就是先锋池。\n\n"
						+ "· 单边转出：调用代币的 transferFromDEX，把主池里的 AU 直接转走，不需要等量 USDT 进池，\n"
						+ "  所以它本身会抬高池内储备比价格 —— 它不是市场成交。\n"
						+ "· 去向：全窗口的先锋池流入 100% 来自主池、没有第二处来源（链上实测），\n"
						+ "  所以「主池 → 先锋池」这一条就是回流，去向由日志本身给出。\n\n"
						+ "三个数必须分开看，绝不能合并：\n"
						+ "① 设计目标 60% —— 卖出 AU 的分配里先锋池那一份的**计划值**，不是当前实际值。\n"
						+ "② 当前实际比例 —— **人工调控中**，官方口径：现在没跑到 60%，而且不是固定公式，\n"
						+ "   由人工作调量（不想让价格波动太大、避免被高抛低吸）。只能用「十天均价」估算：\n"
						+ "   近 10 天先锋池实测流入合计 ÷ 近 10 天卖出 AU 合计。\n"
						+ "③ 链上实测到账 —— 先锋池逐日实际流入（Transfer 到先锋池的日志逐笔累加），唯一实测列。\n\n"
						+ "数据截至 2026-10-14（先锋池流入逐日回算的最后一天）。\n"
						+ "人工调控会改变比例，具体数字以「回流去向数据板」当天为准。",
						12, UiKit.textMutedColor, false);
						scroll.addView(body);
						// 长说明要能滚动，所以用 ScrollView 作 setView。
						new AlertDialog.Builder(context).setTitle("回流 先锋池").setView(scroll).setPositiveButton("知道了", null).show();
					}
				});
				noteRow.addView(infoBtn);
			}

			row.addView(noteRow);
		}

		TextView meta = UiKit.createTextView(context,
			UiKit.formatTimestamp(r.time) + "   #" + r.block,
			11, UiKit.textMutedColor, false);
		meta.setPadding(0, dp(4), 0, 0);
		row.addView(meta);

		// r is the method parameter captured directly, so each row opens its own transaction hash.
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openUrl("https://bscscan.com/tx/" + r.txHash);
			}
		});

		return row;
	}

	public final void openUrl(String url) {
		try {
			// ACTION_VIEW leaves the choice of app to the system; a failed start is caught below.
			Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(in);
		} catch (RuntimeException ignored) {
			// 打不开浏览器就算了，不能让一个点击把主线程带挂。
		}
	}

	// ══════════════════════════════════════════════════════════════════
	// 顶部日期切换：0=本轮（扫描窗口），单日=那一天的全天流水（按需调取）。
	// ══════════════════════════════════════════════════════════════════

	/** 构建日期胶囊行：[本轮] [按日 ▾]。 */
	public final void renderDateTabs() {
		// Called from buildContent and from every refresh, so the row is emptied before the pills
		// are added again.
		if (dateTabRow == null) return;
		dateTabRow.removeAllViews();

		// One timestamp is shared with updateDayHint so both use the same local-window boundary.
		long nowMs = System.currentTimeMillis();

		// ── 固定胶囊：本轮（扫描窗口数据）/ 按日查看（弹窗选日期）────────────
		boolean allSelected = selectedDay == 0L;
		View allTab = UiKit.createTagView(context, "本轮", allSelected);
		LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp0.rightMargin = dp(8);
		allTab.setLayoutParams(lp0);
		allTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { selectDay(0L); }
		});
		dateTabRow.addView(allTab);

		// 「按日查看」：始终可见，点开弹窗选日期。
		String dayBtnLabel = (selectedDay == 0L) ? "按日 ▾" : ReportUtils.shortDate(selectedDay) + " ▾";
		// The second pill is highlighted whenever a day is chosen, and its label shows that day's
		// short date.
		View dayBtn = UiKit.createTagView(context, dayBtnLabel, selectedDay != 0L);
		dayBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { showDayPicker(); }
		});
		dateTabRow.addView(dayBtn);

		updateDayHint(nowMs);
	}

	/**
	 * 按日查看：点「按日 ▾」弹出日期选择弹窗，可滚动任选今天起往回 15 天内的某一天。
	 */
	public final void showDayPicker() {
		long nowMs = System.currentTimeMillis();
		// todayStart is the first picker item and the base for stepping back. rangeStart is the
		// oldest day still kept locally.
		long todayStart = ReportUtils.unixSeconds(nowMs);
		long rangeStart = ReportUtils.rangeStart(nowMs);

		ScrollView scroll = new ScrollView(context);
		LinearLayout box = UiKit.createColumn(context);
		box.setPadding(dp(6), dp(6),
			dp(6), dp(6));

		TextView intro = UiKit.createTextView(context,
			"本地只保留最近 15 天（" + ReportUtils.formatDate(rangeStart) + " … "
				+ ReportUtils.formatDate(todayStart) + "）。标「本地窗口外」的日子要向服务端**按需调取** —— 服务端一个字节都没删。",
			11, UiKit.textSubtleColor, false);
		intro.setLineSpacing(dp(2), 1f);
		intro.setPadding(dp(10), dp(4),
			dp(10), dp(10));
		box.addView(intro);

		// The dialog is created before the items so each item's click can dismiss it. The scroll
		// view is filled before show().
		final AlertDialog dlg = new AlertDialog.Builder(context)
			.setTitle("按日查看流水")
			.setView(scroll)
			.setNegativeButton("取消", null)
			.create();

		// 今天 + 往回 15 天（共 16 个日期选择项）。
		for (int i = 0; i < 16; i += 1) {
			// i is an int multiplied by a long, so the product is long. For example, i = 3 gives
			// todayStart - 259200, three days back; i runs from 0 to 15.
			final long dayStart = todayStart - i * 86400L;
			// Days on or after rangeStart are labelled local; older ones are labelled as fetched
			// on demand.
			final boolean local = dayStart >= rangeStart;   // 用稳定的本地副本，规避闭包变量 effectively-final 的坑

			LinearLayout panel = UiKit.createPanel(context);
			panel.setPadding(dp(12), dp(12),
				dp(12), dp(12));

			panel.addView(UiKit.createTextView(context,
				ReportUtils.formatDate(dayStart) + (i == 0 ? "（今天）" : ""), 14, UiKit.textColor, true));
			panel.addView(UiKit.createTextView(context,
				local ? "本地窗口内（本地保留 15 天）—— 本地有就直接读本地"
					: "本地窗口外 —— 点它按需向服务端调取（服务端全留，0 CU）",
				11, local ? UiKit.textSubtleColor : UiKit.warnColor, false));

			// The item equal to selectedDay gets the alternate accent background.
			panel.setBackground(UiKit.createRoundedBackground(
				dayStart == selectedDay ? UiKit.accentAltColor : UiKit.chipBgColor,
				UiKit.borderColor, 10, context));
			panel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The dialog closes first; selectDay then starts the local read or the server
					// fetch.
					dlg.dismiss();
					selectDay(dayStart);
				}
			});

			LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rp.topMargin = dp(6);
			panel.setLayoutParams(rp);
			box.addView(panel);
		}

		box.addView(UiKit.createTextView(context,
			"⚠ 本地窗口外标「按需」—— 点它会向服务端要这一天的归档译文；服务端**没有删除任何数据**，只是 /sync 不再下发旧明细。",
			11, UiKit.warnColor, false));

		scroll.addView(box);
		dlg.show();
	}

	/**
	 * 剥掉行内的 ` 反引号，这样服务端怎么写笔记都不会在界面上出现裸标记。
	 */
	public static String stripBackticks(String text) {
		// null passes through unchanged, so callers may pass optional server text.
		if (text == null) return null;
		return text.replace("`", "");
	}

	/** 顶部提示：点了哪一天就说「这一天从哪来」。 */
	public final void updateDayHint(long nowMs) {
		// Hidden while a fetch failed and shown again on the next call, so visibility is reset
		// here.
		if (hintView == null) return;
		hintView.setVisibility(View.VISIBLE);
		if (selectedDay == 0L) {
			hintView.setText("（点上面的日期，看那一天的全天流水）");
			hintView.setTextColor(UiKit.textSubtleColor);
			return;
		}
		// Only changes the source wording of a successful result, not the data.
		boolean dayIsLocal = selectedDay >= ReportUtils.rangeStart(nowMs);
		FetchResult r = queryResult;
		String line;
		// A null result, or kind 0, counts as still loading.
		if (r == null || r.kind == 0) {
			// 正在取中：不卡线程，取完自动刷新。
			line = "⏳ 加载中：" + ReportUtils.formatDate(selectedDay)
				+ " 的全天流水正在向服务端调取…（走服务端归档，不消耗链上配额）";
			hintView.setText(toDisplayText(line));
			hintView.setTextColor(UiKit.accentColor);
			return;
		}
		// On failure the hint is hidden, and renderSelectedDay shows the retry button.
		if (r.kind == 2) {
			hintView.setVisibility(View.GONE);   // 失败时顶部不显示，结果区只给「重新获取」。
			return;
		}
		// For example, count 300 and total 1250 give "✔ 已取得：300 条（匹配 1250 条）". When total is not
		// greater than count, no match part is added. An origin of "本地" means the store answered;
		// any other origin is explained by whether the day is inside the window.
		line = "✔ 已取得：" + r.count + " 条"
			+ (r.total > r.count ? "（匹配 " + r.total + " 条）" : "")
			+ "　来源：" + r.origin
			+ ("本地".equals(r.origin) ? "（本地窗口内 · 一次请求都没发）"
			: (dayIsLocal ? "（本地窗口内，但本地没有这一天 → 按需从服务端取）"
				: "（本地窗口外 → 按需从服务端下载）"));
		// partial wins over truncated, and only partial switches the colour to warning.
		if (r.partial) line += "\n⚠ 服务端标记覆盖**不完整** —— 列出的不是全部。";
		else if (r.truncated) line += "\n⚠ 已分页截断 —— 不是「就这么少」。";
		hintView.setText(toDisplayText(line));
		hintView.setTextColor(r.partial ? UiKit.warnColor : UiKit.successColor);
	}

	/** 用户点了一个日期：0=回到本轮；否则先查本地，没有再向服务端按需调取。 */
	public final void selectDay(long dayStart) {
		// Clearing queryResult first stops a previous day's result from being drawn for the new
		// day.
		selectedDay = dayStart;
		// Day 0 needs no data and returns to the round view.
		queryResult = null;
		if (dayStart == 0L) {
			refresh();
			return;
		}
		// 1) 本地命中 → 直接读本地，一次请求都没发。
		List<TransferFlow> local;
		try {
			// Reads the day's span, from dayStart to dayStart + 86400 seconds, with a limit of
			// 300. A throw is recorded as an error rather than shown as an empty day.
			local = app.store.loadFlowRange(dayStart, dayStart + 86400L, 300);
		} catch (Throwable base) {
			queryResult = FetchResult.error("读本地流水库失败：" + base.getClass().getSimpleName() + " —— 这不是「这一天没有流水」",
				"本地");
			local = null;
		}
		// Only a non-empty local result counts as a hit. An empty list, or a read error, falls
		// through to the server fetch, which replaces the error result with the placeholder.
		if (queryResult == null && local != null && !local.isEmpty()) {
			FetchResult hit = new FetchResult();
			hit.kind = 1;
			hit.origin = "本地";
			hit.items.addAll(local);
			hit.count = local.size();
			hit.total = local.size();
			hit.note = "这一段在本地库里，直接读本地（没有发任何请求）。";
			queryResult = hit;
			refresh();
			return;
		}
		// 2) 本地没有 → 后台线程向服务端调取。
		queryResult = FetchResult.local("服务端");
		// Draws the loading state before the work is queued, so the UI thread never waits.
		refresh();   // 先画「加载中」，不卡 UI
		final long day = dayStart;
		// The executor runs one task at a time, so fetches are handled in the order they were
		// requested.
		EXECUTOR.execute(new Runnable() {
			public void run() {
				final FetchResult fetched = MonitorSync.fetchFlowsPage(day, 300, 0);
				// 期间你可能已经点了别的日期 / 切回「本轮」——那就把这份迟到结果丢掉，别覆盖当前显示。
				if (selectedDay != day) return;
				// The result is handed over on the view's thread below, only while this day is
				// still selected.
				// 服务端给的明细也落库，让下次点这一天变成「本地命中」。
				// 只收录本地保留窗口内的；拿不到就不入库，只显示。
				if (fetched != null && fetched.kind == 1 && fetched.hasItems()
					&& day >= ReportUtils.rangeStart(System.currentTimeMillis())) {
					try {
						// Stored only for a successful, non-empty result whose day is still inside
						// the local window when checked. A failed save is ignored and the result
						// is still shown.
						app.store.saveFlows(fetched.items);
					} catch (Throwable ignored) {
					}
				}
				// post moves the result and the redraw onto the view's thread. selectedDay is
				// checked again because the user may switch days between posting and running.
				if (listContainer != null) {
					listContainer.post(new Runnable() {
						public void run() {
							if (selectedDay == day) { queryResult = fetched; refresh(); }
						}
					});
				}
			}
		});
	}

	/**
	 * 渲染选中那一天的流水：抬头、加载/失败状态、结果说明，以及大额逐条、小额折叠的列表。
	 */
	public final void renderSelectedDay() {
		// Relies on refresh having checked listContainer. The header is always drawn first,
		// followed by exactly one of loading, failure or result.
		final long nowMs = System.currentTimeMillis();
		boolean dayIsLocal = selectedDay >= ReportUtils.rangeStart(nowMs);
		final FetchResult r = queryResult;
		final Context ctx = context;

		LinearLayout hdr = UiKit.createPanel(ctx);
		hdr.setPadding(dp(12), dp(12), dp(12), dp(12));
		hdr.addView(UiKit.createTextView(ctx,
			ReportUtils.formatDate(selectedDay) + "（UTC+8 全天）", 15, UiKit.textColor, true));
		hdr.addView(UiKit.createTextView(ctx,
			dayIsLocal ? "本地窗口内（本地保留最近 15 天）"
				: "本地窗口外（本地只留 15 天）—— 这一天的流水服务端**一个字节都没删**，下面按需调取",
			11, UiKit.textSubtleColor, false));
		listContainer.addView(hdr);

		// Same loading rule as updateDayHint: a null result or kind 0.
		if (r == null || r.kind == 0) {
			LinearLayout waiting = UiKit.createPanel(ctx);
			waiting.setPadding(dp(12), dp(12), dp(12), dp(12));
			waiting.addView(UiKit.createTextView(ctx, "⏳ 正在按需调取…", 14, UiKit.accentColor, true));
			waiting.addView(UiKit.createTextView(ctx,
				"向服务端请求 " + ReportUtils.formatDate(selectedDay)
					+ " 的全天流水（走服务端自己的归档，不消耗链上配额）。",
				12, UiKit.textMutedColor, false));
			listContainer.addView(waiting);
			return;
		}

		// Failure shows only a retry, which reruns selectDay for the same day: the local read
		// first, then the server.
		if (r.kind == 2) {
			LinearLayout box = UiKit.createPanel(ctx);
			box.setPadding(dp(12), dp(12), dp(12), dp(12));
			// 只给「重新获取」，**不**去卡主线程等结果。
			TextView retry = UiKit.createTextView(ctx, "重新获取这一天", 13, UiKit.bgColor, true);
			retry.setGravity(android.view.Gravity.CENTER);
			retry.setBackground(UiKit.createRoundedBackground(UiKit.accentColor, 0, 10, ctx));
			retry.setPadding(dp(16), dp(12), dp(16), dp(12));
			LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rp.topMargin = dp(12);
			retry.setLayoutParams(rp);
			retry.setOnClickListener(new View.OnClickListener() {
				// selectedDay is read when the button is clicked, which is still the failed day
				// because any other choice rebuilds the list.
				public void onClick(View v) { selectDay(selectedDay); }
			});
			box.addView(retry);
			listContainer.addView(box);
			return;
		}

		// ── 结果抬头：条数、来源与完整性 ──────
		LinearLayout priceBar = UiKit.createPanel(ctx);
		priceBar.setPadding(dp(12), dp(12), dp(12), dp(12));
		// Same count and match wording as the hint, worked through in updateDayHint.
		priceBar.addView(UiKit.createTextView(ctx,
			"✔ 已取得：" + r.count + " 条"
				+ (r.total > r.count ? "（匹配 " + r.total + " 条）" : ""),
			14, UiKit.successColor, true));
		priceBar.addView(UiKit.createTextView(ctx,
			"来源：" + r.origin,
			11, UiKit.textSubtleColor, false));
		if (r.note != null) {
			TextView noteView = UiKit.createTextView(ctx, r.note, 12, UiKit.textMutedColor, false);
			noteView.setLineSpacing(dp(2), 1f);
		noteView.setPadding(0, dp(6), 0, 0);
			priceBar.addView(noteView);
		}
		// 完整性告警独立显示。
		if (r.partial) {
			TextView warn = UiKit.createTextView(ctx,
				"⚠ 服务端标记这一天**覆盖不完整** —— 下面列出的不是全部。",
				12, UiKit.warnColor, false);
			warn.setPadding(0, dp(6), 0, 0);
			priceBar.addView(warn);
		}
		if (r.truncated) {
			// Server-supplied truncation text has its backticks removed; without it a fixed
			// message is used.
			priceBar.addView(UiKit.createTextView(ctx, "⚠ " + stripBackticks(r.truncatedNote != null
					? r.truncatedNote : "结果被分页截断 —— 不是「就这么少」。"),
				11, UiKit.textSubtleColor, false));
		}
		if (r.caveats != null && !r.caveats.isEmpty()) {
			priceBar.addView(UiKit.createTextView(ctx, stripBackticks(r.caveats), 11, UiKit.textSubtleColor, false));
		}
		listContainer.addView(priceBar);

		// An empty successful result is reported as a real zero, not as a failure.
		if (!r.hasItems()) {
			listContainer.addView(UiKit.createTextView(ctx,
				"这一天在服务端归档里确实没有逐笔流水 —— 在「覆盖完整」的前提下，这里的 0 是真的 0。",
				12, UiKit.textMutedColor, false));
			return;
		}

		// 单笔 < 100 AU 的全折进一行汇总，不逐条列；大额逐条。
		List<TransferFlow> big = new ArrayList<TransferFlow>();
		// Same fold rule as the round view, applied to the fetched items.
		int foldCount = 0;
		double foldTotal = 0;
		for (TransferFlow tr : r.items) {
			if (tr.amountAu < 100.0) {
				foldCount += 1;
				foldTotal += tr.amountAu;
			} else {
				big.add(tr);
			}
		}
		// Largest first, so the 60-row cap below drops the smallest listed amounts.
		Collections.sort(big, new Comparator<TransferFlow>() {
			public int compare(TransferFlow a, TransferFlow b) {
				return Double.compare(b.amountAu, a.amountAu);
			}
		});
		// For example, 75 rows of at least 100 AU give 60 drawn and a note that 15 more are not
		// listed.
		int max = Math.min(big.size(), 60);
		for (int i = 0; i < max; i += 1) {
			listContainer.addView(buildTxRow(big.get(i)));
		}
		if (big.size() > max) {
			listContainer.addView(UiKit.createTextView(ctx,
				"另有 " + (big.size() - max) + " 笔 ≥ " + UiKit.formatNumber(100.0) + " AU 的流水未在页面上列出。",
				12, UiKit.textSubtleColor, false));
		}
		// The folded summary comes last, after the listed rows and the overflow note.
		if (foldCount > 0) {
			LinearLayout foldBox = UiKit.createPanel(ctx);
			foldBox.setPadding(dp(12), dp(12), dp(12), dp(12));
			foldBox.addView(UiKit.createTextView(ctx,
				String.format(Locale.CHINA,
					"另有 %d 笔小额流水（单笔 < %s AU）", foldCount, UiKit.formatNumber(100.0)),
				13, UiKit.textMutedColor, true));
			foldBox.addView(UiKit.createTextView(ctx,
				"合计 " + UiKit.formatNumber(foldTotal) + " AU —— 已折叠，不逐条列出",
				12, UiKit.textSubtleColor, false));
			listContainer.addView(foldBox);
		}
	}

	/**
	 * Removes backticks before UiKit turns the bold markers into styled text; null passes through.
	 */
	public static CharSequence toDisplayText(String text) {
		if (text == null) return null;
		return UiKit.applyBoldMarkup(stripBackticks(text));
	}

	/**
	 * A throwaway TransferFlow lets its own buy/sell tests decide first, so those colours take
	 * precedence over the switch. A null kind gets the muted colour.
	 */
	public static int typeColor(String kind) {
		if (kind == null) return UiKit.textMutedColor;
		TransferFlow tr = new TransferFlow();
		tr.kind = kind;
		if (tr.isBuy()) return UiKit.successColor;
		if (tr.isSell()) return UiKit.dangerColor;
		switch (kind) {
			case "POOL": return UiKit.infoColor;
			case "BURN": return UiKit.accentColor;
			case "WHALE": return UiKit.accentColor;
			default: return UiKit.textMutedColor;
		}
	}

	/**
	 * TransferFlow.label() takes precedence; the switch applies only when it returns null. Any
	 * unknown kind is labelled as a plain transfer.
	 */
	public static String typeLabel(String kind) {
		if (kind == null) return "—";
		TransferFlow tr = new TransferFlow();
		tr.kind = kind;
		String label = tr.label();
		if (label != null) return label;
		switch (kind) {
			case "BURN": return "销毁";
			case "WHALE": return "大额";
			case "POOL": return "池子";
			case "MINT": return "增发";
			default: return "转账";
		}
	}
}
