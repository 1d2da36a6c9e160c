/*
 * Checks TokenSnapshot.parse on a map shaped like the /sync latest object. Decimal strings become
 * 18-decimal BigInteger amounts, a price is derived from the two reserves, and flow entries that
 * are not maps are dropped and counted. toMap output parses back to the same values, including
 * through a JSON text round trip. An unreadable amount becomes zero and clears its read flag.
 */
package app.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** A /sync `latest` map read into one round of token state, as MonitorSync parses it. */
public class TokenSnapshotTest {

  /**
   * The map mixes value kinds the parser must each accept: a long, an int, decimal strings, a
   * boolean, a string list, and a flows list whose second entry is a plain string rather than a
   * map.
   */
  private static Map<String, Object> latest() {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("ts", 1700000000000L);
    m.put("bscBlock", 123456);
    m.put("reserveAu", "2000");
    m.put("reserveUsdt", "1000.5");
    m.put("reserveReadOk", true);
    m.put("stakeOrderCount", "12.9");
    m.put("warnings", Arrays.asList("国库池余额"));
    m.put("reportNote", "bsc-rpc.publicnode.com");
    Map<String, Object> flow = new LinkedHashMap<>();
    flow.put("tx", "0xab");
    flow.put("amount", "5000000000000000000");
    flow.put("au", 5.0);
    flow.put("kind", "LIQ_ADD");
    flow.put("usdt", "2500000000000000000");
    m.put("flows", Arrays.asList(flow, "not a flow"));
    return m;
  }

  @Test
  public void latestMapBecomesAmountsFlagsAndFlows() {
    TokenSnapshot s = TokenSnapshot.parse(latest());
    assertEquals(123456, s.bscBlock);
    assertEquals(new BigInteger("2000000000000000000000"), s.reserveAu);
    // 1000.5 USDT over 2000 AU gives 0.50025.
    assertEquals(0.50025, s.price, 1e-12);
    assertTrue(s.reserveReadOk);
    // "12.9" reads as 12, so the count drops the fraction instead of rounding.
    assertEquals(BigInteger.valueOf(12), s.stakeOrderCount);
    assertEquals(Arrays.asList("国库池余额"), s.warnings);
    assertEquals("bsc-rpc.publicnode.com", s.reportNote);
    assertEquals(1, s.flows.size());
    assertEquals(1, s.skippedFlowCount);
    assertTrue(s.flows.get(0).usdtKnown);
    // 2500000000000000000 in 18-decimal units is 2.5.
    assertEquals(2.5, HexWordUtils.toScaledDouble(s.flows.get(0).usdtAmount, 18), 1e-12);
    assertEquals(s.toMap().get("warnings"), TokenSnapshot.parse(s.toMap()).warnings);
  }

  @Test
  public void storedSnapshotReadsBackItsSmallAmounts() {
    Map<String, Object> m = latest();
    m.put("reserveUsdt", "0.0005");
    TokenSnapshot s = TokenSnapshot.parse(m);
    // As TokenDatabase stores a snapshot and reads it back.
    TokenSnapshot back = TokenSnapshot.parse(Json.asMap(Json.parse(Json.toJson(s.toMap()))));
    // 0.0005 scaled by 10^18 is 500000000000000. It must come back through JSON text as the same
    // integer, because the next test shows that exponent notation such as "1e18" is not read.
    assertEquals(new BigInteger("500000000000000"), back.reserveUsdt);
    assertEquals(s.reserveAu, back.reserveAu);
  }

  @Test
  public void unparsableAmountIsZeroAndLowersItsReadFlag() {
    Map<String, Object> m = latest();
    // Exponent notation is refused: the amount becomes ZERO, and reserveReadOk turns false
    // although the map set it true, with one problem recorded.
    m.put("reserveUsdt", "1e18");
    TokenSnapshot s = TokenSnapshot.parse(m);
    assertEquals(BigInteger.ZERO, s.reserveUsdt);
    assertFalse(s.reserveReadOk);
    assertEquals(1, s.parseProblems.size());
  }
}
