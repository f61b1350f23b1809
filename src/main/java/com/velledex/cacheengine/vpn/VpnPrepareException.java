package com.velledex.cacheengine.vpn;

/**
 * Thrown when the VPN cannot be prepared, such as while another app's VPN is established.
 */
public class VpnPrepareException extends Exception {

	public VpnPrepareException(String message) {
		super(message);
	}
}
