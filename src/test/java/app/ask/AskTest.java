package app.ask;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.au79.monitor.MainActivity;
import com.au79.monitor.Screens;
import com.au79.monitor.TestHost;
import com.au79.monitor.ui.MascotView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The ask dialog the mascot opens: answers from faq.json, else from the server's /api/ask. */
@RunWith(RobolectricTestRunner.class)
public class AskTest {
  View dialog;
  EditText input;
  Button ask;

  @Before
  public void open() throws Exception {
    TestHost.startServer();
    MainActivity a = Screens.start();
    find(a.getWindow().getDecorView(), MascotView.class).performClick();
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (TestHost.find(d.getWindow().getDecorView(), "79AU 助手") != null) dialog = d.getWindow().getDecorView();
    }
    input = find(dialog, EditText.class);
    ask = find(dialog, Button.class);
  }

  @After
  public void close() {
    Screens.closeAll();
  }

  static <T extends View> T find(View v, Class<T> type) {
    if (type.isInstance(v)) return type.cast(v);
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      T t = find(((ViewGroup) v).getChildAt(i), type);
      if (t != null) return t;
    }
    return null;
  }

  /** Types a question, taps 问 and waits until the dialog takes input again. */
  String askAndWait(String q) throws Exception {
    input.setText(q);
    ask.performClick();
    for (int i = 0; i < 100 && !ask.isEnabled(); i++) TestHost.settle(50);
    return TestHost.text(dialog);
  }

  @Test
  public void faqQuestionIsAnsweredAtOnceWithoutTheServer() {
    input.setText("销毁地址是哪个");
    ask.performClick();
    assertTrue(ask.isEnabled());
    String shown = TestHost.text(dialog);
    assertTrue(shown, shown.contains("销毁地址是 0x000000000000000000000000000000000000dEaD，转进去的币无法再转出。"));
    assertTrue(shown.contains("长按答案可复制地址"));
  }

  @Test
  public void otherQuestionIsAnsweredByTheServer() throws Exception {
    String shown = askAndWait("现在价格多少");
    assertTrue(shown, shown.contains("现价 ") && shown.contains(" USDT/AU（主池 "));
  }

  @Test
  public void emptyQuestionQuotaAndOfflineReplies() throws Exception {
    assertTrue(askAndWait("  ").contains("先输入一个问题，或点上面的快捷问题。"));
    // The stand-in's free quota is 5 asks per device: the fifth answer carries the hint footer.
    for (int i = 1; i < 5; i++) assertFalse(askAndWait("今天买入几笔 " + i).contains("未来开放付费版将会更加智能"));
    assertTrue(askAndWait("今天卖出几笔").contains("未来开放付费版将会更加智能"));
    String hosts = System.getProperty("au79.hosts");
    System.setProperty("au79.hosts", "http://127.0.0.1:1");
    try {
      assertTrue(askAndWait("今天销毁多少").contains("这个问题我暂时答不上来，换种问法试试"));
    } finally {
      System.setProperty("au79.hosts", hosts);
      // MascotView keeps a frame download that failed meanwhile for the whole process.
      Field loaded = MascotView.class.getDeclaredField("loaded");
      loaded.setAccessible(true);
      loaded.setBoolean(null, false);
    }
  }
}
