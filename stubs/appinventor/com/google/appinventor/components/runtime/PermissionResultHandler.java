// Stand-in for the App Inventor runtime: just what the extensions use.
package com.google.appinventor.components.runtime;

public interface PermissionResultHandler {
  void HandlePermissionResponse(String permission, boolean granted);
}
