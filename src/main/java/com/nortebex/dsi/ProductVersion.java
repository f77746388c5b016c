/*
 * Holds a fixed version string and parses its first two dot-separated fields as the major and
 * minor numbers, 10 and 3.
 */
package com.nortebex.dsi;

public class ProductVersion
{
  public static final String VER_PRODUCTVERSION = "10.3.3.1004";

  public static final int VER_MAJOR = Integer.parseInt("10.3.3.1004".split("\\.")[0]);
  public static final int VER_MINOR = Integer.parseInt("10.3.3.1004".split("\\.")[1]);
}
