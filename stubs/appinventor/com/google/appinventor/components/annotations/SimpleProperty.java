// Stand-in for the App Inventor runtime: just what the extensions use.
package com.google.appinventor.components.annotations;

public @interface SimpleProperty {
  PropertyCategory category() default PropertyCategory.BEHAVIOR;
  String description() default "";
}
