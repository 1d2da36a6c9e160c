package app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.au79.monitor.ApkProvider;
import com.au79.monitor.MainActivity;
import com.au79.monitor.Screens;
import com.au79.monitor.TestHost;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check at start, the in-app download into filesDir/updates and ApkProvider's path rules. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  Properties standIn;

  @Before
  public void server() throws Exception {
    TestHost.startServer();
    java.lang.reflect.Field f = Class.forName("StandIn").getDeclaredField("S");
    f.setAccessible(true);
    standIn = (Properties) f.get(null);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
  }

  @After
  public void close() {
    Screens.closeAll();
  }

  /** Starts the main screen and waits for the update check's dialog. */
  static AlertDialog startAndAwaitDialog() throws Exception {
    Screens.start();
    for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) TestHost.settle(100);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** The next started activity that installs a package, or null. */
  static Intent installer() {
    for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      if ("application/vnd.android.package-archive".equals(i.getType())) return i;
    }
    return null;
  }

  @Test
  public void newerVersionDownloadsAndOpensTheInstallerThroughApkProvider() throws Exception {
    String latest = standIn.getProperty("latestVersion");
    standIn.setProperty("latestVersion", "2");
    try {
      AlertDialog d = startAndAwaitDialog();
      assertTrue(shadowOf(d).getMessage().toString().startsWith(standIn.getProperty("latestNote")));
      d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      Intent install = null;
      for (int i = 0; i < 50 && install == null; i++) {
        TestHost.settle(100);
        install = installer();
      }
      String apk = standIn.getProperty("apkName");
      assertEquals(ApkProvider.updatesUri(apk), install.getData());
      assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "updates/" + apk).isFile());
      try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install.getData())) {
        assertEquals('P', in.read());
        assertEquals('K', in.read());
      }
    } finally {
      standIn.setProperty("latestVersion", latest);
    }
  }

  @Test
  public void belowTheMinimumVersionTheDialogCannotBeDismissed() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 0;
    AlertDialog d = startAndAwaitDialog();
    assertEquals("需要更新", shadowOf(d).getTitle().toString());
    assertTrue(shadowOf(d).getMessage().toString().startsWith("当前版本 0 已停用"));
    assertFalse(shadowOf(d).isCancelable());
  }

  @Test
  public void failedDownloadOrMissingPermissionInstallsNothing() throws Exception {
    MainActivity a = Screens.start();
    UpdateInstaller.startUpdate(a, "https://monitor.example/download/missing.bin");
    String failed = "下载失败：HTTP 404\n可以到官网手动下载。";
    for (int i = 0; i < 50 && !ShadowToast.showedToast(failed); i++) TestHost.settle(100);
    assertTrue(ShadowToast.showedToast(failed));
    shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
    UpdateInstaller.startUpdate(a, "https://monitor.example/download/" + standIn.getProperty("apkName"));
    assertEquals("需要一次授权", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    TestHost.settle(300);
    assertNull(installer());
  }

  @Test
  public void apkProviderRefusesPathsOutsideItsDirectories() throws Exception {
    File updates = new File(RuntimeEnvironment.getApplication().getFilesDir(), "updates");
    updates.mkdirs();
    new File(updates, "a.csv").createNewFile();
    String[] bad = {"exports/a.apk", "updates/a.csv", "..%2Ffaq.apk", "updates/x/a.apk", "none.apk"};
    for (String path : bad) {
      try {
        RuntimeEnvironment.getApplication().getContentResolver()
            .openInputStream(Uri.parse("content://com.au79.monitor.updates/" + path)).close();
        fail(path);
      } catch (FileNotFoundException expected) {
      }
    }
  }
}
