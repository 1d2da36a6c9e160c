/*
 * Gathers the three documents PosterData.buildSnapshot reads for the previous UTC+8 day: the
 * price document (the home API body, the same one HomeStats keeps under "homeBody"), the daily
 * 72h-average document (the price API, overridable with au79.price.api) and the 7-day pool-flow
 * document. Without force the home body HomeStats last stored is used when there is one, and a
 * day whose pool flow is not out yet is reported as not ready (null); with force the home API is
 * fetched again and whatever is there is shown.
 */
package app.core2;

/** 每日海报的数据来源。 */
public abstract class PosterFeed {

    /** 按键取值（App 接本地 kv 表）。 */
    public interface StringSource {
        String lookup(String key);
    }

    public static volatile StringSource settings;

    public static void applySettings(StringSource source) {
        settings = source;
    }

    /** 前一天（UTC+8）的海报数据；前一天还没出齐时返回 null（force 时只在三份文档都拿不到时为 null）。 */
    public static PosterData.PosterSnapshot fetchFeeds(boolean force) {
        StringSource s = settings;
        String price = force || s == null ? null : s.lookup("homeBody");
        if (price == null || price.isEmpty()) price = get(HomeStats.apiUrl, RemoteConfig.getHomeTimeout());
        String avg = get(app.core.PriceState.PRICE_API_URL, RemoteConfig.getExtraTimeout());
        String flow = PoolFlowReport.fetchFlows(7, RemoteConfig.getExtraTimeout());
        PosterData.PosterSnapshot snap = PosterData.buildSnapshot(price, avg, flow,
                PosterData.previousDay(System.currentTimeMillis()));
        if (snap == null || (!force && snap.flow == null)) return null;
        return snap;
    }

    /** 失败返回 null（buildSnapshot 把它当缺失的文档）。 */
    public static String get(String url, int timeoutMs) {
        try {
            return HttpClient.getWithHeaders(url, null, timeoutMs);
        } catch (Throwable t) {
            return null;
        }
    }
}
