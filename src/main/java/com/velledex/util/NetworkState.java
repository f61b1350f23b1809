package com.velledex.util;

import com.velledex.settings.ConnectionTypeInfo;
import com.velledex.settings.NetworkInfo2;

/** The network details plus the state the pausing decision reads. */
public interface NetworkState extends NetworkInfo2 {

    /** A numeric code as text; 0 is the plain state in which Wi-Fi privacy alone decides. */
    String getStateCode();

    /** Whether the connection is restricted, which keeps the service running. */
    boolean isRestricted(ConnectionTypeInfo network);
}
