// Stand-in for the App Inventor runtime: just what the extensions use.
package com.google.appinventor.components.common;

public enum ComponentCategory {
  EXTENSION
}
