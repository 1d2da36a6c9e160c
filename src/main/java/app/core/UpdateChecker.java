/*
 * Asks the server on a background thread whether this version must or may update, then shows a
 * blocking or optional dialog on the main thread. The server's ok and hasUpdate fields combine
 * with the remote config's minimum version and force flag: a version below the minimum also
 * blocks, and force removes the dismiss option from the optional dialog. The short public methods
 * forward to the implementations further down, and the dialogs either open a browser or hand the
 * link to UpdateInstaller.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.core2.HttpClient;
import app.core2.Json;
import app.core2.RemoteConfig;

import java.util.Map;

/**
 * 更新/网关检查，以及更新提示对话框。
 */
public abstract class UpdateChecker {

  public static String getDeviceId(Context context) {
    return readDeviceId(context);
  }

  public static void openUrl(Context context, String url) {
    openLink(context, url);
  }

  public static void showForcedUpdateDialog(Context context, String message, String updateUrl) {
    showForcedUpdateDialog2(context, message, updateUrl);
  }

  public static void showOptionalUpdateDialog(Context context, String latestNote, String updateUrl, boolean forceUpdate) {
    showOptionalUpdateDialog2(context, latestNote, updateUrl, forceUpdate);
  }

  public static int getVersionCode(Context context) {
    return readVersionCode(context);
  }

  public static void checkForUpdate(final Context context) {
    new Thread(() -> {
      boolean mustUpdate;
      boolean hasUpdate;
      String message;
      String latestNote;
      String updateUrl;
      try {
        // The version code and the stored device id go in the query string, with the id sent under
        // both d and iid.
        String url = "https://monitor.example/api/client/check?ver=" + getVersionCode(context)
            + "&d=" + getDeviceId(context) + "&iid=" + getDeviceId(context);
        String raw = HttpClient.getWithHeaders(url, null, 8000);
        // A null response, JSON that is not a map, or any exception ends the check quietly, with
        // no dialog.
        if (raw == null) return;
        Map<String, Object> data = Json.asMap(Json.parse(raw));
        if (data == null) return;

        // 服务端 ok=false 表示必须更新
        mustUpdate = Boolean.FALSE.equals(data.get("ok")) || "false".equals(String.valueOf(data.get("ok")));
        // Like ok, hasUpdate accepts a JSON boolean or its string form; a missing field counts as
        // no update, just as a missing ok does not force one.
        hasUpdate = Boolean.TRUE.equals(data.get("hasUpdate")) || "true".equals(String.valueOf(data.get("hasUpdate")));
        // A missing field stays null instead of becoming the text "null" that String.valueOf would
        // produce.
        message = data.get("message") == null ? null : String.valueOf(data.get("message"));
        latestNote = data.get("latestNote") == null ? null : String.valueOf(data.get("latestNote"));
        updateUrl = data.get("updateUrl") == null ? null : String.valueOf(data.get("updateUrl"));
      } catch (Throwable ignored) {
        return;
      }

      RemoteConfig.Config config = RemoteConfig.getConfig();
      int localCode = getVersionCode(context);
      // Remote minimum 70 with local code 65 blocks even when the server said ok. A minimum of 0,
      // or a config not loaded from remote, never blocks, and a local code of 0 from a failed read
      // blocks whenever a minimum is set.
      if (!mustUpdate && config.fromRemote && config.minVersion > 0 && localCode < config.minVersion) {
        message = "请更新到最新版本后继续使用。";
        mustUpdate = true;
      }
      // Force applies only when the server reports an update and the remote config asks for it.
      boolean forceUpdate = config.fromRemote && config.forceUpdate && hasUpdate;
      // No dialog unless the check blocks or an update exists.
      if (!mustUpdate && !hasUpdate) return;

      // Copied into final locals because the posted lambda can capture only effectively final
      // variables.
      final String msg = message;
      final String note = latestNote;
      final String link = updateUrl;
      final boolean force = forceUpdate;
      final boolean blocked = mustUpdate;
      // Dialogs must be built and shown on the main looper.
      new Handler(Looper.getMainLooper()).post(() -> {
        if (blocked) {
          showForcedUpdateDialog(context, msg, link);
        } else {
          showOptionalUpdateDialog(context, note, link, force);
        }
      });
    }, "au79-gate").start();
  }

  public static String getDeviceIdOrEmpty(Context context) {
    // A null context yields an empty string instead of throwing.
    return context == null ? "" : readDeviceId(context);
  }

  public static String readDeviceId(Context context) {
    return TokenStore.load(context);
  }

  public static void openLink(Context context, String url) {
    try {
      // Null or empty links are ignored, and failures such as no activity handling the link are
      // swallowed; NEW_TASK allows starting from a non-activity context.
      if (url == null || url.isEmpty()) return;
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Throwable ignored) {
    }
  }

  public static void showForcedUpdateDialog2(Context context, String message, String updateUrl) {
    // Skips a finishing activity. Any other context goes on, and a failure in show is swallowed
    // below.
    if (context instanceof Activity && ((Activity) context).isFinishing()) return;
    AlertDialog.Builder builder = new AlertDialog.Builder(context)
        .setTitle("需要更新")
        .setMessage(message == null || message.isEmpty() ? "请更新到最新版本后继续使用。" : message)
        .setCancelable(false);
    // The dialog cannot be cancelled by back or outside taps either way; without a link it can
    // only be acknowledged.
    if (updateUrl != null && !updateUrl.isEmpty()) {
      builder.setPositiveButton("前往下载", (dialog, which) -> {
        try {
          context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable ignored) {
        }
      });
    } else {
      // A null listener just closes the dialog.
      builder.setPositiveButton("知道了", null);
    }
    try {
      builder.show();
    } catch (Throwable ignored) {
    }
  }

  public static void showOptionalUpdateDialog2(Context context, String latestNote, String updateUrl, boolean forceUpdate) {
    if (context instanceof Activity && ((Activity) context).isFinishing()) return;
    try {
      String msg = (latestNote == null || latestNote.isEmpty() ? "建议更新到最新版本。" : latestNote)
          + "\n\n点「应用内更新」会直接下载并安装。";
      // With forceUpdate the negative button is omitted and the dialog cannot be cancelled,
      // leaving only the install and website buttons.
      new AlertDialog.Builder(context)
          .setTitle("有新版本可用")
          .setMessage(msg)
          .setPositiveButton("应用内更新", (dialog, which) -> {
            // A missing or empty link falls back to a fixed download address before the installer
            // is started.
            String link = updateUrl != null && !updateUrl.isEmpty() ? updateUrl
                : "https://monitor.example/download/79AU-Monitor-v7.3-release.apk";
            UpdateInstaller.startUpdate(context, link);
          })
          .setNeutralButton("去官网", (dialog, which) -> openUrl(context, updateUrl != null && !updateUrl.isEmpty() ? updateUrl : "https://monitor.example/"))
          .setNegativeButton(forceUpdate ? null : "以后再说", null)
          .setCancelable(!forceUpdate)
          .show();
    } catch (Throwable ignored) {
    }
  }

  public static int readVersionCode(Context context) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // Uses the legacy int versionCode. Any failure yields 0, which the minimum-version check
      // treats as older than any positive minimum.
      return info.versionCode;
    } catch (Throwable ignored) {
      return 0;
    }
  }
}
