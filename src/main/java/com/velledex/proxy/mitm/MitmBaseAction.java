package com.velledex.proxy.mitm;

import com.velledex.settings.logging.LoggerFactory2;

import org.slf4j.Logger;

/** What is done when a man in the middle is found on the current network. */
public abstract class MitmBaseAction {

    protected static final Logger logger = LoggerFactory2.INSTANCE.getLogger(MitmBaseAction.class.getSimpleName());

    /** Leaves the network. */
    public abstract void disconnectFromNetwork();

    /** Tells of the detection; subclasses tell the user after this. */
    public void notifyMitmDetected() {
        logger.warn("MITM detected");
    }
}
