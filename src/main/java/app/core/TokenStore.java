/*
 * Returns a random UUID device id, created on first use and kept under the kv key "deviceId".
 */
package app.core;

import android.content.Context;

import com.au79.monitor.App;

import java.util.UUID;

/**
 * 本机设备标识：第一次用到时生成，之后存在持久层 kv 里一直不变。
 */
public abstract class TokenStore {

  /**
   * Synchronized, so two concurrent first calls cannot store different ids.
   */
  public static synchronized String load(Context context) {
    TokenDatabase store = ((App) context.getApplicationContext()).store;
    String id = store.getKv("deviceId");
    if (id == null || id.isEmpty()) {
      id = UUID.randomUUID().toString();
      store.putKv("deviceId", id);
    }
    return id;
  }
}
