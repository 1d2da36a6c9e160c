/*
 * Shows the monitored token list as tappable rows in a settings panel and lets the user switch,
 * add or delete entries in app.config.tokens. Every change follows the same sequence: change the
 * list or activeToken, call currentTokenName(), save through app.store, reset app state, refresh
 * the config, then rebuild the rows with refreshList(). The add dialog can fill in the pair
 * address from a background lookup, which posts its result back to the dialog's views. Entries
 * marked rich are the built-in ones, and only entries without that flag get a delete action.
 */
package app.ask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core2.RpcClient;
import app.core2.TokenBalances;
import app.core2.TokenPool;

import com.au79.monitor.App;
import com.au79.monitor.ui.UiKit;

import java.util.ArrayList;
import java.util.List;

public class TokenPanel {

    public final Context context;
    public final App app;
    /**
     * Set in createView(), so refreshList() and everything that calls it need createView() to have
     * run first.
     */
    public LinearLayout rootLayout;

    public TokenPanel(Context context, App app) {
        this.context = context;
        this.app = app;
    }

    public View createView() {
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        refreshList();
        return rootLayout;
    }

    public final void refreshList() {
        // The whole list is rebuilt from the config each time, so there is no per-row state to
        // keep in sync after a switch, add or delete.
        rootLayout.removeAllViews();

        List<TokenPool> tokens = app.config.tokens;
        // A null or empty list is replaced with a single default entry and written back into
        // config. That keeps index 0 valid for the row loop and for activeToken, but it is not
        // saved to the store here.
        if (tokens == null || tokens.isEmpty()) {
            tokens = new ArrayList<>();
            tokens.add(TokenPool.createDefault());
            app.config.tokens = tokens;
        }

        int active = app.config.activeToken;
        for (int i = 0; i < tokens.size(); i++) {
            TokenPool t = tokens.get(i);
            // Copied into a final local so the click and long-press lambdas each capture their own
            // row's index rather than the changing loop variable.
            final int index = i;
            // Only the row whose index equals activeToken gets the accent border, the chip
            // background and the filled dot. If activeToken is out of range, no row is
            // highlighted.
            final boolean selected = (i == active);

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(
                    UiKit.toPixels(context, 12),
                    UiKit.toPixels(context, 12),
                    UiKit.toPixels(context, 12),
                    UiKit.toPixels(context, 12)
            );
            row.setBackground(UiKit.createRoundedBackground(
                    selected ? UiKit.chipBgColor : UiKit.panelColor,
                    selected ? UiKit.accentColor : UiKit.borderColor, 8, context
            ));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            rowParams.bottomMargin = UiKit.toPixels(context, 8);
            row.setLayoutParams(rowParams);

            TextView title = UiKit.createTextView(
                    context,
                    (selected ? "● " : "○ ") + t.label,
                    14,
                    selected ? UiKit.accentColor : UiKit.textColor,
                    true
            );
            TextView sub = UiKit.createTextView(
                    context,
                    TokenPool.shortenAddress(t.token) + (t.rich ? "  · 完整档" : "  · 基础档"),
                    11, UiKit.textSubtleColor, false
            );

            LinearLayout col = new LinearLayout(context);
            col.setOrientation(LinearLayout.VERTICAL);
            col.addView(title);
            col.addView(sub);
            // Zero width with weight 1 lets the text column take all the horizontal space left in
            // the row.
            row.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            row.setOnClickListener(v -> switchToken(index));
            // 只允许删自己添加的（非 rich）。
            if (!t.rich) {
                row.setOnLongClickListener(v -> {
                    onTokenLongPress(index);
                    return true;
                });
            }
            rootLayout.addView(row);
        }

        TextView addBtn = UiKit.createTextView(context, "＋ 添加代币", 13, UiKit.infoColor, true);
        addBtn.setGravity(Gravity.CENTER);
        addBtn.setPadding(0, UiKit.toPixels(context, 12), 0, UiKit.toPixels(context, 12));
        addBtn.setBackground(UiKit.createRoundedBackground(
                UiKit.panelColor, UiKit.borderColor, 8, context
        ));
        addBtn.setOnClickListener(v -> openAddDialog());
        rootLayout.addView(addBtn);

        TextView hint = UiKit.createTextView(
                context,
                "点一下切换监控对象；长按可删除自己添加的。\n"
                        + "「基础档」只依赖 ERC-20 标准方法（totalSupply / balanceOf）和一个交易对，所以对任何代币都成立；"
                        + "「完整档」还需要质押池、国库池那套扩展合约。\n\n"
                        + "切换只会清掉内存缓存并重新扫描；**历史数据会保留** —— v4 起 snapshot / flow / alert / daily 都带代币维度，各币互不干扰，切回去还能看到原来的曲线。",
                11, UiKit.textSubtleColor, false
        );
        rootLayout.addView(hint);
    }

    public final void switchToken(int index) {
        // Tapping the row that is already active does nothing, so it never triggers a rescan.
        if (index == app.config.activeToken) return;
        app.config.activeToken = index;
        // A non-null return is treated as an error message. In that case the save, reset and
        // rebuild below are skipped and only a toast is shown.
        String err = app.config.currentTokenName();
        if (err != null) {
            showToast("切换失败：" + err);
            return;
        }
        // Saving before resetState() and refreshConfig() means the monitoring restarts against the
        // index that was just stored.
        app.store.saveConfig(app.config);
        app.resetState();
        app.refreshConfig();
        refreshList();
        app.onConfigReloaded();
        showToast("已切换到 " + app.config.currentToken().label + "，正在重新采集…");
    }

    /** 弹出添加代币的对话框。 */
    public final void openAddDialog() {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = UiKit.toPixels(context, 16);
        box.setPadding(pad, pad, pad, 0);

        box.addView(UiKit.createTextView(context, "代币合约地址（必需）", 12, UiKit.textMutedColor, false));
        final EditText tokenEt = createInputField("0x…");
        box.addView(tokenEt);

        box.addView(UiKit.createTextView(context, "主交易对地址（留空会自动查找）", 12, UiKit.textMutedColor, false));
        final EditText pairEt = createInputField("自动查找，或手填 0x…");
        box.addView(pairEt);

        // 「自动查找交易对」按钮：在后台线程里查找交易对，找到就填进上面的输入框。
        TextView autoBtn = UiKit.createTextView(context, "🔍 自动查找交易对（PancakeSwap V2）", 12, UiKit.infoColor, true);
        autoBtn.setGravity(Gravity.CENTER);
        autoBtn.setPadding(0, UiKit.toPixels(context, 8), 0, UiKit.toPixels(context, 8));
        autoBtn.setBackground(UiKit.createRoundedBackground(UiKit.chipBgColor, UiKit.borderColor, 8, context));
        final TextView autoStatus = UiKit.createTextView(context, "", 11, UiKit.textMutedColor, false);
        autoStatus.setPadding(0, UiKit.toPixels(context, 8), 0, UiKit.toPixels(context, 8));
        // The address is checked on the UI thread before any thread is started, so an invalid
        // address never reaches the network lookup.
        autoBtn.setOnClickListener(v -> {
            String tokenAddr = tokenEt.getText().toString();
            if (!TokenPool.isValidAddress(tokenAddr)) {
                autoStatus.setTextColor(UiKit.warnColor);
                autoStatus.setText("先填一个合法的代币合约地址");
                return;
            }
            // The button text is swapped for a progress label here and restored inside the posted
            // callback, whatever the outcome.
            autoBtn.setText("查询中…");
            autoStatus.setTextColor(UiKit.textMutedColor);
            autoStatus.setText("正在用 getPair() 逐个试探常见报价币…");
            // The lookup runs off the main thread because it does RPC work. Its result is handed
            // back through autoBtn.post(), because the views may only be changed on the UI thread.
            new Thread(() -> {
                TokenBalances.BalanceResult r = TokenBalances.queryTokenBalance(((RpcClient) null).ofBsc(), tokenAddr);
                autoBtn.post(() -> {
                    autoBtn.setText("🔍 自动查找交易对（PancakeSwap V2）");
                    if (r.isOk()) {
                        // On success, the address from the result goes into the pair field, where
                        // the user can still edit it before confirming.
                        pairEt.setText(r.address);
                        autoStatus.setTextColor(UiKit.successColor);
                        autoStatus.setText("✅ 找到 " + r.symbol + " 交易对，代币精度 " + r.decimals + "。可以点「添加」了。");
                    } else {
                        autoStatus.setTextColor(UiKit.warnColor);
                        autoStatus.setText("没找到常见交易对" + (r.error != null ? "（" + r.error + "）" : "")
                                + "。\n可能不在 PancakeSwap V2 上（V3 或其它交易所），这种代币仍可添加，但算不出价格 —— 也可以手动填交易对地址。");
                    }
                });
            }).start();
        });
        box.addView(autoBtn);
        box.addView(autoStatus);

        box.addView(UiKit.createTextView(context, "显示名（可选）", 12, UiKit.textMutedColor, false));
        final EditText labelEt = createInputField("例如 CAKE");
        box.addView(labelEt);

        box.addView(UiKit.createTextView(context, "只填标准 ERC-20 合约即可 —— 价格、总供应、任意地址余额都能读；质押池那类扩展合约只有 79AU 才有，不用填。",
                11, UiKit.textSubtleColor, false));

        new AlertDialog.Builder(context)
                .setTitle("添加代币")
                .setView(box)
                .setPositiveButton("添加", (d, w) -> onAddConfirmed(tokenEt, pairEt, labelEt, d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    /** 创建对话框输入框。 */
    public final EditText createInputField(String hint) {
        EditText et = new EditText(context);
        et.setHint(hint);
        // Plain single-line text input, because hex addresses and labels need no special keyboard.
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setTextSize(13);
        et.setHintTextColor(UiKit.textSubtleColor);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = UiKit.toPixels(context, 4);
        lp.bottomMargin = UiKit.toPixels(context, 12);
        et.setLayoutParams(lp);
        return et;
    }

    /**
     * 用户在「添加代币」对话框点了确认。校验失败只 showToast；
     * 校验通过就加入列表、切换到新币并刷新。
     */
    public final void onAddConfirmed(EditText tokenAddrEt, EditText pairAddrEt, EditText labelEt,
                                     DialogInterface d, int w) {
        String tokenAddr = tokenAddrEt.getText().toString();
        if (!TokenPool.isValidAddress(tokenAddr)) {
            showToast("代币地址不合法（需要 0x 开头 42 位十六进制）");
            return;
        }
        String pairAddr = pairAddrEt.getText().toString();
        // The pair is optional: blank or whitespace-only input passes. Any other text must pass
        // the same address check as the token.
        if (!pairAddr.trim().isEmpty() && !TokenPool.isValidAddress(pairAddr)) {
            showToast("交易对地址不合法");
            return;
        }
        // Duplicates are checked against t.token as built by fromAddresses, not against the raw
        // input text.
        TokenPool t = TokenPool.fromAddresses(labelEt.getText().toString(), tokenAddr, pairAddr);
        // 重复检查
        for (TokenPool x : app.config.tokens) {
            // The comparison ignores case, so the same address in mixed-case and lowercase hex
            // counts as a duplicate.
            if (x.token.equalsIgnoreCase(t.token)) {
                showToast("这个代币已经在列表里了");
                return;
            }
        }

        app.config.tokens.add(t);
        // The new entry is appended, so its index is size − 1 and it becomes the active token
        // straight away. For example, adding to a list of 2 makes activeToken 2.
        app.config.activeToken = app.config.tokens.size() - 1;
        app.config.currentTokenName();
        app.store.saveConfig(app.config);
        app.resetState();
        app.refreshConfig();
        refreshList();
        app.onConfigReloaded();
        showToast("已添加 " + t.label + "，正在采集…");
    }

    /** 删除指定下标的代币，并让活跃下标保持在列表范围内。 */
    public final void removeToken(int index, DialogInterface d, int w) {
        app.config.tokens.remove(index);
        // Removing an entry before the active one shifts the active index down by one.
        if (index < app.config.activeToken) {
            app.config.activeToken--;
        }
        // An index that is now past the end is clamped. For example, with 3 tokens, active 2,
        // removing index 2 leaves size 2, so active becomes 1. If the list becomes empty, active
        // becomes 0, and refreshList() then seeds the default entry so index 0 exists.
        if (app.config.activeToken >= app.config.tokens.size()) {
            app.config.activeToken = Math.max(0, app.config.tokens.size() - 1);
        }
        app.config.currentTokenName();
        app.store.saveConfig(app.config);
        app.resetState();
        app.refreshConfig();
        refreshList();
    }

    /** 长按删除（仅限用户手动添加的）。 */
    public final void onTokenLongPress(final int index) {
        // The entry is looked up when the long press happens, and the index is captured for the
        // confirm button. The list is rebuilt after every change, so the index matches the rows on
        // screen.
        final TokenPool t = app.config.tokens.get(index);
        new AlertDialog.Builder(context)
                .setTitle("删除 " + t.label + "？")
                .setMessage("会把这条监控配置移除。不影响链上任何东西。")
                .setPositiveButton("删除", (d, w) -> removeToken(index, d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    public final void showToast(String text) {
        // The short toast duration is used for every status message in this panel, including
        // failures.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
