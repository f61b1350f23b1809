package com.velledex.secure.io;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

/** Tells the addresses of a network interface that traffic can leave the device from. */
public final class AddressValidator {

    private AddressValidator() {
    }

    /**
     * False for a loopback, link-local, wildcard or multicast address, for one of the excluded
     * addresses (IP literals, such as the VPN's own) and for one whose text starts with an excluded
     * prefix (such as "2002:" for 6to4).
     */
    public static boolean isValid(InetAddress address, String[] excludedAddresses,
                                  String[] excludedPrefixes) {
        if (address == null || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isAnyLocalAddress() || address.isMulticastAddress()) {
            return false;
        }
        for (String excluded : excludedAddresses) {
            try {
                if (InetAddress.getByName(excluded).equals(address)) {
                    return false;
                }
            } catch (UnknownHostException e) {
                // Not an IP literal: it matches no address.
            }
        }
        String text = address.getHostAddress().toLowerCase(Locale.ROOT);
        for (String prefix : excludedPrefixes) {
            if (text.startsWith(prefix.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }
}
