package com.au79.monitor.ui;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.ask.PosterRenderer;
import app.core2.PosterData;

import com.au79.monitor.App;
import com.au79.monitor.MainActivity;
import com.au79.monitor.Screens;
import com.au79.monitor.TestHost;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The poster of the previous day: shown once a day at start, and on tap of the overview's card. */
@RunWith(RobolectricTestRunner.class)
public class PosterTest {
  @Before
  public void server() throws Exception {
    TestHost.startServer();
    // A request left running by an earlier test in this JVM never reaches its (reset) main looper.
    PosterController.dailyInFlight = false;
    PosterController.manualInFlight = false;
  }

  @After
  public void close() {
    Screens.closeAll();
  }

  /** The poster dialogs on screen. */
  static int posters() {
    int n = 0;
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d.isShowing() && TestHost.find(d.getWindow().getDecorView(), "昨日数据海报 · ") != null) n++;
    }
    return n;
  }

  static Dialog awaitPoster() throws Exception {
    for (int i = 0; i < 100 && posters() < 1; i++) TestHost.settle(100);
    assertEquals(1, posters());
    return ShadowDialog.getLatestDialog();
  }

  static View card(MainActivity a) {
    return (View) TestHost.find(a.getWindow().getDecorView(), "昨日数据海报").getParent().getParent();
  }

  @Test
  public void dailyPosterShowsOncePerDay() throws Exception {
    Screens.start();
    Dialog d = awaitPoster();
    assertEquals(PosterData.formatDate(System.currentTimeMillis()), App.instance.store.getKv("posterShownDay"));
    d.dismiss();
    Screens.start();
    TestHost.settle(3000);
    assertEquals(0, posters());
  }

  @Test
  public void overviewCardRendersThePoster() throws Exception {
    // Today's daily poster counts as tried, so none shows at start.
    App.instance.store.putLongKv("posterSeenVc", 1);
    App.instance.store.putKv("posterTriedDay", PosterData.formatDate(System.currentTimeMillis()));
    MainActivity a = Screens.start();
    TestHost.settle(1000);
    assertEquals(0, posters());
    card(a).performClick();
    Dialog d = awaitPoster();
    ImageView image = (ImageView) ((ViewGroup) TestHost.find(d.getWindow().getDecorView(), "昨日数据海报 · ").getParent()).getChildAt(1);
    Bitmap poster = ((BitmapDrawable) image.getDrawable()).getBitmap();
    assertEquals(PosterRenderer.posterWidth(a), poster.getWidth());
  }

  @Test
  public void withoutDataTheDailyPosterIsTriedOnceAndTheCardSaysNotReady() throws Exception {
    String hosts = System.getProperty("au79.hosts");
    System.setProperty("au79.hosts", "http://127.0.0.1:1");
    try {
      MainActivity a = Screens.start();
      String today = PosterData.formatDate(System.currentTimeMillis());
      for (int i = 0; i < 50 && !today.equals(App.instance.store.getKv("posterTriedDay")); i++) TestHost.settle(100);
      assertEquals(today, App.instance.store.getKv("posterTriedDay"));
      assertNotEquals(today, App.instance.store.getKv("posterShownDay"));
      assertTrue(ShadowToast.showedToast("昨日数据未就绪"));
      ShadowToast.reset();
      card(a).performClick();
      for (int i = 0; i < 50 && !ShadowToast.showedToast("昨日数据未就绪"); i++) TestHost.settle(100);
      assertTrue(ShadowToast.showedToast("昨日数据未就绪"));
      assertEquals(0, posters());
    } finally {
      System.setProperty("au79.hosts", hosts);
      // MascotView keeps the frame download that failed meanwhile for the whole process.
      Field loaded = MascotView.class.getDeclaredField("loaded");
      loaded.setAccessible(true);
      loaded.setBoolean(null, false);
    }
  }
}
