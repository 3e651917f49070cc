/*
 * Holds one mutable static setting, defaultType, which starts at 13.
 */
package com.nordaza;

public final class Config {

  public static int defaultType = 13;
}
