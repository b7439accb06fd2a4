package com.ibm.jsse;

import java.security.PrivilegedAction;
import java.util.HashMap;

/**
 * Puts the key store location, type and password properties ("" when unset)
 * and java.home into the map.
 */
final class KeyStoreConfigAction implements PrivilegedAction {
	private HashMap map;

	KeyStoreConfigAction(HashMap map) {
		this.map = map;
	}

	public Object run() {
		map.put("javax.net.ssl.keyStore", System.getProperty("javax.net.ssl.keyStore", ""));
		map.put("javax.net.ssl.keyStoreType", System.getProperty("javax.net.ssl.keyStoreType", ""));
		map.put("javax.net.ssl.keyStorePassword", System.getProperty("javax.net.ssl.keyStorePassword", ""));
		map.put("java.home", System.getProperty("java.home"));
		return null;
	}
}
