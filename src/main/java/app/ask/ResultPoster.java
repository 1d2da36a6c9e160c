/*
 * Applies one finished AI request to the dialog on the main thread. It first drops the result if
 * the activity is finishing, or if ChatModes.differs reports that requestId no longer matches the
 * owner's counter. Otherwise it clears busy, re-enables the input and button, and shows either a
 * fixed failure message or the answer with its suggestions.
 */
package app.ask;

import android.view.View;

import app.core2.AskClient;
import app.core2.ChatModes;

public class ResultPoster implements Runnable {
    public final QueryTask task;
    public final AskClient.AskResult result;

    public ResultPoster(QueryTask task, AskClient.AskResult result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        if (task.owner.activity.isFinishing()) return;
        // A stale result returns before touching busy or the disabled controls; the newer
        // request's poster restores those.
        if (ChatModes.differs(task.requestId, task.owner.counter[0])) return; // 已有更新的请求
        task.owner.busy[0] = false;
        task.owner.askButton.setEnabled(true);
        task.owner.input.setEnabled(true);
        // For any failed result, only the generic text is shown and the copy hint and footer are
        // hidden; the error itself goes only to ask.log.
        if (!result.ok) {
            task.owner.answerView.setText("这个问题我暂时答不上来，换种问法试试");
            task.owner.answerView.setTag(null);
            task.owner.hintView.setVisibility(View.GONE);
            task.owner.footerView.setVisibility(View.GONE);
            return;
        }
        AskHelper.bindAnswer(task.owner.answerView, task.owner.hintView, result.answer);
        // Passes null as the current entry, because an AI answer has no matching FAQ entry.
        AskViews.showSuggestions(task.owner.activity, task.owner.suggestionsLayout, task.owner.kb, task.question, null, task.owner.listener);
        // 仅在 hint 且答案不是付费提示时显示底部文案
        task.owner.footerView.setVisibility(!result.hint || AskClient.isUpsellText(result.answer) ? View.GONE : View.VISIBLE);
    }
}
