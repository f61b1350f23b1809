package com.velledex.net.address;

import com.velledex.util.text.StringUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A network address {@link InetAddress}
 * with an optional Prefix Length.
 */
public final class NetworkAddress {

    /** The address for this entry */
    public final InetAddress address;

    /**
     * The prefix length given after the '/', or -1 if there was none.
     */
    public final int prefixLength;
    
    /**
     * Construct an entry from a string like 
     * {@code "a.b.c.d/p"} or {@code "a.b.c.d"}
     */
    public NetworkAddress(String addressString) {
        // A slash at index 0 is not taken as a prefix separator, so the whole string goes to
        // resolveHost. The prefix is not range-checked, and a non-numeric prefix throws
        // NumberFormatException.
        if (addressString.indexOf('/') > 0) {
            String[] addrAndPrefixLength = StringUtils.split(addressString, "/");
            String addressToParse = addrAndPrefixLength[0];
            this.prefixLength = Integer.parseInt(addrAndPrefixLength[1]);
            addressString = addressToParse;
        } else {
            this.prefixLength = -1;
        }
        // A literal address is parsed directly, but a hostname can trigger a DNS lookup here.
        this.address = resolveHost(addressString);
    }

    /**
     * A wrapper around InetAddress.getByName which wraps the UnknownHostException
     * with a {@link IllegalArgumentException}.
     * 
     * @param host a hostname or literal
     * @return an InetAddress for the host
     * @throws IllegalArgumentException if the host could not be resolved
     */
    public static InetAddress resolveHost(String host) {
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Failed to parse address" + host, e);
        }
    }

}
