package com.ibm.jsse;

import java.security.PrivilegedAction;
import java.util.HashMap;

/**
 * Puts the trust store location, type and password properties ("" when unset)
 * and java.home into the map.
 */
final class TrustStoreConfigAction implements PrivilegedAction {
	private HashMap map;

	TrustStoreConfigAction(HashMap map) {
		this.map = map;
	}

	public Object run() {
		map.put("javax.net.ssl.trustStore", System.getProperty("javax.net.ssl.trustStore", ""));
		map.put("javax.net.ssl.trustStoreType", System.getProperty("javax.net.ssl.trustStoreType", ""));
		map.put("javax.net.ssl.trustStorePassword", System.getProperty("javax.net.ssl.trustStorePassword", ""));
		map.put("java.home", System.getProperty("java.home"));
		return null;
	}
}
