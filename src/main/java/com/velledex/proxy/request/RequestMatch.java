/*
 * Holds a named match rule with a flag and a list of values.
 */
package com.velledex.proxy.request;

import java.util.ArrayList;
import java.util.List;

public final class RequestMatch {

  private final String name;
  private final boolean enabled;
  private final List<String> values = new ArrayList<String>();

  /**
   * Copies values into its own list, so later changes to the caller's list are not seen; a null
   * list throws NullPointerException.
   */
  public RequestMatch(String name, boolean isRequired, List<String> values) {
    super();
    this.name = name;
    this.enabled = isRequired;
    for (String str : values) {
      this.values.add(str);
    }
  }

  public final String getName() {
    return name;
  }

  public final boolean isEnabled() {
    return enabled;
  }

  /**
   * Returns the internal list itself, so callers can change it.
   */
  public final List<String> getValues() {
    return values;
  }
}
