package com.nortebex.shaded.google.gson.internal;

/** Build config */
public final class GsonBuildConfig {

  /** The version name of the current build. ({@code MAJOR.MINOR.PATCH-SNAPSHOT}) */
  public static final String VERSION = "2.10.2-SNAPSHOT";

  /**
   * Never instantiated; the class only holds VERSION.
   */
  private GsonBuildConfig() {}
}
