// Stand-in for the App Inventor runtime: just what the extensions use.
package com.google.appinventor.components.runtime.errors;

public class PermissionException extends RuntimeException {
}
