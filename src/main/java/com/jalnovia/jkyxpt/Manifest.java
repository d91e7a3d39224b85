/*
 * Holds the app's own permission name used for JPush messages.
 */
package com.jalnovia.jkyxpt;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.jalnovia.jkyxpt.permission.JPUSH_MESSAGE";
  }
}
