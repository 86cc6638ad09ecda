// Stand-in for the App Inventor runtime: just what the extensions use.
package com.google.appinventor.components.annotations;

public @interface UsesPermissions {
  String permissionNames();
}
