/*
 * Holds the application version string as a constant in a class that cannot be instantiated.
 */
package com.ralvanix.cq.common;

/**
 * Application constants
 * 
 * 
 */
public final class ApplicationConstants {

  private ApplicationConstants() {
  }

  /**
   * Application version.
   */
  public static final String VERSION = "0.0.1";

}
