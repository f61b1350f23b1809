/*
 * Declares a bandwidth estimator fed by download samples and transfers tagged with a connection
 * type, giving per-type estimates, an average and a history.
 */
package com.velledex.cache;

import com.velledex.agent.messaging.model.ConnectionType;

public interface BandwidthEstimator {
	void reset();
	double getEstimate(ConnectionType activeType);
	void recordSample(long downloadedBytes, long downloadTimeMS, double estBandwidth, ConnectionType conn);
	void recordTransfer(long availableBytes, long timeMS, long totalFileBytes, double estBandwidth, ConnectionType conn);
	BandwidthHistory getHistory();
	double getAverage();

}
