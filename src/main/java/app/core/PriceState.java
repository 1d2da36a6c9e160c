/*
 * Holds the latest price in process-wide volatile fields that other classes read directly. Quotes
 * enter through refreshQuote or applyQuote, which reject missing, zero-source or non-positive
 * quotes. updatePrice then records the price, the server-reported age and the local receive time,
 * and getAgeMs adds local elapsed time to that server age.
 */
package app.core;

import app.core2.HomeStats;
import app.core2.TokenSnapshot;

/**
 * 79AU 全局价格状态。
 */
public abstract class PriceState {

  // 价格 API 地址，可通过系统属性 au79.price.api 覆盖。
  public static final String PRICE_API_URL = System.getProperty(
      "au79.price.api",
      "https://monitor.example/api/price"
  );

  public static volatile boolean hasPrice = false;
  public static volatile double price = 0;
  public static volatile long priceTime = 0;
  public static volatile long receivedAt = 0;
  public static volatile long serverAgeMs = 0;
  public static volatile String lastStatus = null;
  public static volatile long lastFetchMs = 0;
  public static volatile boolean fetching = false;

  /** 更新价格；价格不为正时忽略。 */
  public static void updatePrice(double newPrice, long time, long age) {
    // The negated comparison also drops NaN.
    if (!(newPrice > 0)) return;
    price = newPrice;
    priceTime = time;
    // A negative server age is clamped to zero.
    serverAgeMs = Math.max(0, age);
    receivedAt = System.currentTimeMillis();
    hasPrice = true;
  }

  public static boolean applyQuote(HomeStats.PriceSnapshot quote) {
    if (quote == null || quote.source == 0 || !(quote.price > 0)) return false;
    updatePrice(quote.price, quote.serverAt, quote.ageMs);
    return true;
  }

  public static boolean refreshQuote(TokenSnapshot snapshot, long now) {
    return applyQuote(HomeStats.currentSnapshot(snapshot, now));
  }

  public static long getAgeMs() {
    long age = serverAgeMs;
    if (receivedAt > 0) {
      // Server age 5000 ms received 3000 ms ago gives 8000 ms; if the clock moved backwards,
      // nothing is added.
      age += Math.max(0, System.currentTimeMillis() - receivedAt);
    }
    return Math.max(0, age);
  }

  /**
   * Afterwards buildPriceText shows its placeholder; lastFetchMs and fetching are left untouched.
   */
  public static void reset() {
    hasPrice = false;
    price = 0;
    priceTime = 0;
    receivedAt = 0;
    serverAgeMs = 0;
    lastStatus = "reset";
  }
}
