/*
 * Checks StakeTiers' lock-period table and listing rules. buildTable gives one row per tierDays
 * entry, and row 2 is the 300-day tier with three per-day rates. The 30- and 100-day tiers are
 * unlisted and noted "尚未上线". 300 and 600 are listed with no note, and 600 is the top tier while
 * 300 is not.
 */
package app.core2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The lock-period table SupplyPanel lists: short tiers shown but not yet on sale. */
public class StakeTiersTest {

  @Test
  public void shortTiersAreNotListedAndTheLongestIsTop() {
    String[][] rows = StakeTiers.buildTable();
    assertEquals(StakeTiers.tierDays.length, rows.length);
    assertArrayEquals(new String[]{"300 天档", "0.25%/日", "0.18%/日", "0.12%/日"}, rows[2]);
    assertFalse(StakeTiers.isListed(30));
    assertEquals("尚未上线", StakeTiers.unavailableNote(100));
    assertTrue(StakeTiers.isListed(300));
    assertNull(StakeTiers.unavailableNote(600));
    assertTrue(StakeTiers.isTopTier(600));
    assertFalse(StakeTiers.isTopTier(300));
  }
}
