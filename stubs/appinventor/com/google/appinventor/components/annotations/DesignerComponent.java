// Stand-in for the App Inventor runtime: just what the extensions use.
package com.google.appinventor.components.annotations;

public @interface DesignerComponent {
  int version();
  com.google.appinventor.components.common.ComponentCategory category();
  boolean nonVisible();
  String iconName();
  String description();
}
