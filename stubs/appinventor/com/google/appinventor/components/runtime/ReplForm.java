// Stand-in for the App Inventor runtime: just what the extensions use.
package com.google.appinventor.components.runtime;

/** The Companion's screen. */
public class ReplForm extends Form {
}
