package com.velledex.cacheengine.manager;

import javax.inject.Inject;

/**
 * The VPN service's activation handler, handed out by the module as ActivationHandlerAPI.
 */
public class ActivationHandler implements ActivationHandlerAPI {

    @Inject
    public ActivationHandler() {
    }
}
