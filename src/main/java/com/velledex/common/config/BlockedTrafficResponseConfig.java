/*
 * One rule for spotting a blocked response. A response is blocked when its status code equals
 * blockedHttpStatusCode and, if header matchers are configured, at least one of them matches the
 * response headers. With the defaults of 303 and no headers, any 303 response counts as blocked.
 */
package com.velledex.common.config;

import com.velledex.http.HttpHeaders;
import com.velledex.http.ResponseModel;

public class BlockedTrafficResponseConfig implements MoboConfigBase {
	private int blockedHttpStatusCode = 303;
	private HeaderMatchConfig[] blockedHeaders = new HeaderMatchConfig[0];

	public BlockedTrafficResponseConfig() {
	}

	public BlockedTrafficResponseConfig(int blockedHttpStatusCode,
			HeaderMatchConfig[] blockedHeaders) {
		this.blockedHttpStatusCode = blockedHttpStatusCode;
		this.blockedHeaders = blockedHeaders;
	}

	public int getBlockedHttpStatusCode() {
		return blockedHttpStatusCode;
	}

	public void setBlockedHttpStatusCode(int blockedHttpStatus) {
		this.blockedHttpStatusCode = blockedHttpStatus;
	}

	public HeaderMatchConfig[] getBlockedHeaders() {
		return blockedHeaders;
	}

	public void setBlockedHeaders(HeaderMatchConfig[] blockedHeaders) {
		this.blockedHeaders = blockedHeaders;
	}

	public boolean isBlocked(ResponseModel response) {
		// A null response or one without a status line is never blocked.
		if (response != null && response.line != null
				&& response.line.statusCode == this.blockedHttpStatusCode) {
			// Without header matchers, the status code alone decides.
			if (this.blockedHeaders == null || this.blockedHeaders.length == 0) {
				return true;
			}
			// with configured headers, the response is blocked only when one
			// of them matches
			HttpHeaders headers = response.getHeaders();
			for (HeaderMatchConfig blockedHeader : this.blockedHeaders) {
				if (blockedHeader.isMatch(headers)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// Each header matcher validates itself, and the first failure propagates.
		if (this.blockedHeaders != null) {
			for (HeaderMatchConfig blockedHeader : this.blockedHeaders) {
				blockedHeader.validate();
			}
		}
	}
}
