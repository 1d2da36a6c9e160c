/*
 * Checks CrashLog writing and reading back. It expects nothing before any error, then a logged tag
 * and exception, then an exception thrown uncaught on a named thread under "崩溃 · " plus the thread
 * name. readRecent's limit of 2 no longer reaches the first entry.
 */
package com.au79.monitor;

import static org.junit.Assert.*;

import app.core.CrashLog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The crash log App installs: logged errors and uncaught exceptions are written and read back. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
  @Test
  public void loggedAndUncaughtErrorsAreReadBack() throws Exception {
    assertNull(CrashLog.readRecent(50));
    CrashLog.log("同步", new IllegalStateException("logged-one"));
    assertTrue(CrashLog.readRecent(50).contains("同步"));
    assertTrue(CrashLog.readRecent(50).contains("IllegalStateException: logged-one"));

    Thread t = new Thread(() -> { throw new RuntimeException("uncaught-one"); }, "worker-x");
    t.start();
    t.join();
    String recent = CrashLog.readRecent(200);
    assertTrue(recent.contains("崩溃 · worker-x"));
    assertTrue(recent.contains("RuntimeException: uncaught-one"));
    assertFalse(CrashLog.readRecent(2).contains("logged-one"));
  }
}
