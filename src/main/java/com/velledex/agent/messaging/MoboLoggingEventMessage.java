/*
 * Carries one log event together with the agent id and a server timestamp in milliseconds. It
 * always reports the LOG_EVENT type string and is never real time. create rejects a null event and
 * stamps the current time. equals and hashCode compare only the agent id and the event's message,
 * level, source and detail, so the timestamp plays no part. Two messages built at different times
 * from events with matching values are therefore equal and hash alike.
 */
package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.Message;
import com.velledex.common.logging.LogEvent;

import java.io.Serializable;

public class MoboLoggingEventMessage implements Message, Serializable {

	private static final long serialVersionUID = 1L;

	private String agentGuid;
	private LogEvent logEvent;
	private Long serverDateTimeMillis;

	@Override
	public String getMessageType() {
		// The type string comes from the enum constant rather than a literal, so it stays in step
		// with MoboPostLogType.
		return MoboPostLogType.LOG_EVENT.getMessageTypeString();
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

	public LogEvent getLogEvent() {
		return logEvent;
	}
	
	public void setLogEvent(LogEvent logEvent) {
		this.logEvent = logEvent;
	}

	public String getAgentGuid() {
		return agentGuid;
	}

	public void setAgentGuid(String agentGuid) {
		this.agentGuid = agentGuid;
	}
	
	/**
	 * Creator
	 * 
	 * @param agentGuid
	 * @param event must not be null
	 * @return the message, stamped with the current time
	 */
	public static MoboLoggingEventMessage create(String agentGuid, LogEvent event) {
		// The instance is created before the null check, but it is discarded when the check
		// throws. agentGuid is not checked and may be null.
		MoboLoggingEventMessage msg = new MoboLoggingEventMessage();
		
		if (event == null) {
			throw new IllegalArgumentException("Event cannot be null");
		}
		
		msg.setAgentGuid(agentGuid);
		msg.setLogEvent(event);
		// Uses wall-clock milliseconds, and equals and hashCode both ignore this value.
		msg.setServerDateTimeMillis(System.currentTimeMillis());
		
		return msg;
	}

	@Override
	public int hashCode() {
		// Fields are mixed in a fixed order. A null message, source or detail is skipped entirely
		// rather than adding 0. With a null logEvent, only agentGuid contributes.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((agentGuid == null) ? 0 : agentGuid.hashCode());
		
		if (logEvent != null) {
			if (logEvent.getMessage() != null) {
				result = prime * result + logEvent.getMessage().hashCode();
			}
			
			result = prime * result + logEvent.getLevel();
			
			if (logEvent.getSource() != null) {
				result = prime * result + logEvent.getSource().hashCode();
			}
			
			if (logEvent.getDetail() != null) {
				result = prime * result + logEvent.getDetail().hashCode();
			}						
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MoboLoggingEventMessage other = (MoboLoggingEventMessage) obj;
		if (agentGuid == null) {
			if (other.agentGuid != null)
				return false;
		} else if (!agentGuid.equals(other.agentGuid))
			return false;
		if (logEvent == null) {
			if (other.logEvent != null)
				return false;
		} else if (logEvent != other.logEvent) {
			if (other.logEvent == null)
				return false;
			
			if (logEvent.getMessage() != null) {
				if (!logEvent.getMessage().equals(other.logEvent.getMessage()))
					return false;
			} else if (other.logEvent.getMessage() != null)
				return false;
			
			if (logEvent.getLevel() != other.logEvent.getLevel())
				return false;
			
			if (logEvent.getSource() != null) {
				if (!logEvent.getSource().equals(other.logEvent.getSource()))
					return false;
			} else if (other.logEvent.getSource() != null)
				return false;
			
			if (logEvent.getDetail() != null) {
				if (!logEvent.getDetail().equals(other.logEvent.getDetail()))
					return false;
			} else if (other.logEvent.getDetail() != null)
				return false;
			
		}
		return true;
	}

}
