/*
 * Renders a fixed explanation of the commission, its bonus split, the 14-level dynamic cap and the
 * withdrawal fee as one vertical view; nothing here reads live data. createRulesView uses the
 * three helpers to add section headers, body text and the rows of the level table, drawing the
 * rows from LEVEL_TABLE in its stored order, highest level first.
 */
package app.ask;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.au79.monitor.ui.UiKit;

/** 奖励规则界面 —— 显示协议奖励规则。 */
public final class RewardRulesPanel {
  public final Context context;

  public RewardRulesPanel(Context context) {
    this.context = context;
  }

  /**
   * Splits the row width by the weights 0.22, 0.48 and 0.30, which works because each child width
   * is 0; the middle column is never bold and the last is aligned to the end.
   */
  public final void addTableRow(LinearLayout table, String col1, String col2, String col3, int color, boolean bold) {
    LinearLayout row = new LinearLayout(context);
    row.setOrientation(LinearLayout.HORIZONTAL);
    TextView t1 = UiKit.createTextView(context, col1, 11f, color, bold);
    TextView t2 = UiKit.createTextView(context, col2, 11f, color, false);
    TextView t3 = UiKit.createTextView(context, col3, 11f, color, bold);
    t3.setGravity(Gravity.END);
    row.addView(t1, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.22f));
    row.addView(t2, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.48f));
    row.addView(t3, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.30f));
    table.addView(row);
  }

  /**
   * The 16dp top margin is what separates one rule section from the previous body text.
   */
  public final void addSectionHeader(LinearLayout parent, String text, int accentColor) {
    TextView title = UiKit.createTextView(context, text, 14f, accentColor, true);
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    tp.topMargin = UiKit.toPixels(context, 16f);
    parent.addView(title, tp);
  }

  /**
   * Returned without layout params, so when added it sits directly under its header with no extra
   * margin.
   */
  public final TextView createBodyText(String text) {
    TextView tv = UiKit.createTextView(context, text, 12f, UiKit.textMutedColor, false);
    tv.setLineSpacing(UiKit.toPixels(context, 4f), 1f);
    return tv;
  }

  public View createRulesView() {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);

    TextView intro = UiKit.createTextView(context,
        "佣金 = 静态产出的 **1:1**\n"
            + "也就是说：先锋池每天领取多少（到个人地址），就同时发等额的佣金给做市场的人。\n"
            + "佣金池再按 80% / 20% 分成两块。",
        12f, UiKit.textMutedColor, false);
    layout.addView(intro);

    addSectionHeader(layout, "统帅奖 · 80%", UiKit.accentColor);
    layout.addView(createBodyText(
        "分配方式：(个人得分 ÷ 全网总得分) × 统帅奖金池\n"
            + "个人得分 = √小区产出   ← 用平方根，是为了**抑制大户通吃**\n"
            + "**除去大区** —— 只算「小区」的产出，不算你自己最大那条线"));

    addSectionHeader(layout, "矿脉奖 · 20%", UiKit.infoColor);
    layout.addView(createBodyText(
        "向下 **40 代**，但**只算偶数代**（第 2、4、6…代），每代 1%\n"
            + "第 1 代 **0%** —— 直推不拿矿脉奖，避免刷直推\n"
            + "不合格的代数会被跳过，奖励流入上级 → **压缩制**"));

    addSectionHeader(layout, "14 级熔断 · 动态收益上限", UiKit.warnColor);
    layout.addView(createBodyText(
        "每日动态上限 = **个人每日静态收益 × 熔断倍数**\n"
            + "超过上限的部分 → **直接燃烧**"));

    // The table sits 4dp below the cap explanation, and its header row is added before the level
    // rows.
    LinearLayout table = new LinearLayout(context);
    table.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    tlp.topMargin = UiKit.toPixels(context, 4f);
    layout.addView(table, tlp);
    addTableRow(table, "等级", "小区总质押", "倍数", UiKit.textSubtleColor, false);
    Object[][] lvls = LEVEL_TABLE;
    for (Object[] r : lvls) {
      // Each entry must hold an Integer level, a String threshold and a multiplier, or the casts
      // throw ClassCastException; levels 12 to 14 are drawn bold in the accent color.
      boolean hi = (int) r[0] >= 12;
      // The multiplier is joined by string concatenation, so 26 shows as "26x".
      addTableRow(table, "Lv " + r[0], (String) r[1], r[2] + "x", hi ? UiKit.accentColor : UiKit.textMutedColor, hi);
    }

    // The numbers follow the table: level 1 has multiplier 1, so a static gain of 50 caps dynamic
    // at 50 and 30 of an 80 gain burns; level 5 has 8, giving a cap of 400.
    layout.addView(createBodyText(
        "例：等级 1 的人静态赚 50，动态只能拿 50×1=50；\n"
            + "    若他动态赚了 80 → 领 50，**燃烧 30**。\n"
            + "等级 5 上限 50×8=400，赚 300 就可以全额领取。"));

    addSectionHeader(layout, "提现税费 · 8%", UiKit.dangerColor);
    layout.addView(createBodyText(
        "提取收益（静态+动态）时扣 **8% 资本利得税**，**本金不扣**。\n\n"
            + "这 8% 的去向：\n"
            + "  · **6% → 工作室奖励**（第一 4% / 第二 1% / 第三 1%，压缩制）\n"
            + "  · **2% → 讲师池**\n\n"
            + "→ 也就是说：**工作室和讲师是这个体系里的「渠道成本」**，他们的人数（631 / 52）直接反映推广规模。"));

    TextView warn = UiKit.createTextView(context,
        "⚠️ 以上是**规则说明**，不是链上实测值。\n"
            + "   链上只能读到「工作室数 / 讲师数」这类计数；\n"
            + "   具体某个人拿了多少佣金，需要项目方后台数据 —— 我们拿不到。\n"
            + "   所以这里只陈述规则，**不编造任何人的收益**。",
        11f, UiKit.warnColor, false);
    warn.setLineSpacing(UiKit.toPixels(context, 4f), 1f);
    LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    wlp.topMargin = UiKit.toPixels(context, 12f);
    // The disclaimer is the last child and uses a 12dp margin to stand apart from the fee section.
    layout.addView(warn, wlp);return layout;
  }

  // 14 级熔断表（等级 → 小区总质押 → 倍数）
  public static final Object[][] LEVEL_TABLE = {
    {14, "> 40,960,000", 26},
    {13, "> 20,480,000", 24},
    {12, "> 10,240,000", 22},
    {11, "> 5,120,000", 20},
    {10, "> 2,560,000", 18},
    {9, "> 1,280,000", 16},
    {8, "> 640,000", 14},
    {7, "> 320,000", 12},
    {6, "> 160,000", 10},
    {5, "> 80,000", 8},
    {4, "> 40,000", 6},
    {3, "> 20,000", 4},
    {2, "> 10,000", 2},
    {1, "—", 1},
  };
}
