/*
 * Holds every user-tunable monitoring option as public mutable fields and converts them to and
 * from a string-keyed map for storage. fromMap rebuilds an instance key by key. Anything missing
 * or of the wrong type gets a typed default. It also clamps the speech values and runs three
 * one-time migrations that overwrite the stored theme, speech and service choices. toMap writes
 * everything back with the migration flags set. applyPreset and normalizeBudgets keep the poll
 * interval and the two price windows consistent. currentToken repairs the token list and index
 * before returning the active entry.
 */
package app.core2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 监控配置：关注地址、轮询节奏、预警阈值与界面偏好，可与 Map 互转。 */
public final class MonitorSettings {

    /**
     * One watched address with its alert switches. Only the three-argument constructor sets
     * enabled to true, so an entry made with the no-argument form starts disabled until fromMap
     * fills it.
     */
    public static final class WatchEntry {
        public String address;
        public String label;
        public boolean psc;
        public boolean enabled;
        public String note = "";
        /** 关注地址定向预警：转出 / 转入 / 买入 / 卖出。 */
        public boolean wOut = true, wIn = true, wBuy = true, wSell = true;

        public WatchEntry() {}
        public WatchEntry(String address, String label, boolean psc) {
            this.address = address; this.label = label; this.psc = psc; this.enabled = true;
        }

        /**
         * psc is true only for a stored Boolean.TRUE. enabled and the four direction flags stay
         * true unless the stored value is exactly Boolean.FALSE, so a missing key or a string such
         * as "false" leaves them on. A missing note is stored as an empty string, matching the
         * field's initialiser.
         */
        public static WatchEntry fromMap(Map<String, Object> m) {
            WatchEntry e = new WatchEntry();
            e.address = Json.asString(m.get("address"));
            e.label = Json.asString(m.get("label"));
            e.psc = Boolean.TRUE.equals(m.get("psc"));
            e.enabled = !Boolean.FALSE.equals(m.get("enabled"));
            String note = Json.asString(m.get("note"));
            e.note = note != null ? note : "";
            e.wOut = !Boolean.FALSE.equals(m.get("wOut"));
            e.wIn = !Boolean.FALSE.equals(m.get("wIn"));
            e.wBuy = !Boolean.FALSE.equals(m.get("wBuy"));
            e.wSell = !Boolean.FALSE.equals(m.get("wSell"));
            return e;
        }

        /**
         * Writes every field under the same key fromMap reads, and the insertion-ordered map keeps
         * the key order stable between saves.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("address", address);
            m.put("label", label);
            m.put("psc", psc);
            m.put("enabled", enabled);
            m.put("note", note);
            m.put("wOut", wOut);
            m.put("wIn", wIn);
            m.put("wBuy", wBuy);
            m.put("wSell", wSell);
            return m;
        }
    }

    public final List<WatchEntry> watchlist = new ArrayList<WatchEntry>();
    /**
     * The default equals the balanced preset's 180 seconds, and normalizeBudgets derives the
     * minimum price window from this value.
     */
    public int pollIntervalSec = 180;
    public int heavyRefreshMin = 60;
    public int marketWindowHours = 24, holderWindowHours = 24, holderTopN = 100;
    /** 耗时扫描总开关（默认关）。 */
    public boolean heavyScanEnabled = false;
    public float fontScale = 1.0f;
    /** 详情页默认模式（默认 false）。 */
    public boolean detailMode = false;

    /** BscScan API Key（可选，空串表示未设置）。 */
    public String bscscanApiKey = "";
    public int flowScanBlocks = 3000, maxFlows = 300;

    public double whaleAu = 10000, dexOutAu = 1000, dailyOutAlertAu = 100000;
    public double priceChangePct = 8;
    public int priceChangeWindowMin = 60;
    public double poolChangeAu = 200000;

    public boolean alertDexOut = true, alertWhale = true, alertPrice = true, alertPoolChange = true;
    public boolean alertRoleChange = true, alertAddressActive = true, alertPaused = true;
    /** ICO 代币价格预警开关（默认开）。 */
    public boolean alertIcoPrice = true;
    /** ICO 代币资金池价值偏离预警开关（默认开）。 */
    public boolean alertPoolDrift = true;
    /** 偏离告警阈值 %；默认 0.1。 */
    public double poolDriftPct = 0.1;

    /** 紧急价格告警开关（默认开），阈值为 priceEmergencyPct %，窗口为 priceEmergencyWindowMin 分钟。 */
    public boolean alertPriceEmergency = true;
    public double priceEmergencyPct = 5;
    public int priceEmergencyWindowMin = 5;
    public boolean dailySnapshot = true;

    public boolean proUnlocked = false;

    /** 代币列表（至少 1 个）；activeToken 指向当前监控代币。 */
    public List<TokenPool> tokens = new ArrayList<>();
    public int activeToken = 0;

    /** 当前预算档位：saver / balanced / sensitive / custom。 */
    public String preset = "balanced";

    /** 外观主题（默认 light）。 */
    public String theme = "light";
    /** 主题迁移标记：未迁移时读取会把主题重置为 light 并置 true。 */
    public boolean themeMigrated = false;
    /** 全局文字风格（默认 ice）。 */
    public String style = "ice";
    /** 吉祥物显示开关（默认开）。 */
    public boolean showMascot = true;
    /** 启动封面开关（默认开）。 */
    public boolean showLaunchCover = true;

    /** 界面语言（默认 zh）。 */
    public String lang = "zh";

    /** ICO 代币价格预警变动阈值 %。 */
    public double icoPriceChangePct = 3;

    public boolean notifyEnabled = true;
    public boolean soundEnabled = true, serviceEnabled = true;

    /** 语音播报开关（默认关）。 */
    public boolean ttsEnabled = false;
    public float ttsRate = 1.0f;
    public float ttsVolume = 1.0f;
    /** 播报最低等级（0-2，默认 1）。 */
    public int ttsMinLevel = 1;
    /** 静音时段开关与起止时间（HH:mm）。 */
    public boolean ttsQuietEnabled = false;
    public String ttsQuietFrom = "23:00";
    public String ttsQuietTo = "07:00";

    /** 看盘播报价格触发的涨跌幅 %（0.1-100）。 */
    public double speakPricePct = 8;
    /** 看盘播报价格触发窗口（分钟，1-1440，默认 15）。 */
    public int speakPriceWindowMin = 15;

    /** 震动开关（默认开）。 */
    public boolean vibrateEnabled = true;

    /** 语音默认迁移标记：未迁移时读取会关闭语音播报并置 true。 */
    public boolean speakDefaultMigrated = false;
    /** 后台服务默认迁移标记：未迁移时读取会开启 serviceEnabled 并置 true。 */
    public boolean serviceDefaultMigrated = false;

    /** 内置预算预设表（自定义档数值为 0，不覆盖用户填值）。 */
    public final static Object[][] presetTable = {
            // name, label, tip, pollIntervalSec, priceChangeWindowMin, priceEmergencyWindowMin
            {"saver", "省电", "30 分钟一次，最省电省流量", 1800, 90, 60},
            {"balanced", "均衡", "3 分钟一次，日常够用", 180, 12, 6},
            {"sensitive", "灵敏", "1 分钟一次，价格预警最灵敏", 60, 6, 3},
            {"custom", "自定义", "自己填下面的数值", 0, 0, 0},
    };

    /** 当前生效监控代币（tokens[activeToken]）。 */
    public TokenPool currentToken() {
        // A null or empty list is replaced with one default token, so after this line tokens
        // always holds at least one entry and get below cannot fail on an empty list.
        if (tokens == null || tokens.isEmpty()) { tokens = new ArrayList<>(); tokens.add(TokenPool.createDefault()); activeToken = 0; }
        // An out-of-range index falls back to the first token; for example, two tokens with
        // activeToken 5 gives index 0. This rewrites the stored index, not just the returned
        // value.
        if (activeToken < 0 || activeToken >= tokens.size()) activeToken = 0;
        return tokens.get(activeToken);
    }

    /** 当前代币显示名。 */
    public String currentTokenName() { return DetailNavigator.label(currentToken()); }

    /** 套用预算预设，按新节奏重标窗口阈值（仅自定义档保留用户填值）。 */
    public void applyPreset(String name) {
        // The name is recorded even when it matches no table row, so presetLabel later shows the
        // raw name. Inside the loop the local preset shadows this field.
        preset = name;
        for (Object[] preset : presetTable) {
            if (!preset[0].equals(name)) continue;
            int seconds = (Integer) preset[3];
            // The custom row stores 0 seconds, so the loop stops here and leaves the interval and
            // both windows as the user entered them.
            if (seconds <= 0) break;
            pollIntervalSec = seconds;
            // 窗口阈值也跟着新节奏重标定
            priceChangeWindowMin = (Integer) preset[4];
            priceEmergencyWindowMin = (Integer) preset[5];
            // Runs after the windows are set so the table values are checked against the new
            // interval. For the shipped rows it changes nothing. saver gives 1800 s, so the cap is
            // 2 × 30 = 60 and its windows 90 and 60 stand. sensitive gives 60 s, so the cap is 2
            // and its windows 6 and 3 stand.
            normalizeBudgets();
            break;
        }
    }

    /** 窗口下限：两个价格窗口至少为轮询间隔（按分钟向上取整，最少 1）的 2 倍。 */
    public void normalizeBudgets() {
        // Minutes per poll, rounded up, with a floor of 1. For 90 s, ceil(1.5) = 2, so cap = 4.
        // For an interval of 0 or less, ceil gives 0, which is raised to 1, so cap = 2.
        int rounds = Math.max(1, (int) Math.ceil(pollIntervalSec / 60.0));
        int cap = rounds * 2;
        // Windows are only raised, never lowered. With 120 s polling the cap is 4, so a 3-minute
        // emergency window becomes 4 and a 12-minute change window stays 12.
        if (priceEmergencyWindowMin < cap) priceEmergencyWindowMin = cap;
        if (priceChangeWindowMin < cap) priceChangeWindowMin = cap;
    }

    public WatchEntry findWatchEntry(String address) {
        if (address == null) return null;
        // The address match ignores letter case, the first matching entry wins, and entries with a
        // null address never match.
        for (WatchEntry entry : watchlist) if (address.equalsIgnoreCase(entry.address)) return entry;
        return null;
    }

    public String presetLabel() {
        // Inside the loop preset is the table row and this.preset is the field; a known name
        // returns its label column, so balanced gives 均衡.
        for (var preset : presetTable) if (preset[0].equals(this.preset)) return (String) preset[1];
        // Outside the loop preset means the field again, so a name missing from the table is
        // returned unchanged as its own label.
        return preset;
    }

    public static boolean readBoolean(Map<String, Object> map, String key, boolean defaultValue) {
        // A missing key yields the default, but a present non-Boolean value, such as the string
        // "true" or a number, yields false rather than the default.
        Object value = map.get(key); return value != null ? Boolean.TRUE.equals(value) : defaultValue;
    }
    public static double clamp(double value, double min, double max) {
        // NaN fails both comparisons and is returned unchanged.
        if (value < min) value = min; else if (value > max) value = max;
        return value;
    }
    public static double readDouble(Map<String, Object> map, String key, double defaultValue) {
        // Any Number subtype is accepted, so stored Integer, Long, Float and Double values all
        // read back; anything else, including a numeric string, gives the default. Callers that
        // cast to int truncate toward zero, so 59.9 becomes 59.
        Object value = map.get(key); return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    public static MonitorSettings defaultSettings() {
        MonitorSettings settings = new MonitorSettings();
        // Fresh settings are marked as already migrated, so loading their toMap output does not
        // reset the theme, speech or service choices.
        settings.themeMigrated = true;
        settings.speakDefaultMigrated = true;
        settings.serviceDefaultMigrated = true;
        // Seeds eleven watched addresses, all non-psc and enabled through the three-argument
        // constructor.
        settings.watchlist.add(new WatchEntry("0x0000000000000000000000000000000000000001", "被盗运营热钱包（仍有权限?）", false));
        settings.watchlist.add(new WatchEntry("0x0000000000000000000000000000000000000002", "部署者 deployer", false));
        settings.watchlist.add(new WatchEntry("0x0000000000000000000000000000000000000003", "团队多签", false));
        settings.watchlist.add(new WatchEntry("0xaaaa000000000000000000000000000000000000", "卖方A / 0xaaaa00…", false));
        settings.watchlist.add(new WatchEntry("0xbbbb000000000000000000000000000000000000", "卖方B / 0xbbbb00…", false));
        settings.watchlist.add(new WatchEntry("0x0000000000000000000000000000000000000006", "资金池 14,384 BNB", false));
        settings.watchlist.add(new WatchEntry("0x0000000000000000000000000000000000000007", "资金池 1,212 BNB", false));
        settings.watchlist.add(new WatchEntry("0x0000000000000000000000000000000000000008", "★ 当前 operator（有抽币权限）", false));
        settings.watchlist.add(new WatchEntry("0x0000000000000000000000000000000000000009", "团队退款地址", false));
        settings.watchlist.add(new WatchEntry("0x000000000000000000000000000000000000000a", "归集钱包", false));
        settings.watchlist.add(new WatchEntry("0x000000000000000000000000000000000000000b", "OTC / gas 钱包", false));
        return settings;
    }

    public static MonitorSettings fromMap(Map<String, Object> map) {
        MonitorSettings settings = new MonitorSettings();
        // A null map yields the seeded defaults from defaultSettings. A non-null map without a
        // watchlist key still gets the field defaults but loads with an empty watchlist.
        if (map == null) return defaultSettings();
        List<?> entries = Json.asList(map.get("watchlist"));
        if (entries != null) {
            for (Object item : entries) {
                Map<String, Object> entryMap = Json.asMap(item);
                // Items for which Json.asMap returns null are skipped rather than failing the
                // whole load.
                if (entryMap != null) settings.watchlist.add(WatchEntry.fromMap(entryMap));
            }
        }
        // Integer fields go through readDouble and a cast, so any stored numeric type works. These
        // values are taken as stored; the window floor from normalizeBudgets is not applied on
        // load.
        settings.pollIntervalSec = (int) readDouble(map, "pollIntervalSec", 180.0);
        settings.heavyRefreshMin = (int) readDouble(map, "heavyRefreshMin", 60.0);
        settings.marketWindowHours = (int) readDouble(map, "marketWindowHours", 24.0);
        settings.holderWindowHours = (int) readDouble(map, "holderWindowHours", 24.0);
        settings.holderTopN = (int) readDouble(map, "holderTopN", 100.0);
        settings.heavyScanEnabled = readBoolean(map, "heavyScanEnabled", false);
        settings.fontScale = (float) readDouble(map, "fontScale", 1.0);
        String apiKey = Json.asString(map.get("bscscanApiKey"));
        settings.bscscanApiKey = apiKey == null ? "" : apiKey;
        settings.flowScanBlocks = (int) readDouble(map, "flowScanBlocks", 3000.0);
        settings.maxFlows = (int) readDouble(map, "maxFlows", 300.0);
        settings.whaleAu = readDouble(map, "whaleAu", 10000.0);
        settings.dexOutAu = readDouble(map, "dexOutAu", 1000.0);
        settings.dailyOutAlertAu = readDouble(map, "dailyOutAlertAu", 100000.0);
        settings.priceChangePct = readDouble(map, "priceChangePct", 8.0);
        settings.priceChangeWindowMin = (int) readDouble(map, "priceChangeWindowMin", 60.0);
        settings.poolChangeAu = readDouble(map, "poolChangeAu", 200000.0);
        settings.alertDexOut = readBoolean(map, "alertDexOut", true);
        settings.alertWhale = readBoolean(map, "alertWhale", true);
        settings.alertPrice = readBoolean(map, "alertPrice", true);
        settings.alertPoolChange = readBoolean(map, "alertPoolChange", true);
        settings.alertRoleChange = readBoolean(map, "alertRoleChange", true);
        settings.alertAddressActive = readBoolean(map, "alertAddressActive", true);
        settings.alertPaused = readBoolean(map, "alertPaused", true);
        settings.alertIcoPrice = readBoolean(map, "alertIcoPrice", true);
        settings.alertPoolDrift = readBoolean(map, "alertPoolDrift", true);
        settings.poolDriftPct = readDouble(map, "poolDriftPct", 0.1);
        settings.alertPriceEmergency = readBoolean(map, "alertPriceEmergency", true);
        settings.priceEmergencyPct = readDouble(map, "priceEmergencyPct", 5.0);
        settings.priceEmergencyWindowMin = (int) readDouble(map, "priceEmergencyWindowMin", 5.0);
        settings.dailySnapshot = readBoolean(map, "dailySnapshot", true);
        // An empty token list gets one default entry, so the activeToken check below always has at
        // least index 0 to fall back on.
        List<TokenPool> tokenList = TokenPool.parseList(map.get("tokens"));
        if (tokenList.isEmpty()) tokenList.add(TokenPool.createDefault());
        settings.tokens = tokenList;
        int active = (int) readDouble(map, "activeToken", 0.0);
        settings.activeToken = active;
        if (active < 0 || active >= tokenList.size()) settings.activeToken = 0;
        Object proValue = map.get("proUnlocked");
        // Only a stored Boolean true unlocks; any other type or a missing key leaves it false.
        settings.proUnlocked = proValue instanceof Boolean && (Boolean) proValue;
        Object presetValue = map.get("preset");
        // preset, theme and lang accept only String values; other types fall back to balanced,
        // light and zh. The preset name is not checked against presetTable.
        settings.preset = presetValue instanceof String ? (String) presetValue : "balanced";
        Object themeValue = map.get("theme");
        settings.theme = themeValue instanceof String ? (String) themeValue : "light";
        settings.themeMigrated = readBoolean(map, "themeMigrated", false);
        // One-time migration: a map without themeMigrated set to true has its stored theme
        // replaced by light. The flag is then set, so the next toMap and fromMap round trip keeps
        // whatever theme is chosen afterwards.
        if (!settings.themeMigrated) {
            settings.theme = "light";
            settings.themeMigrated = true;
        }
        Object langValue = map.get("lang");
        settings.lang = langValue instanceof String ? (String) langValue : "zh";
        settings.icoPriceChangePct = readDouble(map, "icoPriceChangePct", 3.0);
        settings.notifyEnabled = readBoolean(map, "notifyEnabled", true);
        settings.soundEnabled = readBoolean(map, "soundEnabled", true);
        settings.serviceEnabled = readBoolean(map, "serviceEnabled", true);
        settings.ttsEnabled = readBoolean(map, "ttsEnabled", false);
        // Speech values are clamped after reading. A stored rate of 3 becomes 2.0 and a volume of
        // -0.5 becomes 0. A minimum level of 2.7 is clamped and then truncated to 2.
        settings.ttsRate = (float) clamp(readDouble(map, "ttsRate", 1.0), 0.5, 2.0);
        settings.ttsVolume = (float) clamp(readDouble(map, "ttsVolume", 1.0), 0.0, 1.0);
        settings.ttsMinLevel = (int) clamp(readDouble(map, "ttsMinLevel", 1.0), 0.0, 2.0);
        settings.ttsQuietEnabled = readBoolean(map, "ttsQuietEnabled", false);
        String quietFrom = Json.asString(map.get("ttsQuietFrom"));
        String quietTo = Json.asString(map.get("ttsQuietTo"));
        settings.ttsQuietFrom = quietFrom == null ? "23:00" : quietFrom;
        settings.ttsQuietTo = quietTo == null ? "07:00" : quietTo;
        settings.speakPricePct = clamp(readDouble(map, "speakPricePct", 8.0), 0.1, 100.0);
        // The value is clamped to 1–1440 before the int cast, so 0.5 becomes 1 and 2000 becomes
        // 1440.
        settings.speakPriceWindowMin = (int) clamp(readDouble(map, "speakPriceWindowMin", 15.0), 1.0, 1440.0);
        settings.vibrateEnabled = readBoolean(map, "vibrateEnabled", true);
        settings.speakDefaultMigrated = readBoolean(map, "speakDefaultMigrated", false);
        // This must come after ttsEnabled is read, so an unmigrated map always loads with speech
        // off even if it stored true. The service migration below likewise forces serviceEnabled
        // on whatever was stored.
        if (!settings.speakDefaultMigrated) {
            settings.ttsEnabled = false;
            settings.speakDefaultMigrated = true;
        }
        settings.serviceDefaultMigrated = readBoolean(map, "serviceDefaultMigrated", false);
        if (!settings.serviceDefaultMigrated) {
            settings.serviceEnabled = true;
            settings.serviceDefaultMigrated = true;
        }
        settings.detailMode = readBoolean(map, "detailMode", false);
        // The stored style is always the result of ThemeUtil.normalizeTheme, even when the key is
        // absent.
        settings.style = ThemeUtil.normalizeTheme(Json.asString(map.get("style")));
        settings.showMascot = readBoolean(map, "showMascot", true);
        settings.showLaunchCover = readBoolean(map, "showLaunchCover", true);
        return settings;
    }

    /**
     * Writes every persisted field, including the three migration flags, so a later fromMap of the
     * result skips the one-time resets once they have run.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (WatchEntry e : watchlist) list.add(e.toMap());
        m.put("watchlist", list);
        m.put("pollIntervalSec", pollIntervalSec);
        m.put("heavyRefreshMin", heavyRefreshMin);
        m.put("marketWindowHours", marketWindowHours);
        m.put("holderWindowHours", holderWindowHours);
        m.put("holderTopN", holderTopN);
        m.put("heavyScanEnabled", heavyScanEnabled);
        m.put("fontScale", fontScale);
        m.put("detailMode", detailMode);
        m.put("bscscanApiKey", bscscanApiKey);
        m.put("flowScanBlocks", flowScanBlocks);
        m.put("maxFlows", maxFlows);
        m.put("whaleAu", whaleAu);
        m.put("dexOutAu", dexOutAu);
        m.put("dailyOutAlertAu", dailyOutAlertAu);
        m.put("priceChangePct", priceChangePct);
        m.put("priceChangeWindowMin", priceChangeWindowMin);
        m.put("poolChangeAu", poolChangeAu);
        m.put("alertDexOut", alertDexOut);
        m.put("alertWhale", alertWhale);
        m.put("alertPrice", alertPrice);
        m.put("alertPoolChange", alertPoolChange);
        m.put("alertRoleChange", alertRoleChange);
        m.put("alertAddressActive", alertAddressActive);
        m.put("alertPaused", alertPaused);
        m.put("alertIcoPrice", alertIcoPrice);
        m.put("alertPoolDrift", alertPoolDrift);
        m.put("poolDriftPct", poolDriftPct);
        m.put("alertPriceEmergency", alertPriceEmergency);
        m.put("priceEmergencyPct", priceEmergencyPct);
        m.put("priceEmergencyWindowMin", priceEmergencyWindowMin);
        m.put("dailySnapshot", dailySnapshot);
        m.put("proUnlocked", proUnlocked);
        m.put("tokens", TokenPool.toMaps(tokens));
        // activeToken, ttsMinLevel and speakPriceWindowMin are written as long while other ints
        // stay Integer. readDouble accepts any Number, so both forms read back the same.
        m.put("activeToken", (long) activeToken);
        m.put("preset", preset);
        m.put("theme", theme);
        m.put("themeMigrated", themeMigrated);
        m.put("style", style);
        m.put("showMascot", showMascot);
        m.put("showLaunchCover", showLaunchCover);
        m.put("speakDefaultMigrated", speakDefaultMigrated);
        m.put("lang", lang);
        m.put("icoPriceChangePct", icoPriceChangePct);
        m.put("notifyEnabled", notifyEnabled);
        m.put("soundEnabled", soundEnabled);
        m.put("serviceEnabled", serviceEnabled);
        m.put("serviceDefaultMigrated", serviceDefaultMigrated);
        m.put("ttsEnabled", ttsEnabled);
        m.put("ttsRate", ttsRate);
        m.put("ttsVolume", ttsVolume);
        m.put("ttsMinLevel", (long) ttsMinLevel);
        m.put("ttsQuietEnabled", ttsQuietEnabled);
        m.put("ttsQuietFrom", ttsQuietFrom);
        m.put("ttsQuietTo", ttsQuietTo);
        m.put("speakPricePct", speakPricePct);
        m.put("speakPriceWindowMin", (long) speakPriceWindowMin);
        m.put("vibrateEnabled", vibrateEnabled);
        return m;
    }
}
