package co.talnotec.thread;

import android.os.Looper;

/**
 * Thread Utility
 */

public final class ThreadUtils {

  /** Is current thread from the MAIN */
  public static boolean isMainThread() {
    // True only on the thread that owns the main Looper, so callers on any worker thread get
    // false.
    final Thread currentThread = Thread.currentThread();
    final Looper mainLooper = Looper.getMainLooper();
    return currentThread.equals(mainLooper.getThread());
  }
}
