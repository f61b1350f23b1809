package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.Message;

/**
 * Carries the agent's system info as a Message.
 */
public class SystemInfoMessage implements Message {

	private MoboSystemInfo systemInfo;
	private Long serverDateTimeMillis;

	@Override
	public String getMessageType() {
		return MoboPostLogType.SYSTEM_INFO.getMessageTypeString();
	}

	@Override
	public Long getServerDateTimeMillis() {
		return serverDateTimeMillis;
	}

	@Override
	public void setServerDateTimeMillis(Long serverDateTimeMillis) {
		this.serverDateTimeMillis = serverDateTimeMillis;
	}

	@Override
	public boolean isRealTime() {
		return false;
	}

	public MoboSystemInfo getSystemInfo() {
		return systemInfo;
	}

	public void setSystemInfo(MoboSystemInfo systemInfo) {
		this.systemInfo = systemInfo;
	}
}
