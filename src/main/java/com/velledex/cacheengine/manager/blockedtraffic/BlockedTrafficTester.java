package com.velledex.cacheengine.manager.blockedtraffic;

import com.velledex.common.config.BlockedTrafficDetectionConfig;
import com.velledex.http.ResponseModel;

/**
 * Tells whether a response or a failed connection means that the network blocks the traffic.
 */
public interface BlockedTrafficTester {

    boolean isBlocked(BlockedTrafficDetectionConfig config, ResponseModel response);

    boolean isBlocked(BlockedTrafficDetectionConfig config, boolean isConnectionTimeout, Exception e);
}
