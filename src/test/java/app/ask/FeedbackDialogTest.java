/*
 * Drives the feedback dialog under Robolectric and calls FeedbackPayload's static helpers
 * directly. One test taps send with the text left empty. The other builds a request body and
 * checks image sizing and reply checking.
 */
package app.ask;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;

import app.core2.FeedbackPayload;
import app.core2.Json;

import com.au79.monitor.TestHost;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the feedback dialog refuses to send and how its request is shaped. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogTest {
  @After public void close() throws Exception { TestHost.closeAll(); }

  @Test
  public void blankTextIsNotSent() {
    FeedbackDialog.show(TestHost.launch(Activity.class, null).get());
    // FeedbackDialog.current is the static handle that show leaves behind, read right after show
    // so it is the dialog this test opened.
    AlertDialog dialog = FeedbackDialog.current;
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertNotNull(TestHost.find(dialog.getWindow().getDecorView(), "先写几句再发送"));
    // The send button stays enabled after the refusal, so the user can type and retry in the same
    // dialog.
    assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
  }

  @Test
  public void payloadDropsABadEmailFitsImagesAndNeedsAnOkReply() {
    // An email value with no @ and a null image give a body with neither key.
    Map<String, Object> sent = Json.asMap(Json.parse(FeedbackPayload.buildPayload("d", "hi", "me.example.com", null, "1", 5L)));
    assertFalse(sent.containsKey("email"));
    assertFalse(sent.containsKey("image"));
    // Images are fitted into 1280 px, never enlarged; bad sizes give nothing.
    assertArrayEquals(new int[] {1280, 960}, FeedbackPayload.fitSize(4000, 3000, 1280));
    assertArrayEquals(new int[] {800, 600}, FeedbackPayload.fitSize(800, 600, 1280));
    assertArrayEquals(new int[] {0, 0}, FeedbackPayload.fitSize(0, 600, 1280));
    // 4000 / 1280 is about 3.1. A factor of 2 decodes 2000 px wide, still at least 1280, where 4
    // would give only 1000.
    assertEquals(2, FeedbackPayload.sampleFactor(4000, 3000, 1280));
    // An HTML error page is not taken as an ok reply.
    assertFalse(FeedbackPayload.isOk("<html>502</html>"));
  }
}
