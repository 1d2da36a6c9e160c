/*
 * Tests the update flow driven by the server's version properties. A newer version downloads an
 * APK into filesDir/updates and opens the installer through ApkProvider. A too-old installed
 * version gets a dialog that cannot be cancelled. A failed download or a missing install
 * permission starts no installer. Each test starts the server and allows package installs first,
 * and the last test opens content URIs directly against ApkProvider's path rules.
 */
package app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.au79.monitor.ApkProvider;
import com.au79.monitor.MainActivity;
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
  @Before
  public void server() throws Exception {
    TestHost.startServer();
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
  }

  @After public void close() throws Exception { TestHost.closeAll(); }

  /** Starts the main screen and waits for the update check's dialog. */
  static AlertDialog startAndAwaitDialog() throws Exception {
    TestHost.start();
    // The update check runs at start and shows its dialog later, hence polling for up to 10 s.
    TestHost.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** The next started activity that installs a package, or null. */
  static Intent installer() {
    // Drains the queue of started activities, skipping those whose type is not a package archive.
    for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      if ("application/vnd.android.package-archive".equals(i.getType())) return i;
    }
    return null;
  }

  @Test
  public void newerVersionDownloadsAndOpensTheInstallerThroughApkProvider() throws Exception {
    Properties standIn = TestHost.standIn();
    // A latest version of 2 is taken as newer than the installed build, so the dialog offers the
    // update.
    standIn.setProperty("latestVersion", "2");
    AlertDialog d = startAndAwaitDialog();
    assertTrue(shadowOf(d).getMessage().toString().startsWith(standIn.getProperty("latestNote")));
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Intent[] install = {null};
    TestHost.until(() -> (install[0] = installer()) != null, 10000);
    String apk = standIn.getProperty("apkName");
    // The installer gets ApkProvider's content URI, and the file itself must sit under
    // filesDir/updates.
    assertEquals(ApkProvider.updatesUri(apk), install[0].getData());
    assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "updates/" + apk).isFile());
    try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install[0].getData())) {
      // An APK is a ZIP archive, so the file read through the provider starts with PK.
      assertEquals('P', in.read());
      assertEquals('K', in.read());
    }
  }

  @Test
  public void belowTheMinimumVersionTheDialogCannotBeDismissed() throws Exception {
    // Setting the installed versionCode to 0 puts it below the minimum, so the dialog blocks use.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 0;
    AlertDialog d = startAndAwaitDialog();
    assertEquals("需要更新", shadowOf(d).getTitle().toString());
    assertTrue(shadowOf(d).getMessage().toString().startsWith("当前版本 0 已停用"));
    assertFalse(shadowOf(d).isCancelable());
  }

  @Test
  public void failedDownloadOrMissingPermissionInstallsNothing() throws Exception {
    MainActivity a = TestHost.start();
    UpdateInstaller.startUpdate(a, "https://monitor.example/download/missing.bin");
    assertTrue(TestHost.until(() -> ShadowToast.showedToast("下载失败：HTTP 404\n可以到官网手动下载。"), 10000));
    // With install permission revoked, the flow stops at a permission dialog, and after a 300 ms
    // settle no installer has started.
    shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
    UpdateInstaller.startUpdate(a, "https://monitor.example/download/" + TestHost.standIn().getProperty("apkName"));
    assertEquals("需要一次授权", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    TestHost.settle(300);
    assertNull(installer());
  }

  @Test
  public void apkProviderRefusesPathsOutsideItsDirectories() throws Exception {
    File updates = new File(RuntimeEnvironment.getApplication().getFilesDir(), "updates");
    updates.mkdirs();
    new File(updates, "a.csv").createNewFile();
    // Refused cases are another directory, a non-APK file that does exist in updates, an encoded
    // ../ path, a subdirectory and a bare name. Each must throw FileNotFoundException, and fail
    // names any path that opened.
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
