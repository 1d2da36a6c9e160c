/*
 * Builds and shows the "ask" dialog, and holds the shared helpers its request classes call back
 * into. showAskDialog loads the FAQ through loadFaq, which parses it once and keeps it in the
 * static faqCache. It then lays out the title, input row, sample chips, answer area and suggestion
 * area, and hands those views to a single SubmitTask that both the ask button and the chips run.
 * The one-element busy and askCount arrays are the mutable state that SubmitTask and ResultPoster
 * share across threads. bindAnswerText stores the first address of an answer in the answer view's
 * tag, and the long-click handler reads that tag to copy it.
 */
package app.ask;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.core2.AskClient;
import app.core2.KnowledgeBase;

import com.au79.monitor.ui.UiKit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 「问问」弹窗及其辅助方法。
 */
public abstract class AskHelper {

    /**
     * Each entry becomes a chip in showAskDialog. Tapping a chip writes the text into the input
     * and runs the same submit path as typing it.
     */
    public static final String[] sampleQuestions = new String[] {"合约地址", "旧质押 600 天", "lp 和质押区别", "为什么越厚越跌", "会不会跑路"};

    /**
     * Written only by loadFaq, which takes no lock. Two first calls racing on different threads
     * may both parse, and the last write wins. Volatile makes a value stored on one thread visible
     * on the others.
     */
    public static volatile KnowledgeBase faqCache;

    /**
     * Delegates to hideSoftInput; SubmitTask calls this before searching.
     */
    public static void hideKeyboard(Context context, View view) {
        hideSoftInput(context, view);
    }

    /**
     * Delegates to bindAnswerText. SubmitTask, ResultPoster and the suggestion listener all route
     * answers through here, so the address tag and the copy hint stay in step with the text.
     */
    public static void bindAnswer(TextView answerView, TextView copyHint, String text) {
        bindAnswerText(answerView, copyHint, text);
    }

    /** 从后台线程跑：把每次 ask 的结果（含失败原因）追加到 filesDir/ask.log。 */
    public static void appendLog(Context context, String q, AskClient.AskResult result) {
        // Catches Throwable, so a logging failure can never escape into the ask thread that calls
        // this method.
        try {
            String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            // Line breaks become spaces so each request stays on one log line. The text is then
            // cut to 40 characters plus an ellipsis; a 55-character question keeps its first 40.
            String qq = q == null ? "" : q.replace('\n', ' ').replace('\r', ' ');
            if (qq.length() > 40) qq = qq.substring(0, 40) + "…";
            // A null result is logged as "ERR null". Otherwise the line records used and hint on
            // success, or the error on failure.
            String line = ts + " "
                    + (result == null ? "ERR null" : (result.ok ? "OK used=" + result.used + " hint=" + result.hint : "ERR " + result.error))
                    + " q=" + qq + "\n";
            File f = new File(context.getFilesDir(), "ask.log");
            // 简单轮转：超过 128KB 就移到 ask.log.1
            if (f.length() > 131072) {
                File old = new File(context.getFilesDir(), "ask.log.1");
                if (old.exists()) old.delete();
                // The boolean from renameTo is ignored. If the rename fails, appending simply
                // continues on the oversized file.
                f.renameTo(old);
            }
            // Append mode creates a fresh ask.log after a rotation, and otherwise adds to the end
            // of the existing file.
            FileOutputStream fos = new FileOutputStream(f, true);
            try { fos.write(line.getBytes("UTF-8")); } finally { fos.close(); }
        } catch (Throwable ignored) {
            // 写日志失败直接忽略
        }
    }

    public static void hideSoftInput(Context context, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (RuntimeException ignored) {}
    }

    /**
     * 读取 {@code assets/faq.json} 并解析为 {@link KnowledgeBase}。
     *
     * <p>静态缓存：第一次调用时解析并缓存，之后直接复用。任何失败返回 {@code KnowledgeBase.empty()}。</p>
     */
    public static KnowledgeBase loadFaq(Context context) {
        // Reads the volatile field once, so the null check and the returned value refer to the
        // same object.
        KnowledgeBase cached = faqCache;
        if (cached != null) return cached;
        KnowledgeBase parsed;
        try {
            InputStream in = context.getAssets().open("faq.json");
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                // Decodes all the bytes in one step, so a multi-byte UTF-8 character is never
                // split at a 4096-byte buffer boundary.
                parsed = KnowledgeBase.parse(new String(bos.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                in.close();
            }
        } catch (Exception error) {
            // A missing or unparsable asset is cached as the empty base too, so it is not read
            // again while faqCache keeps that value.
            parsed = KnowledgeBase.empty();
        }
        faqCache = parsed;
        return parsed;
    }

    /**
     * Returns the dialog's 24dp rounded background: a card from CardDrawables in the ice theme, or
     * a panel-coloured rounded shape with a border otherwise.
     */
    public static Drawable getAskIcon(Context context) {
        if (UiKit.isIceTheme()) {
            return CardDrawables.createCard(context, 24.0f);
        }
        return UiKit.createRoundedBackground(UiKit.panelColor, UiKit.borderColor, 24.0f, context);
    }

    /**
     * 加载 FAQ 并显示「问问」弹窗。
     */
    public static void showAskDialog(Activity activity) {
        // A finishing activity gets no dialog; this also guards the Dialog constructor against a
        // null activity.
        if (activity == null || activity.isFinishing()) return;
        // kb may be the empty base after a load failure; the dialog is still built, and
        // addSourceSections then adds nothing.
        final KnowledgeBase kb = loadFaq(activity);
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = UiKit.toPixels(activity, 18.0f);
        root.setPadding(pad, pad, pad, pad);
        root.setBackground(getAskIcon(activity));
        // 标题
        LinearLayout titleRow = new LinearLayout(activity);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = UiKit.createTextView(activity, "79AU 助手", 17.0f,
                UiKit.isIceTheme() ? 0xFF14245A : UiKit.textStrongColor, true);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        titleRow.addView(title);
        // The 48dp frame is the touch target, while the visible circle inside it is only 34dp.
        FrameLayout closeButton = new FrameLayout(activity);
        closeButton.setLayoutParams(new LinearLayout.LayoutParams(UiKit.toPixels(activity, 48.0f), UiKit.toPixels(activity, 48.0f)));
        closeButton.setClickable(true);
        closeButton.setFocusable(true);
        closeButton.setContentDescription("关闭");
        TextView closeText = UiKit.createTextView(activity, "✕", 20.0f,
                UiKit.isIceTheme() ? 0xFF14245A : UiKit.textColor, true);
        closeText.setGravity(Gravity.CENTER);
        closeText.setBackground(UiKit.createRoundedBackground(
                UiKit.isIceTheme() ? 0x33FFFFFF : UiKit.chipBgColor,
                0,
                24.0f,
                activity));
        closeButton.addView(closeText, new FrameLayout.LayoutParams(UiKit.toPixels(activity, 34.0f), UiKit.toPixels(activity, 34.0f), Gravity.CENTER));
        closeButton.setOnClickListener(v -> dialog.dismiss());
        titleRow.addView(closeButton);
        root.addView(titleRow);
        // 副标题
        TextView subtitle = UiKit.createTextView(activity, "问一句，收录里没有的我直接问 AI。", 12.0f,
                UiKit.isIceTheme() ? 0xFF14245A : UiKit.textColor, false);
        subtitle.setPadding(0, UiKit.toPixels(activity, 2.0f), 0, UiKit.toPixels(activity, 10.0f));
        root.addView(subtitle);
        // 输入行
        LinearLayout inputRow = new LinearLayout(activity);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint("例如：cat 的合约地址");
        input.setTextSize(14.0f);
        input.setTextColor(UiKit.isIceTheme() ? 0xFF14245A : UiKit.textColor);
        input.setHintTextColor(UiKit.isIceTheme() ? 0xFF14245A : UiKit.textMutedColor);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setBackground(UiKit.createRoundedBackground(
                UiKit.isIceTheme() ? 0x66FFFFFF : UiKit.chipBgColor,
                UiKit.isIceTheme() ? 0x66FFFFFF : UiKit.borderColor,
                14.0f,
                activity));
        input.setPadding(UiKit.toPixels(activity, 12.0f), UiKit.toPixels(activity, 8.0f), UiKit.toPixels(activity, 12.0f), UiKit.toPixels(activity, 8.0f));
        LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        input.setLayoutParams(inputLp);
        inputRow.addView(input);
        final Button askButton = new Button(activity);
        askButton.setText("问");
        askButton.setAllCaps(false);
        askButton.setTextSize(14.0f);
        LinearLayout.LayoutParams askLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        askLp.leftMargin = UiKit.toPixels(activity, 8.0f);
        askButton.setLayoutParams(askLp);
        inputRow.addView(askButton);
        root.addView(inputRow);
        // 快捷问题 chips
        LinearLayout chips = new LinearLayout(activity);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        chips.setPadding(0, UiKit.toPixels(activity, 6.0f), 0, 0);
        // A horizontal scroller keeps the chips on one line instead of squeezing them into the
        // dialog width.
        android.widget.HorizontalScrollView chipsScroll = new android.widget.HorizontalScrollView(activity);
        chipsScroll.setHorizontalScrollBarEnabled(false);
        chipsScroll.addView(chips);
        root.addView(chipsScroll);
        // 答案区
        final TextView answerView = UiKit.createTextView(activity, "点上面的问题，或自己输入。", 14.0f,
                UiKit.isIceTheme() ? 0xFF14245A : UiKit.textColor, false);
        // The text is not selectable; copying is done by the long-click listener below, which
        // copies the tagged address instead.
        answerView.setTextIsSelectable(false);
        answerView.setLineSpacing(UiKit.toPixels(activity, 3.0f), 1.0f);
        answerView.setPadding(UiKit.toPixels(activity, 12.0f), UiKit.toPixels(activity, 10.0f),
                UiKit.toPixels(activity, 12.0f), UiKit.toPixels(activity, 10.0f));
        answerView.setBackground(UiKit.isIceTheme()
                ? UiKit.createRoundedBackground(0x40FFFFFF, 0x59FFFFFF, 14.0f, activity)
                : UiKit.createRoundedBackground(UiKit.chipBgColor, UiKit.borderColor, 10.0f, activity));
        LinearLayout.LayoutParams answerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        answerLp.topMargin = UiKit.toPixels(activity, 10.0f);
        answerView.setLayoutParams(answerLp);
        root.addView(answerView);
        // 复制提示（答案里有地址时显示）
        final TextView copyHint = UiKit.createTextView(activity, "长按答案可复制地址", 11.0f,
                UiKit.isIceTheme() ? 0xFF14245A : UiKit.textMutedColor, false);
        copyHint.setPadding(0, UiKit.toPixels(activity, 6.0f), 0, 0);
        // bindAnswerText makes this visible only when the bound answer contains an address.
        copyHint.setVisibility(View.GONE);
        root.addView(copyHint);
        // 底部提示文案，默认隐藏
        final TextView footer = UiKit.createTextView(activity, "未来开放付费版将会更加智能", 11.0f,
                UiKit.isIceTheme() ? 0xFF14245A : UiKit.textMutedColor, false);
        footer.setPadding(0, UiKit.toPixels(activity, 4.0f), 0, 0);
        // Only ResultPoster shows this footer, for AI answers marked as hints; every other path
        // hides it again.
        footer.setVisibility(View.GONE);
        root.addView(footer);
        // 猜你想问容器（由 AskViews.showSuggestions 填充）
        final LinearLayout sugArea = new LinearLayout(activity);
        sugArea.setOrientation(LinearLayout.VERTICAL);
        // Stays hidden until showSuggestions finds at least one related entry.
        sugArea.setVisibility(View.GONE);
        root.addView(sugArea);
        // Picking a suggestion shows its stored answer directly, without calling SubmitTask. That
        // means no search, no busy check and no network request.
        final AskViews.SuggestionListener sugListener = new AskViews.SuggestionListener() {
            @Override
            public void onPick(KnowledgeBase.Entry entry) {
                input.setText(entry.question);
                bindAnswer(answerView, copyHint, entry.answer);
                footer.setVisibility(View.GONE);
            }
        };
        // 固定信息 + 下载入口
        AskViews.addSourceSections(activity, root, kb);
        // 事件接线
        final boolean[] busy = new boolean[]{false};
        // One-element arrays give the lambdas, SubmitTask and ResultPoster a shared mutable slot.
        // busy blocks overlapping submits, and askCount identifies the newest AI request.
        final int[] askCount = new int[]{0};
        // One SubmitTask instance serves both the button and every chip, so all of them share the
        // same busy flag and counter.
        final Runnable submit = new SubmitTask(input, answerView, copyHint, footer, sugArea, busy, activity, kb, sugListener, askCount, askButton);
        askButton.setOnClickListener(v -> submit.run());
        // 快捷问题按钮
        for (final String q : sampleQuestions) {
            TextView chip = UiKit.createTextView(activity, q, 12.0f,
                    UiKit.isIceTheme() ? 0xFF14245A : UiKit.textMutedColor, true);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(UiKit.toPixels(activity, 12.0f), UiKit.toPixels(activity, 7.0f),
                    UiKit.toPixels(activity, 12.0f), UiKit.toPixels(activity, 7.0f));
            chip.setBackground(UiKit.isIceTheme() ? CardDrawables.createPill(activity)
                    : UiKit.createRoundedBackground(UiKit.chipBgColor, UiKit.borderColor, 16.0f, activity));
            LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            chipLp.rightMargin = UiKit.toPixels(activity, 8.0f);
            chip.setLayoutParams(chipLp);
            // The text is set before run, because SubmitTask reads its question from the input
            // field.
            chip.setOnClickListener(v -> { input.setText(q); submit.run(); });
            chips.addView(chip);
        }
        // 长按答案复制（绑定的 addr 由 bindAnswerText 写到 answerView.tag）
        answerView.setOnLongClickListener(v -> {
            Object tag = answerView.getTag();
            // Returning false when there is no address leaves the long press unconsumed. The tag
            // is cleared whenever an answer without an address, an error or a loading message is
            // shown.
            if (!(tag instanceof String)) return false;
            String addr = (String) tag;
            try {
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("address", addr));
                Toast.makeText(activity, "地址已复制", Toast.LENGTH_SHORT).show();
            } catch (RuntimeException ignored) {}
            // The press counts as handled even if the clipboard call threw.
            return true;
        });
        // 装入 ScrollView（内容超过屏幕高度时滚动）
        ScrollView scroll = new ScrollView(activity);
        // Keeps the ScrollView at its content height, so the measurement below reflects the real
        // content.
        scroll.setFillViewport(false);
        scroll.addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(scroll);
        // 透明窗口背景，默认不弹出软键盘
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The keyboard stays hidden when the dialog opens, until the user taps the input.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        dialog.show();
        // The size is set after show, using the window obtained before it.
        if (window != null) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            int width = (int) (dm.widthPixels * 0.92f);
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            // Measures at the final width with an unconstrained height, to get the natural height
            // of all the content.
            scroll.measure(widthSpec, heightSpec);
            int contentHeight = scroll.getMeasuredHeight();
            int maxHeight = (int) (dm.heightPixels * 0.72f);
            int minHeight = UiKit.toPixels(activity, 220.0f);
            // Clamps the height between 220dp and 72% of the screen. On a 1080×2400 screen the
            // width is 993 and the cap is 1728. Content of 2000 gets 1728 and scrolls; very short
            // content is raised to the 220dp minimum.
            int targetHeight = Math.max(Math.min(contentHeight, maxHeight), minHeight);
            window.setLayout(width, targetHeight);
        }
    }

    /** 把 answer 文本绑定到 answerView，并按其中是否含合约地址显示 copyHint。 */
    public static void bindAnswerText(TextView answerView, TextView copyHint, String text) {
        // The markup is applied only for display; addresses are extracted from the raw text.
        answerView.setText(UiKit.applyBoldMarkup(text));
        List<String> addresses = KnowledgeBase.extractAddresses(text);
        if (addresses.isEmpty()) {
            answerView.setTag(null);
            copyHint.setVisibility(View.GONE);
        } else {
            // Only the first address found is stored for the long-press copy, and the hint tells
            // the user it exists.
            answerView.setTag(addresses.get(0));
            copyHint.setVisibility(View.VISIBLE);
        }
    }

}
