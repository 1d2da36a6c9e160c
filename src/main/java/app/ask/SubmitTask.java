/*
 * Handles one submit from the button or a chip. An empty question shows a prompt. Otherwise
 * ChatModes.hasText decides, from the busy flag and the text, whether to proceed. A FAQ hit is
 * shown at once on the main thread with its suggestions. A miss marks the dialog busy, stores a
 * new request id in counter, disables the controls and starts a QueryTask. The public fields are
 * read by QueryTask and ResultPoster through owner.
 */
package app.ask;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core2.ChatModes;
import app.core2.KnowledgeBase;

/** 提交请求：走 KnowledgeBase.search，FAQ 命中就即时展示，否则起后台线程调 AI。 */
public class SubmitTask implements Runnable {
    public final EditText input;
    public final TextView answerView;
    public final TextView hintView;
    public final TextView footerView;
    public final LinearLayout suggestionsLayout;
    public final boolean[] busy;
    public final Activity activity;
    public final KnowledgeBase kb;
    public final AskViews.SuggestionListener listener;
    public final int[] counter;
    public final Button askButton;

    public SubmitTask(EditText input, TextView answerView, TextView hintView, TextView footerView, LinearLayout suggestionsLayout, boolean[] busy, Activity activity, KnowledgeBase kb, AskViews.SuggestionListener listener, int[] counter, Button askButton) {
        this.input = input;
        this.answerView = answerView;
        this.hintView = hintView;
        this.footerView = footerView;
        this.suggestionsLayout = suggestionsLayout;
        this.busy = busy;
        this.activity = activity;
        this.kb = kb;
        this.listener = listener;
        this.counter = counter;
        this.askButton = askButton;
    }

    @Override
    public void run() {
        // Trimming means whitespace-only input counts as empty.
        String question = input.getText().toString().trim();
        if (question.isEmpty()) {
            answerView.setText("先输入一个问题，或点上面的快捷问题。");
            answerView.setTag(null);
            hintView.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
            suggestionsLayout.setVisibility(View.GONE);
            return;
        }
        // busy[0] is set just below, before an AI thread starts, so this check stops a second
        // submit while a request is pending.
        if (!ChatModes.hasText(busy[0], question)) return;
        AskHelper.hideKeyboard(activity, input);
        KnowledgeBase.Match match = kb.search(question);
        // When ChatModes.isAiMode rejects the match, match.entry is used directly; the FAQ path
        // never sets busy or changes counter.
        if (!ChatModes.isAiMode(match)) {
            AskHelper.bindAnswer(answerView, hintView, match.entry.answer);
            footerView.setVisibility(View.GONE);
            AskViews.showSuggestions(activity, suggestionsLayout, kb, question, match.entry, listener);
            return;
        }
        // 收录里没有 → AI 兜底，后台线程托管
        busy[0] = true;
        // The new id is stored before the thread starts. QueryTask carries it, and ResultPoster
        // compares it with counter[0] to discard any older reply.
        int token = ChatModes.nextCount(counter[0]);
        counter[0] = token;
        askButton.setEnabled(false);
        // Both controls stay disabled until a matching ResultPoster re-enables them.
        input.setEnabled(false);
        answerView.setText("正在查询…");
        answerView.setTag(null);
        hintView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        // A plain thread per request; no executor or cancellation is involved.
        new Thread(new QueryTask(this, question, token), "au79-ask").start();
    }
}
