// Stand-in for the App Inventor runtime: just what the extensions use.
package com.google.appinventor.components.runtime.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtil {
  public static InputStream openFile(String path) throws IOException {
    return new FileInputStream(path);
  }
}
