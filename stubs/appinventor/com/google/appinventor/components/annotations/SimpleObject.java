// Stand-in for the App Inventor runtime: just what the extensions use.
package com.google.appinventor.components.annotations;

public @interface SimpleObject {
  boolean external();
}
