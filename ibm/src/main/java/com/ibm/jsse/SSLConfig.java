/*
 * Holds one server socket's cipher suites, protocols and client-auth choice. SSLSocketWrapper
 * reads these values only in its constructor, so a change reaches only sockets wrapped after it.
 */
package com.ibm.jsse;

import javax.net.ssl.SSLSocketFactory;

/**
 * The settings of one server socket, applied to each socket it accepts.
 */
final class SSLConfig {
	/**
	 * SSLSocketWrapper reads this field directly to layer TLS over a socket.
	 */
	SSLSocketFactory factory;
	private String[] supportedSuites;
	private String[] enabledSuites;
	private String[] protocols;
	private boolean needClientAuth;
	private boolean wantClientAuth;

	SSLConfig(SSLSocketFactory factory, String[] protocols) {
		this.factory = factory;
		// Both suite lists are taken from the factory once, and the default list starts out as the
		// enabled one.
		this.supportedSuites = factory.getSupportedCipherSuites();
		this.enabledSuites = factory.getDefaultCipherSuites();
		this.protocols = protocols;
	}

	String[] getEnabledCipherSuites() {
		return enabledSuites;
	}

	void setEnabledCipherSuites(String[] suites) {
		enabledSuites = suites;
	}

	String[] getSupportedCipherSuites() {
		return supportedSuites;
	}

	String[] getProtocols() {
		return protocols;
	}

	void setEnabledProtocols(String[] protocols) {
		this.protocols = protocols;
	}

	// need and want replace each other, as on an SSLSocket
	void setNeedClientAuth(boolean flag) {
		needClientAuth = flag;
		wantClientAuth = false;
	}

	boolean getNeedClientAuth() {
		return needClientAuth;
	}

	void setWantClientAuth(boolean flag) {
		wantClientAuth = flag;
		needClientAuth = false;
	}

	boolean getWantClientAuth() {
		return wantClientAuth;
	}
}
