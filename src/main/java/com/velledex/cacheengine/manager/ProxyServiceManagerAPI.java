package com.velledex.cacheengine.manager;

/**
 * The binding under which the module hands out the ProxyServiceManager.
 */
public interface ProxyServiceManagerAPI {
}
