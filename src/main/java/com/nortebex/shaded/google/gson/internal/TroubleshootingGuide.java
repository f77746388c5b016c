package com.nortebex.shaded.google.gson.internal;

/**
 * Utility class to create troubleshooting URLs.
 */
public class TroubleshootingGuide {
  // Prevent instantiation
  private TroubleshootingGuide() {}

  /**
   * Creates a URL to the troubleshooting guide for the specified section.
   *
   * @param id the HTML ID of the target section
   * @return the full URL to the specified section
   */
  public static String createUrl(String id) {
    // The id is appended unencoded after '#', so callers must pass a string that is already valid
    // as a URL fragment.
    return "https://github.com/vertica/shaded/google/gson/blob/main/Troubleshooting.md#" + id;
  }
}
