/*
 * Lets the user keep a list of watched addresses in app.config.watchlist, shows each one with its
 * fetched chain data, and edits or removes entries. Typed input goes through
 * Base58Check.normalizeAddress, is stored as a WatchEntry and saved with app.store.saveConfig, and then
 * rebuildList and reloadBalances run. reloadBalances fills a fresh WalletInfo list with
 * WalletInfo.fetchWalletInfo on BALANCE_EXECUTOR, stores it in entries and posts rebuildList back
 * to the UI thread. rebuildList pairs each watch entry with its WalletInfo by address.
 * buildContent must run first, because addAddress and rebuildList use the views it creates.
 */
package app.ask;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.au79.monitor.App;
import com.au79.monitor.ui.BasePage;
import com.au79.monitor.ui.UiKit;

import app.core2.Base58Check;
import app.core2.HexWordUtils;
import app.core2.MonitorSettings;
import app.core2.WalletInfo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 地址监控页：监控地址清单 + 添加/移除/编辑 + 逐地址动作开关。*/
public class AddressWatchPage extends BasePage {
    /**
     * Static, so every instance shares one worker thread and balance fetches run one at a time, in
     * the order they are submitted.
     */
    public static final ExecutorService BALANCE_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Latest fetch results, replaced as a whole on the UI thread. rebuildList only reads it,
     * and until the first fetch ends it is empty, so every row shows the loading text.
     */
    public final List<WalletInfo> entries = new ArrayList<>();
    public EditText addressInput;
    public LinearLayout listContainer;
    /**
     * True while a fetch is queued or running, so overlapping reloadBalances calls are dropped. It
     * is volatile because the executor thread clears it and the UI thread reads it.
     */
    public volatile boolean loading;

    /** 按 18 位小数换算，保留 6 位显示。*/
    public static String formatBalance(BigInteger value) {
        // A null value gives the plain string "0", not a zero with six decimals.
        if (value == null) return "0";
        // For example, if toScaledDouble returns 1234.5, this pattern gives "1,234.500000": comma
        // grouping under Locale.CHINA and always six decimals.
        return String.format(Locale.CHINA, "%,.6f", HexWordUtils.toScaledDouble(value, 18));
    }

    /**
     * Adds the input panel, then the list panel, then an empty column for rebuildList to fill. The
     * first rebuildList shows every row as loading until reloadBalances posts its results.
     */
    @Override public void buildContent() {
        contentLayout.addView(UiKit.createPageHeader(context, "地址监控", "盯着谁 · 看什么动作"));

        // 添加输入
        LinearLayout box = UiKit.createPanel(context);
        box.addView(UiKit.createSectionTitle(context, "添加监控地址"));
        TextView hint = UiKit.createTextView(context,
                "支持 0x 地址；也支持 PSC 钱包显示的 Base58 地址，会自动解码成 EVM 地址。",
                12, UiKit.textMutedColor, false);
        hint.setLineSpacing(dpToPx(2), 1.0f);
        box.addView(hint);

        addressInput = new EditText(context);
        addressInput.setHint("0x… 或 Base58 地址");
        addressInput.setTextColor(UiKit.textColor);
        addressInput.setHintTextColor(UiKit.textMutedColor);
        addressInput.setTextSize(13);
        addressInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        addressInput.setBackground(UiKit.createRoundedBackground(UiKit.chipBgColor, UiKit.borderColor, 10, context));
        addressInput.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, -2);
        ip.topMargin = dpToPx(12);
        addressInput.setLayoutParams(ip);
        box.addView(addressInput);

        LinearLayout btns = new LinearLayout(context);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        btns.setPadding(0, dpToPx(12), 0, 0);
        Button addBtn = new Button(context);
        addBtn.setText("添加并监控"); addBtn.setAllCaps(false);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { AddressWatchPage.this.addAddress(); }
        });
        // Zero width with weight 1 lets the add button take whatever width the decode button
        // leaves.
        addBtn.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        btns.addView(addBtn);

        Button decodeBtn = new Button(context);
        decodeBtn.setText("解码"); decodeBtn.setAllCaps(false);
        decodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Decode only converts and shows both forms. It writes the normalized 0x form back
                // into the input but adds nothing, so a later tap on add stores that form.
                String in = addressInput.getText().toString().trim();
                String evm = Base58Check.normalizeAddress(in);
                if (evm == null) showToast("无法解析：既不是 0x 地址，也不是合法的 Base58Check 地址");
                else {
                    // Turns the normalized form back into Base58 so the toast can show both
                    // spellings.
                    String b58 = Base58Check.hexToAddress(evm);
                    showToast("EVM 地址：" + evm + "\nBase58：" + b58);
                    addressInput.setText(evm);
                }
            }
        });
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-2, -2);
        dp.leftMargin = dpToPx(8); decodeBtn.setLayoutParams(dp);
        btns.addView(decodeBtn);
        box.addView(btns);
        contentLayout.addView(box);

        // 列表
        LinearLayout list = UiKit.createPanel(context);
        list.addView(UiKit.createSectionTitle(context, "监控清单"));
        list.addView(UiKit.createTextView(context,
                "点击地址可在浏览器查看；长按删除。", 12, UiKit.textMutedColor, false));
        contentLayout.addView(list);
        listContainer = UiKit.createColumn(context);
        contentLayout.addView(listContainer);
        rebuildList();
        reloadBalances();
    }

    /**
     * Every resume asks for a fetch; the loading flag ignores it if one is already running.
     */
    @Override public void onResume() { reloadBalances(); }

    /**
     * Trims the input and ignores it when empty. Unparsable or already-listed addresses are
     * rejected with a toast. Otherwise it appends an entry labelled with the abbreviated address,
     * saves, clears the input and refreshes both rows and balances.
     */
    public final void addAddress() {
        String in = addressInput.getText().toString().trim();
        if (in.isEmpty()) return;
        String evm = Base58Check.normalizeAddress(in);
        if (evm == null) { showToast("地址格式不对"); return; }
        MonitorSettings s = app.config;
        // The lookup uses the normalized form, so a Base58 input and its 0x form are checked
        // against the same key.
        if (s.findWatchEntry(evm) != null) { showToast("该地址已在清单里"); return; }
        s.watchlist.add(new MonitorSettings.WatchEntry(evm, "自定义 " + HexWordUtils.abbreviateAddress(evm), true));
        app.store.saveConfig(s); addressInput.setText(""); rebuildList(); reloadBalances();
    }

    /**
     * Rebuilds every row from a copy of the watchlist, so adding, editing or removing an entry
     * only needs a call here. It runs on the UI thread and returns early until buildContent has
     * created listContainer.
     */
    void rebuildList() {
        if (listContainer == null) return;
        listContainer.removeAllViews();
        // The copy keeps the same WatchEntry objects, so listeners attached below edit the stored
        // entries themselves.
        List<MonitorSettings.WatchEntry> wl = new ArrayList<>(app.config.watchlist);
        for (int i = 0; i < wl.size(); i++) {
            final MonitorSettings.WatchEntry entry = wl.get(i);
            WalletInfo info = null;
            // Case-insensitive, so fetched and stored addresses match whatever the hex letter
            // case. If several results share an address, the loop keeps the last one.
            for (WalletInfo w : entries) if (w.address.equalsIgnoreCase(entry.address)) info = w;

            LinearLayout row = UiKit.createPanel(context);
            LinearLayout top = new LinearLayout(context); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = UiKit.createTextView(context, entry.label == null ? "未命名" : entry.label, 14, UiKit.textColor, true);
            name.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            top.addView(name);
            // The badge needs both the code and the nonce responses. With code present it shows
            // the code size; otherwise a nonce above 100000 gets the high-frequency label, so
            // nonce 250000 is flagged and nonce 42 is shown plainly.
            if (info != null && info.hasCodeResponse && info.hasNonce) {
                String eoa = info.hasCode ? "合约 " + info.codeSize + "B" : (info.nonce > 100000 ? "高频 EOA nonce=" + info.nonce : "EOA nonce=" + info.nonce);
                top.addView(UiKit.createTextView(context, eoa, 11, info.hasCode ? UiKit.infoColor : UiKit.textMutedColor, true));
            }
            row.addView(top);

            TextView addrTv = UiKit.createMonoText(context, entry.address, 12, UiKit.textMutedColor);
            addrTv.setPadding(0, dpToPx(4), 0, 0);
            row.addView(addrTv);

            LinearLayout tags = new LinearLayout(context); tags.setOrientation(LinearLayout.HORIZONTAL);
            tags.setPadding(0, dpToPx(8), 0, 0);
            if (entry.wOut) tags.addView(createTag("转出"));
            if (entry.wIn) tags.addView(createTag("转入"));
            if (entry.wBuy) tags.addView(createTag("买入"));
            if (entry.wSell) tags.addView(createTag("卖出"));
            // The tag strip is added only when at least one action is on, so an entry with all
            // four off shows no tags.
            if (tags.getChildCount() > 0) row.addView(tags);

            if (entry.note != null && !entry.note.isEmpty()) {
                TextView noteTv = UiKit.createTextView(context, "备注：" + entry.note, 12, UiKit.infoColor, false);
                noteTv.setLineSpacing(dpToPx(2), 1.0f);
                noteTv.setPadding(0, dpToPx(4), 0, 0);
                row.addView(noteTv);
            }

            // A result without an error shows only the values its flags mark as present, and the
            // second-chain balance and nonce also need fullyLoaded. A result with an error shows
            // neither values nor the loading text.
            if (info != null && info.error == null) {
                row.addView(UiKit.createLightDivider(context));
                if (info.hasBalance) row.addView(UiKit.createKeyValueRow(context, "BNB 余额", formatBalance(info.balance), UiKit.textColor));
                if (info.hasTokenBalance) row.addView(UiKit.createKeyValueRow(context, "79AU 余额", UiKit.formatNumber(HexWordUtils.toScaledDouble(info.tokenBalance, 18)), UiKit.accentColor));
                if (info.fullyLoaded) row.addView(UiKit.createKeyValueRow(context, "PSC 余额", formatBalance(info.balance2) + " PSC", UiKit.textColor));
                if (info.hasNonce) row.addView(UiKit.createKeyValueRow(context, "nonce (BSC)", String.valueOf(info.nonce), UiKit.textColor));
                if (info.hasNonce2 && info.fullyLoaded) row.addView(UiKit.createKeyValueRow(context, "nonce (PSC)", String.valueOf(info.nonce2), UiKit.textColor));
            } else if (info == null) {
                row.addView(UiKit.createTextView(context, "读取中…", 12, UiKit.textMutedColor, false));
            }

            // A tap opens the address page in a browser through ACTION_VIEW. A RuntimeException,
            // such as no app handling the intent, is swallowed.
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try { context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://bscscan.com/address/" + entry.address))); } catch (RuntimeException ex) {}
                }
            });
            // A long press opens the edit dialog on the shared entry object. Returning true
            // consumes the event, so a long press does not also fire the click.
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) { AddressWatchPage.this.showEditDialog(entry); return true; }
            });
            listContainer.addView(row);
        }
    }

    public final CheckBox createCheckBox(String text, boolean checked) {
        CheckBox cb = new CheckBox(context);
        cb.setText(text);
        cb.setTextColor(UiKit.textColor);
        cb.setTextSize(13);
        cb.setChecked(checked);
        return cb;
    }

    /**
     * The height is in dp and is converted to pixels for a full-width blank view.
     */
    public final View createSpacer(int height) {
        View v = new View(context);
        v.setLayoutParams(new LinearLayout.LayoutParams(-1, dpToPx(height)));
        return v;
    }

    /** 长按地址项：编辑名称/备注 + 逐地址动作开关，移除监控。*/
    public final void showEditDialog(final MonitorSettings.WatchEntry entry) {
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(16);
        form.setPadding(pad, pad, pad, pad);

        form.addView(UiKit.createTextView(context, "名称", 12, UiKit.textMutedColor, true));
        final EditText labelInput = new EditText(context);
        labelInput.setText(entry.label == null ? "" : entry.label);
        labelInput.setTextColor(UiKit.textColor); labelInput.setTextSize(14);
        labelInput.setBackground(UiKit.createRoundedBackground(UiKit.chipBgColor, UiKit.borderColor, 8, context));
        labelInput.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
        form.addView(labelInput);
        TextView tip = UiKit.createTextView(context, "改名称会影响告警文案里的显示名", 11, UiKit.textSubtleColor, false);
        form.addView(tip);

        form.addView(createSpacer(10));
        form.addView(UiKit.createTextView(context, "备注", 12, UiKit.textMutedColor, true));
        final EditText noteInput = new EditText(context);
        noteInput.setText(entry.note == null ? "" : entry.note);
        noteInput.setHint("这个地址是谁、为什么盯它");
        noteInput.setHintTextColor(UiKit.textSubtleColor);
        noteInput.setTextColor(UiKit.textColor); noteInput.setTextSize(14);
        noteInput.setBackground(UiKit.createRoundedBackground(UiKit.chipBgColor, UiKit.borderColor, 8, context));
        noteInput.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
        form.addView(noteInput);

        // 逐地址动作开关
        form.addView(createSpacer(10));
        form.addView(UiKit.createTextView(context, "要监控什么动作", 12, UiKit.textMutedColor, true));
        TextView act = UiKit.createTextView(context,
                "只勾你真正在意的动作，能大幅减少无关告警。全不勾等于这个地址不再报动作类告警。",
                11, UiKit.textSubtleColor, false);
        act.setLineSpacing(dpToPx(2), 1.0f);
        form.addView(act);
        // Each box starts from the entry's current flag. Nothing is written back unless Save is
        // pressed, so Cancel leaves the entry unchanged.
        final CheckBox cbOut  = createCheckBox("转出（该地址把币转走 / 被转走）", entry.wOut);
        final CheckBox cbIn   = createCheckBox("转入（有币进这个地址）", entry.wIn);
        final CheckBox cbBuy  = createCheckBox("买入 79AU（从主池买）", entry.wBuy);
        final CheckBox cbSell = createCheckBox("卖出 79AU（卖进主池）", entry.wSell);
        form.addView(cbOut); form.addView(cbIn); form.addView(cbBuy); form.addView(cbSell);

        form.addView(createSpacer(6));
        form.addView(UiKit.createTextView(context, entry.address, 11, UiKit.textSubtleColor, false));

        // The form is wrapped in a ScrollView so it can scroll when it is taller than the dialog.
        new AlertDialog.Builder(context)
                .setTitle("编辑监控地址")
                .setView(new ScrollView(context) {{ addView(form); }})
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        String nl = labelInput.getText().toString().trim();
                        // A blank name keeps the old label. The note is always overwritten, so
                        // clearing it hides the note line in the row.
                        if (!nl.isEmpty()) entry.label = nl;
                        entry.note = noteInput.getText().toString().trim();
                        entry.wOut = cbOut.isChecked(); entry.wIn = cbIn.isChecked();
                        entry.wBuy = cbBuy.isChecked(); entry.wSell = cbSell.isChecked();
                        // Saves the whole config and redraws from the current entries without
                        // refetching, since the address cannot change here.
                        app.store.saveConfig(app.config); rebuildList(); showToast("已保存");
                    }
                })
                .setNeutralButton("移除监控", new ConfirmRemoveListener(this, entry))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * A small rounded label with a right margin so several tags sit side by side in one row.
     */
    public final View createTag(String text) {
        TextView tag = UiKit.createTextView(context, text, 11, UiKit.infoColor, true);
        tag.setPadding(dpToPx(8), dpToPx(2), dpToPx(8), dpToPx(2));
        tag.setBackground(UiKit.createRoundedBackground(UiKit.chipBgColor, UiKit.borderColor, 6, context));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = dpToPx(4); tag.setLayoutParams(lp);
        return tag;
    }

    void showToast(String s) { Toast.makeText(context, s, Toast.LENGTH_LONG).show(); }

    /** 拉监控地址的链上信息（nonce + 余额），拉完刷新列表。*/
    public void reloadBalances() {
        // Skips if a fetch is queued or running. Otherwise it snapshots the watchlist on the
        // calling thread, so edits made during the fetch do not change this run.
        if (loading) return;
        loading = true;
        final List<MonitorSettings.WatchEntry> wl = new ArrayList<>(app.config.watchlist);
        BALANCE_EXECUTOR.execute(new Runnable() {
            @Override public void run() {
                final List<WalletInfo> result = new ArrayList<>();
                for (MonitorSettings.WatchEntry e : wl) {
                    // Each WalletInfo starts with only the address and the entry's label.
                    // fetchWalletInfo gets the primary and secondary clients and fills the
                    // list in place.
                    WalletInfo w = new WalletInfo();
                    w.address = e.address; w.label = e.label; result.add(w);
                }
                WalletInfo.fetchWalletInfo(App.instance.sync.primaryClient(), App.instance.sync.secondaryClient(), result);
                // The flag is cleared on the executor thread. Replacing entries and rebuildList
                // are posted to the list view so that entries and views are touched only on
                // the UI thread.
                if (listContainer != null) listContainer.post(new Runnable() { @Override public void run() { entries.clear(); entries.addAll(result); rebuildList(); } });
                loading = false;
            }
        });
    }
}
