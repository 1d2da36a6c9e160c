/*
 * Downloads an APK from a URL into the app's private updates folder and hands it to the system
 * package installer. startUpdate first checks that the app may request package installs; if not,
 * it shows a dialog that leads to the settings screen. Otherwise it shows a cancellable progress
 * dialog and runs downloadApk on a worker thread. The cancel handlers set a one-element flag that
 * the download loop polls, and progress is posted back to the main looper. When the download ends,
 * the main thread either shows a failure toast or calls install.
 */
package app.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.au79.monitor.ApkProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * APK 在线更新工具类：下载到私有目录，再调起系统安装器。
 * 自身负责"安装未知应用"授权检查和友好提示。
 */
public abstract class UpdateInstaller {

    /**
     * Delegates to downloadApk. startUpdate calls this method rather than downloadApk directly.
     */
    public static File download(Context ctx, String url, ProgressDialog d, boolean[] cancelled) throws Exception {
        return downloadApk(ctx, url, d, cancelled);
    }

    public static void openInstaller(Context ctx, File apk) {
        install(ctx, apk);
    }

    /**
     * Delegates to showNotice, so any exception from showing the toast is swallowed.
     */
    public static void toast(Context ctx, String msg) {
        showNotice(ctx, msg);
    }

    /** 主入口：检查权限 → 下载 → 触发安装。 */
    public static void startUpdate(final Context ctx, final String url) {
        // A null or empty URL returns silently, with no dialog or toast.
        if (url == null || url.isEmpty()) return;

        // 1) 先确认已允许"安装未知应用"
        if (!ctx.getPackageManager().canRequestPackageInstalls()) {
            // Without the install permission the download never starts; the user has to grant it
            // and trigger the update again.
            showUnknownSourcesDialog(ctx, url);
            return;
        }

        // 2) 进度条
        final boolean[] cancelled = new boolean[]{false};
        // The worker thread posts progress to this dialog. A max of 100 matches the integer
        // percentage that downloadApk computes.
        final ProgressDialog d = new ProgressDialog(ctx);
        d.setTitle("正在下载更新");
        d.setMessage("准备中…");
        d.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        d.setMax(100);
        d.setCancelable(true);
        // Both a back-press cancel and the negative button set the shared array. It is the only
        // way to tell the worker to stop, and the worker checks it after each chunk it writes.
        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface di) {
                cancelled[0] = true;
            }
        });
        d.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消",
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface di, int w) {
                        cancelled[0] = true;
                        // di.cancel() closes the dialog and also triggers the OnCancelListener
                        // above.
                        di.cancel();
                    }
                });
        // show() can throw for a context that cannot host a window; the download still proceeds in
        // that case.
        try { d.show(); } catch (Throwable ignored) {}

        // 3) 后台下载
        new Thread(new Runnable() {
            @Override public void run() {
                File result = null;
                String error = null;
                try {
                    // Any exception, including the cancel exception that downloadApk throws,
                    // leaves result null and is reported as a failure.
                    result = download(ctx, url, d, cancelled);
                } catch (Throwable e) {
                    // String.valueOf turns a null message into the text "null", so fError is
                    // non-null whenever an exception was caught.
                    error = String.valueOf(e.getMessage());
                }
                final File fResult = result;
                final String fError = error;
                // This code runs on the worker thread, so dismissing the dialog, toasting and
                // starting the installer are posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        try { d.dismiss(); } catch (Throwable ignored) {}
                        // A user cancel also lands here and shows the failure toast with the
                        // cancel message appended.
                        if (fResult == null) {
                            toast(ctx, "下载失败" + (fError == null ? "" : ("：" + fError))
                                    + "\n可以到官网手动下载。");
                            return;
                        }
                        openInstaller(ctx, fResult);
                    }
                });
            }
        }, "app-update").start();
    }

    /** 弹权限说明对话框。 */
    public static void showUnknownSourcesDialog(final Context ctx, final String url) {
        try {
            // Builder.show() can throw for a context that cannot host a window; the dialog is then
            // skipped without notice.
            new AlertDialog.Builder(ctx)
                    .setTitle("需要一次授权")
                    .setMessage("安装更新需要你允许本应用「安装未知应用」。\n\n"
                            + "这是安卓系统对侧载应用的要求 —— 我们无法绕过它。\n"
                            + "授权后回来再点一次更新即可。")
                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Opens the per-app "install unknown apps" setting for this
                                // package. NEW_TASK lets a non-activity context start it.
                                Intent it = new Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                                it.setData(Uri.parse("package:" + ctx.getPackageName()));
                                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ctx.startActivity(it);
                            } catch (Throwable t) {
                                // Shown when no activity handles the settings intent or starting
                                // it fails.
                                toast(ctx, "请到系统设置里手动允许「安装未知应用」");
                            }
                        }
                    })
                    .setNeutralButton("去官网", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Opens the download page in a browser; if that fails, nothing is
                                // shown.
                                ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://updates.example/"))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            } catch (Throwable ignored) {}
                        }
                    })
                    .setNegativeButton("稍后", null)
                    .show();
        } catch (Throwable ignored) {}
    }

    /** 轻量提示（可能被调用时 UI 已经死掉，吞异常）。 */
    public static void showNotice(Context ctx, String msg) {
        try {
            // Every notice uses LENGTH_LONG. Any exception, such as calling from a thread without
            // a looper, is swallowed.
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {}
    }

    /** 私有更新目录，不存在则创建。 */
    public static File getUpdateDir(Context ctx) {
        // The folder lives under getFilesDir, so it is private to the app. It is the only place
        // where downloadApk writes files and deletes old ones.
        File dir = new File(ctx.getFilesDir(), "updates");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** 下载 APK 到私有目录（手动跟随一次 3xx 跳转），完成后清掉其余旧 apk。 */
    public static File downloadApk(Context ctx, String urlStr, final ProgressDialog d,
                                   final boolean[] cancelled) throws Exception {
        // The name is the last path segment of the URL, e.g. .../v2/app-1.3.apk gives app-1.3.apk.
        // Any name not ending in .apk becomes app-update.apk.
        String fileName = urlStr.substring(urlStr.lastIndexOf('/') + 1);
        // 兜底文件名
        if (!fileName.endsWith(".apk")) fileName = "app-update.apk";
        // 去掉查询串
        int q = fileName.indexOf('?');
        // This runs after the .apk check, so it only changes names that end in .apk, e.g.
        // x?v=1.apk becomes x.
        if (q > 0) fileName = fileName.substring(0, q);

        // Bytes go to a .part sibling, which is renamed only after the whole stream has been read,
        // so a partial download never carries the final name.
        File target = new File(getUpdateDir(ctx), fileName);
        File tmp = new File(getUpdateDir(ctx), fileName + ".part");

        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // 手动跟随一次 3xx 跳转
            conn = (HttpURLConnection) new URL(app.core2.HttpClient.routeUrl(urlStr)).openConnection();
            // The URL is passed through HttpClient.routeUrl before opening. Timeouts are 15 s to
            // connect and 30 s per read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // With automatic following on, a 3xx reaches the check below only when
            // HttpURLConnection declines to follow it, such as a switch between http and https.
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "UpdateClient-Android");
            int code = conn.getResponseCode();
            // Only one extra hop is made. If the second response is again a redirect or any other
            // non-200 code, the method throws "HTTP <code>".
            if (code / 100 == 3) {
                String loc = conn.getHeaderField("Location");
                if (loc != null) {
                    conn.disconnect();
                    conn = (HttpURLConnection) new URL(app.core2.HttpClient.routeUrl(loc)).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    conn.setRequestProperty("User-Agent", "UpdateClient-Android");
                    code = conn.getResponseCode();
                }
            }
            if (code != 200) throw new Exception("HTTP " + code);

            // getContentLength returns -1 when the length is unknown; then no progress is posted
            // and the dialog keeps its initial message.
            final int total = conn.getContentLength();
            in = conn.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[32 * 1024];
            long done = 0;
            int n;
            int lastPct = -1;
            // The loop ends when read returns -1 at end of stream; a return of 0 would also end
            // it.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                if (total > 0) {
                    // The percentage is computed in long to avoid overflow, e.g. 3,000,000 of
                    // 12,000,000 bytes gives 25. A UI update is posted only when the integer
                    // percentage changes.
                    final int pct = (int) (done * 100 / total);
                    if (pct != lastPct) {
                        lastPct = pct;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override public void run() {
                                // Updates that arrive after a cancel are dropped, so the cancelled
                                // dialog is not touched.
                                if (!cancelled[0]) {
                                    d.setProgress(pct);
                                    // total / 1024 is integer KB, e.g. 5,242,880 bytes shows 5120
                                    // KB.
                                    d.setMessage(pct + "%  ·  " + total / 1024 + " KB");
                                }
                            }
                        });
                    }
                }
                // The flag is checked after each chunk is written, so at most one more buffer is
                // read. The exception skips the rename and leaves the .part file in place.
                if (cancelled[0]) throw new Exception("已取消");
            }
            out.flush();
        } finally {
            // Streams and the connection are closed on every path, including errors and cancel;
            // close failures are ignored.
            if (out != null) try { out.close(); } catch (Throwable ignored) {}
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {}
        }

        // Any existing file with the same name is deleted first, because renameTo may fail when
        // the target exists.
        if (target.exists()) target.delete();
        if (!tmp.renameTo(target)) throw new Exception("无法保存文件");

        // 清理目录里其余的旧 apk
        File[] olds = getUpdateDir(ctx).listFiles();
        // After a successful save, every other .apk in the folder is deleted, so only this APK
        // remains. The .part files do not match the .apk test.
        if (olds != null) {
            for (File f : olds) {
                if (!f.equals(target) && f.getName().endsWith(".apk")) {
                    f.delete();
                }
            }
        }
        return target;
    }

    /** 调系统安装器；ACTION_VIEW 失败时退回 INSTALL_PACKAGE。 */
    public static void install(Context ctx, File apk) {
        try {
            // The URI is looked up by file name through ApkProvider.updatesUri, so the APK must
            // sit in the updates folder. Read permission is granted to the receiving installer.
            Uri uri = ApkProvider.updatesUri(apk.getName());
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(uri, "application/vnd.android.package-archive");
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // 非 Activity 启动需要 NEW_TASK
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
            return;
        } catch (Throwable ignored) {}
        // Reached only when the ACTION_VIEW launch threw, e.g. because no activity matched.
        try {
            Uri uri = ApkProvider.updatesUri(apk.getName());
            Intent it = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            it.setData(uri);
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
        } catch (Throwable t) {
            // The notice is shown only when both intents fail.
            showNotice(ctx, "无法拉起安装器，请到官网手动下载。");
        }
    }
}
