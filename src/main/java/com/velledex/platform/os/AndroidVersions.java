package com.velledex.platform.os;

/**
 * Android release names by API level.
 */
public final class AndroidVersions {
  private static final String[] VERSION_NAMES = {
      null, "1.0", "1.1", "1.5", "1.6", "2.0", "2.0.1", "2.1", "2.2", "2.3", "2.3.3",
      "3.0", "3.1", "3.2", "4.0", "4.0.3", "4.1", "4.2", "4.3", "4.4", "4.4W",
      "5.0", "5.1", "6.0", "7.0", "7.1", "8.0", "8.1", "9", "10", "11",
      "12", "12L", "13", "14", "15"};

  private AndroidVersions() {
  }

  /**
   * The release name for an API level, e.g. "5.1" for 22; an unknown level gives "API " + level.
   */
  public static String getVersionName(int apiLevel) {
    if (apiLevel > 0 && apiLevel < VERSION_NAMES.length) {
      return VERSION_NAMES[apiLevel];
    }
    return "API " + apiLevel;
  }
}
