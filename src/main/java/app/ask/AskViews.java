/*
 * Builds the extra views the ask dialog appends: the fixed-info and download card from
 * kb.getFixed(), and the "guess what you want to ask" suggestion area. Copy rows and link rows
 * react to taps themselves, through the clipboard or a VIEW intent. Suggestion chips report the
 * picked entry through SuggestionListener, then rebuild the same suggestion layout around that
 * entry, so picking keeps refreshing the list in place.
 */
package app.ask;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core2.KnowledgeBase;

import com.au79.monitor.ui.UiKit;

import java.util.List;

/**
 * 「问问」悬浮窗里用到的视图工具方法集合：
 * <ul>
 *   <li>{@link #createCopyRow(Context, String, String)} 等 —— 构造一行「标签-值-提示」视图，点击即复制到剪贴板。</li>
 *   <li>{@link #addSourceSections(Activity, LinearLayout, KnowledgeBase)} —— 固定信息 + 下载入口卡片区。</li>
 *   <li>{@link #showSuggestions(Activity, LinearLayout, KnowledgeBase, String, KnowledgeBase.Entry, SuggestionListener)} —— 「猜你想问」横向 chips。</li>
 * </ul>
 *
 * <p>「猜你想问」的点击事件通过 {@link SuggestionListener} 回调给调用方。</p>
 */
public abstract class AskViews {

    /** 渲染悬浮窗里的一行复制项（标签/值/复制提示），点击即复制到剪贴板。 */
    public static LinearLayout createCopyRow(Context context, String label, String value) {
        // Vertical stack of label, value and hint; the whole row is the tap target, not the
        // individual texts.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, UiKit.toPixels(context, 6.0f), 0, UiKit.toPixels(context, 4.0f));
        row.setClickable(true);
        row.setContentDescription("复制 " + label);
        int labelColor = UiKit.isIceTheme() ? 0xFF14245A : UiKit.textMutedColor;
        TextView labelText = UiKit.createTextView(context, label, 11.0f, labelColor, false);
        TextView valueText = UiKit.createTextView(context, value, 12.0f,
                UiKit.isIceTheme() ? 0xFF14245A : UiKit.textColor, false);
        // A monospace font keeps long values readable; setSingleLine(false) lets them wrap instead
        // of being cut off.
        valueText.setTypeface(Typeface.MONOSPACE);
        valueText.setSingleLine(false);
        TextView copyHint = UiKit.createTextView(context, "点一下复制", 11.0f,
                UiKit.isIceTheme() ? 0xFF14245A : UiKit.textMutedColor, false);
        copyHint.setPadding(0, UiKit.toPixels(context, 2.0f), 0, 0);
        row.addView(labelText);
        row.addView(valueText);
        row.addView(copyHint);
        // Copies the raw value with the clip label "address" whatever the row's label is;
        // clipboard failures are swallowed and no toast is shown.
        row.setOnClickListener(v -> {
            try {
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("address", value));
                Toast.makeText(context, "地址已复制", Toast.LENGTH_SHORT).show();
            } catch (RuntimeException ignored) {}
        });
        return row;
    }

    /** 把固定信息 + 下载入口卡片追加到 root 末尾。 */
    public static void addSourceSections(Activity activity, LinearLayout root, KnowledgeBase kb) {
        // Without kb or root, or without fixed data, nothing is added and the dialog simply has no
        // card.
        if (root == null || kb == null) return;
        KnowledgeBase.Category fixed = kb.getFixed();
        if (fixed == null) return;
        boolean hasItems = !fixed.items.isEmpty();
        boolean hasDownloads = !fixed.downloads.isEmpty();
        // The card appears only if at least one list is non-empty, and each header appears only
        // with its own list.
        if (!hasItems && !hasDownloads) return;
        LinearLayout section = new LinearLayout(activity);
        section.setOrientation(LinearLayout.VERTICAL);
        int p = UiKit.toPixels(activity, 12.0f);
        section.setPadding(p, p, p, p);
        section.setBackground(UiKit.isIceTheme()
                ? UiKit.createRoundedBackground(0x40FFFFFF, 0x59FFFFFF, 14.0f, activity)
                : UiKit.createRoundedBackground(UiKit.chipBgColor, UiKit.borderColor, 10.0f, activity));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = UiKit.toPixels(activity, 12.0f);
        section.setLayoutParams(lp);
        if (hasItems) {
            TextView header = createSectionHeader(activity, fixed.title);
            section.addView(header);
            for (int i = 0; i < fixed.items.size(); i++) {
                // items and itemLinks are read by the same index, so itemLinks must be at least as
                // long as items.
                LinearLayout row = createCopyRow(activity, fixed.items.get(i), fixed.itemLinks.get(i));
                section.addView(row);
            }
        }
        if (hasDownloads) {
            TextView header = createSectionHeader(activity, "下载入口");
            header.setPadding(0, UiKit.toPixels(activity, 10.0f), 0, UiKit.toPixels(activity, 2.0f));
            section.addView(header);
            for (int i = 0; i < fixed.downloads.size(); i++) {
                // downloads and downloadLinks are paired by index in the same way.
                LinearLayout row = createLinkRow(activity, fixed.downloads.get(i), fixed.downloadLinks.get(i));
                section.addView(row);
            }
        }
        root.addView(section);
    }

    /** 渲染下载入口链接行（点击用浏览器打开）。 */
    public static LinearLayout createLinkRow(Context context, String label, String url) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, UiKit.toPixels(context, 6.0f), 0, UiKit.toPixels(context, 4.0f));
        row.setClickable(true);
        int labelColor = UiKit.isIceTheme() ? 0xFF14245A : UiKit.textMutedColor;
        int linkColor = UiKit.isIceTheme() ? 0xFF14245A : UiKit.textColor;
        TextView labelText = UiKit.createTextView(context, label, 11.0f, labelColor, false);
        TextView urlText = UiKit.createTextView(context, url, 11.0f, linkColor, false);
        urlText.setSingleLine(false);
        row.addView(labelText);
        row.addView(urlText);
        row.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK allows the launch from any context. A missing handler or an unparsable
                // URL throws a RuntimeException, which is swallowed silently.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
            } catch (RuntimeException ignored) {}
        });
        return row;
    }

    public static TextView createSectionHeader(Context context, String text) {
        // A null title becomes an empty header instead of being passed to createTextView.
        TextView header = UiKit.createTextView(context, text == null ? "" : text, 11.0f,
                UiKit.isIceTheme() ? 0xFF14245A : UiKit.textMutedColor, true);
        header.setPadding(0, 0, 0, UiKit.toPixels(context, 4.0f));
        return header;
    }

    /**
     * 把相似/相关问题展示为「猜你想问」chips，点击后通过 {@link SuggestionListener} 回调上层。
     *
     * <p>只管视图渲染，具体行为由 listener 决定。</p>
     */
    public static void showSuggestions(Activity activity, LinearLayout suggestionsLayout, KnowledgeBase kb, String question, KnowledgeBase.Entry entry, SuggestionListener listener) {
        if (suggestionsLayout == null || kb == null) return;
        // Old chips are removed first, so an empty result leaves the area both empty and hidden.
        suggestionsLayout.removeAllViews();
        // entry is the current FAQ match, or null after an AI answer; related receives both it and
        // the question.
        List<KnowledgeBase.Entry> sugs = kb.related(question, entry);
        if (sugs.isEmpty()) {
            suggestionsLayout.setVisibility(View.GONE);
            return;
        }
        suggestionsLayout.setVisibility(View.VISIBLE);
        TextView hdr = UiKit.createTextView(activity, "猜你想问", 11.0f,
                UiKit.isIceTheme() ? 0xFF14245A : UiKit.textMutedColor, true);
        hdr.setPadding(0, UiKit.toPixels(activity, 8.0f), 0, UiKit.toPixels(activity, 4.0f));
        suggestionsLayout.addView(hdr);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        android.widget.HorizontalScrollView sv = new android.widget.HorizontalScrollView(activity);
        sv.setHorizontalScrollBarEnabled(false);
        sv.addView(row);
        suggestionsLayout.addView(sv);
        for (final KnowledgeBase.Entry s : sugs) {
            TextView chip = UiKit.createTextView(activity, s.question, 12.0f,
                    UiKit.isIceTheme() ? 0xFF14245A : UiKit.textColor, true);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(UiKit.toPixels(activity, 12.0f), UiKit.toPixels(activity, 7.0f), UiKit.toPixels(activity, 12.0f), UiKit.toPixels(activity, 7.0f));
            chip.setBackground(UiKit.isIceTheme() ? CardDrawables.createPill(activity)
                    : UiKit.createRoundedBackground(UiKit.chipBgColor, UiKit.borderColor, 16.0f, activity));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = UiKit.toPixels(activity, 8.0f);
            chip.setLayoutParams(lp);
            final KnowledgeBase.Entry target = s;
            // The listener is optional; with none, a tap only refreshes the suggestions.
            chip.setOnClickListener(v -> {
                if (listener != null) listener.onPick(target);
                // 按点中的问题刷新猜你想问
                showSuggestions(activity, suggestionsLayout, kb, target.question, target, listener);
            });
            // Long questions wrap to at most two lines inside the chip.
            chip.setMaxLines(2);
            row.addView(chip);
        }
    }

    /** 用户点击「猜你想问」chip 后回调。 */
    public interface SuggestionListener {
        /**
         * Called on the main thread from a chip's click handler, before the suggestions are
         * rebuilt for the picked entry.
         */
        void onPick(KnowledgeBase.Entry entry);
    }
}
