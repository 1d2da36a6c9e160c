package app.ask;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.au79.monitor.TestHost;
import com.au79.monitor.ui.MascotView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ask dialog a tap on the mascot opens: answers from faq.json, else from the server's /api/ask. */
@RunWith(RobolectricTestRunner.class)
public class AskTest {
  View dialog;
  EditText input;
  Button ask;

  @Before
  public void open() throws Exception {
    View root = TestHost.root(TestHost.start());
    TestHost.until(() -> TestHost.find(root, MascotView.class) != null, 10000);
    TestHost.tapAt(TestHost.find(root, MascotView.class), 10, 10);
    dialog = TestHost.dialogsShowing("79AU 助手").get(0).getWindow().getDecorView();
    input = TestHost.find(dialog, EditText.class);
    ask = TestHost.find(dialog, Button.class);
  }

  @After public void close() throws Exception { TestHost.closeAll(); }

  /** Types a question, taps 问 and waits until the dialog takes input again. */
  String askAndWait(String q) throws Exception {
    input.setText(q);
    ask.performClick();
    TestHost.until(() -> ask.isEnabled(), 10000);
    return TestHost.text(dialog);
  }

  @Test
  public void faqQuestionIsAnsweredAtOnceAndOtherQuestionsByTheServer() throws Exception {
    input.setText("销毁地址是哪个");
    ask.performClick();
    assertTrue("no wait for the server", ask.isEnabled());
    String shown = TestHost.text(dialog);
    assertTrue(shown, shown.contains("销毁地址是 0x000000000000000000000000000000000000dEaD，转进去的币无法再转出。"));
    assertTrue(shown.contains("长按答案可复制地址"));
    shown = askAndWait("现在价格多少");
    assertTrue(shown, shown.contains("现价 ") && shown.contains(" USDT/AU（主池 "));
  }

  @Test
  public void emptyQuestionQuotaAndOfflineReplies() throws Exception {
    assertTrue(askAndWait("  ").contains("先输入一个问题，或点上面的快捷问题。"));
    // The stand-in's free quota is 5 asks per device: the fifth answer carries the hint footer.
    for (int i = 1; i < 5; i++) assertFalse(askAndWait("今天买入几笔 " + i).contains("未来开放付费版将会更加智能"));
    assertTrue(askAndWait("今天卖出几笔").contains("未来开放付费版将会更加智能"));
    TestHost.setHosts("http://127.0.0.1:1");
    assertTrue(askAndWait("今天销毁多少").contains("这个问题我暂时答不上来，换种问法试试"));
  }
}
