// Stand-in for the App Inventor runtime: just what the extensions use.
package com.google.appinventor.components.runtime;

import android.app.Activity;

public interface ComponentContainer {
  Form $form();

  Activity $context();
}
