// Stand-in for the App Inventor runtime: just what the extensions use.
package com.google.appinventor.components.runtime;

public interface Component {
  /** The screen whose event handler receives this component's events. */
  Form getDispatchDelegate();
}
