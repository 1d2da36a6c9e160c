/*
 * Appends uncaught exceptions and anything passed to log() to crash.log in the app's files
 * directory, and reads the tail back for display. install must run first to set logFile; before
 * that, log() only reaches Logcat, readRecent returns null and getLogFilePath returns an empty
 * string. log and readRecent lock the class, so a read never sees half an entry.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 崩溃与错误日志：未捕获异常和 log() 记下的异常追加写进 App 私有目录的 crash.log。
 */
public abstract class CrashLog {
  private static volatile File logFile;

  /** 记下日志文件位置，并在原有的未捕获异常处理之前先落盘。 */
  public static void install(Context context) {
    logFile = new File(context.getFilesDir(), "crash.log");
    // The old handler is captured before it is replaced, so the default crash handling still runs
    // after the entry is written.
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override public void uncaughtException(Thread thread, Throwable e) {
        log("崩溃 · " + thread.getName(), e);
        if (previous != null) previous.uncaughtException(thread, e);
      }
    });
  }

  public static synchronized void log(String tag, Throwable t) {
    Log.w("79AU.crash", tag, t);
    File file = logFile;
    // A null Throwable goes only to Logcat, since there is no stack trace to write.
    if (file == null || t == null) return;
    // The file is opened in append mode. IO errors are swallowed, so logging inside the uncaught
    // handler cannot throw a second exception.
    try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8))) {
      out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()) + "  " + tag);
      t.printStackTrace(out);
    } catch (Exception ignored) {
    }
  }

  /** 日志最后 lines 行；还没有记录时返回 null。 */
  public static synchronized String readRecent(int lines) {
    File file = logFile;
    if (file == null || !file.exists()) return null;
    try {
      List<String> all = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
      return String.join("\n", all.subList(Math.max(0, all.size() - lines), all.size()));
    } catch (Exception e) {
      return null;
    }
  }

  public static String getLogFilePath() {
    File file = logFile;
    return file == null ? "" : file.getAbsolutePath();
  }
}
