package com.velledex.cacheengine.manager.blockedtraffic;

import com.velledex.common.config.BlockedTrafficDetectionConfig;
import com.velledex.http.ResponseModel;

/**
 * Tests by the blocked-traffic detection config; with no config nothing counts as blocked.
 */
public class BlockedTrafficTesterImpl implements BlockedTrafficTester {

    @Override
    public boolean isBlocked(BlockedTrafficDetectionConfig config, ResponseModel response) {
        return config != null && config.isBlockedTrafficResponse(response);
    }

    @Override
    public boolean isBlocked(BlockedTrafficDetectionConfig config, boolean isConnectionTimeout, Exception e) {
        return config != null && config.isBlockedTrafficException(isConnectionTimeout, e);
    }
}
