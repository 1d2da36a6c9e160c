/*
 * Turns one polling round into a list of alerts by comparing the latest TokenSnapshot with two
 * baselines: the previous round (prev) and an older emergency baseline. collectAlerts runs a fixed
 * sequence of checks, each gated by its MonitorSettings switch and by the snapshot's read-ok
 * flags, and appends Alert objects. It then drops any alert whose dedupeKey is already in the
 * caller's firedKeys set, adding new keys as it goes. The caller therefore owns two pieces of
 * state that carry over between rounds: firedKeys and the DexOutStats accumulator. The static
 * helpers below build titles, bodies and address labels, and they compare addresses as lowercase
 * strings throughout.
 */
package app.core2;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 告警判定：把最新快照与基线快照比较，产出本轮应触发的告警（按 dedupeKey 去重）。
 * level: 0=信息 1=普通 2=紧急。
 */
public abstract class AlertBuilder {

    /**
     * One alert ready to show; dedupeKey decides whether it is suppressed as already fired, and
     * level is 0, 1 or 2 as noted on the field.
     */
    public static final class Alert {
        public int level;          // 0=信息 1=普通 2=紧急
        public String kind;        // WHALE / DEX_OUT / ROLE / PAUSED / PRICE_EMERG / POOL 等
        public String title;
        public String body;
        public String link;        // 关联交易哈希，可为 null
        public String dedupeKey;
        public long createdAt;

        public Alert(int level, String kind, String title, String body, String link, String dedupeKey) {
            this.level = level; this.kind = kind; this.title = title; this.body = body;
            this.link = link; this.dedupeKey = dedupeKey;
            // The timestamp is taken when the alert is built, not from the snapshot, so it
            // reflects when the check ran.
            this.createdAt = System.currentTimeMillis();
        }
    }

    // ---------------- 顶层入口：把最新快照与基线快照比较，产出本轮应触发的告警列表 ----------------

    public static List collectAlerts(MonitorSettings s, TokenSnapshot cur, TokenSnapshot prev,
                                     TokenSnapshot emergencyBase, Set firedKeys,
                                     DexOutStats dexOut) {
        // Raw list in the order the checks run; deduplication only happens at the end.
        List alerts = new ArrayList();

        // 本轮采集失败：只报一条 SCAN_FAILED，不做任何比较
        if (cur.scanFailed || !cur.isChainSynced()) {
            // Keys by whole minute of the snapshot time, e.g. timestamp 120000 gives
            // "SCAN_FAILED|2", so repeated triggers within one minute collapse into one alert.
            String k = "SCAN_FAILED|" + cur.timestamp / 60000L;
            alerts.add(new Alert(1, "SCAN_FAILED", "本轮采集失败",
                    "连不上任何节点，本轮没有取到链上数据 —— 所有数值不可信。\n本次不会产生任何「池子变动 / 价格变动」类警报，以免拿 0 和上一轮真实值比出「-100%」这种假警报。\n请检查网络后下拉刷新。",
                    null, k));
            // Returning here skips every later check, including the firedKeys filter, so this
            // alert is never suppressed by earlier keys.
            return alerts;
        }

        // 主池单边转出当日累计：首次达到阈值时当日只报一条
        if (s.alertDexOut && cur.flows != null) {
            // A null accumulator is replaced by a fresh one that lives only for this call, so its
            // dirty flag cannot carry into the next round; once-per-day reporting needs
            // the caller to pass the same instance each time.
            if (dexOut == null) dexOut = new DexOutStats();
            // The day is reset before this round's flows are added, so records go into the day
            // that matches the snapshot time (or the current time if the snapshot has none).
            dexOut.resetForDay(cur.timestamp > 0 ? cur.timestamp : System.currentTimeMillis());
            dexOut.addRecords(cur.flows);
            // dirty is set before the alert is built, which makes the daily alert fire at
            // most once per accumulator per day. The key also carries dayStart, so firedKeys
            // blocks a repeat for the same day.
            if (dexOut.reachesTarget(s.dailyOutAlertAu) && !dexOut.dirty) {
                dexOut.dirty = true;
                String topTx = findLargestTxHash(dexOut.getMatched());
                alerts.add(new Alert(1, "DEX_OUT", buildDexOutTitle(dexOut),
                        buildDailySummary(s, dexOut), topTx, "DEX_OUT|DAY|" + dexOut.dayStart));
            }
        }

        // WHALE
        if (s.alertWhale && cur.flows != null) {
            for (TokenSnapshot.TransferFlow f : (List<TokenSnapshot.TransferFlow>) cur.flows) {
                // DEX_OUT flows are left out because the daily accumulator above already covers
                // them; the check uses >=, so an amount exactly equal to whaleAu counts.
                if (f.amountAu >= s.whaleAu && !"DEX_OUT".equals(f.kind)) {
                    String title = "大额转账 " + formatAmount(f.amountAu) + " AU";
                    String body = HexWordUtils.abbreviateAddress(f.from) + " → " + HexWordUtils.abbreviateAddress(f.to) + "  " + f.note;
                    // One key per transaction hash, so the same transfer seen in later rounds is
                    // not reported again while the key stays in firedKeys.
                    alerts.add(new Alert(1, "WHALE", title, body, f.txHash, "WHALE|" + f.txHash));
                }
            }
        }

        // WATCH：监控地址的转入 / 转出 / 买入 / 卖出，按该地址各自的开关决定是否报
        if (s.alertAddressActive && cur.flows != null) {
            for (TokenSnapshot.TransferFlow f : (List<TokenSnapshot.TransferFlow>) cur.flows) {
                MonitorSettings.WatchEntry watch;
                boolean isOutgoing;
                String eventType;
                // The sender is checked first, so a transfer between two watched addresses is only
                // reported as outgoing for the sender's entry.
                if ((watch = s.findWatchEntry(f.from)) != null) {
                    isOutgoing = true;
                    // From the watched side, sending into the pool (DEX_IN) is a sell and
                    // receiving from it (DEX_OUT) is a buy; any other type is a plain transfer.
                    eventType = "DEX_IN".equals(f.kind) ? "卖出" : "转出";
                } else if ((watch = s.findWatchEntry(f.to)) != null) {
                    isOutgoing = false;
                    eventType = "DEX_OUT".equals(f.kind) ? "买入" : "转入";
                } else {
                    continue;
                }
                // Each of the four event types maps to its own per-address switch, e.g. an
                // outgoing DEX_IN flow reads wSell.
                boolean enabled = isOutgoing
                        ? ("转出".equals(eventType) ? watch.wOut : watch.wSell)
                        : ("转入".equals(eventType) ? watch.wIn : watch.wBuy);
                if (!enabled) continue;
                String note = (watch.note != null && !watch.note.isEmpty()) ? "\n备注：" + watch.note : "";
                String title = "监控地址" + eventType + "：" + orUnnamedAddress(watch.label);
                String body = eventType + " " + formatAmount(f.amountAu) + " AU  " +
                        HexWordUtils.abbreviateAddress(f.from) + " → " + HexWordUtils.abbreviateAddress(f.to) + note;
                // Shares the transaction-hash key style with WHALE but uses a different prefix, so
                // one transfer can raise both a WHALE and a WATCH alert.
                alerts.add(new Alert(1, "WATCH", title, body, f.txHash, "WATCH|" + f.txHash));
            }
        }

        // 主池流动性注入 / 移除
        if (cur.flows != null) {
            for (TokenSnapshot.TransferFlow f : (List<TokenSnapshot.TransferFlow>) cur.flows) {
                // Only LIQ_ADD and LIQ_REMOVE flows pass; this block has no settings switch, so it
                // runs whenever flows are present.
                boolean add = "LIQ_ADD".equals(f.kind);
                if (!add && !"LIQ_REMOVE".equals(f.kind)) continue;
                // usdtAmount is scaled by 18 decimals for display; without usdtKnown the text says
                // the amount is missing instead of showing 0.
                String usdt = f.usdtKnown ? String.format(Locale.CHINA, "%,.2f USDT", HexWordUtils.toScaledDouble(f.usdtAmount, 18))
                        : "USDT 金额未获取";
                // Removal is urgent (2), adding is normal (1).
                int liqLevel = add ? 1 : 2;
                String liqKind = add ? "LIQ_ADD" : "LIQ_REMOVE";
                String title = add ? "💧 主池注入流动性" : "🚨 主池流动性被移除";
                String body = String.format(Locale.CHINA,
                        "本次 %s %s + %,.2f AU\n区块 %d\n\n%s",
                        add ? "注入" : "移除", usdt, f.amountAu, f.block,
                        add ? "流动性增加会显著提高主池对大额卖出的承接能力，「解锁卖出流入」的冲击估算基准随之变化 —— 建议重新看一遍解锁预测。"
                            : "流动性被抽走会削弱主池承接能力，同样的解锁量会造成更大跌幅。");
                // The key includes the flow type, so an add and a remove in the same transaction
                // stay separate.
                alerts.add(new Alert(liqLevel, liqKind, title, body, f.txHash, "LIQ|" + f.kind + "|" + f.txHash));
            }
        }

        // ROLE：授予 / 撤销事件，格式为 "GRANT|地址|交易"
        if (s.alertRoleChange && cur.errors != null) {
            for (String ev : (List<String>) cur.errors) {
                // Each entry is expected as "TYPE|address|tx"; entries with fewer than three
                // fields are skipped, and any first field other than GRANT is treated as a revoke.
                String[] parts = ev.split("\\|");
                if (parts.length < 3) continue;
                boolean granted = "GRANT".equals(parts[0]);
                String title = granted ? "⚠ OPERATOR_ROLE 被授予" : "OPERATOR_ROLE 已撤销";
                String body = (granted ? "新增抽币权限持有者 " : "移除抽币权限持有者 ") + parts[1] +
                        "\n该角色可调用 transferFromDEX 直接从主池抽走 79AU。";
                // The key carries all three fields, so each grant or revoke event fires once.
                alerts.add(new Alert(2, "ROLE", title, body, parts[2], "ROLE|" + parts[0] + "|" + parts[1] + "|" + parts[2]));
            }
        }
        // ROLE_STATE：已知地址当前是否持有 OPERATOR_ROLE；权限未取全时跳过
        if (s.alertRoleChange && cur.roleReadOk) {
            addRoleAlert(alerts, cur.hotWalletIsOperator, "0x019bd8ed017d11af0eb24d28dcdd0f9930c85ca3", "被盗运营热钱包");
            addRoleAlert(alerts, cur.deployerIsOperator, "0xe45c0199a65f55ce2efbb865025a52b3c75440bc", "部署者 deployer");
            addRoleAlert(alerts, cur.newWalletIsOperator, "0x205b99cbc8d0d756e68d70c67da0ef156c63dd07", "当前 operator");
            addRoleAlert(alerts, cur.multisigIsOperator, "0xca8a228066fa810a593010a166ebac758b2af2df", "团队多签");
            addRoleAlert(alerts, cur.whitelistAIsOperator, "0xDA8745fbc0E74d75CCD19493949Db86903932fd7", "白名单钱包 A");
            addRoleAlert(alerts, cur.whitelistBIsOperator, "0x7772C40c9d3e58f31bdB6a480d03b33DdFAD8777", "白名单钱包 B");
        }

        // PAUSED：本轮读到已暂停，且上一轮基线不是暂停状态
        if (s.alertPaused && cur.pausedReadOk && cur.paused && (prev == null || !prev.paused)) {
            String k = "PAUSED|" + cur.bscBlock;
            alerts.add(new Alert(2, "PAUSED", "⚠ 79AU 合约已被 pause()",
                    "代币暂停后所有转账将失败（用户无法卖出 / 提现）。", null, k));
        }

        // PRICE_EMERG：与约 N 分钟前的基线比较的短窗口急速异动；任一价格 ≤0 不报
        if (s.alertPriceEmergency && emergencyBase != null) {
            double basePrice = emergencyBase.price;
            // A zero or negative price on either side skips the check, which also avoids dividing
            // by a zero base.
            if (basePrice > 0 && cur.price > 0) {
                double devPct = (cur.price - basePrice) / basePrice * 100.0;
                if (Math.abs(devPct) >= s.priceEmergencyPct) {
                    String dir = devPct > 0 ? "急涨" : "急跌";
                    // Severity bucket for the key: whole multiples of the threshold, with the
                    // threshold floored at 0.1. E.g. threshold 5 and a move of -12.3% give level
                    // 2, so the key is "PRICE_EMERG|急跌|2", and the alert fires again only when the
                    // move reaches a new multiple.
                    int level = (int) (Math.abs(devPct) / Math.max(0.1, s.priceEmergencyPct));
                    String title = String.format("🚨 价格%s %.2f%%", dir, Math.abs(devPct));
                    String body = String.format(
                            "主池价格在约 %d 分钟内 %.4f → %.4f USDT/AU（%+.2f%%）。\n阈值 %.1f%%，可在设置里调整或关闭。",
                            s.priceEmergencyWindowMin, emergencyBase.price, cur.price, devPct, s.priceEmergencyPct);
                    alerts.add(new Alert(2, "PRICE_EMERG", title, body, null, "PRICE_EMERG|" + dir + "|" + level));
                }
            }
        }

        // POOL_DRIFT：各池余额相对基线快照的百分比偏差超阈值；未取到的项不比较
        if (s.alertPoolDrift && prev != null) {
            // Each pool is passed with its own read-ok flag; both main-pool reserves share
            // reserveReadOk.
            addPoolDriftAlert(alerts, cur, prev, "质押池", "AU", prev.stakePoolAu, cur.stakePoolAu, s.poolDriftPct, cur.stakeReadOk);
            addPoolDriftAlert(alerts, cur, prev, "先锋池", "AU", prev.vanguardAu, cur.vanguardAu, s.poolDriftPct, cur.vanguardReadOk);
            addPoolDriftAlert(alerts, cur, prev, "国库池", "AU", prev.treasuryAu, cur.treasuryAu, s.poolDriftPct, cur.treasuryReadOk);
            addPoolDriftAlert(alerts, cur, prev, "主池 79AU", "AU", prev.reserveAu, cur.reserveAu, s.poolDriftPct, cur.reserveReadOk);
            addPoolDriftAlert(alerts, cur, prev, "主池 USDT", "USDT", prev.reserveUsdt, cur.reserveUsdt, s.poolDriftPct, cur.reserveReadOk);
        }

        // DATA_INCOMPLETE —— 本轮有取数失败项，告警但不下结论。dedupeKey 按 50 区块分桶。
        if (cur.hasPendingFlows()) {
            // Lists the names of the failed items joined with 、; n++ > 0 leaves out the separator
            // before the first one.
            StringBuilder failed = new StringBuilder();
            int n = 0;
            for (String name : (List<String>) cur.pendingFlows) {
                if (n++ > 0) failed.append('、');
                failed.append(name);
            }
            String bodyMsg = "失败的项：" + failed + "\n\n" +
                    "这些项本轮不参与任何告警判定（拿 0 去比会报出「池子被抽干」这种假警报）。";
            // Buckets by 50 blocks, e.g. block 12345 gives bucket 246, so ongoing failures report
            // again roughly once per bucket, not every round.
            String incKey = "DATA_INCOMPLETE|" + (cur.bscBlock / 50L);
            alerts.add(new Alert(0, "DATA_INCOMPLETE", "ℹ 本轮有 " + cur.pendingFlows.size() + " 项链上读取异常",
                    bodyMsg, null, incKey));
        }

        // ROLE_INCOMPLETE —— 抽币权限本轮没取全，不下持有与否的结论
        if (!cur.roleReadOk) {
            // Same 50-block bucketing as DATA_INCOMPLETE. This block runs even when
            // alertRoleChange is off.
            String k = "ROLE_INCOMPLETE|" + (cur.bscBlock / 50L);
            alerts.add(new Alert(1, "ROLE_INCOMPLETE", "ℹ 抽币权限本轮未取全",
                    "6 个地址的抽币权限这一轮没有全部取到，本轮不给出「谁持有 / 谁不持有」的结论。",
                    null, k));
        }

        // PRICE - 依赖上一轮基线
        if (s.alertPrice && prev != null && prev.price > 0 && cur.price > 0) {
            double pct = (cur.price - prev.price) / prev.price * 100.0;
            if (Math.abs(pct) >= s.priceChangePct) {
                String dir = pct > 0 ? "UP" : "DOWN";
                // Whole multiples of the threshold. E.g. a change of +7.5% with a 3% threshold
                // gives bucket 2 and key "PRICE|UP2", so the next firing needs a bigger move or
                // the opposite direction.
                int bucket = (int) (Math.abs(pct) / s.priceChangePct);
                String title = String.format("价格 %s %.2f%%", pct > 0 ? "上涨" : "下跌", Math.abs(pct));
                String body = String.format("池内价格 %.4f → %.4f USDT/AU（对比约 %d 分钟前）",
                        prev.price, cur.price, s.priceChangeWindowMin);
                alerts.add(new Alert(1, "PRICE", title, body, null, "PRICE|" + dir + bucket));
            }
        }

        // POOL
        if (s.alertPoolChange && prev != null) {
            // Absolute-amount check in AU, separate from the percentage drift check above; the
            // main pool is not included here.
            addPoolChangeAlert(alerts, "质押池", prev.stakePoolAu, cur.stakePoolAu, s.poolChangeAu, cur.stakeReadOk);
            addPoolChangeAlert(alerts, "先锋池", prev.vanguardAu, cur.vanguardAu, s.poolChangeAu, cur.vanguardReadOk);
            addPoolChangeAlert(alerts, "国库池", prev.treasuryAu, cur.treasuryAu, s.poolChangeAu, cur.treasuryReadOk);
        }

        // ICO
        if (s.alertIcoPrice && prev != null && prev.icoPriceValue > 0 && cur.icoPriceValue > 0) {
            double pct = (cur.icoPriceValue - prev.icoPriceValue) / prev.icoPriceValue * 100.0;
            if (Math.abs(pct) >= s.icoPriceChangePct) {
                String title = String.format("ICO 报价变动 %+.2f%%", pct);
                String body = String.format("%.4f → %.4f USDT/AU", prev.icoPriceValue, cur.icoPriceValue);
                // The key truncates the percent toward zero, e.g. 3.7 and -3.7 give "ICO|3" and
                // "ICO|-3", so moves inside the same whole percent are reported once.
                alerts.add(new Alert(0, "ICO", title, body, null, "ICO|" + (int) pct));
            }
        }

        // OPERATOR - 先锋池 operator 变更
        if (s.alertRoleChange && prev != null && prev.vanguardOperator != null && cur.vanguardOperator != null
                && !prev.vanguardOperator.equalsIgnoreCase(cur.vanguardOperator)) {
            String body = prev.vanguardOperator + " → " + cur.vanguardOperator +
                    "\noperator 是先锋池里可以动用户资金的角色。";
            alerts.add(new Alert(2, "OPERATOR", "⚠ 先锋池 operator 变更", body, null, "OPERATOR|" + cur.vanguardOperator));
        }

        // 去重（按 dedupeKey）
        List filtered = new ArrayList();
        for (Alert a : (List<Alert>) alerts) {
            // A null firedKeys turns deduplication off. Otherwise each key is recorded as it
            // passes, which also drops duplicate keys within this same round and leaves the
            // caller's set holding every key that was returned.
            if (firedKeys != null && firedKeys.contains(a.dedupeKey)) continue;
            filtered.add(a);
            if (firedKeys != null) firedKeys.add(a.dedupeKey);
        }
        return filtered;
    }

    // ---------------- 内部辅助：单条告警的文案拼装 ----------------

    /** 地址持有 OPERATOR_ROLE 时加一条紧急告警。 */
    public static void addRoleAlert(List alerts, boolean isOperator, String addr, String label) {
        // Only holders produce an alert; a non-holder adds nothing here.
        if (!isOperator) return;
        // The key lowercases the address, so differently cased spellings of one address share one
        // key.
        alerts.add(new Alert(2, "ROLE_STATE", "⚠ " + label + " 持有抽币权限",
                addr + " 对 79AU 代币合约持有 OPERATOR_ROLE。\n该角色可调用 transferFromDEX() 直接从 PancakeSwap 主池抽走 79AU，无需等量 USDT 进入即可抬高池内报价 —— 这正是 2026-10-07 事件的手法。",
                null, "ROLE_STATE|" + addr.toLowerCase()));
    }

    /** 当日累计告警的正文：累计量、最大几笔、主要去向与口径说明。 */
    public static String buildDailySummary(MonitorSettings s, DexOutStats stats) {
        // Builds the body step by step: day total against the threshold, count breakdown, up to
        // five largest transfers, the top destinations, the unconfirmed outflows that were left
        // out, then a fixed note about coverage and the threshold basis.
        StringBuilder sb = new StringBuilder();
        sb.append("当日累计 ").append(formatAmount(stats.totalValue)).append(" AU");
        sb.append("，已达到阈值 ").append(formatAmount(s.dailyOutAlertAu)).append(" AU");
        sb.append("（本日只报这一条，不再逐笔）。\n");
        sb.append("共 ").append(stats.matchCount).append(" 笔单边转出 / 回流");
        // The breakdown between returns and transfers elsewhere is shown only when at least one
        // transferFromDEX record exists.
        if (stats.getExtraCount() > 0) {
            sb.append("（其中回流 先锋池 ").append(stats.countFlagged());
            sb.append(" 笔、transferFromDEX 转去别处 ").append(stats.getExtraCount()).append(" 笔）");
        }
        sb.append("：");
        for (TokenSnapshot.TransferFlow f : (List<TokenSnapshot.TransferFlow>) topFiveTransfers(stats.getMatched())) {
            sb.append("\n· ").append(formatAmount(f.amountAu)).append(" AU  ");
            sb.append(labelAddress(f.from)).append(" → ").append(labelAddress(f.to));
            String dest = describeDestination(f);
            if (dest != null && !dest.isEmpty()) {
                sb.append("（").append(dest).append("）");
            }
        }
        // Counts the rest from matchCount, not from the size of the matched list that was
        // printed.
        if (stats.matchCount > 5) {
            sb.append("\n…… 其余 ").append(stats.matchCount - 5).append(" 笔已计入累计，未逐条列出");
        }
        sb.append("\n\n去向：").append(summarizeDestinations(stats.getMatched()));
        if (stats.otherCount > 0) {
            sb.append("\n⚠ 另有 ").append(stats.otherCount).append(" 笔主池转出（合计 ");
            sb.append(formatAmount(stats.otherValue)).append(" AU）去向未确认（标注不是回流 / transferFromDEX）");
            sb.append("，未计入上面的累计。");
        }
        return sb.append("\n⚠ 累计只含本地/服务端实际采到的流水：停机或漏采期间的转出补不回来，")
                .append("真实值可能更高。\n")
                .append("阈值口径：用户 2026-10-15 ——「每日正常约 8 万 AU，低于 10 万不告警，预留 25% 空间」，")
                .append("按 UTC+8 自然日累计，可在设置里调整。")
                .toString();
    }

    /** 当日累计告警的标题，按回流笔数区分类型。 */
    public static String buildDexOutTitle(DexOutStats stats) {
        // Uses FormatUtils.formatAmount, unlike the body, which uses this class's formatAmount.
        String total = FormatUtils.formatAmount(stats.totalValue);
        if (stats.matchCount == 0) {
            return "主池单边转出 · 当日累计 " + total;
        }
        int returned = stats.countFlagged();
        // Chooses the wording by how many records went back: all returned, none returned, or a
        // mix. E.g. 4 records with 4 returned gives the return-only title.
        if (returned == stats.matchCount) {
            return "回流 先锋池 · 当日累计 " + total;
        }
        if (returned == 0) {
            return "⚠ 主池单边转出（transferFromDEX） · 当日累计 " + total;
        }
        return "主池单边转出 / 回流 · 当日累计 " + total;
    }

    /** 按收款地址汇总笔数与金额，列金额最大的 3 个去向。 */
    public static String summarizeDestinations(List records) {
        // Groups by lowercased recipient using three parallel lists indexed alike; a null
        // recipient becomes the key "", which labelAddress later shows as unknown.
        StringBuilder sb = new StringBuilder();
        List keys = new ArrayList();
        List counts = new ArrayList();
        List totals = new ArrayList();
        for (TokenSnapshot.TransferFlow f : (List<TokenSnapshot.TransferFlow>) records) {
            String key = normalizeAddress(f.to) == null ? "" : normalizeAddress(f.to);
            int idx = keys.indexOf(key);
            if (idx < 0) {
                keys.add(key);
                counts.add(Integer.valueOf(1));
                totals.add(Double.valueOf(f.amountAu));
                continue;
            }
            counts.set(idx, ((Integer) counts.get(idx)).intValue() + 1);
            totals.set(idx, (Double) totals.get(idx) + f.amountAu);
        }
        int size = keys.size();
        Integer[] order = new Integer[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        // Insertion sort on indexes, by total, largest first; the strict < keeps first-seen order
        // for equal totals.
        for (int i = 1; i < size; i++) {   // 按累计金额从大到小
            Integer key = order[i];
            int j = i - 1;
            while (j >= 0 && (Double) totals.get(order[j]) < (Double) totals.get(key)) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = key;
        }
        // E.g. totals A=500, B=1200, C=300, D=800 are shown as B, D, A, followed by a note that 1
        // destination is left out.
        int shown = Math.min(3, size);
        for (int i = 0; i < shown; i++) {
            int idx = order[i];
            if (i > 0) sb.append(" · ");
            sb.append(labelAddress((String) keys.get(idx)));
            sb.append(" ").append(counts.get(idx)).append(" 笔 / ");
            sb.append(formatAmount(((Double) totals.get(idx)).doubleValue())).append(" AU");
        }
        if (size > shown) {
            sb.append(" · 其余 ").append(size - shown).append(" 个去向略");
        }
        return sb.toString();
    }

    /**
     * 按流向是进池还是出池给出两种句型；对方地址用 labelAddress 命名。
     */
    public static String describeTransfer(TokenSnapshot.TransferFlow f, String lp) {
        // lp must be non-null and lowercase, as poolAddressOf returns; a flow counts as incoming
        // when its recipient is the pool, otherwise the pool is taken as the sender.
        boolean incoming = lp.equals(normalizeAddress(f.to));
        String peer = incoming ? f.from : f.to;
        return incoming
                ? labelAddress(peer) + " → " + formatAddressLabel(lp) + "（" + FormatUtils.formatAmount(f.amountAu) + " AU）"
                : formatAddressLabel(lp) + " → " + labelAddress(peer) + "（" + FormatUtils.formatAmount(f.amountAu) + " AU）";
    }

    /** 流水自带说明时用说明，否则给出去向。 */
    public static String describeDestination(TokenSnapshot.TransferFlow f) {
        String desc = f.note;
        if (desc != null && !desc.isEmpty()) {
            // The description is returned as is; an empty or null description falls back to the
            // labelled recipient.
            return f.note;
        }
        return "去向 " + labelAddress(f.to);
    }

    /**
     * Formats as HH:mm in the JVM's default time zone; 0 or a negative value means the baseline
     * has no time and gets placeholder text.
     */
    public static String formatTime(long ts) {
        if (ts <= 0) return "时间未记录的快照";
        return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(ts));
    }

    /** 余额漂移告警的原因说明：列出本窗口内与该池相关的最大几笔流水，并按流向给出可能的解释，不下定论。 */
    public static String buildDriftReason(TokenSnapshot cur, String pool, boolean incoming,
                                          double pre, double now) {
        // Both main-pool entries resolve to the pool contract, so the AU and USDT drift reasons
        // draw on the same flows.
        String poolAddr = poolAddressOf(pool);
        List mine = new ArrayList();
        if (poolAddr != null && cur != null && cur.flows != null) {
            for (TokenSnapshot.TransferFlow f : (List<TokenSnapshot.TransferFlow>) cur.flows) {
                if (f == null) continue;
                // A flow is kept when the pool is either sender or receiver; null entries in the
                // flow list are skipped.
                if (poolAddr.equals(normalizeAddress(f.from)) || poolAddr.equals(normalizeAddress(f.to))) {
                    mine.add(f);
                }
            }
        }
        if (mine.isEmpty()) {
            return "原因：本窗口未捕获到与该池相关的流水（不代表没有变动，可能超出流水窗口）。";
        }
        List sorted = new ArrayList(mine);
        // Sorts a copy so mine keeps all matches for the counts and the direction scans below.
        for (int i = 1; i < sorted.size(); i++) {   // 按金额从大到小，取最大三笔
            TokenSnapshot.TransferFlow f = (TokenSnapshot.TransferFlow) sorted.get(i);
            int j = i - 1;
            while (j >= 0 && ((TokenSnapshot.TransferFlow) sorted.get(j)).amountAu < f.amountAu) { sorted.set(j + 1, sorted.get(j)); j--; }
            sorted.set(j + 1, f);
        }
        // subList gives a view of the sorted copy, which is only read from here on.
        if (sorted.size() > 3) sorted = sorted.subList(0, 3);
        StringBuilder reason = new StringBuilder("原因：本窗口捕获到 ").append(mine.size()).append(" 笔与本池相关的流水");
        if (mine.size() > sorted.size()) reason.append("（列最大的 ").append(sorted.size()).append(" 笔）");
        reason.append("：");
        for (TokenSnapshot.TransferFlow f : (List<TokenSnapshot.TransferFlow>) sorted) reason.append("\n· ").append(describeTransfer(f, poolAddr));

        // 余额减少（USDT 侧除外）时找从本池发出的 DEX_OUT；余额增加时找流入本池的 DEX_IN
        boolean isUsdt = "主池 USDT".equals(pool);
        // A falling USDT reserve is not checked for DEX_OUT, since those outflows move AU and not
        // USDT.
        boolean checkDexOut = !incoming && !isUsdt;
        boolean dexOutSeen = false;
        if (checkDexOut) {
            for (TokenSnapshot.TransferFlow f : (List<TokenSnapshot.TransferFlow>) mine) {
                if ("DEX_OUT".equals(f.kind) && poolAddr.equals(normalizeAddress(f.from))) {
                    dexOutSeen = true;
                    break;
                }
            }
        }
        boolean dexInSeen = false;
        if (incoming) {
            for (TokenSnapshot.TransferFlow f : (List<TokenSnapshot.TransferFlow>) mine) {
                if ("DEX_IN".equals(f.kind) && poolAddr.equals(normalizeAddress(f.to))) {
                    dexInSeen = true;
                    break;
                }
            }
        }
        if (dexOutSeen) reason.append("\n流向：从主池单边转出（DEX_OUT，转出的是 AU、没有等量 USDT 进池）。");
        if (dexInSeen) reason.append("\n流向：卖出后回流（有人卖 AU 进主池，主池以 USDT 换入 AU）。");
        // For this pool, a decrease with no DEX_OUT seen gets a hedged explanation that does not
        // pick between the two possible causes.
        if ("先锋池".equals(pool) && !incoming && !dexOutSeen) {
            reason.append("\n可能：发利息 或 到期赎回 —— 这两类从流水上分不出来，无法确定是哪一个。");
        }
        return reason.toString();
    }

    /**
     * Percentage drift of one balance against the baseline; values are scaled from 18-decimal
     * integers before comparison.
     */
    public static void addPoolDriftAlert(List alerts, TokenSnapshot cur, TokenSnapshot prev,
                                         String pool, String unit,
                                         BigInteger pre, BigInteger now, double thresholdPct, boolean ok) {
        if (!ok) return;   // 本轮未取到该项，不比较
        double preAu = HexWordUtils.toScaledDouble(pre, 18);
        double nowAu = HexWordUtils.toScaledDouble(now, 18);
        // A non-positive baseline is skipped to avoid dividing by zero. A current value of 0 still
        // passes and is reported as -100%.
        if (preAu <= 0 || nowAu < 0) return;
        double delta = nowAu - preAu;
        double changePct = delta / preAu * 100.0;
        // E.g. 1000 down to 850 is -15%, which passes a 10% threshold, while 1000 up to 1050 (+5%)
        // does not.
        if (Math.abs(changePct) < thresholdPct) return;
        boolean up = changePct > 0;
        // The key is tied to the baseline (its timestamp, or its block when no timestamp is set)
        // and the direction, so one baseline gives at most one up and one down alert per pool.
        String baseKey = prev.timestamp > 0 ? "t" + prev.timestamp : "b" + prev.bscBlock;
        String poolAddr = poolAddressOf(pool);
        String body = String.format("%s → %s %s（%s %s）\n相比 %s 的值\n阈值 %s，可在设置里调整或关闭。",
                FormatUtils.formatAmount(preAu), FormatUtils.formatAmount(nowAu), unit,
                FormatUtils.formatAmount(delta), unit, formatTime(prev.timestamp),
                FormatUtils.formatPercent(thresholdPct));
        body += "\n" + buildDriftReason(cur, pool, up, preAu, nowAu);
        alerts.add(new Alert(1, "POOL_DRIFT",
                String.format("%s 余额变动 %s", pool, FormatUtils.formatSignedPercent(changePct)), body, null,
                "POOL_DRIFT|" + pool + "|" + (up ? "up" : "down") + "|" + baseKey +
                (poolAddr == null ? "" : "|" + poolAddr)));
    }

    /** 池名对应的合约地址（小写）；未知池名返回 null。 */
    public static String poolAddressOf(String pool) {
        // Returns lowercase addresses so they compare directly with normalizeAddress output; names
        // not handled here give null, and buildDriftReason then finds no flows.
        if ("质押池".equals(pool)) return normalizeAddress(ContractAddresses.stakingAddress);
        if ("先锋池".equals(pool)) return normalizeAddress(ContractAddresses.bridgeAddress);
        if ("国库池".equals(pool)) return normalizeAddress(ContractAddresses.burnAddress);
        if (!"主池 79AU".equals(pool) && !"主池 USDT".equals(pool)) return null;
        return normalizeAddress(ContractAddresses.lpAddress);
    }

    /**
     * Absolute change in AU rather than percent. readOk false or a non-positive baseline skips the
     * pool.
     */
    public static void addPoolChangeAlert(List alerts, String poolName, BigInteger prevWei, BigInteger curWei, double thAu, boolean readOk) {
        // 本轮未取到该项不报
        if (!readOk) return;
        double p = HexWordUtils.toScaledDouble(prevWei, 18);
        double c = HexWordUtils.toScaledDouble(curWei, 18);
        if (p <= 0) return;
        double delta = c - p;
        if (Math.abs(delta) < thAu) return;
        Alert a = new Alert(1, "POOL",
                poolName + (delta > 0 ? " 大增 " : " 大减 ") + formatAmount(Math.abs(delta)) + " AU",
                String.format("%s：%s → %s AU（Δ %+,.2f）", poolName, formatAmount(p), formatAmount(c), delta),
                null, "POOL|" + poolName + "|" + (int) (delta / thAu));
        alerts.add(a);
    }

    /** 金额最大一笔流水的交易哈希；列表为空时返回 null。 */
    public static String findLargestTxHash(List records) {
        TokenSnapshot.TransferFlow largest = null;
        for (TokenSnapshot.TransferFlow r : (List<TokenSnapshot.TransferFlow>) records) {
            // Strict > keeps the first record among equal amounts; an empty list gives null, so
            // the DEX_OUT alert then has no link.
            if (largest == null || r.amountAu > largest.amountAu) largest = r;
        }
        return largest != null ? largest.txHash : null;
    }

    /**
     * Named pools and burn labels are returned unchanged; a label starting with 0x gets an address
     * suffix.
     */
    public static String formatAddressLabel(String addr) {
        String label = labelAddress(addr);
        return label.startsWith("0x") ? label + " 地址" : label;
    }

    /**
     * Null stays null, so callers comparing with equals must put the known non-null address on the
     * left.
     */
    public static String normalizeAddress(String addr) {
        return addr == null ? null : addr.toLowerCase(Locale.ROOT);
    }

    /**
     * Checks run in order: the known pool contracts first, then the all-zero prefix, then any
     * address ending in dead; anything else is shortened with abbreviateAddress.
     */
    public static String labelAddress(String addr) {
        String normalized = normalizeAddress(addr);
        if (normalized == null || normalized.isEmpty()) return "未知地址";
        if (normalized.equals(normalizeAddress(ContractAddresses.lpAddress))) return "主池";
        if (normalized.equals(normalizeAddress(ContractAddresses.stakingAddress))) return "质押池";
        if (normalized.equals(normalizeAddress(ContractAddresses.bridgeAddress))) return "先锋池";
        if (normalized.equals(normalizeAddress(ContractAddresses.burnAddress))) return "国库池";
        if (normalized.startsWith("0x0000000000000000000000000000000000000000")) return "零地址（销毁）";
        if (normalized.endsWith("dead")) return "黑洞地址（销毁）";
        return HexWordUtils.abbreviateAddress(addr);
    }

    /**
     * Only null is replaced; an empty name is returned as the empty string.
     */
    public static String orUnnamedAddress(String name) {
        return name == null ? "未命名地址" : name;
    }

    /** 按金额从大到小排序，取前 5 笔。 */
    public static List topFiveTransfers(List source) {
        // Copies before sorting so the caller's list keeps its order; largest first, with equal
        // amounts kept in input order.
        List sorted = new ArrayList(source);
        for (int i = 1; i < sorted.size(); i++) {
            TokenSnapshot.TransferFlow key = (TokenSnapshot.TransferFlow) sorted.get(i);
            int j = i - 1;
            while (j >= 0 && ((TokenSnapshot.TransferFlow) sorted.get(j)).amountAu < key.amountAu) {
                sorted.set(j + 1, sorted.get(j));
                j--;
            }
            sorted.set(j + 1, key);
        }
        // With more than five records, the result is a view of the first five in the sorted copy.
        return sorted.size() > 5 ? sorted.subList(0, 5) : sorted;
    }

    /**
     * Two decimals with grouping in the default locale; with comma grouping, 1234567.891 becomes
     * "1,234,567.89".
     */
    public static String formatAmount(double value) {
        return String.format("%,.2f", value);
    }
}
