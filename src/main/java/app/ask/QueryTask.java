/*
 * Runs on the "au79-ask" worker thread that SubmitTask starts. It loads the stored token, makes
 * the blocking AskClient call and logs the outcome to file. It then posts a ResultPoster to the
 * main looper, carrying the requestId so stale answers can be dropped there.
 */
package app.ask;

import android.os.Handler;
import android.os.Looper;

import app.core2.AskClient;

import app.core.TokenStore;

/**
 * 托管请求：从后台线程调 {@link AskClient#ask}，回主线程 update UI。
 *
 * <p>主线程用 {@code ChatModes.differs(requestId, askCount)} 丢弃已过期的结果。</p>
 */
public class QueryTask implements Runnable {
    public final SubmitTask owner;
    public final String question;
    public final int requestId;

    public QueryTask(SubmitTask owner, String question, int requestId) {
        this.owner = owner;
        this.question = question;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        String token = TokenStore.load(owner.activity);
        final AskClient.AskResult result = AskClient.ask(question, token);
        // 诊断日志：结果追加到本地文件
        AskHelper.appendLog(owner.activity, question, result);
        // The UI may only be touched on the main thread, so the result is handed over through a
        // main-looper Handler.
        new Handler(Looper.getMainLooper()).post(new ResultPoster(this, result));
    }
}
