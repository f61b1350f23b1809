package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.AgentRequestHeader;

import java.util.HashMap;
import java.util.Map;

/** The request headers of a management-console call made for a registered agent. */
final class MmcRequests {

	private MmcRequests() {
	}

	/** A new mutable map holding the agent's GUID; callers add their own headers. */
	static Map<String, String> createParams(String agentGuid) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(AgentRequestHeader.AGENT_GUID.getToken(), agentGuid);
		return params;
	}
}
