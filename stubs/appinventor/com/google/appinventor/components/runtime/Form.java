// Stand-in for the App Inventor runtime: just what the extensions use.
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.appinventor.components.runtime.errors.PermissionException;

import java.io.IOException;
import java.io.InputStream;

/**
 * A screen: an Activity that is its own container. Every event of its components, ErrorOccurred
 * and PermissionDenied among them, reaches {@link #dispatchEvent} on the UI thread.
 */
public class Form extends Activity implements ComponentContainer {

  @Override
  public Form $form() {
    return this;
  }

  @Override
  public Activity $context() {
    return this;
  }

  /** The screen's blocks: an app's screen overrides this to handle its components' events. */
  public void dispatchEvent(Component component, String eventName, Object... args) {
  }

  /** Answers at once whether the permission is granted. */
  public void askPermission(String permission, PermissionResultHandler handler) {
    handler.HandlePermissionResponse(permission,
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
  }

  public InputStream openAsset(String name) throws IOException {
    return getAssets().open(name);
  }

  public void dispatchErrorOccurredEvent(Component component, String functionName, int errorNumber,
      Object... messageArgs) {
    EventDispatcher.dispatchEvent(component, "ErrorOccurred", functionName, errorNumber,
        TextUtils.join(" ", messageArgs));
  }

  public void dispatchPermissionDeniedEvent(Component component, String functionName, String permission) {
    EventDispatcher.dispatchEvent(component, "PermissionDenied", functionName, permission);
  }

  public void dispatchPermissionDeniedEvent(Component component, String functionName, PermissionException e) {
    dispatchPermissionDeniedEvent(component, functionName, e.getMessage());
  }
}
