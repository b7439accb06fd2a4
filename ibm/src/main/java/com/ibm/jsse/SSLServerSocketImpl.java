/*
 * Gives a server socket whose accept wraps each plain accepted Socket in an SSLSocketWrapper.
 * Cipher-suite, protocol and client-authentication settings go straight to the SSLConfig passed to
 * the constructor, so any object sharing that config sees the changes. Client mode and session
 * creation are kept as local booleans and passed by value at each accept, so changing them affects
 * only sockets accepted afterwards.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

public final class SSLServerSocketImpl extends SSLServerSocket {
	private SSLConfig config;
	private boolean useClientMode;
	/**
	 * Starts as true, so accepted sockets may create sessions unless this is switched off.
	 */
	private boolean enableSessionCreation = true;

	SSLServerSocketImpl(int port, int backLog, SSLConfig config)
	throws IOException {
		super(port, backLog);
		this.config = config;
	}

	SSLServerSocketImpl(int port, int backLog, InetAddress inetAddress, SSLConfig config)
	throws IOException {
		super(port, backLog, inetAddress);
		this.config = config;
	}

	public Socket accept()
	throws IOException {
		Socket socket = super.accept();
		// The current flag values are passed at this moment; later setter calls do not reach
		// sockets already returned.
		return (new SSLSocketWrapper(socket, this.config, this.useClientMode, this.enableSessionCreation));
	}

	public String[] getEnabledCipherSuites() {
		return this.config.getEnabledCipherSuites();
	}

	/**
	 * A null array is rejected before anything is handed to the config.
	 */
	public void setEnabledCipherSuites(String[] suites) {
		if (suites == null) {
			throw new IllegalArgumentException(decryptString(""));
		} else {
			this.config.setEnabledCipherSuites(suites);
			return;
		} 
	}

	public String[] getSupportedCipherSuites() {
		return this.config.getSupportedCipherSuites();
	}

	public String[] getSupportedProtocols() {
		return this.config.getProtocols();
	}

	/**
	 * Calls the same config method as getSupportedProtocols, so enabled and supported protocols
	 * always match.
	 */
	public String[] getEnabledProtocols() {
		return this.config.getProtocols();
	} 

	public void setEnabledProtocols(String[] protocols) {
		if (protocols == null)
			throw new IllegalArgumentException(decryptString(""));
		this.config.setEnabledProtocols(protocols);
	}

	public void setNeedClientAuth(boolean flag) {
		this.config.setNeedClientAuth(flag);
	}

	public boolean getNeedClientAuth() {
		return this.config.getNeedClientAuth();
	}

	public void setWantClientAuth(boolean flag) {
		this.config.setWantClientAuth(flag);
	}

	public boolean getWantClientAuth() {
		return this.config.getWantClientAuth();
	}

	public void setUseClientMode(boolean flag) {
		this.useClientMode = flag;
	}

	public boolean getUseClientMode() {
		return this.useClientMode;
	}

	public void setEnableSessionCreation(boolean flag) {
		this.enableSessionCreation = flag;
	}

	public boolean getEnableSessionCreation() {
		return this.enableSessionCreation;
	}

	// Decodes an obfuscated string constant by XOR with a repeating five-value key.
	private static String decryptString(String str) {
		char ac[] = str.toCharArray();
		int j = 0;
		do {
			int key;
			switch (j % 5) {
			case 0:
				key = 50;
				break;
			case 1:
				key = 70;
				break;
			case 2:
				key = 30;
				break;
			case 3:
				key = 124;
				break;
			default:
				key = 8;
				break;
			}
			ac[j] = (char)(ac[j] ^ key);
			j++;
		} while (j < ac.length);
		return new String(ac);
	} 
}
