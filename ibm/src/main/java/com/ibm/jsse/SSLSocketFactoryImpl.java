package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Makes the client sockets of a context: a plain connection with TLS layered
 * over it in client mode.
 */
final class SSLSocketFactoryImpl extends SSLSocketFactory {
	private SSLContextImpl context;

	SSLSocketFactoryImpl(SSLContextImpl context) {
		this.context = context;
	}

	public String[] getDefaultCipherSuites() {
		return context.newConfig().getEnabledCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return context.newConfig().getSupportedCipherSuites();
	}

	public Socket createSocket(String host, int port) throws IOException {
		return wrap(new Socket(host, port));
	}

	public Socket createSocket(InetAddress address, int port) throws IOException {
		return wrap(new Socket(address, port));
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
	throws IOException {
		return wrap(new Socket(host, port, localAddress, localPort));
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
	throws IOException {
		return wrap(new Socket(address, port, localAddress, localPort));
	}

	// the TLS peer is named by the socket's own address, and closing closes the socket
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
	throws IOException {
		return wrap(socket);
	}

	private Socket wrap(Socket socket) throws IOException {
		return new SSLSocketWrapper(socket, context.newConfig(), true, true);
	}
}
