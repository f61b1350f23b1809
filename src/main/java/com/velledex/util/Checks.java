package com.velledex.util;

public final class Checks {

  private Checks() {
  }

  /**
   * @throws IllegalArgumentException when {@code condition} is false
   */
  public static void require(boolean condition) {
    if (!condition) {
      throw new IllegalArgumentException("Requirement failed");
    }
  }
}
