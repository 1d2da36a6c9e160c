package app.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/** Switching the monitored token (TokenPanel → MonitorSettings.currentTokenName) moves the addresses. */
public class DetailNavigatorTest {

  @After
  public void restoreDefault() {
    DetailNavigator.label(TokenPool.createDefault());
  }

  @Test
  public void validTokenBecomesTheCurrentAddresses() {
    TokenPool other = TokenPool.fromAddresses("X", "0x1111111111111111111111111111111111111111",
        "0x2222222222222222222222222222222222222222");
    assertNull(DetailNavigator.label(other));
    assertEquals(other.token, ContractAddresses.treasuryAddress);
    assertEquals(other.pair, ContractAddresses.lpAddress);
    assertEquals("", DetailNavigator.address);

    assertNull(DetailNavigator.label(TokenPool.createDefault()));
    assertEquals(TokenPool.createDefault().vanguard, DetailNavigator.address);
  }

  @Test
  public void invalidTokenIsRejectedAndChangesNothing() {
    String before = ContractAddresses.treasuryAddress;
    assertNotNull(DetailNavigator.label(TokenPool.fromAddresses("bad", "0x12", "")));
    assertEquals(before, ContractAddresses.treasuryAddress);
  }
}
