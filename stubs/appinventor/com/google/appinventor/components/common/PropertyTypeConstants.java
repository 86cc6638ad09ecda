// Stand-in for the App Inventor runtime: just what the extensions use.
package com.google.appinventor.components.common;

public final class PropertyTypeConstants {
  public static final String PROPERTY_TYPE_BOOLEAN = "boolean";
  public static final String PROPERTY_TYPE_NON_NEGATIVE_INTEGER = "non_negative_integer";
}
