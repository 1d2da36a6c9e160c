/*
 * Stores a token monitor's data in a local SQLite database: price and reserve snapshots, transfer
 * flows, deduplicated alerts, per-day statistics, and a key-value table of JSON blobs. Every
 * per-token row is stamped with currentToken() on write and filtered by it on read, so switching
 * the monitored token switches which rows are visible. onOpen and onUpgrade both call createTables
 * and then migrateTokenColumns, which rebuilds older token-less tables and assigns their rows to
 * baseToken(). Failures in those steps are recorded in static volatile fields rather than thrown,
 * so callers read lastError or lastDeleteError to learn about them.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.core2.AlertBuilder;
import app.core2.ContractAddresses;
import app.core2.HexWordUtils;
import app.core2.HolderRanking;
import app.core2.Json;
import app.core2.MarketData;
import app.core2.MonitorSettings;
import app.core2.ReportUtils;
import app.core2.TokenPool;
import app.core2.TokenSnapshot;

import java.util.ArrayList;
import java.util.List;

public final class TokenDatabase extends SQLiteOpenHelper {
  private static final String DB = "au79.db";

  /** 最近一次建表或迁移时的错误 */
  public static volatile String lastError;
  /** 最近一次删除流水时的错误 */
  public static volatile String lastDeleteError;

  public TokenDatabase(Context context) {
    // The application context is passed so the helper does not hold on to an activity or service
    // context.
    super(context.getApplicationContext(), DB, null, 6);
  }

  /** 当前正在监控的代币（全部数据按它区分，互不串）。 */
  public static String currentToken() {
    // A null treasury address maps to the empty string, which is also the column default, so rows
    // are never written with a null token.
    String t = ContractAddresses.treasuryAddress;
    // The value is lowercased so that mixed-case and lowercase forms of one address select the
    // same rows.
    return t == null ? "" : t.toLowerCase();
  }

  /** 原代币地址——把旧数据划给它用。 */
  public static String baseToken() {
    // A default config is built on every call, and its token is lowercased the same way as
    // currentToken(), so migrated rows match later queries.
    return TokenPool.createDefault().token.toLowerCase();
  }

  @Override public void onCreate(SQLiteDatabase db) { createTables(db); }

  @Override public void onOpen(SQLiteDatabase db) {
    super.onOpen(db);
    // 每次打开都确保建表，并补齐按代币列
    try {
      createTables(db);
      migrateTokenColumns(db);
    } catch (RuntimeException e) {
      lastError = e.getMessage();
    }
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // SQLiteOpenHelper calls onUpgrade before onOpen, so these steps run first and onOpen's repeat
    // of them finds nothing left to do.
    createTables(db); // IF NOT EXISTS，安全
    // 给旧表补账面/供应列（已存在则忽略）
    try { db.execSQL("ALTER TABLE daily ADD COLUMN burned TEXT"); } catch (RuntimeException ignored) { }
    try { db.execSQL("ALTER TABLE daily ADD COLUMN supply TEXT"); } catch (RuntimeException ignored) { }
    // 给旧表补“按代币"列，并把老数据划给原代币，整套升级不丢数据。
    migrateTokenColumns(db);
    // 给旧 daily 补买卖账面列（已存在则忽略）
    for (String col : new String[]{"buy_count INTEGER DEFAULT 0", "sell_count INTEGER DEFAULT 0",
        "buy_au REAL DEFAULT 0", "sell_au REAL DEFAULT 0", "buy_usdt REAL DEFAULT 0", "sell_usdt REAL DEFAULT 0"}) {
      try { db.execSQL("ALTER TABLE daily ADD COLUMN " + col); } catch (RuntimeException ignored) { }
    }
  }

  /**
   * Every statement uses IF NOT EXISTS, so repeated calls do nothing once the tables exist; the
   * composite keys (token, ts), (token, day) and (token, akey) keep each token's rows apart.
   */
  public final void createTables(SQLiteDatabase db) {
    // 审计快照时间序列：每点一行
    db.execSQL("CREATE TABLE IF NOT EXISTS snapshot("
        + "token TEXT NOT NULL DEFAULT '', ts INTEGER, price REAL, reserve_au TEXT, reserve_usdt TEXT, stake TEXT, vanguard TEXT, treasury TEXT, "
        + "total_supply TEXT, burned TEXT, supply_pct REAL, payload TEXT, PRIMARY KEY(token, ts))");
    // 账户转账流水
    db.execSQL("CREATE TABLE IF NOT EXISTS flow(tx TEXT, block INTEGER, ts INTEGER, addr_from TEXT, addr_to TEXT,"
        + " amount TEXT, au REAL, kind TEXT, note TEXT, token TEXT NOT NULL DEFAULT '', PRIMARY KEY(tx, addr_from, addr_to, amount))");
    // 告警历史（akey 去重）
    db.execSQL("CREATE TABLE IF NOT EXISTS alert(id INTEGER PRIMARY KEY AUTOINCREMENT, token TEXT NOT NULL DEFAULT '',"
        + " ts INTEGER, level INTEGER, code TEXT, title TEXT, detail TEXT, tx TEXT, akey TEXT, UNIQUE(token, akey))");
    // 通用键值（配置 cfg、行情 market、持仓 holders、候选地址 candAddrs…）
    db.execSQL("CREATE TABLE IF NOT EXISTS kv(k TEXT PRIMARY KEY, v TEXT)");
    // 每日统计（每代币一日一行）
    db.execSQL("CREATE TABLE IF NOT EXISTS daily(token TEXT NOT NULL DEFAULT '', day INTEGER, ts INTEGER, stake TEXT, vanguard TEXT,"
        + " treasury TEXT, dex TEXT, reserve_usdt TEXT, price REAL, order_count INTEGER, total_staked TEXT,"
        + " burned TEXT, supply TEXT, buy_count INTEGER DEFAULT 0, sell_count INTEGER DEFAULT 0,"
        + " buy_au REAL DEFAULT 0, sell_au REAL DEFAULT 0, buy_usdt REAL DEFAULT 0, sell_usdt REAL DEFAULT 0,"
        + " PRIMARY KEY(token, day))");
  }

  /** 给旧版本留存的数据加上“按代币"列，并把老数据划给原代币。已加则不重复加。 */
  public final void migrateTokenColumns(SQLiteDatabase db) {
    // Rows from the old tables are tagged with this value, which is placed inside the SQL as a
    // literal.
    String base = baseToken();
    try {
      // SQLite cannot add a column to an existing primary key, so snapshot is renamed, recreated
      // with token in the key, copied, and the old table dropped.
      if (!hasColumn(db, "snapshot", "token")) {
        db.execSQL("ALTER TABLE snapshot RENAME TO _snapshot_old");
        db.execSQL("CREATE TABLE snapshot(token TEXT NOT NULL DEFAULT '', ts INTEGER, price REAL, reserve_au TEXT, reserve_usdt TEXT,"
            + " stake TEXT, vanguard TEXT, treasury TEXT, total_supply TEXT, burned TEXT, supply_pct REAL, payload TEXT,"
            + " PRIMARY KEY(token, ts))");
        db.execSQL("INSERT INTO snapshot(token, ts, price, reserve_au, reserve_usdt, stake, vanguard, treasury,"
            + " total_supply, burned, supply_pct, payload) SELECT '" + base + "', ts, price, reserve_au, reserve_usdt,"
            + " stake, vanguard, treasury, total_supply, burned, supply_pct, payload FROM _snapshot_old");
        db.execSQL("DROP TABLE _snapshot_old");
      }
      if (!hasColumn(db, "daily", "token")) {
        db.execSQL("ALTER TABLE daily RENAME TO _daily_old");
        db.execSQL("CREATE TABLE daily(token TEXT NOT NULL DEFAULT '', day INTEGER, ts INTEGER, stake TEXT, vanguard TEXT,"
            + " treasury TEXT, dex TEXT, reserve_usdt TEXT, price REAL, order_count INTEGER, total_staked TEXT,"
            + " burned TEXT, supply TEXT, buy_count INTEGER DEFAULT 0, sell_count INTEGER DEFAULT 0,"
            + " buy_au REAL DEFAULT 0, sell_au REAL DEFAULT 0, buy_usdt REAL DEFAULT 0, sell_usdt REAL DEFAULT 0,"
            + " PRIMARY KEY(token, day))");
        db.execSQL("INSERT INTO daily(token, day, ts, stake, vanguard, treasury, dex, reserve_usdt, price,"
            + " order_count, total_staked, burned, supply) SELECT '" + base + "', day, ts, stake, vanguard,"
            + " treasury, dex, reserve_usdt, price, order_count, total_staked, COALESCE(burned,'')," +
            " COALESCE(supply,'') FROM _daily_old");
        db.execSQL("DROP TABLE _daily_old");
      }
      if (!hasColumn(db, "alert", "token")) {
        // A leftover _alert_old from an earlier attempt that stopped partway is dropped first, so
        // the rename does not fail.
        db.execSQL("DROP TABLE IF EXISTS _alert_old");
        db.execSQL("ALTER TABLE alert RENAME TO _alert_old");
        db.execSQL("CREATE TABLE alert(id INTEGER PRIMARY KEY AUTOINCREMENT, token TEXT NOT NULL DEFAULT '', ts INTEGER,"
            + " level INTEGER, code TEXT, title TEXT, detail TEXT, tx TEXT, akey TEXT, UNIQUE(token, akey))");
        // id is not copied, so AUTOINCREMENT assigns new ids in the order the rows are read.
        db.execSQL("INSERT INTO alert(token, ts, level, code, title, detail, tx, akey) SELECT '" + base + "',"
            + " ts, level, code, title, detail, tx, akey FROM _alert_old");
        db.execSQL("DROP TABLE _alert_old");
      }
      // token is not part of flow's key, so a plain ADD COLUMN is enough here; existing rows get
      // '' and are then set to the base token.
      if (!hasColumn(db, "flow", "token")) {
        db.execSQL("ALTER TABLE flow ADD COLUMN token TEXT NOT NULL DEFAULT ''");
        db.execSQL("UPDATE flow SET token = '" + base + "' WHERE token = ''");
      }
    } catch (RuntimeException e) {
      lastError = e.getMessage();
    }
  }

  public static boolean hasColumn(SQLiteDatabase db, String table, String column) {
    Cursor c = null;
    try {
      c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
      int nameCol = c.getColumnIndex("name");
      if (nameCol < 0) return false;
      while (c.moveToNext()) {
        String n = c.getString(nameCol);
        if (n != null && n.equalsIgnoreCase(column)) return true;
      }
      return false;
    } catch (RuntimeException e) {
      return false;
    } finally {
      if (c != null) c.close();
    }
  }

  // ============ 通用 kv ============
  public void putKv(String key, String value) {
    ContentValues cv = new ContentValues();
    cv.put("k", key);
    cv.put("v", value);
    // CONFLICT_REPLACE makes this an upsert; the newest value for a key wins.
    getWritableDatabase().insertWithOnConflict("kv", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
  }

  public String getKv(String key) {
    Cursor c = getReadableDatabase().rawQuery("SELECT v FROM kv WHERE k = ?", new String[]{key});
    try {
      // Returns null when the key is absent, and the JSON loaders below treat that as "nothing
      // saved".
      return c.moveToFirst() ? c.getString(0) : null;
    } finally {
      c.close();
    }
  }

  public void putLongKv(String key, long value) { putKv(key, String.valueOf(value)); }

  /**
   * Both a missing key and a non-numeric value give the fallback; for example, "12x" returns
   * fallback.
   */
  public long getLongKv(String key, long fallback) {
    String s = getKv(key);
    if (s == null) return fallback;
    try {
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  // ============ 快照 snapshot ============
  public void saveSnapshot(TokenSnapshot snap) {
    if (snap == null) return;
    ContentValues cv = new ContentValues();
    cv.put("token", currentToken());
    cv.put("ts", snap.timestamp);
    cv.put("price", snap.price);
    cv.put("reserve_au", snap.reserveAu.toString());
    cv.put("reserve_usdt", snap.reserveUsdt.toString());
    cv.put("stake", snap.stakePoolAu.toString());
    cv.put("vanguard", snap.vanguardAu.toString());
    cv.put("treasury", snap.treasuryAu.toString());
    cv.put("total_supply", snap.totalSupply.toString());
    cv.put("burned", snap.burnedSupply.toString());
    cv.put("supply_pct", snap.burnedPercent);
    cv.put("payload", Json.toJson(snap.toMap()));
    // Only the columns above are used for price queries; loading rebuilds the whole snapshot from
    // payload.
    getWritableDatabase().insertWithOnConflict("snapshot", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
  }

  /** 当前代币最近一次保存的快照。 */
  public TokenSnapshot loadLatestSnapshot() {
    Cursor c = getReadableDatabase().rawQuery(
        "SELECT payload FROM snapshot WHERE token = ? ORDER BY ts DESC LIMIT 1", new String[]{currentToken()});
    try {
      if (!c.moveToFirst()) return null;
      String payload = c.getString(0);
      // A null payload or any parse failure gives null, the same result as having no row.
      return payload == null ? null : TokenSnapshot.parse(Json.asMap(Json.parse(payload)));
    } catch (RuntimeException e) {
      return null;
    } finally {
      c.close();
    }
  }

  // ============ 账户转账流水 flow ============
  public void saveFlows(List<TokenSnapshot.TransferFlow> flows) {
    if (flows == null || flows.isEmpty()) return;
    SQLiteDatabase db = getWritableDatabase();
    for (TokenSnapshot.TransferFlow f : flows) {
      ContentValues cv = new ContentValues();
      cv.put("token", currentToken());
      cv.put("tx", f.txHash == null ? "" : f.txHash);
      cv.put("block", f.block);
      cv.put("ts", f.time);
      cv.put("addr_from", f.from == null ? "" : f.from);
      cv.put("addr_to", f.to == null ? "" : f.to);
      cv.put("amount", f.amountWei == null ? "0" : f.amountWei.toString());
      cv.put("au", f.amountAu);
      cv.put("kind", f.kind == null ? "" : f.kind);
      cv.put("note", f.note == null ? "" : f.note);
      db.insertWithOnConflict("flow", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }
  }

  /**
   * There is no ORDER BY, so callers must not rely on the order of the returned list.
   */
  public List<TokenSnapshot.TransferFlow> loadFlowsSince(long sinceSec) {
    List<TokenSnapshot.TransferFlow> out = new ArrayList<>();
    Cursor c = getReadableDatabase().rawQuery(
        "SELECT tx, block, ts, addr_from, addr_to, amount, au, kind, note FROM flow WHERE token = ?"
            + " AND ts >= " + sinceSec, new String[]{currentToken()});
    try {
      while (c.moveToNext()) out.add(readFlow(c));
    } finally {
      c.close();
    }
    return out;
  }

  /** 某一时间段 [startSec, endExSec) 的流水（旧→新）。 */
  public List<TokenSnapshot.TransferFlow> loadFlowRange(long startSec, long endExSec, int limit) {
    List<TokenSnapshot.TransferFlow> out = new ArrayList<>();
    Cursor c = getReadableDatabase().rawQuery(
        "SELECT tx, block, ts, addr_from, addr_to, amount, au, kind, note FROM flow WHERE token = ?"
            + " AND ts >= " + startSec + " AND ts < " + endExSec
            + " ORDER BY ts ASC LIMIT " + Math.max(1, limit), new String[]{currentToken()});
    try {
      while (c.moveToNext()) out.add(readFlow(c));
    } finally { c.close(); }
    return out;
  }

  /** 删除当前代币截止时间之前的流水；出错时记下错误并返回 -1。 */
  public int deleteFlowsBefore(long nowMs) {
    // The cutoff is the smaller of the two ReportUtils results, the start of the local window in
    // seconds, and only flows strictly older than it are deleted.
    long dayBefore = Math.min(ReportUtils.rangeStart(nowMs), ReportUtils.unixSeconds(nowMs));
    try {
      return getWritableDatabase().delete("flow",
          "token = ? AND ts < ?",
          new String[]{currentToken(), String.valueOf(dayBefore)});
    } catch (RuntimeException e) {
      String detail = e.getClass().getSimpleName() + ": " + e.getMessage();
      lastDeleteError = detail;
      return -1;
    }
  }

  /**
   * Column indexes assume the SELECT order tx, block, ts, addr_from, addr_to, amount, au, kind,
   * note used by both flow queries; changing either side breaks the other.
   */
  public final TokenSnapshot.TransferFlow readFlow(Cursor c) {
    TokenSnapshot.TransferFlow f = new TokenSnapshot.TransferFlow();
    f.txHash = c.getString(0);
    f.block = c.getLong(1);
    f.time = c.getLong(2);
    f.from = c.getString(3);
    f.to = c.getString(4);
    String amt = c.getString(5);
    try {
      // 空值按 0 处理；无法解析的金额也按 0 处理，并把该流水标记为不可信。
      f.amountWei = (amt == null || amt.isEmpty()) ? java.math.BigInteger.ZERO : new java.math.BigInteger(amt);
    } catch (NumberFormatException ex) {
      f.amountWei = java.math.BigInteger.ZERO;
      f.amountOk = false;
    }
    f.amountAu = c.getDouble(6);
    f.kind = c.getString(7);
    // A null note becomes "", matching how saveFlows writes it.
    f.note = c.getString(8) == null ? "" : c.getString(8);
    return f;
  }

  /** 保留最近 keep 个快照（控制体积），其余裁掉。 */
  public void pruneSnapshots(int keep) {
    // The subquery keeps the newest keep timestamps for the current token; keep=0 is raised to 1,
    // so the latest snapshot is always kept.
    getWritableDatabase().execSQL("DELETE FROM snapshot WHERE token = ?"
        + " AND ts NOT IN (SELECT ts FROM snapshot WHERE token = ?"
        + " ORDER BY ts DESC LIMIT "
        + Math.max(1, keep) + ")", new Object[]{currentToken(), currentToken()});
  }

  /** 时序：拉指定时间之后当前代币的 (ts,price) 点。 */
  public List<double[]> loadPricePoints(long sinceSec) {
    List<double[]> out = new ArrayList<>();
    Cursor c = getReadableDatabase().rawQuery(
        "SELECT ts, price FROM snapshot WHERE token = ?"
        + " AND ts >= ? AND price > 0 ORDER BY ts ASC",
        new String[]{currentToken(), String.valueOf(sinceSec)});
    try {
      while (c.moveToNext()) out.add(new double[]{c.getLong(0), c.getDouble(1)});
    } finally {
      c.close();
    }
    return out;
  }

  // ============ 告警历史 ============
  public void saveAlerts(List<AlertBuilder.Alert> alerts) {
    if (alerts == null || alerts.isEmpty()) return;
    SQLiteDatabase db = getWritableDatabase();
    for (AlertBuilder.Alert a : alerts) {
      ContentValues cv = new ContentValues();
      cv.put("token", currentToken());
      cv.put("ts", a.createdAt);
      cv.put("level", a.level);
      cv.put("code", a.kind);
      cv.put("title", a.title);
      cv.put("detail", a.body);
      cv.put("tx", a.link);
      cv.put("akey", a.dedupeKey);
      db.insertWithOnConflict("alert", null, cv, SQLiteDatabase.CONFLICT_IGNORE); // 靠 akey 去重（同键只存首次）
    }
  }

  /** 读取当前代币已存的告警键。 */
  public java.util.Set<String> loadAlertKeys() {
    java.util.Set<String> out = new java.util.HashSet<>();
    Cursor c = getReadableDatabase().rawQuery(
        "SELECT akey FROM alert WHERE token = ? AND akey IS NOT NULL", new String[]{currentToken()});
    try {
      while (c.moveToNext()) out.add(c.getString(0));
    } finally {
      c.close();
    }
    return out;
  }

  /** 某时刻（≤ts）最近一条快照。 */
  public TokenSnapshot loadSnapshotAt(long tsSec) {
    Cursor c = getReadableDatabase().rawQuery(
        "SELECT payload FROM snapshot WHERE token = ?"
        + " AND ts <= ? ORDER BY ts DESC LIMIT 1", new String[]{currentToken(), String.valueOf(tsSec)});
    try {
      if (!c.moveToFirst()) return null;
      String payload = c.getString(0);
      return payload == null ? null : TokenSnapshot.parse(Json.asMap(Json.parse(payload)));
    } catch (RuntimeException e) {
      return null;
    } finally {
      c.close();
    }
  }

  /** 某点之后的告警条数。 */
  public int countUnreadSince(long tsSec) {
    Cursor c = getReadableDatabase().rawQuery(
        "SELECT COUNT(*) FROM alert WHERE token = ? AND ts > ?",
        new String[]{currentToken(), String.valueOf(tsSec)});
    try {
      return c.moveToFirst() ? c.getInt(0) : 0;
    } finally {
      c.close();
    }
  }

  /** 清空当前代币的告警历史。 */
  public void clearAlerts() {
    getWritableDatabase().execSQL("DELETE FROM alert WHERE token = ?", new Object[]{currentToken()});
  }

  // ============ 配置 / 行情 / 持仓 / 候选地址 ============
  public MonitorSettings loadConfig() {
    // A missing, unparsable or invalid stored config gives the default settings.
    String json = getKv("cfg");
    if (json == null) return MonitorSettings.defaultSettings();
    try {
      MonitorSettings config = MonitorSettings.fromMap(Json.asMap(Json.parse(json)));
      // An empty watchlist is refilled from the defaults, so a loaded config never has an empty
      // watchlist.
      if (config.watchlist.isEmpty()) config.watchlist.addAll(MonitorSettings.defaultSettings().watchlist);
      return config;
    } catch (RuntimeException e) {
      return MonitorSettings.defaultSettings();
    }
  }

  public void saveConfig(MonitorSettings config) {
    putKv("cfg", Json.toJson(config.toMap()));
  }

  public void saveMarket(MarketData.MarketSnapshot m) {
    if (m == null) return;
    putKv("market", Json.toJson(MarketData.snapshotToMap(m)));
    // The save time is stored in milliseconds under marketAt, separate from the market data
    // itself.
    putLongKv("marketAt", System.currentTimeMillis());
  }

  public MarketData.MarketSnapshot loadMarket() {
    String s = getKv("market");
    if (s == null) return null;
    try {
      return MarketData.snapshotFromMap(Json.asMap(Json.parse(s)));
    } catch (RuntimeException e) {
      return null;
    }
  }

  public void saveHolderSnapshot(HolderRanking.Snapshot h) {
    if (h == null) return;
    putKv("holders", Json.toJson(HolderRanking.snapshotToMap(h)));
    // As with market data, the time is recorded in milliseconds under holdersAt.
    putLongKv("holdersAt", System.currentTimeMillis());
  }

  public HolderRanking.Snapshot loadHolders() {
    String s = getKv("holders");
    if (s == null) return null;
    try {
      return HolderRanking.snapshotFromMap(Json.asMap(Json.parse(s)));
    } catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * Addresses are saved as given; loadCandidateAddrs filters them when they are read back.
   */
  public void saveCandAddrs(java.util.Collection<String> addrs) {
    java.util.List<Object> list = new java.util.ArrayList<>();
    list.addAll(addrs);
    putKv("candAddrs", Json.toJson(list));
  }

  public java.util.List<String> loadCandidateAddrs() {
    java.util.List<String> out = new java.util.ArrayList<>();
    String s = getKv("candAddrs");
    if (s == null) return out;
    try {
      java.util.List<Object> list = Json.asList(Json.parse(s));
      if (list == null) return out;
      for (int i = 0; i < list.size(); i++) {
        String addr = Json.asString(list.get(i));
        // Entries that do not come back as an EVM address string are dropped, so corrupted items
        // are skipped one at a time.
        if (addr != null && HexWordUtils.isEvmAddress(addr)) out.add(addr);
      }
    } catch (RuntimeException ignored) { /* 损坏时按空处理 */ }
    return out;
  }

  /** 读取解锁增量缓存：每项 4 个 long，不足 4 项的行跳过。 */
  public java.util.List<long[]> loadUnlockIncrements() {
    java.util.List<long[]> out = new java.util.ArrayList<>();
    String s = getKv("unlockIncrements");
    if (s == null) return out;
    try {
      java.util.List<Object> list = Json.asList(Json.parse(s));
      if (list == null) return out;
      for (int i = 0; i < list.size(); i++) {
        java.util.List<Object> row = Json.asList(list.get(i));
        // A row longer than four uses only its first four values; for example, [1,2,3,4,5] gives
        // {1,2,3,4}, and a row of three is skipped.
        if (row == null || row.size() < 4) continue;
        long[] g = new long[4];
        // A non-number element throws here; the catch returns the rows collected before that
        // point.
        for (int j = 0; j < 4; j++) g[j] = ((Number) row.get(j)).longValue();
        out.add(g);
      }
    } catch (RuntimeException ignored) { /* 损坏按空处理 */ }
    return out;
  }

  /** 最近 limit 条告警（{ts,level,title,detail,tx} 串数组）。 */
  public java.util.List<String[]> loadRecentAlerts(int limit) {
    java.util.List<String[]> out = new java.util.ArrayList<>();
    Cursor c = getReadableDatabase().rawQuery(
        "SELECT ts, level, title, detail, tx FROM alert WHERE token = ?"
        + " ORDER BY ts DESC LIMIT " + Math.max(1, limit), new String[]{currentToken()});
    try {
      while (c.moveToNext()) {
        out.add(new String[]{String.valueOf(c.getLong(0)), String.valueOf(c.getInt(1)),
            c.getString(2), c.getString(3), c.getString(4)});
      }
    } finally {
      c.close();
    }
    return out;
  }
}
