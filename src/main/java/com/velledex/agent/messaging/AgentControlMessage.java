package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.CommonControlMessage;

/**
 * The console's answer to an agent call: the HTTP response code, the recognized headers and the
 * body text.
 */
public class AgentControlMessage extends CommonControlMessage {

	private String responseCode;
	private String contentText;

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getContentText() {
		return contentText;
	}

	public void setContentText(String contentText) {
		this.contentText = contentText;
	}

	public String getAgentGuid() {
		return (String) recognizedHeaders.get(AgentRequestHeader.AGENT_GUID);
	}

	/**
	 * @return the agent OID header as a number, null when absent or empty
	 */
	public Long getAgentOid() {
		String oid = (String) recognizedHeaders.get(AgentRequestHeader.AGENT_OID);
		return (oid == null || oid.isEmpty()) ? null : Long.valueOf(oid);
	}

	public String getContentType() {
		return (String) recognizedHeaders.get(AgentRequestHeader.CONTENT_TYPE);
	}

	/**
	 * @return the content length header, 0 when absent
	 */
	public int getContentLength() {
		Object length = recognizedHeaders.get(AgentRequestHeader.CONTENT_LENGTH);
		return length == null ? 0 : ((Integer) length).intValue();
	}
}
