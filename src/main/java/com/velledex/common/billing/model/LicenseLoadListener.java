package com.velledex.common.billing.model;

/**
 * Listener handed in when licences are loaded from the server.
 */
public interface LicenseLoadListener {
}
