package com.velledex.proxy.mitm;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.settings.logging.LoggerProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/** What is done when a man in the middle is found on the current network. */
public abstract class MitmBaseAction {

    protected static final Logger logger = LoggerProvider.INSTANCE.getLogger(MitmBaseAction.class.getSimpleName());

    /** On while a captive portal is reported; only then are connection changes recorded. */
    public volatile boolean recordingEnabled;

    /** SSIDs the user chose to stay on although a man in the middle was reported there. */
    protected final Set<String> allowedSsids = Collections.synchronizedSet(new HashSet<String>());

    /** Records a change of the connection type, while recording is on. */
    public void record(String ssid, ConnectionType connectionType) {
        if (recordingEnabled) {
            logger.warn("connection recorded: ssid={}, type={}", ssid, connectionType);
        }
    }

    /** The user accepts the possible man in the middle on this SSID. */
    public void allowMitm(String ssid) {
        if (ssid != null) {
            allowedSsids.add(ssid);
        }
        logger.warn("MITM allowed for {}", ssid);
    }

    /** Leaves the network. */
    public abstract void disconnectFromNetwork();

    /** Tells of the detection; subclasses tell the user after this. */
    public void notifyMitmDetected() {
        logger.warn("MITM detected");
    }
}
