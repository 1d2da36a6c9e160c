package com.au79.monitor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.ask.FeedbackDialog;
import app.core.MonitorSync;
import app.core.SpeechManager;
import app.core2.AnomalyReports;
import app.core2.DataFetcher;
import app.core2.HttpClient;
import app.core2.Json;
import app.core2.MemoryGraph;
import app.core2.PoolDetailCache;
import app.core2.PoolFlowReport;
import app.core2.ReflectionRatios;
import app.core2.VerifyStats;
import com.au79.monitor.ui.EduView;
import com.au79.monitor.ui.MascotView;
import com.au79.monitor.ui.PosterController;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test support: starts the stand-in server (stubs/StandIn.java) once per JVM on a free loopback
 * port and points the app at it through au79.hosts; starts screens, and closes them in closeAll,
 * which every Robolectric test that starts the app runs @After, so that nothing of one test runs
 * into the next; runs the main looper while the app's worker threads run; reads, finds and taps
 * views.
 */
public final class TestHost {
  private static String server;
  private static Properties standInDefaults;
  private static final List<ActivityController<?>> started = new ArrayList<>();

  private TestHost() {}

  public static void startServer() throws Exception {
    if (System.getProperty("au79.hosts") == null) {
      int port;
      try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
      Class.forName("StandIn").getMethod("main", String[].class)
          .invoke(null, (Object) new String[] {String.valueOf(port)});
      System.setProperty("au79.hosts", "http://127.0.0.1:" + port);
    }
    if (server == null) {
      server = System.getProperty("au79.hosts");
      standInDefaults = (Properties) standIn().clone();
    }
  }

  /** The stand-in's settings (stubs/data/settings.properties); closeAll puts back what a test changed. */
  public static Properties standIn() throws Exception {
    return (Properties) field(Class.forName("StandIn"), "S").get(null);
  }

  /** The parsed JSON the server answers at url (through au79.hosts, as the app asks). */
  public static Object fetchJson(String url) throws Exception {
    return Json.parse(HttpClient.getWithHeaders(url, null, 5000));
  }

  /** Points the app's servers at url (e.g. a port where nothing listens) until the test ends. */
  public static void setHosts(String url) {
    System.setProperty("au79.hosts", url);
  }

  /** Starts an activity (resumed and shown) that closeAll closes. */
  public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
    ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
    started.add(c);
    return c;
  }

  /** The main screen as a user opens it. */
  public static MainActivity start() throws Exception {
    startServer();
    return launch(MainActivity.class, null).get();
  }

  /** The main screen once its first sync against the stand-in has filled App.market and the overview. */
  public static MainActivity startSynced() throws Exception {
    MainActivity a = start();
    until(() -> App.instance.market != null && find(root(a), "净流入") != null, 20000);
    return a;
  }

  /**
   * After each test: dismisses the dialogs, closes every started activity, lets the app's worker
   * threads finish (so they post nothing into the next test) and resets the static state tests
   * rely on.
   */
  public static void closeAll() throws Exception {
    dismissDialogs();
    List<ActivityController<?>> open = new ArrayList<>(started);
    started.clear();
    for (int i = open.size() - 1; i >= 0; i--) open.get(i).close();
    assertTrue("busy app threads: " + busyThreads(),
        until(() -> busyThreads().isEmpty() && ShadowLooper.shadowMainLooper().isIdle(), 60000));
    dismissDialogs();
    if (server == null) System.clearProperty("au79.hosts"); else System.setProperty("au79.hosts", server);
    if (standInDefaults != null) {
      standIn().clear();
      standIn().putAll(standInDefaults);
    }
    // A start without the server leaves the mascot's frame download marked as done.
    field(MascotView.class, "loaded").setBoolean(null, false);
    ((Map<?, ?>) field(SpeechManager.class, "LAST_SPOKEN").get(null)).clear();
    SpeechManager.resetEngine(); // on the main looper
    ShadowLooper.idleMainLooper();
    PosterController.dailyInFlight = false;
    PosterController.manualInFlight = false;
    FeedbackDialog.current = null;
    FeedbackDialog.preview = null;
    EduView.stats.clear();
    EduView.comments.clear();
    EduView.commentErrors.clear();
    // A sync under 20 s old makes a new screen skip its start-up sync.
    MonitorSync.serverSyncAt = 0;
    MonitorSync.historyDays = null;
    MemoryGraph.latestGraph = null;
    MemoryGraph.clearCache();
    AnomalyReports.cachedReport = null;
    VerifyStats.latest = null;
    ReflectionRatios.cache = null;
    PoolFlowReport.cachedReport = null;
    DataFetcher.cache.clear();
    PoolDetailCache.latest = null;
  }

  private static void dismissDialogs() {
    for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs())) if (d.isShowing()) d.dismiss();
  }

  /** The threads other than this one that run app code now (a worker waiting for work runs none). */
  static List<String> busyThreads() {
    List<String> names = new ArrayList<>();
    for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
      if (e.getKey() == Thread.currentThread()) continue;
      for (StackTraceElement f : e.getValue()) {
        if (f.getClassName().startsWith("app.") || f.getClassName().startsWith("com.au79.")) {
          names.add(e.getKey().getName() + " at " + f);
          break;
        }
      }
    }
    return names;
  }

  /** Waits for the app's worker threads (e.g. the config fetch App.onCreate starts) to finish. */
  public static void awaitWorkers() throws InterruptedException {
    assertTrue("busy app threads: " + busyThreads(), until(() -> busyThreads().isEmpty(), 30000));
  }

  static Field field(Class<?> type, String name) throws NoSuchFieldException {
    Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /** Lets the main looper and the app's workers run for about ms milliseconds. */
  public static void settle(long ms) throws InterruptedException {
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
      Thread.sleep(20);
    }
  }

  /** Settles the app until done holds or ms pass; returns done. */
  public static boolean until(BooleanSupplier done, long ms) throws InterruptedException {
    for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); settle(100)) {
      if (System.currentTimeMillis() > end) return false;
    }
    return true;
  }

  public static View root(Activity a) {
    return a.getWindow().getDecorView();
  }

  /** The shown text of every TextView under root, one per line. */
  public static String text(View root) {
    StringBuilder sb = new StringBuilder();
    for (TextView t : all(root, TextView.class)) if (t.getText().length() > 0) sb.append(t.getText()).append('\n');
    return sb.toString();
  }

  /** The first shown TextView under root whose text contains part, or null. */
  public static TextView find(View root, String part) {
    for (TextView t : all(root, TextView.class)) if (t.getText().toString().contains(part)) return t;
    return null;
  }

  /** The first shown TextView under root whose whole text is label, or null. */
  public static TextView exact(View root, String label) {
    for (TextView t : all(root, TextView.class)) if (t.getText().toString().equals(label)) return t;
    return null;
  }

  /** The first shown view under root of the given type, or null. */
  public static <T extends View> T find(View root, Class<T> type) {
    List<T> found = all(root, type);
    return found.isEmpty() ? null : found.get(0);
  }

  /** The shown views of a type under root, in tree order. */
  public static <T extends View> List<T> all(View root, Class<T> type) {
    List<T> out = new ArrayList<>();
    collect(root, type, out);
    return out;
  }

  private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (type.isInstance(v)) out.add(type.cast(v));
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
  }

  public static void tap(View root, String text) throws Exception {
    tap(root, text, 0);
  }

  /** Taps the nearest clickable view holding the nth shown text that is exactly text, as a finger would. */
  public static void tap(View root, String text, int nth) throws Exception {
    List<TextView> hits = new ArrayList<>();
    for (TextView t : all(root, TextView.class)) if (t.getText().toString().equals(text)) hits.add(t);
    assertTrue(text + " in\n" + text(root), hits.size() > nth);
    View v = hits.get(nth);
    while (!v.isClickable()) v = (View) v.getParent();
    v.performClick();
    settle(300);
  }

  /** Taps the 数据 bar slot, then the link of a page without a slot; returns the window's root. */
  public static View open(Activity a, String link) throws Exception {
    View root = root(a);
    find(root, "▦").performClick();
    tap(root, link);
    return root;
  }

  /** A finger drag across v by (dx, dy) pixels from near its top middle, in small steps. */
  public static void drag(View v, float dx, float dy) {
    float x = v.getWidth() / 2f, y = v.getHeight() / 4f;
    long t = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    for (int i = 1; i <= 10; i++) {
      v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
    }
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
  }

  /** A finger tap on v at (x, y). */
  public static void tapAt(View v, float x, float y) {
    long t = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  /** The showing dialogs whose window shows text. */
  public static List<Dialog> dialogsShowing(String text) {
    List<Dialog> out = new ArrayList<>();
    for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) out.add(d);
    return out;
  }

  /** The window of the latest alert dialog. */
  public static View dialogView() {
    return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
  }

  /** The activity the app started last (the older ones are dropped), or null. */
  public static Intent lastStarted(Activity a) {
    Intent last = shadowOf(a).getNextStartedActivity();
    while (shadowOf(a).getNextStartedActivity() != null) { }
    return last;
  }
}
