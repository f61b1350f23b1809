/*
 * Declares connection settings, enabled and Wi-Fi-only, with queries for connectivity and active
 * or preferred type, plus a type-change listener.
 */
package com.velledex.cache;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.settings.Callback;

public interface ConnectionPolicy {

	void reset();
	void setListener(Callback<ConnectionType> listener);

	void setEnabled(boolean enabled);
	void setWifiOnly(boolean wifiOnly);
	String describeType(ConnectionType c);

	boolean isEnabled();
	boolean isConnected();
	ConnectionType getActiveType();
	ConnectionType getPreferredType();
}
