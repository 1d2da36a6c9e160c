/*
 * Builds an Android panel that previews a pool trade from a signed price-change percent, a trade
 * amount or a slider, and keeps all three in step. Each input path works out the other values
 * through AmmMath, stores them in progress, tradeAmount and sellMode, and then calls refresh,
 * which only renders from that state. The updating flag is raised around every write made by the
 * code, so the listeners skip those writes instead of recursing into each other. buildView has to
 * run first; before that, bindState and refresh only store state or return.
 */
package app.ask;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.core2.AmmMath;
import app.core2.HexWordUtils;
import app.core2.TokenSnapshot;

import com.au79.monitor.ui.AmmBar;
import com.au79.monitor.ui.UiKit;

import java.util.Locale;

public final class LiquidityPanel {
    public final Context                  context;
    /**
     * Its reserves are converted with HexWordUtils at scale 18 by the two getters.
     */
    public       TokenSnapshot                      poolState;
    public       EditText                percentInput;
    public       EditText                amountInput;
    public       AmmBar                       slider;
    public       TextView                 changeView;
    public       TextView                 poolView;
    public       TextView                 directionView;
    public       TextView                 detailView;
    public       TextView                 noteView;
    private      TextView                 auUnit;
    /**
     * While true, the slider and text listeners return at once, so text set by the code is not
     * treated as user input.
     */
    public       boolean updating;
    /**
     * refresh labels this as AU when selling and USDT when buying.
     */
    public       double        tradeAmount;
    public       boolean sellMode = true;
    /**
     * Slider position from 0 to 1000, where 500 means no change; see progressToValue for the
     * mapping.
     */
    public       int                progress = 500;

    public  LiquidityPanel(Context context) { this.context = context; }

    public void bindState(TokenSnapshot poolState) {
        this.poolState = poolState;
        if(root == null){
            return; 
        } 
        // A nonzero percent in the field wins and the amount is worked out again from it;
        // otherwise a positive stored amount has its percent worked out again.
        double p = parseInput(percentInput == null ? "" : percentInput.getText().toString());

        if(Math.abs(p) > 1e-9) { 
            applyAmount(p);
        } else if(tradeAmount > 0) {
            applyPercent(tradeAmount);
        } else{
            refresh();
        } 
    }
    public double getReserveAu() {
        return poolState == null ? 0 : HexWordUtils.toScaledDouble(poolState.reserveAu, 18);
    }

    public double getReserveUsdt() {
        return poolState == null ? 0 : HexWordUtils.toScaledDouble(poolState.reserveUsdt, 18);
    }

    /**
     * When this is false, refresh hides every output view.
     */
    public boolean hasPool() {
        return poolState != null
            && poolState.reserveReadOk
            && getReserveAu() > 0
            && getReserveUsdt() > 0;
    }

    /**
     * The argument is a trade amount, not a percent: the amount watcher passes its parsed value
     * here. sellMode is left as it is, and the quote's slippagePercent drives the slider and
     * percent field.
     */
    public void applyPercent(double pct) {
        double reserveAu   = getReserveAu();
        double reserveUsdt = getReserveUsdt();

        // A zero or negative amount, or an empty pool, just re-renders the panel.
        if(pct <= 0 || reserveAu <= 0){
            refresh();
            return; 
        } 

        AmmMath.Quote q    = sellMode
            ? AmmMath.quoteSwapIn(pct, reserveAu, reserveUsdt)
            : AmmMath.quoteSwapOut(pct, reserveAu, reserveUsdt);

        progress = valueToProgress(q.slippagePercent);
        // Without this guard, setText would fire the percent watcher, which would call applyAmount
        // and overwrite tradeAmount.
        updating  = true;
        slider.setProgress(progress);
        percentInput.setText(formatPercent(q.slippagePercent));
        updating  = false;
        refresh();
    }
    public void applyAmount(double au) {
        //  负的幅度表示卖出
        sellMode = au < 0;

        double reserveAu   = getReserveAu();
        double reserveUsdt = getReserveUsdt();
        if (reserveAu <= 0) { refresh(); return; }

        if (Math.abs(au) < 1e-9) {
            tradeAmount = 0;
        } else if (au < 0) {
            //  卖 au 买 usdt：逆算卖出多少能让价格下跌 |au|%（cap 跌到 -100%）
            double absAu   = Math.min(-au, 100);
            tradeAmount    = AmmMath.maxInputForImpact(absAu, reserveAu, reserveUsdt);
        } else {
            //  买 au：cap 涨到 +10000%.
            double pct     = Math.min(au, 10000);
            tradeAmount    = AmmMath.requiredInput(pct, reserveAu, reserveUsdt);
        }
        // Guards the amount watcher, which would otherwise call applyPercent with the new text.
        updating = true;
        amountInput.setText(tradeAmount > 0 ? formatAmount(tradeAmount) : "");
        updating = false;
        refresh();
    }

     // 滑杆驱动：根据滑杆位置算价格变化%，并反推交易量.
    public void applySlider() {
        // Reads the progress field that the slider listener has just stored.
        double pct = progressToValue(progress);
        sellMode   = pct < 0;

        double reserveAu   = getReserveAu();
        double reserveUsdt = getReserveUsdt();

        if (reserveAu <= 0) { refresh(); return; }

        if (Math.abs(pct) < 1e-9) {
            tradeAmount = 0;
        } else if (pct < 0) {
            tradeAmount = AmmMath.maxInputForImpact(-pct, reserveAu, reserveUsdt);
        } else {
            tradeAmount = AmmMath.requiredInput(pct, reserveAu, reserveUsdt);
        }
        updating = true;
        // Only changed text is written, so dragging does not reset the cursor in the fields.
        setTextIfChanged(percentInput, formatPercent(pct));
        setTextIfChanged(amountInput, tradeAmount > 0 ? formatAmount(tradeAmount) : "");
        updating = false;
        refresh();
    }

    // 视图构建入口，创建并返回根视图

    public LinearLayout root;

    /**
     * Builds the view tree, stores each view in a field, connects the listeners and then draws the
     * starting state. It must run before the other methods have any visible effect.
     */
    public View buildView(TokenSnapshot poolState) {
        this.poolState = poolState;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        //  提示
        directionView = UiKit.createTextView(context,
            "拖动下方滑杆：往左看下跌，往右看上涨",
            12, UiKit.textMutedColor, false);
        root.addView(directionView);

        //  ① 涨跌幅度
        LinearLayout row1 = new LinearLayout(context);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setGravity(Gravity.CENTER_VERTICAL);
        TextView priceLabel = UiKit.createTextView(context, "涨跌幅度", 13, UiKit.textMutedColor, false);
        row1.addView(priceLabel, new LinearLayout.LayoutParams(UiKit.toPixels(context, 64), LayoutParams.WRAP_CONTENT));
        percentInput = createInput("例如 10 或 -5");
        percentInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        row1.addView(percentInput, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView pctUnit = UiKit.createTextView(context, "%", 13, UiKit.textMutedColor, false);
        LinearLayout.LayoutParams pctUnitLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pctUnitLp.leftMargin = UiKit.toPixels(context, 8);
        row1.addView(pctUnit, pctUnitLp);
        LinearLayout.LayoutParams row1Lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        row1Lp.topMargin = UiKit.toPixels(context, 8);
        root.addView(row1, row1Lp);

        // ② 数量
        LinearLayout row2 = new LinearLayout(context);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.setGravity(Gravity.CENTER_VERTICAL);
        TextView volLabel = UiKit.createTextView(context, "数量", 13, UiKit.textMutedColor, false);
        row2.addView(volLabel, new LinearLayout.LayoutParams(UiKit.toPixels(context, 64), LayoutParams.WRAP_CONTENT));
        amountInput = createInput("输入数量");
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        row2.addView(amountInput, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        auUnit = UiKit.createTextView(context, "AU", 13, UiKit.textMutedColor, false);
        LinearLayout.LayoutParams auUnitLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        auUnitLp.leftMargin = UiKit.toPixels(context, 8);
        row2.addView(auUnit, auUnitLp);
        LinearLayout.LayoutParams row2Lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        row2Lp.topMargin = UiKit.toPixels(context, 8);
        root.addView(row2, row2Lp);

        //  滑杆
        slider = new AmmBar(context);
        slider.setMax(1000);
        // Max 1000 with the midpoint 500 as zero matches progressToValue.
        slider.setProgress(500);
        LinearLayout.LayoutParams sliderLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UiKit.toPixels(context, 56));
        sliderLp.topMargin = UiKit.toPixels(context, 12);
        root.addView(slider, sliderLp);

        //  刻度标签
        LinearLayout tickRow = new LinearLayout(context);
        tickRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView leftTick  = UiKit.createTextView(context, "← 跌到 -100%", 11, UiKit.dangerColor, false);
        TextView rightTick = UiKit.createTextView(context, "涨到 +10000% →", 11, UiKit.successColor, false);
        rightTick.setGravity(Gravity.END);
        tickRow.addView(leftTick, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        tickRow.addView(rightTick, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        root.addView(tickRow);

        //  核心数字：价格变化
        changeView = UiKit.createTextView(context, "—", 34, UiKit.accentColor, true);
        LinearLayout.LayoutParams changeLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        changeLp.topMargin = UiKit.toPixels(context, 16);
        root.addView(changeView, changeLp);

        poolView = UiKit.createTextView(context, "", 13, UiKit.textMutedColor, false);
        root.addView(poolView);

        // 明细，行间距 4dp
        detailView = UiKit.createTextView(context, "", 12, UiKit.textMutedColor, false);
        detailView.setLineSpacing(UiKit.toPixels(context, 4), 1.0f);
        LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dLp.topMargin = UiKit.toPixels(context, 12);
        root.addView(detailView, dLp);

        // 算法说明：11sp，行间距 4dp
        noteView = UiKit.createTextView(context, "", 11, UiKit.textSubtleColor, false);
        noteView.setLineSpacing(UiKit.toPixels(context, 4), 1.0f);
        LinearLayout.LayoutParams nLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        nLp.topMargin = UiKit.toPixels(context, 12);
        root.addView(noteView, nLp);
        //  事件接线
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                // Ignores progress changes made by the code, so setProgress inside applyPercent
                // does not start applySlider.
                if (!fromUser || updating) return; //  只响应手势，忽略带"updating"的程序写入
                progress = p;
                applySlider();
            }
            // Tells the AmmBar when a drag starts and stops.
            @Override public void onStartTrackingTouch(SeekBar sb) { slider.setDragging(true); }
            @Override public void onStopTrackingTouch(SeekBar sb) { slider.setDragging(false); }
        });
        // 涨跌幅度输入框
        percentInput.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void afterTextChanged(Editable s) {
                if (updating) return;
                double pct = parseInput(s.toString());
                // 同步滑杆位置
                progress = valueToProgress(pct);
                updating = true;
                slider.setProgress(progress);
                updating = false;
                applyAmount(pct);
            }
        });
        // 数量输入框
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void afterTextChanged(Editable s) {
                if (updating) return;
                double val = parseInput(s.toString());
                // Stores the raw amount before applyPercent; a negative value makes applyPercent
                // only re-render.
                tradeAmount = val;
                applyPercent(val);
            }
        });

        //  初始化显示
        updating = true;
        slider.setProgress(500);
        percentInput.setText("0");
        amountInput.setText("");
        updating = false;
        refresh();
        return root;
    }

    public EditText createInput(String hint) {
        EditText input = new EditText(context);
        input.setHint(hint);
        input.setTextSize(15.0f);
        input.setTextColor(UiKit.textColor);
        input.setHintTextColor(UiKit.textSubtleColor);
        input.setPadding(UiKit.toPixels(context, 12), UiKit.toPixels(context, 8),
            UiKit.toPixels(context, 12), UiKit.toPixels(context, 8));
        input.setBackground(UiKit.createRoundedBackground(UiKit.chipBgColor, UiKit.borderColor, 8.0f, context));
        return input;
    }

    /**
     * Recomputes the quote from the stored state but changes no state, so it can be called after
     * any update.
     */
    public void refresh() {
        if (changeView == null) return;
        auUnit.setText(sellMode ? "AU" : "USDT");
        if (!hasPool()) {
            changeView.setVisibility(View.GONE);
            poolView.setVisibility(View.GONE);
            detailView.setVisibility(View.GONE);
            noteView.setVisibility(View.GONE);
            directionView.setVisibility(View.GONE);
            return;
        }
        changeView.setVisibility(View.VISIBLE);
        poolView.setVisibility(View.VISIBLE);
        detailView.setVisibility(View.VISIBLE);
        noteView.setVisibility(View.VISIBLE);
        directionView.setVisibility(View.VISIBLE);

        double r0 = getReserveAu();
        double r1 = getReserveUsdt();
        // The direction line follows the slider position, not the sign of tradeAmount.
        double pct = progressToValue(progress);
        if (Math.abs(pct) < 1e-9) {
            directionView.setText("当前：0%（不改动）—— 拖动滑杆或直接填幅度");
            directionView.setTextColor(UiKit.textMutedColor);
        } else if (pct < 0) {
            directionView.setText(UiKit.applyBoldMarkup(String.format(Locale.CHINA, "方向：**卖出 AU**（价格下跌 %.2f%%）", -pct)));
            directionView.setTextColor(UiKit.dangerColor);
        } else {
            directionView.setText(UiKit.applyBoldMarkup(String.format(Locale.CHINA, "方向：**买入 AU**（价格上涨 %.2f%%）", pct)));
            directionView.setTextColor(UiKit.successColor);
        }

        // With no amount, the panel shows the current pool and current price,
        // r1/r0, and the same explanatory note.
        if (tradeAmount <= 0) {
            changeView.setText("0.00%");
            changeView.setTextColor(UiKit.accentColor);
            poolView.setText(String.format(Locale.CHINA, "池内 %.2f AU  ·  %.2f USDT  ·  现价 %.4f", r0, r1, r0 > 0 ? r1 / r0 : 0));

            detailView.setText("");
            noteView.setText(UiKit.applyBoldMarkup(
                "算法：恒定乘积（x·y=k）的理想值。不含滑点、MEV 等实际因素。\n"
                + "卖出扣 3%（实测 511 笔中位数 3.00%），买入不扣 —— 所以「买多少涨 X%」和「卖多少跌 X%」的量不对称。\n"
                + "**涨没有 100% 的上限**；跌幅上限是 100%（价格归零）。"));
            return;
        }

        // Sell mode quotes AU going in, buy mode quotes USDT going in, matching the detail lines
        // below.
        AmmMath.Quote q = sellMode
            ? AmmMath.quoteSwapIn(tradeAmount, r0, r1)
            : AmmMath.quoteSwapOut(tradeAmount, r0, r1);

        changeView.setText(String.format(Locale.CHINA, "%+.2f%%", q.slippagePercent));
        changeView.setTextColor(q.slippagePercent < 0 ? UiKit.dangerColor : UiKit.successColor);

        poolView.setText(String.format(Locale.CHINA, "价格 %.4f → %.4f   （池内 %.0f AU / %.0f USDT）", q.spotPrice, q.executionPrice, q.newReserveIn, q.newReserveOut));

        StringBuilder sb = new StringBuilder();
        if (sellMode) {
            sb.append(String.format(Locale.CHINA, "卖出 %.4f AU\n", tradeAmount));
            // The burn line is tradeAmount times AmmMath.marginRate, shown to the user as 3%.
            sb.append(String.format(Locale.CHINA, "  扣销毁(3%%) %.4f AU\n", tradeAmount * AmmMath.marginRate));
            sb.append(String.format(Locale.CHINA, "  再扣 LP 费 %.2f%%，实际进池 %.4f AU\n", AmmMath.feeRate * 100, q.outputAfterFee));
            sb.append(String.format(Locale.CHINA, "到手 %.2f USDT", q.reserveRemaining));
        } else {
            sb.append(String.format(Locale.CHINA, "投入 %.2f USDT\n", tradeAmount));
            sb.append(String.format(Locale.CHINA, "  扣 LP 费 %.2f%%，实际进池 %.4f USDT\n", AmmMath.feeRate * 100, q.outputAfterFee));
            sb.append(String.format(Locale.CHINA, "到手 %.4f AU", q.reserveRemaining));
        }
        detailView.setText(sb.toString());

        noteView.setText(UiKit.applyBoldMarkup(
            "算法：恒定乘积（x·y=k）的理想值。不含滑点、MEV 等实际因素。\n"
            + "卖出扣 3%（实测 511 笔中位数 3.00%），买入不扣 —— 所以「买多少涨 X%」和「卖多少跌 X%」的量不对称。\n"
            + "**涨没有 100% 的上限**；跌幅上限是 100%（价格归零）。"));
    }

    /** 数量 → 输入框文本：越大保留的小数位越少。 */
    public static String formatAmount(double value) {
        if (value >= 1e9) {
            return String.format(Locale.CHINA, "%.0f", value);
        }
        if (value >= 1000) {
            return String.format(Locale.CHINA, "%.2f", value);
        }
        if (value >= 1) {
            return String.format(Locale.CHINA, "%.4f", value);
        }
        return String.format(Locale.CHINA, "%.6f", value);
    }

    // 核心算法辅助

    /** 滑杆进度 → 百分比：0..500 线性对应 -100..0；500..1000 按立方对应 0..10000。 */
    public static double progressToValue(int progress) {
        if (progress == 500) {
            return 0.0;
        }
        if (progress < 500) {
            return (500 - progress) * -100.0 / 500.0;
        }
        double t = (progress - 500) / 500.0;
        return 10000.0 * t * t * t;
    }

    /**
     * 百分比 → 滑杆进度。
     * -100..0 线性对应 0..500；0..10000 按立方根对应 500..1000。
     */
    public static int valueToProgress(double value) {
        // Inverse of progressToValue. -50 gives 250, 1250 gives cbrt(0.125)*500+500 = 750, and
        // values beyond either end are clamped to 0 or 1000.
        if (value <= 0) {
            return Math.max(0, Math.min(500, (int) Math.round(value / 100.0 * 500.0 + 500.0)));
        }
        return Math.max(500,
            Math.min(1000, (int) Math.round(Math.cbrt(Math.min(value, 10000.0) / 10000.0) * 500.0 + 500.0)));
    }

    /** 百分比 → 输入框文本：绝对值 <0.005 归零，≥100 取整，≥10 保留 1 位，否则保留 2 位小数。 */
    public static String formatPercent(double value) {
        // Example: -0.004 gives "0", 123.4 gives "123", -12.34 gives "-12.3" and 3.456 gives
        // "3.46".
        if (Math.abs(value) < 0.005) {
            return "0";
        }
        if (Math.abs(value) >= 100) {
            return String.format(Locale.CHINA, "%.0f", value);
        }
        if (Math.abs(value) >= 10) {
            return String.format(Locale.CHINA, "%.1f", value);
        }
        return String.format(Locale.CHINA, "%.2f", value);
    }

    /** 文本不同才写入，避免光标跳动和多余的回调。 */
    public static void setTextIfChanged(EditText input, String text) {
        if (input == null || text == null) return;
        // contentEquals compares against the Editable's characters without building a String from
        // the field first.
        if (text.contentEquals(input.getText())) return;
        input.setText(text);
    }

    /** 输入框文本 → 数值，去掉逗号、% 和 +；空或非法归零。 */
    public static double parseInput(String text) {
        if (text == null) return 0.0;
        // Example: "+1,234%" becomes "1234". Comma removal assumes commas are only thousands
        // separators.
        text = text.trim().replace(",", "").replace("%", "").replace("+", "");
        // A lone minus sign, as typed partway through a negative number, reads as zero.
        if (text.isEmpty() || text.equals("-")) return 0.0;
        try {
            return Double.parseDouble(text);
        } catch (Throwable t) {
            return 0.0;
        }
    }

    }
