/*
 * Each method asks the context for a fresh SSLConfig, so one server socket's settings never reach
 * another's. The suite queries report the lists of the JDK factory.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Makes the server sockets of a context, each with its own configuration.
 */
final class SSLServerSocketFactoryImpl extends SSLServerSocketFactory {
	private SSLContextImpl context;

	SSLServerSocketFactoryImpl(SSLContextImpl context) {
		this.context = context;
	}

	public String[] getDefaultCipherSuites() {
		// Builds a whole new configuration just to read its default list.
		return context.newConfig().getEnabledCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return context.newConfig().getSupportedCipherSuites();
	}

	public ServerSocket createServerSocket(int port) throws IOException {
		// A backlog of 50 is used when none is given.
		return new SSLServerSocketImpl(port, 50, context.newConfig());
	}

	public ServerSocket createServerSocket(int port, int backLog) throws IOException {
		return new SSLServerSocketImpl(port, backLog, context.newConfig());
	}

	public ServerSocket createServerSocket(int port, int backLog, InetAddress address)
	throws IOException {
		return new SSLServerSocketImpl(port, backLog, address, context.newConfig());
	}
}
