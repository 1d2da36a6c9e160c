package app.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The address watch page's input: 0x or Base58Check, both stored as the 0x form. */
public class Base58CheckTest {

  @Test
  public void base58AndHexFormsConvertBothWays() {
    assertEquals("0x0000000000000000000000000000000000000000",
        Base58Check.normalizeAddress("T9yD14Nj9j7xAB4dbGeiX9h8unkKHxuWwb"));
    String evm = "0xc35ef0564751a27b468f791113c686c8eebaa9ca";
    assertEquals(evm, Base58Check.normalizeAddress(Base58Check.hexToAddress(evm)));
    assertEquals(evm, Base58Check.normalizeAddress(" 0xC35ef0564751A27b468F791113c686C8eeBaa9Ca "));
  }

  @Test
  public void badChecksumOrTextIsRejected() {
    assertNull(Base58Check.normalizeAddress("T9yD14Nj9j7xAB4dbGeiX9h8unkKHxuWwc"));
    assertNull(Base58Check.normalizeAddress("0x12"));
  }
}
