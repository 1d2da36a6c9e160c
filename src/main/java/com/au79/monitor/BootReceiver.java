/*
 * Starts the monitoring foreground service on any broadcast it receives, but only when settings
 * are loaded and the service switch is on. Runtime failures are swallowed.
 */
package com.au79.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 收到广播后仅在用户已开启服务开关时才拉起前台服务。 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            App app = App.instance != null ? App.instance : (App) context.getApplicationContext();
            if (app == null || app.config == null || !app.config.serviceEnabled) return;
            context.startForegroundService(new Intent(context, MonitorService.class));
        } catch (RuntimeException ignored) {
        }
    }
}
