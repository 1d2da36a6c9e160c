/*
 * Checks when the app speaks prices through TextToSpeech under Robolectric's shadow. Each test
 * opens the settings page first. engineReady fires the init callback by hand, and spoken reads the
 * last utterance of the newest engine. One test covers the preview button before and after the
 * engine is ready. The others set speech, quiet hours and cooldown through App.instance.config and
 * call SpeechManager.speakPrice.
 */
package app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckBox;

import app.core2.MonitorSettings;
import app.core2.PriceUtils;

import com.au79.monitor.App;
import com.au79.monitor.MainActivity;
import com.au79.monitor.TestHost;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Price speech (settings, quiet hours, cooldown) and the 试听 button on the settings page. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
  MainActivity activity;
  View root;

  @Before
  public void open() throws Exception {
    // Marks Locale.CHINA as available to the shadow engine before the app starts.
    ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
    activity = TestHost.start();
    root = TestHost.root(activity);
    TestHost.find(root, "设置").performClick();
    ShadowLooper.idleMainLooper();
  }

  @After public void close() throws Exception { TestHost.closeAll(); }

  /** The system engine reports ready (the shadow never calls onInit by itself). */
  static void engineReady() {
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
  }

  static String spoken() {
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    return tts == null ? null : shadowOf(tts).getLastSpokenText();
  }

  static String hhmm(int minute) {
    // Adding 1440 before the modulo wraps minutes into one day: -10 gives 23:50 and 1500 gives
    // 01:00.
    return String.format(Locale.US, "%02d:%02d", (minute + 1440) % 1440 / 60, (minute + 1440) % 1440 % 60);
  }

  @Test
  public void tryButtonSpeaksOnceTheEngineIsReady() {
    // Before the engine is ready, the button toasts SpeechManager's status text and speaks
    // nothing.
    TestHost.find(root, "▶  试听").performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(ShadowToast.showedToast(SpeechManager.getStatusText()));
    assertNull(spoken());
    engineReady();
    TestHost.find(root, "▶  试听").performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(String.format(Locale.CHINA, "79AU 当前价格 %.4f", PriceState.price), spoken());
  }

  @Test
  public void priceSpokenOutsideQuietHoursOncePerCooldown() {
    CheckBox on = TestHost.all(root, CheckBox.class).stream().filter(b -> b.getText().toString().equals("语音播报")).findFirst().get();
    // Unchecking and then clicking leaves the box checked whatever its starting state, and the
    // click fires its listener.
    on.setChecked(false);
    on.performClick();
    ShadowLooper.idleMainLooper();
    // The next start of the app, with speech on, makes the engine before the first price move.
    SpeechManager.resetEngine();
    ShadowLooper.idleMainLooper();
    App.instance.store.close();
    App.instance.onCreate();
    MonitorSettings c = App.instance.config;
    assertTrue(c.ttsEnabled);
    // Minute of day at UTC+8 (28800 s). A quiet window one to two hours ahead leaves now outside
    // it.
    int now = PriceUtils.minuteOfDay(System.currentTimeMillis(), 28800);
    c.ttsQuietEnabled = true;
    c.ttsQuietFrom = hhmm(now + 60);
    c.ttsQuietTo = hhmm(now + 120);
    // A price move while the engine is still starting is spoken once it is ready.
    SpeechManager.speakPrice(activity, 0.5);
    ShadowLooper.idleMainLooper();
    engineReady();
    assertEquals(PriceUtils.formatPriceLabel(0.5), spoken());
    // 0.6 comes within the cooldown, so the last utterance is still the 0.5 label.
    SpeechManager.speakPrice(activity, 0.6);
    ShadowLooper.idleMainLooper();
    assertEquals(PriceUtils.formatPriceLabel(0.5), spoken());
  }

  @Test
  public void silentWhenOffOrInsideQuietHoursAcrossMidnight() {
    SpeechManager.initEngineAsync(activity);
    engineReady();
    MonitorSettings c = App.instance.config;
    c.ttsEnabled = false;
    SpeechManager.speakPrice(activity, 0.5);
    ShadowLooper.idleMainLooper();
    assertNull(spoken());
    // A quiet window that runs over midnight (from later than to) and holds the current minute.
    int now = PriceUtils.minuteOfDay(System.currentTimeMillis(), 28800);
    c.ttsEnabled = true;
    c.ttsQuietEnabled = true;
    // For now = 600 the window runs from 1320 to 605, and for now = 900 from 899 to 200. Both
    // start after they end, so they cross midnight and hold now.
    c.ttsQuietFrom = hhmm(now < 720 ? now + 720 : now - 1);
    c.ttsQuietTo = hhmm(now < 720 ? now + 5 : now - 700);
    SpeechManager.speakPrice(activity, 0.5);
    ShadowLooper.idleMainLooper();
    assertNull(spoken());
  }
}
