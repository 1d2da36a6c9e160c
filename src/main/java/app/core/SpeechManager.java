/*
 * Speaks price alerts and test phrases through one shared Android TextToSpeech engine held in
 * static state. speakPrice and speakTest first apply the settings, the quiet-hours window and a
 * ten-minute cooldown. They then hop to the main thread, create the engine lazily through
 * initEngine and submit text via speak. The engine state leaves IDLE only inside the init
 * callback, and resetEngine returns it to IDLE so a later call retries. Text arriving before
 * readiness waits in pendingQueue and is replayed by drainPending, and every step lands in a
 * bounded in-memory log read by getLogs.
 */
package app.core;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import app.core2.MonitorSettings;
import app.core2.PriceUtils;

import com.au79.monitor.App;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * 本地语音播报：封装系统 TextToSpeech 引擎。
 *   · 监听在引擎初始化成功后才挂；
 *   · setLanguage(zh-CN) 返回缺包/不支持时停用播报，异常一律捕获；
 *   · getStatusText() 给出引擎状态，每步结果写进可读日志（调试用）。
 */
public abstract class SpeechManager {

    /**
     * Main-thread handler, so engine creation, rate changes, speaking and resets run on one
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static final int ENGINE_IDLE = 0;
    private static final int ENGINE_READY = 1;
    private static final int ENGINE_FAILED = 2;
    private static final int ENGINE_MISSING_ZH = 3;

    /**
     * Volatile because the init callback writes it while getStatusText may read it from another
     * thread.
     */
    private static volatile int ttsEngineState = ENGINE_IDLE;

    /**
     * Readable reason for the FAILED or MISSING_ZH state, cleared to null on success and on reset.
     */
    private static volatile String errorMessage = null;

    private static TextToSpeech tts;

    /**
     * Newest-first list of timestamped lines, capped at 32 by appendLog and guarded by its own
     * monitor.
     */
    private static final ArrayDeque<String> LOG = new ArrayDeque<>();

    /**
     * Epoch-ms time of the last spoken price per key; only the key "SPEAK_PRICE" is used, so all
     * prices share one cooldown.
     */
    private static final LinkedHashMap<String, Long> LAST_SPOKEN = new LinkedHashMap<>();

    public static void initEngineAsync(final Context ctx) {
        // On the main looper init runs inline, otherwise it is posted, so the engine is always
        // constructed on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initEngine(ctx);
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    initEngine(ctx);
                }
            });
        }
    }

    private static void initEngine(final Context ctx) {
        // READY and both failure states return at once, so a failure sticks until resetEngine sets
        // the state back to IDLE.
        if (ttsEngineState == ENGINE_READY || ttsEngineState == ENGINE_FAILED
                || ttsEngineState == ENGINE_MISSING_ZH) {
            return;
        }
        // 最多尝试创建两次引擎
        if (initRetries >= 2) {
            return;
        }
        // An engine already built but still waiting for onInit is reused, not replaced.
        if (tts != null) {
            return;
        }
        // The counter rises before construction, so a constructor that throws still uses up an
        // attempt; after two attempts no new engine is built until reset.
        initRetries++;
        try {
            // The constructor returns at once and onInit fires later, so the state stays IDLE in
            // between and speak queues text during that gap.
            tts = new TextToSpeech(ctx.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    try {
                        // tts can also be null here if resetEngine cleared it before this callback
                        // ran.
                        if (status != TextToSpeech.SUCCESS || tts == null) {
                            ttsEngineState = ENGINE_FAILED;
                            errorMessage = "引擎初始化返回失败（status=" + status + "）";
                            appendLog("✗ 初始化失败：" + errorMessage);
                            // Queued text is dropped on failure so it never plays from a later
                            // engine.
                            pendingQueue.clear();
                            return;
                        }
                        int langResult = tts.setLanguage(Locale.CHINA);
                        // Only the missing-data and not-supported codes count as failure; any
                        // other result, including a close regional match, is accepted.
                        boolean langOk = langResult != TextToSpeech.LANG_MISSING_DATA
                                && langResult != TextToSpeech.LANG_NOT_SUPPORTED;
                        if (!langOk) {
                            ttsEngineState = ENGINE_MISSING_ZH;
                            errorMessage = "setLanguage(zh-CN) 返回 " + langResult
                                    + "（设备未安装中文语音包，可在系统设置→无障碍→文字转语音 里安装）";
                            appendLog("✗ 缺中文语音包：" + errorMessage);
                            pendingQueue.clear();
                            return;
                        }
                        try {
                            // Alarm usage plays speech as alarm audio; if this throws, the engine
                            // keeps its default attributes and init still succeeds.
                            tts.setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build());
                        } catch (Throwable ignore) {
                        }
                        try {
                            // The listener only logs, so finished or failed utterances never
                            // change the engine state.
                            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                @Override
                                public void onStart(String id) {
                                }

                                @Override
                                public void onDone(String id) {
                                    appendLog("✓ 播完 " + id);
                                }

                                @Override
                                public void onError(String id) {
                                    appendLog("✗ 播放失败 " + id + "（引擎报错，已忽略）");
                                }
                            });
                        } catch (Throwable ignore) {
                        }
                        // The state must be READY before drainPending, because speak re-queues
                        // text whenever it is not READY.
                        ttsEngineState = ENGINE_READY;
                        errorMessage = null;
                        appendLog("✓ 语音引擎就绪：" + queryDefaultEngine());
                        drainPending();
                    } catch (Throwable ob) {
                        // Any exception in the callback marks the engine FAILED instead of leaving
                        // it IDLE forever.
                        ttsEngineState = ENGINE_FAILED;
                        errorMessage = ob.getClass().getSimpleName()
                                + (ob.getMessage() == null ? "" : "：" + ob.getMessage());
                        appendLog("✗ 初始化异常：" + errorMessage);
                    }
                }
            });
        } catch (Throwable t) {
            ttsEngineState = ENGINE_FAILED;
            errorMessage = t.getClass().getSimpleName()
                    + (t.getMessage() == null ? "" : "：" + t.getMessage());
            appendLog("✗ 创建引擎失败：" + errorMessage);
        }
    }

    private static void drainPending() {
        // The state is READY here, so speak submits each item rather than re-queueing it, and the
        // loop ends once the queue is empty.
        while (!pendingQueue.isEmpty()) {
            String next = pendingQueue.pollFirst();
            speak(next, "pending");
        }
    }

    private static void speak(String text, String utteranceId) {
        // With no engine object the text is dropped, not queued.
        if (tts == null) {
            return;
        }
        try {
            if (ttsEngineState != ENGINE_READY) {
                // At most three texts wait; with A, B, C already queued, a fourth text D is
                // discarded.
                if (pendingQueue.size() < 3) {
                    pendingQueue.addLast(text);
                }
                return;
            }
            App app = App.instance;
            MonitorSettings cfg = app == null ? null : app.config;
            // Volume defaults to 1 without config and is clamped to 0..1, so 1.4 becomes 1 and
            // -0.2 becomes 0.
            float vol = cfg == null ? 1f : cfg.ttsVolume;
            Bundle params = new Bundle();
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Math.max(0f, Math.min(1f, vol)));
            // QUEUE_ADD plays behind any utterance already in progress instead of cutting it off.
            int r = tts.speak(text, TextToSpeech.QUEUE_ADD, params, utteranceId);
            appendLog((r == TextToSpeech.SUCCESS ? "▶ " : "✗ 提交失败(" + r + ") ") + text);
        } catch (Throwable t) {
            appendLog("✗ speak 异常（已忽略）：" + t.getClass().getSimpleName());
        }
    }

    private static final ArrayDeque<String> pendingQueue = new ArrayDeque<>();

    private static void appendLog(String s) {
        synchronized (LOG) {
            // An epoch-ms prefix is added, and addFirst plus removeLast keep only the newest 32
            // lines.
            LOG.addFirst(System.currentTimeMillis() + "  " + s);
            while (LOG.size() > 32) {
                LOG.removeLast();
            }
        }
        try {
            Log.i("79AU/TTS", s);
        } catch (Throwable ignore) {
        }
    }

    public static List<String> getLogs() {
        synchronized (LOG) {
            // Returns a newest-first snapshot copy, so callers iterate without holding the lock.
            return new ArrayList<>(LOG);
        }
    }

    /**
     * Runs the settings, quiet-hours and cooldown checks on the caller's thread, then posts engine
     * init and speaking to the main thread; every failure is logged, never thrown.
     */
    public static void speakPrice(final Context ctx, double priceCents) {
        if (ctx == null) {
            return;
        }
        try {
            App app = App.instance;
            MonitorSettings cfg = app == null ? null : app.config;
            if (cfg == null || !cfg.ttsEnabled) {
                return;
            }
            final String priceText = PriceUtils.formatPriceLabel(priceCents);
            // An empty label means the price could not be formatted, so nothing is spoken rather
            // than a wrong figure.
            if (priceText.isEmpty()) {
                appendLog("· 价格未读到（" + priceCents + "），按「不播」处理（不播一个假价格）");
                return;
            }
            long nowMs = System.currentTimeMillis();
            if (cfg.ttsQuietEnabled) {
                // 28800 秒 = UTC+8
                int minuteOfDay = PriceUtils.minuteOfDay(nowMs, 28800);
                int from = PriceUtils.parseTimeToMinutes(cfg.ttsQuietFrom);
                int to = PriceUtils.parseTimeToMinutes(cfg.ttsQuietTo);
                // From and to are converted to minutes of the day and compared with the current
                // minute by PriceUtils.
                if (PriceUtils.isMinuteInRange(minuteOfDay, from, to)) {
                    appendLog("· 静默时段（" + cfg.ttsQuietFrom + "–" + cfg.ttsQuietTo
                            + "）内，未播报：" + priceText);
                    return;
                }
            }
            {
                String key = "SPEAK_PRICE";
                synchronized (LAST_SPOKEN) {
                    Long lastMs = LAST_SPOKEN.get(key);
                    // Ten-minute cooldown: spoken at t and called again at t+540000 ms leaves
                    // 60000 ms, logged as 60 seconds.
                    if (lastMs != null && (nowMs - lastMs) < 600000L) {
                        long waitSec = (600000L - (nowMs - lastMs)) / 1000;
                        appendLog("· 10 分钟内已播报过价格，跳过（还有 " + waitSec + " 秒）：" + priceText);
                        return;
                    }
                    // The time is recorded before posting, so the cooldown starts even if the
                    // engine later proves unavailable.
                    LAST_SPOKEN.put(key, nowMs);
                }
            }
            final float rate = cfg.ttsRate;
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    // Safe to repeat, since initEngine returns at once when the engine is ready or
                    // has failed.
                    initEngine(ctx);
                    // While still IDLE the text goes through speak, which queues it until onInit.
                    if (ttsEngineState != ENGINE_READY && ttsEngineState != ENGINE_IDLE) {
                        appendLog("· 引擎不可用（" + getStatusText() + "），未播报：" + priceText);
                        return;
                    }
                    try {
                        // The rate is set on the shared engine, so it also applies to utterances
                        // spoken after this one.
                        tts.setSpeechRate(rate);
                    } catch (Throwable ignore) {
                    }
                    speak(priceText, "price");
                }
            });
        } catch (Throwable t) {
            appendLog("✗ 播报流程异常（已忽略）：" + t.getClass().getSimpleName());
        }
    }

    /**
     * Returns false for bad input, or when called on the main thread with the engine not ready;
     * off the main thread it returns true before the outcome is known.
     */
    public static boolean speakTest(final Context ctx, final String text) {
        if (ctx == null || text == null || text.isEmpty()) {
            return false;
        }
        final android.content.Context appCtx = ctx.getApplicationContext();
        App app = App.instance;
        MonitorSettings cfg = app == null ? null : app.config;
        final float rate = cfg == null ? 1f : cfg.ttsRate;
        // Because onInit arrives later, a first call on the main thread typically still finds the
        // state IDLE and returns false.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initEngine(appCtx);
            if (ttsEngineState != ENGINE_READY) {
                appendLog("· 试听时引擎不可用：" + getStatusText());
                return false;
            }
            try {
                tts.setSpeechRate(rate);
            } catch (Throwable ignore) {
            }
            speak(text, "test");
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    initEngine(appCtx);
                    if (ttsEngineState != ENGINE_READY) {
                        appendLog("· 试听时引擎不可用：" + getStatusText());
                        return;
                    }
                    try {
                        tts.setSpeechRate(rate);
                    } catch (Throwable ignore) {
                    }
                    speak(text, "test");
                }
            });
        }
        return true;
    }

    public static void resetEngine() {
        // Runs on the main thread so it cannot interleave with init or speak.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tts != null) {
                        tts.stop();
                    }
                } catch (Throwable ignore) {
                }
                try {
                    if (tts != null) {
                        tts.shutdown();
                    }
                } catch (Throwable ignore) {
                }
                // Clearing the engine, state and counter lets the next initEngine build a fresh
                // engine with two new attempts.
                tts = null;
                ttsEngineState = ENGINE_IDLE;
                errorMessage = null;
                initRetries = 0;
                appendLog("↻ 已重置语音引擎，下次播报时重试");
            }
        });
    }

    /**
     * Engine package name for logs and status, falling back to placeholders when there is no
     * engine, no name or an exception.
     */
    private static String queryDefaultEngine() {
        try {
            if (tts == null) {
                return "未知";
            }
            String pkg = tts.getDefaultEngine();
            return pkg == null ? "系统默认" : pkg;
        } catch (Throwable t) {
            return "未知";
        }
    }

    public static String getStatusText() {
        // Maps the engine state to user-facing text, appending errorMessage for the failure states
        // when one is set.
        switch (ttsEngineState) {
            case ENGINE_READY:
                return "系统语音引擎可用（" + queryDefaultEngine() + "）";
            case ENGINE_FAILED:
                return "系统语音引擎不可用 —— 播报已自动停用（不影响通知与告警）"
                        + (errorMessage == null ? "" : "：" + errorMessage);
            case ENGINE_MISSING_ZH:
                return "系统语音引擎缺少中文语音包 —— 播报已自动停用"
                        + (errorMessage == null ? "" : "：" + errorMessage);
            case ENGINE_IDLE:
            default:
                return "语音引擎尚未初始化（第一次触发告警或点「试听」时会初始化）";
        }
    }

    /**
     * Engine constructions since the last reset; initEngine stops at two.
     */
    private static int initRetries = 0;
}
