/*
 * Shows a local HTML animation in a full-screen WebView and then opens MainActivity. Three
 * triggers lead to proceedToMain: a delayed handler task, a call from the page through the bridge,
 * and the back key. The finished flag lets only the first of them act. A flag in the au79
 * preferences records that the splash has been left once, which shortens the delay on later
 * launches.
 */
package com.au79.monitor;

import app.core.UiKit;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 闪屏页:展示开场动画,约 4.5s 后(看过一次后约 1.4s)跳转主界面;
 * 页面通知动画结束或按返回键时也会立即跳转。
 *
 * 开场动画完全由 HTML/CSS/JS 实现,资源: assets/starflow/
 */
public class SplashActivity extends Activity {

    public WebView webView;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean finished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 状态栏与导航栏配色, 内容延伸到刘海区域
        try {
            getWindow().setStatusBarColor(0xFF05070E);
            getWindow().setNavigationBarColor(0xFF05070E);
            // The display cutout mode exists only from API 28.
            if (Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                UiKit.setLayoutInDisplayCutoutMode(lp,
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            }
        } catch (Throwable ignore) { /* 不成功也不影响开屏 */ }

        SharedPreferences prefs = getSharedPreferences("au79", MODE_PRIVATE);
        // Only proceedToMain writes this flag, so every launch waits 4500 ms until the splash has
        // been left once.
        boolean seenBefore = prefs.getBoolean("splash_done", false);
        // 闪屏总时长(ms)。看过一次动画后加快跳转,避免每次打开都等太久。
        final int totalMs = seenBefore ? 1400 : 4500;

        webView = new WebView(this);
        setContentView(webView);

        // If any setting throws, the rest are skipped and the page still loads with whatever has
        // been applied.
        try {
            WebSettings s = webView.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setAllowFileAccess(true);
            s.setAllowFileAccessFromFileURLs(true);
            s.setAllowUniversalAccessFromFileURLs(true);
            s.setMediaPlaybackRequiresUserGesture(false);
            s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        } catch (Throwable ignore) { }
        webView.setBackgroundColor(0xFF05070E);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The page reaches onSplashDone through the global name "Android".
        webView.addJavascriptInterface(new JavascriptBridge(), "Android");
        webView.setWebViewClient(new WebViewClient());

        try {
            webView.loadUrl("file:///android_asset/starflow/start.html");
        } catch (Throwable t) {
            proceedToMain();
            return;
        }

        // 计时跳转主界面。
        handler.postDelayed(new Runnable() { @Override public void run() { proceedToMain(); } }, totalMs);
    }

    /** 跳转主界面,只执行一次 */
    public final void proceedToMain() {
        // Makes every later trigger, including the timer that fires after the bridge call, return
        // without starting a second main screen.
        if (finished || isFinishing()) return;
        finished = true;

        // 标记已看过闪屏动画,下次启动加快跳转
        try {
            getSharedPreferences("au79", MODE_PRIVATE).edit()
                .putBoolean("splash_done", true).apply();
        } catch (Throwable ignore) { }

        // A failed start is swallowed, but the splash still finishes.
        try { startActivity(new Intent(this, MainActivity.class)); } catch (Throwable ignore) { }
        finish();
        try { overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); }
        catch (Throwable ignore) { }
    }

    @Override
    public void onBackPressed() {
        // 返回键直接进入主界面
        proceedToMain();
    }

    @Override
    public void onDestroy() {
        // Removes child views and destroys the WebView so it releases its resources.
        handler.removeCallbacksAndMessages(null);
        try { if (webView != null) { webView.removeAllViews(); webView.destroy(); } }
        catch (Throwable ignore) { }
        webView = null;
        super.onDestroy();
    }

    /** 供页面 JS 在动画结束时调用,触发跳转 */
    public class JavascriptBridge {
        @JavascriptInterface
        public void onSplashDone(String t) {
            // JavaScript interface methods run off the main thread, so the call is posted to the
            // main thread, where finished is read and written.
            handler.post(new Runnable() { @Override public void run() { proceedToMain(); } });
        }
    }
}
