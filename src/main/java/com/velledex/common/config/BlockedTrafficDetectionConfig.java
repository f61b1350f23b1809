/*
 * Decides whether a response or an exception points to blocked traffic by asking each configured
 * response rule or exception rule in turn. Detection is off by default, and while it is off both
 * checks return false. validate passes on to every rule. The class also carries a test URL and an
 * HTTPS connection timeout setting for callers to read.
 */
package com.velledex.common.config;

import com.velledex.http.ResponseModel;

public class BlockedTrafficDetectionConfig implements MoboConfigBase {
	private boolean enabled = false;
	/**
	 * Both rule arrays start empty. The setters can store null, and the checks and validate treat
	 * null the same as empty.
	 */
	private BlockedTrafficResponseConfig[] blockedTrafficResponseConfigs = new BlockedTrafficResponseConfig[0];
	private BlockedTrafficExceptionConfig[] blockedTrafficExceptionConfigs = new BlockedTrafficExceptionConfig[0];

	private String testUrl = "http://www.gstatic.com/generate_204";
	private long overrideHttpsConnectionTimeout = 10000;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public BlockedTrafficResponseConfig[] getBlockedTrafficResponseConfigs() {
		return blockedTrafficResponseConfigs;
	}

	public void setBlockedTrafficResponseConfigs(
			BlockedTrafficResponseConfig[] blockedTrafficResponseConfigs) {
		this.blockedTrafficResponseConfigs = blockedTrafficResponseConfigs;
	}

	public BlockedTrafficExceptionConfig[] getBlockedTrafficExceptionConfigs() {
		return blockedTrafficExceptionConfigs;
	}

	public void setBlockedTrafficExceptionConfigs(
			BlockedTrafficExceptionConfig[] blockedTrafficExceptionConfigs) {
		this.blockedTrafficExceptionConfigs = blockedTrafficExceptionConfigs;
	}

	public boolean isBlockedTrafficResponse(ResponseModel response) {
		// Returns false when detection is disabled or the response is null. Otherwise the first
		// rule that reports the response as blocked ends the loop with true.
		if (this.enabled && response != null ) {
			if (this.blockedTrafficResponseConfigs != null) {
				for (BlockedTrafficResponseConfig server : this.blockedTrafficResponseConfigs) {
					if (server.isBlocked(response)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean isBlockedTrafficException(boolean isConnectionTimeout,
			Exception e) {
		// Same scheme as for responses. The connection-timeout flag is passed unchanged to each
		// exception rule along with the exception.
		if (this.enabled && e != null) {
			if (this.blockedTrafficExceptionConfigs != null) {
				for (BlockedTrafficExceptionConfig server : this.blockedTrafficExceptionConfigs) {
					if (server.isBlocked(isConnectionTimeout, e)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public String getTestUrl() {
		return testUrl;
	}

	public void setTestUrl(String testUrl) {
		this.testUrl = testUrl;
	}

	public long getOverrideHttpsConnectionTimeout() {
		return overrideHttpsConnectionTimeout;
	}

	public void setOverrideHttpsConnectionTimeout(
			long overrideHttpsConnectionTimeout) {
		this.overrideHttpsConnectionTimeout = overrideHttpsConnectionTimeout;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// Runs whether or not detection is enabled, so a bad rule fails validation even while
		// detection is off.
		if (this.blockedTrafficResponseConfigs != null) {
			for(BlockedTrafficResponseConfig config :this.blockedTrafficResponseConfigs) {
				config.validate();
			}
		}
		if (this.blockedTrafficExceptionConfigs != null) {
			for(BlockedTrafficExceptionConfig config :this.blockedTrafficExceptionConfigs) {
				config.validate();
			}
		}
	}
}
