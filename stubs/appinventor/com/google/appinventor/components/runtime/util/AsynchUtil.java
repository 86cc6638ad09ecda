// Stand-in for the App Inventor runtime: just what the extensions use.
package com.google.appinventor.components.runtime.util;

public final class AsynchUtil {
  public static void runAsynchronously(Runnable call) {
    new Thread(call).start();
  }
}
