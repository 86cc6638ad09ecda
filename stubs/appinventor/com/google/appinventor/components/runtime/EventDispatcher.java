// Stand-in for the App Inventor runtime: just what the extensions use.
package com.google.appinventor.components.runtime;

public final class EventDispatcher {
  /** Hands the event to the component's screen on the UI thread. */
  public static void dispatchEvent(final Component component, final String eventName, final Object... args) {
    final Form form = component.getDispatchDelegate();
    form.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        form.dispatchEvent(component, eventName, args);
      }
    });
  }
}
