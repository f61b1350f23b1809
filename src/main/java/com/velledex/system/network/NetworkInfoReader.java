package com.velledex.system.network;

/**
 * Reads the device's network information for NetworkDetails.
 */
public class NetworkInfoReader {
}
