/*
 * Gives each kind of posted log message the type string it reports, as MoboLoggingEventMessage
 * does with LOG_EVENT.
 */
package com.velledex.agent.messaging;

public enum MoboPostLogType {
	STATS("mobo"),
	AGENT_UTIL("agentUtil"),
	SYSTEM_INFO("systemInfo"),
	LOG_EVENT("moboLogEvent"),
	NON_MOBO_SUMMARY("nonMoboStatSummary"),
	DOMAIN_STATISTICS("domainStatistics"),
	WIFI_SESSIONS("wifiSessions"),
	NETWORK_ACCESS_POINT("networkAccessPoint")
	;

	private final String msgTypeString;

	private MoboPostLogType(String typeString) {
		this.msgTypeString = typeString;
	}

	public final String getMessageTypeString() {
		return msgTypeString;
	}
}
