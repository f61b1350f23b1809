package com.velledex.cacheengine.manager;

/**
 * The binding under which the module hands out the VPN service's ActivationHandler.
 */
public interface ActivationHandlerAPI {
}
