package com.au79.monitor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of starting the app: opens the launcher (SplashActivity), follows the activity
 * it starts to MainActivity, lets the main looper and the app's worker threads run, then shows each
 * bottom-bar page, prints its visible text and saves a PNG of it as {build.dir}/screens/<n>-<page>.png.
 * Its name matches no surefire pattern; the README's start command runs it with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Launch {

  private static final int[] BAR_PAGES = {0, 1, 8, 6};
  private static final String[] BAR_NAMES = {"overview", "market", "data", "settings"};

  @Test
  public void start() throws Exception {
    Robolectric.buildActivity(SplashActivity.class).setup();
    TestHost.settle(5000);
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    System.out.println("launcher started: " + next);
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    TestHost.settle(6000);

    File dir = new File(System.getProperty("build.dir", "target"), "screens");
    dir.mkdirs();
    for (int i = 0; i < BAR_PAGES.length; i++) {
      main.selectTab(BAR_PAGES[i]);
      TestHost.settle(4000);
      View decor = main.getWindow().getDecorView();
      String name = BAR_PAGES[i] + "-" + BAR_NAMES[i];
      System.out.println("===== " + name + "\n" + TestHost.text(decor));
      Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
      decor.draw(new Canvas(bitmap));
      try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
    }
  }
}
