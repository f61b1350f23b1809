/*
 * Tracks whether IPv4 and IPv6 are supported, which is fixed at construction, and whether each is
 * currently available, which can change, and compares two such sets.
 */
package com.velledex.network;

public final class SupportedAddressFamilies {

  private final boolean ipv4Supported;
  private final boolean ipv6Supported;
  private boolean ipv4Available;
  private boolean ipv6Available;

  public SupportedAddressFamilies(boolean ipv4Supported, boolean ipv6Supported,
      boolean ipv4Available, boolean ipv6Available) {
    this.ipv4Supported = ipv4Supported;
    this.ipv6Supported = ipv6Supported;
    this.ipv4Available = ipv4Available;
    this.ipv6Available = ipv6Available;
  }

  public final void markIpv4Available() {
    ipv4Available = true;
  }

  public final void setIpv6Available(boolean ipv6Available) {
    this.ipv6Available = ipv6Available;
  }

  public final boolean getIpv4Available() {
    return ipv4Available;
  }

  public final boolean getIpv6Available() {
    return ipv6Available;
  }

  /**
   * True when this set has a family that is both supported and available and the other set does
   * not support; the other set's availability is ignored. Example: this supports IPv6 and has it
   * available, the other does not support IPv6, so the result is true.
   */
  public final boolean offersBetterFamily(SupportedAddressFamilies other) {
    return ipv4Supported && ipv4Available && !other.ipv4Supported ||
        ipv6Supported && ipv6Available && !other.ipv6Supported;
  }

  @Override
  public final String toString() {
    // Reports only the supported flags, not availability.
    return "SupportedAddressFamilies: "
        + "ipv4=" + ipv4Supported
        + " ipv6=" + ipv6Supported;
  }
}
