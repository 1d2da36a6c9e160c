/*
 * Registers two notification channels, posts alert notifications with optional vibration, and
 * builds or refreshes the ongoing background-service notification that shows the latest price and
 * its age. Call createChannels before notifyAlert or buildServiceNotification, because both build
 * against the channel ids it creates. notifyAlert hands off to vibrateForAlert after posting.
 * notifyServiceStatus reuses the fixed id 1001, so each refresh replaces the same service
 * notification, while alerts take rising ids from a shared counter.
 */
package app.core;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import app.core2.AlertBuilder;
import app.core2.FormatUtils;

import com.au79.monitor.App;
import com.au79.monitor.MainActivity;
import com.au79.monitor.MonitorService;

import java.util.Locale;

/**
 * 系统通知与震动。
 */
public abstract class AlertNotifier {
  /**
   * Counter for alert notification ids. Each alert takes the current value and increments it, so
   * alerts stack instead of replacing one another, and ids starting at 2000 stay clear of the
   * service notification's fixed 1001.
   */
  public static int nextNotificationId = 2000;

  /**
   * Creating a channel that already exists only updates its name and description, so this can run
   * on every start, but importance and vibration settings stick from the first creation.
   */
  public static void createChannels(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;

    NotificationChannel alerts = new NotificationChannel(
        "au79_alert",
        "79AU 异动告警",
        NotificationManager.IMPORTANCE_HIGH
    );
    alerts.setDescription("回流 先锋池、单边出池、大额转账、权限变更等链上异动");
    // 渠道本身不震动；震动由 App 内开关控制。
    alerts.enableVibration(false);
    manager.createNotificationChannel(alerts);

    // Minimum importance keeps the persistent service notification quiet in the shade, and it
    // shows no badge and no vibration.
    NotificationChannel service = new NotificationChannel(
        "au79_service",
        "后台监控",
        NotificationManager.IMPORTANCE_MIN
    );
    service.setDescription("保持后台持续监控链上状态");
    service.setShowBadge(false);
    service.enableVibration(false);
    manager.createNotificationChannel(service);
  }

  public static boolean canPostNotifications(Context context) {
    // The runtime notification permission exists only from API 33, so older releases short-circuit
    // to true without a check.
    return Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean hasVibratePermission(Context context) {
    // VIBRATE is an install-time permission granted when declared; any exception from the check
    // counts as not granted.
    try {
      return context.checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Posts one alert, then vibrates. If notification permission is missing or the manager is
   * unavailable, it returns without notifying or vibrating.
   */
  public static void notifyAlert(Context context, AlertBuilder.Alert alert) {
    if (!canPostNotifications(context)) return;

    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;

    Intent intent = new Intent(context, MainActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("tab", "flows");
    // Request code 0 with FLAG_UPDATE_CURRENT makes every alert share one PendingIntent, so
    // tapping any alert opens the main activity on the flows tab.
    PendingIntent pendingIntent = PendingIntent.getActivity(
        context,
        0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // Level 2 or higher takes the first color and the warning icon, level 1 the second color, and
    // any lower level, including negatives, the third color with the sync icon.
    int color = alert.level >= 2 ? 0xFFFF3B5C : alert.level >= 1 ? 0xFFFF8A3D : 0xFF00E5FF;
    // The collapsed text joins body lines with spaces so it reads as one line, while the expanded
    // big-text style keeps the line breaks; a null body becomes empty in both.
    Notification.Builder builder = new Notification.Builder(context, "au79_alert")
        .setSmallIcon(alert.level >= 2 ? android.R.drawable.stat_sys_warning : android.R.drawable.stat_notify_sync)
        .setColor(color)
        .setContentTitle(FormatUtils.stripMarkdown(alert.title))
        .setContentText(FormatUtils.stripMarkdown((alert.body == null ? "" : alert.body).replace('\n', ' ')))
        .setStyle(new Notification.BigTextStyle().bigText(FormatUtils.stripMarkdown(alert.body == null ? "" : alert.body)))
        .setAutoCancel(true)
        .setContentIntent(pendingIntent);

    // Post-increment hands out 2000, 2001 and so on, giving each alert its own entry in the shade.
    manager.notify(nextNotificationId++, builder.build());
    vibrateForAlert(context, alert.level);
  }

  /**
   * Request code 1 keeps this PendingIntent separate from the alert one, and its intent carries no
   * tab extra. setOngoing stops the user from swiping it away.
   */
  public static Notification buildServiceNotification(Context context, String text) {
    Intent intent = new Intent(context, MainActivity.class);
    PendingIntent pendingIntent = PendingIntent.getActivity(
        context,
        1,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    return new Notification.Builder(context, "au79_service")
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setContentTitle("79AU 后台监控运行中")
        .setContentText(text)
        .setOngoing(true)
        .setContentIntent(pendingIntent)
        .build();
  }

  public static String buildPriceText() {
    // Returns a placeholder until a positive price is stored; the negated comparison also rejects
    // NaN.
    if (!(PriceState.price > 0.0)) return "79AU —";
    long age = PriceState.getAgeMs();
    // Picks the largest unit that fits, using integer division: 59999 ms gives 59 seconds, 90000
    // ms gives 1 minute, 7200000 ms gives 2 hours, 90000000 ms gives 1 day.
    String ageText = age < 0 ? "—" : age < 60_000 ? age / 1000 + " 秒前" : age < 3_600_000 ? age / 60_000 + " 分钟前" : age < 86_400_000 ? age / 3_600_000 + " 小时前" : age / 86_400_000 + " 天前";
    // Locale.CHINA keeps a dot as the decimal separator whatever the device locale; four decimals,
    // so 1.23456 prints as 1.2346.
    return String.format(Locale.CHINA, "价格 %.4f USDT/AU · 更新于 %s", PriceState.price, ageText);
  }

  public static void notifyServiceStatus(Context context) {
    // Refreshes only while MonitorService reports running. Any failure is swallowed, so a price
    // update never throws from here.
    if (context == null || !MonitorService.isRunning) return;
    try {
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager == null) return;
      manager.notify(1001, buildServiceNotification(context, buildPriceText()));
    } catch (Throwable ignored) {
    }
  }

  /**
   * Runs after an alert is posted, and checks its own switch and permissions because it can be
   * called directly.
   */
  public static void vibrateForAlert(Context context, int level) {
    try {
      // 需要 App 内震动开关、通知权限和震动权限。
      if (App.instance == null || App.instance.config == null || !App.instance.config.vibrateEnabled) return;
      if (!canPostNotifications(context)) return;
      if (!hasVibratePermission(context)) return;
      Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      if (vibrator == null) return;

      long[] pattern;
      // Waveform entries alternate wait and vibrate times in ms: level 2 or higher gives a 90 ms
      // pulse, a 90 ms pause, then 180 ms; lower levels give one 120 ms pulse. A repeat index of
      // -1 plays it once.
      if (level >= 2) pattern = new long[] {0, 90, 90, 180};
      else pattern = new long[] {0, 120};
      vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
    } catch (Throwable ignored) {
    }
  }
}
