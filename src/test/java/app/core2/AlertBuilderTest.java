/*
 * Feeds AlertBuilder.collectAlerts four rounds of snapshots whose paused flag alternates, sharing
 * one fired-key set across rounds as consecutive polls would.
 */
package app.core2;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Alerts from one round against the previous one, with the fired keys kept between rounds. */
public class AlertBuilderTest {

  /**
   * Each round has a one-unit supply and a successful paused read, so only the block and the
   * paused flag vary.
   */
  static TokenSnapshot round(long block, boolean paused) {
    TokenSnapshot s = new TokenSnapshot();
    s.bscBlock = block;
    s.totalSupply = BigInteger.ONE;
    s.pausedReadOk = true;
    s.paused = paused;
    return s;
  }

  @Test
  public void aSecondPauseAfterAnUnpauseIsReportedAgain() {
    MonitorSettings settings = MonitorSettings.defaultSettings();
    Set<String> fired = new HashSet<>();
    TokenSnapshot prev = round(100, false);
    int pauses = 0;
    // Rounds 1 and 3 are paused and rounds 2 and 4 are not. Both pauses count only if the unpause
    // lets the fired key fire again.
    for (int i = 1; i <= 4; i++) {
      TokenSnapshot cur = round(100 + i, i % 2 == 1);
      for (Object a : AlertBuilder.collectAlerts(settings, cur, prev, null, fired, null)) {
        if ("PAUSED".equals(((AlertBuilder.Alert) a).kind)) pauses++;
      }
      prev = cur;
    }
    assertEquals(2, pauses);
  }
}
