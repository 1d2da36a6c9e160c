/*
 * Builds the views of the supply statistics screen from values held in static fields of
 * app.core.MonitorSync and from StakeTiers, so those fields must be filled before a view is
 * created, and a view only shows the values present at that moment. createStatsView stacks, in
 * order, the average price, its low and high range, a coverage verdict, the OTC trigger
 * explanation, the lock bonus card from createLockBonusView, the burn cycle status and a burn
 * source breakdown. Sections whose source value is missing are left out rather than shown as zero.
 */
package app.ask;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core2.StakeTiers;

import com.au79.monitor.ui.UiKit;

public final class SupplyPanel {
  /**
   * Used for every child view and for converting margins through UiKit.toPixels.
   */
  public final Context context;

  public SupplyPanel(Context context) {
    this.context = context;
  }

  /**
   * Turns the StakeTiers table into a card, giving each row a role code and an unavailability note
   * taken from the tier's day count at the same index.
   */
  public final View createLockBonusView() {
    String[][] rows = StakeTiers.buildTable();
    int[] roles = new int[rows.length];
    String[] notes = new String[rows.length];
    for (int i = 0; i < rows.length; i++) {
      // Row i is matched to tierDays[i], so tierDays needs at least as many entries as buildTable
      // returns rows, or this throws ArrayIndexOutOfBoundsException.
      int days = StakeTiers.tierDays[i];
      // 2 = 未上架，1 = 最高档，0 = 可选
      roles[i] = !StakeTiers.isListed(days) ? 2
          : (StakeTiers.isTopTier(days) ? 1 : 0);
      notes[i] = StakeTiers.unavailableNote(days);
    }
    return new CardBuilder(context)
        .l("锁定期加成")
        .e(StakeTiers.termLabels())
        .setAccentColor(UiKit.successColor)
        .k(rows, roles, notes)
        .h(StakeTiers.disclaimer())
        .b();
  }

  public View createStatsView() {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);

    // These three values are read once into locals, while the low and high range is read later
    // directly from the static fields.
    final double avg = app.core.MonitorSync.avg72h;
    final double hours = app.core.MonitorSync.coverageHours;
    final boolean full = app.core.MonitorSync.avgSufficient;

    // Zero or a negative average counts as no data: the method returns right after the hint, so in
    // this case the lock bonus card and the burn sections are not shown at all.
    if (avg <= 0) {
      layout.addView(UiKit.createTextView(context, "还没有均价数据", 13f, UiKit.textMutedColor, false));
      TextView hl = UiKit.createTextView(context, "需要服务端先采集一段时间才能算出来。", 11f, UiKit.textSubtleColor, false);
      LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      hlp.topMargin = UiKit.toPixels(context, 8f);
      layout.addView(hl, hlp);
      return layout;
    }

    // Four decimals, so an average of 0.123456 shows as "$0.1235".
    layout.addView(UiKit.createTextView(context, String.format(java.util.Locale.CHINA, "$%.4f", avg), 34f, UiKit.accentColor, true));

    TextView rng = UiKit.createTextView(context,
        String.format(java.util.Locale.CHINA, "期间最低 $%.4f  ·  最高 $%.4f", app.core.MonitorSync.min72h, app.core.MonitorSync.max72h),
        11f, UiKit.textMutedColor, false);
    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    rp.topMargin = UiKit.toPixels(context, 4f);
    layout.addView(rng, rp);

    // Shared margin for whichever of the two coverage lines is added; only one branch runs, so the
    // params object is attached to a single view.
    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    sp.topMargin = UiKit.toPixels(context, 12f);

    // The avgSufficient flag decides the branch, not the hours value, so the shown hours and the
    // verdict come from separate fields.
    if (full) {
      TextView done = UiKit.createTextView(context,
          String.format(java.util.Locale.CHINA, "✅ 数据覆盖 %.1f 小时，达到 72 小时要求", hours),
          12f, UiKit.successColor, false);
      done.setLineSpacing(UiKit.toPixels(context, 4f), 1f);
      layout.addView(done, sp);
    } else {
      TextView miss = UiKit.createTextView(context,
          String.format(java.util.Locale.CHINA, "⚠ 数据只覆盖 %.1f 小时（不足 72 小时）", hours),
          13f, UiKit.warnColor, true);
      miss.setLineSpacing(UiKit.toPixels(context, 4f), 1f);
      layout.addView(miss, sp);
      TextView note = UiKit.createTextView(context,
          "所以这个数字**还不是完整的 72 小时均价**。\n它是现有数据的平均值，会随着采集时长增加而变化。",
          11.5f, UiKit.textMutedColor, false);
      note.setLineSpacing(UiKit.toPixels(context, 4f), 1f);
      LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      np.topMargin = UiKit.toPixels(context, 4f);
      layout.addView(note, np);
    }

    // Only the last sentence depends on coverage; with incomplete data it states that the OTC
    // trigger can't be judged.
    String catLine = "OTC 触发条件：72h 均价在 12 小时内上涨 ≥10%\n"
        + "触发后会额外增发 AU —— 发放量按下面的**锁定期加成**分档，从国库池出。\n"
        + "\n"
        + (full ? "当前数据完整，可以参考上面这个均价判断。" : "**当前数据不足 72 小时，无法判断 OTC 是否触发。**");
    TextView cl = UiKit.createTextView(context, catLine, 11f, UiKit.textSubtleColor, false);
    cl.setLineSpacing(UiKit.toPixels(context, 4f), 1f);
    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    clp.topMargin = UiKit.toPixels(context, 12f);
    layout.addView(cl, clp);

    // Added with the container's default layout params, so the card gets no top margin.
    layout.addView(createLockBonusView());

    String bcs = app.core.MonitorSync.burnCycleStatus;
    // A null status hides the whole burn cycle block, including the notes under it.
    if (bcs != null) {
      boolean bNormal = "normal".equals(bcs);
      // "normal" is green, "no-data" muted, and every other status, including unrecognised ones,
      // uses the warning color.
      int bColor = bNormal ? UiKit.successColor : ("no-data".equals(bcs) ? UiKit.textMutedColor : UiKit.warnColor);
      // Known statuses map to fixed labels; any other value falls through to the generic pending
      // label instead of being shown raw.
      String bIcon = bNormal ? "✅ 销毁周期正常" : ("no-data".equals(bcs) ? "⏳ 销毁周期：还没有足够记录" : ("gap".equals(bcs) ? "⚠ **销毁周期异常 —— 可能漏了一天**" : ("gap-history".equals(bcs) ? "⚠ 历史上漏过一次销毁" : ("short".equals(bcs) ? "⚠ 销毁过于频繁" : "⚠ 销毁周期待确认"))));
      // Bold for every status except "normal".
      TextView bLine = UiKit.createTextView(context, bIcon, 13f, bColor, !bNormal);
      bLine.setLineSpacing(UiKit.toPixels(context, 4f), 1f);
      LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      blp.topMargin = UiKit.toPixels(context, 12f);
      layout.addView(bLine, blp);

      StringBuilder bNotes = new StringBuilder();
      // Each figure is added only when positive; if the amount is 0 but hoursSinceBurn is 12.34,
      // the text starts with the separator, as "  ·  12.3 小时前".
      if (app.core.MonitorSync.lastBurnAmount > 0) bNotes.append(String.format(java.util.Locale.CHINA, "上次销毁 %.2f AU", app.core.MonitorSync.lastBurnAmount));
      if (app.core.MonitorSync.hoursSinceBurn > 0) bNotes.append(String.format(java.util.Locale.CHINA, "  ·  %.1f 小时前", app.core.MonitorSync.hoursSinceBurn));
      if (app.core.MonitorSync.burnCycleNote != null) bNotes.append("\n").append(app.core.MonitorSync.burnCycleNote);
      // The rule line is always appended, so the note is never empty even when every value above
      // is skipped.
      bNotes.append("\n协议规定每天销毁一次 —— 所以「多久没销毁」比「销毁了多少」更能发现问题。");

      TextView bNote = UiKit.createTextView(context, bNotes.toString(), 11f, UiKit.textMutedColor, false);
      bNote.setLineSpacing(UiKit.toPixels(context, 4f), 1f);
      LinearLayout.LayoutParams bnp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      bnp.topMargin = UiKit.toPixels(context, 4f);
      layout.addView(bNote, bnp);
    }

    // The breakdown only appears when the window total is positive.
    if (app.core.MonitorSync.burnWindow > 0) {
      LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      wp.topMargin = UiKit.toPixels(context, 12f);
      layout.addView(UiKit.createTextView(context, "销毁来源拆分", 13f, UiKit.textStrongColor, true), wp);

      StringBuilder b = new StringBuilder();
      b.append(String.format(java.util.Locale.CHINA, "观察窗口内共销毁 %.2f AU\n", app.core.MonitorSync.burnWindow));
      b.append(String.format(java.util.Locale.CHINA, "  · 卖出销毁    %.2f AU\n", app.core.MonitorSync.sellBurned));
      b.append(String.format(java.util.Locale.CHINA, "  · 其他销毁    %.2f AU（封顶燃烧等）\n", app.core.MonitorSync.otherBurned));
      b.append(String.format(java.util.Locale.CHINA, "  · **未分类**  %.2f AU", app.core.MonitorSync.unknownBurned));
      TextView bodyT = UiKit.createTextView(context, b.toString(), 11.5f, UiKit.textMutedColor, false);
      bodyT.setLineSpacing(UiKit.toPixels(context, 4f), 1f);
      LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      bp.topMargin = UiKit.toPixels(context, 4f);
      layout.addView(bodyT, bp);

      // 来源覆盖率不足 100% 时，说明「未分类」的含义
      StringBuilder note = new StringBuilder();
      double cov = app.core.MonitorSync.sourceCoverage;
      // A negative coverage is treated as unknown and, like 100 or more, adds no warning; 62.5
      // renders as "62.5%", the doubled percent sign being the literal one.
      if (cov >= 0 && cov < 100) {
        note.append(String.format(java.util.Locale.CHINA,
            "⚠ 来源只覆盖了 %.1f%% —— 销毁每天一次的大额，采集窗口经常撞不上，\n"
            + "   所以「未分类」不代表没有销毁，只是**没抓到它的来源**。\n"
            + "   总量（上方 %.2f AU）来自合约的 burnedSupply()，是准确的。\n",
            cov, app.core.MonitorSync.burnWindow));
      }
      // Appended whatever the coverage value, so this text always shows whenever the breakdown
      // does.
      note.append("★ 目前**一条「卖出销毁」都没观察到**。\n"
          + "  协议说卖出扣 3% 销毁，但它**不是以「转到零地址」的形式**发生的，\n"
          + "  所以扫转账事件看不到它。这一点还需要进一步确认。");
      TextView nt = UiKit.createTextView(context, note.toString(), 11f, UiKit.warnColor, false);
      nt.setLineSpacing(UiKit.toPixels(context, 4f), 1f);
      LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      np.topMargin = UiKit.toPixels(context, 4f);
      layout.addView(nt, np);
    }

    return layout;
  }
}
