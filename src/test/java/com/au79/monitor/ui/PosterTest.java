/*
 * Drives the app through TestHost to check the previous day's poster from three sides. A first
 * start shows the poster dialog and records today under posterShownDay, so a second start in the
 * same run shows none. With today already marked tried, no poster opens at start, but a tap on the
 * overview card opens one whose bitmap is drawn at PosterRenderer.posterWidth. With the servers
 * unreachable, the day is still marked tried, a not-ready toast appears, and the card gives that
 * toast again instead of a dialog.
 */
package com.au79.monitor.ui;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.ask.PosterRenderer;
import app.core2.PosterData;

import com.au79.monitor.App;
import com.au79.monitor.MainActivity;
import com.au79.monitor.TestHost;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The poster of the previous day: shown once a day at start, and on tap of the overview's card. */
@RunWith(RobolectricTestRunner.class)
public class PosterTest {
  /**
   * Only the title's prefix is matched, so the poster dialog is found whatever date follows it.
   */
  static final String TITLE = "昨日数据海报 · ";

  @After public void close() throws Exception { TestHost.closeAll(); }

  static Dialog awaitPoster() throws Exception {
    // Waits up to 10 s for the poster to show. The count check then fails the test if the poster
    // opened twice.
    TestHost.until(() -> !TestHost.dialogsShowing(TITLE).isEmpty(), 10000);
    List<Dialog> shown = TestHost.dialogsShowing(TITLE);
    assertEquals(1, shown.size());
    return shown.get(0);
  }

  static View card(MainActivity a) {
    // The card's label sits two levels below the clickable card, so a change to the card's nesting
    // breaks this lookup.
    return (View) TestHost.find(TestHost.root(a), "昨日数据海报").getParent().getParent();
  }

  static String today() {
    // Uses the same date format the store keys are compared against.
    return PosterData.formatDate(System.currentTimeMillis());
  }

  @Test
  public void dailyPosterShowsOncePerDay() throws Exception {
    TestHost.start();
    awaitPoster().dismiss();
    assertEquals(today(), App.instance.store.getKv("posterShownDay"));
    // A second start keeps the same store, so posterShownDay set above must keep the poster away.
    TestHost.start();
    TestHost.settle(3000);
    assertTrue(TestHost.dialogsShowing(TITLE).isEmpty());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void overviewCardRendersThePoster() throws Exception {
    // Today's daily poster counts as tried, so none shows at start.
    App.instance.store.putLongKv("posterSeenVc", 1);
    App.instance.store.putKv("posterTriedDay", today());
    MainActivity a = TestHost.start();
    TestHost.settle(1000);
    assertTrue(TestHost.dialogsShowing(TITLE).isEmpty());
    card(a).performClick();
    Dialog d = awaitPoster();
    // The poster image is taken as the second child of the view that holds the title.
    ImageView image = (ImageView) ((ViewGroup) TestHost.find(d.getWindow().getDecorView(), TITLE).getParent()).getChildAt(1);
    Bitmap poster = ((BitmapDrawable) image.getDrawable()).getBitmap();
    assertEquals(PosterRenderer.posterWidth(a), poster.getWidth());
    // The corner pixel's green channel must be 0xE2 within 2, which only a poster drawn on the
    // base art gives.
    assertEquals("drawn on the base art (poster/v2/base-zh.webp)", 0xE2, Color.green(poster.getPixel(1, 1)), 2);
  }

  @Test
  public void withoutDataTheDailyPosterIsTriedOnceAndTheCardSaysNotReady() throws Exception {
    TestHost.startServer();
    // The server is started first so TestHost records its address, and closeAll can put it back
    // after this override.
    TestHost.setHosts("http://127.0.0.1:1");
    MainActivity a = TestHost.start();
    assertTrue(TestHost.until(() -> today().equals(App.instance.store.getKv("posterTriedDay")), 10000));
    assertNotEquals(today(), App.instance.store.getKv("posterShownDay"));
    assertTrue(ShadowToast.showedToast("昨日数据未就绪"));
    // Clearing the toasts makes the next check count only a toast caused by the card tap.
    ShadowToast.reset();
    card(a).performClick();
    assertTrue(TestHost.until(() -> ShadowToast.showedToast("昨日数据未就绪"), 10000));
    assertTrue(TestHost.dialogsShowing(TITLE).isEmpty());
  }
}
