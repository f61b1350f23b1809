package com.velledex.service.mmc;

import com.velledex.system.network.NetworkInfoReader;
import com.velledex.util.NetworkDetailsHelper;

/**
 * The network details the management console reports, read with its own reader and helper.
 */
public class NetworkDetails {

    public NetworkDetails(NetworkInfoReader reader, NetworkDetailsHelper helper) {
    }
}
