/*
 * Wraps a JDK SSLSocket layered over an already connected socket. The constructor layers TLS in
 * client or server mode through the config's factory. It then copies the config's suites,
 * protocols and client-auth choice onto that socket, along with the session-creation flag. After
 * construction, the layered socket owns the handshake, the streams and the plain connection, and
 * the wrapper keeps no other state.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketOption;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.function.BiFunction;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * A connected socket with the JDK's TLS layered over it, set up from an
 * SSLConfig. Every call goes to the layered socket.
 */
final class SSLSocketWrapper extends SSLSocket {
	/**
	 * Set once in the constructor; every override reaches only this socket.
	 */
	private SSLSocket socket;

	SSLSocketWrapper(Socket socket, SSLConfig config, boolean useClientMode, boolean enableSessionCreation)
	throws IOException {
		if (useClientMode) {
			// Client mode names the peer by the remote address's host name, which can need a
			// reverse lookup. autoClose true means closing the TLS socket also closes the plain
			// one.
			this.socket = (SSLSocket) config.factory.createSocket(socket,
				socket.getInetAddress().getHostName(), socket.getPort(), true);
		} else {
			// The (Socket, InputStream, boolean) overload gives a server-mode socket; null means
			// no bytes were read ahead of the handshake.
			this.socket = (SSLSocket) config.factory.createSocket(socket, null, true);
		}
		// These are set before any I/O, so the first handshake already uses the configured suites
		// and protocols.
		this.socket.setEnabledCipherSuites(config.getEnabledCipherSuites());
		this.socket.setEnabledProtocols(config.getProtocols());
		// Need is set on its own, because on an SSLSocket setWantClientAuth would clear it; when
		// need is false, want is copied as it is.
		if (config.getNeedClientAuth()) {
			this.socket.setNeedClientAuth(true);
		} else {
			this.socket.setWantClientAuth(config.getWantClientAuth());
		}
		// The client factory passes true here.
		this.socket.setEnableSessionCreation(enableSessionCreation);
	}

	public String[] getSupportedCipherSuites() {
		return socket.getSupportedCipherSuites();
	}

	public String[] getEnabledCipherSuites() {
		return socket.getEnabledCipherSuites();
	}

	public void setEnabledCipherSuites(String[] suites) {
		// Replaces the suites the constructor copied; the SSLConfig itself is not changed.
		socket.setEnabledCipherSuites(suites);
	}

	public String[] getSupportedProtocols() {
		return socket.getSupportedProtocols();
	}

	public String[] getEnabledProtocols() {
		return socket.getEnabledProtocols();
	}

	public void setEnabledProtocols(String[] protocols) {
		socket.setEnabledProtocols(protocols);
	}

	public SSLSession getSession() {
		// An SSLSocket's getSession starts the handshake if none has run yet, so this call can
		// block on the network.
		return socket.getSession();
	}

	public SSLSession getHandshakeSession() {
		return socket.getHandshakeSession();
	}

	public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
		socket.addHandshakeCompletedListener(listener);
	}

	public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
		socket.removeHandshakeCompletedListener(listener);
	}

	public void startHandshake() throws IOException {
		// Without this call, the handshake starts on the first read or write of the streams.
		socket.startHandshake();
	}

	public void setUseClientMode(boolean flag) {
		// The layered socket accepts a mode change only before its handshake begins.
		socket.setUseClientMode(flag);
	}

	public boolean getUseClientMode() {
		return socket.getUseClientMode();
	}

	public void setNeedClientAuth(boolean flag) {
		socket.setNeedClientAuth(flag);
	}

	public boolean getNeedClientAuth() {
		return socket.getNeedClientAuth();
	}

	public void setWantClientAuth(boolean flag) {
		// On the layered socket, setting want clears need, and setting need clears want.
		socket.setWantClientAuth(flag);
	}

	public boolean getWantClientAuth() {
		return socket.getWantClientAuth();
	}

	public void setEnableSessionCreation(boolean flag) {
		socket.setEnableSessionCreation(flag);
	}

	public boolean getEnableSessionCreation() {
		return socket.getEnableSessionCreation();
	}

	public SSLParameters getSSLParameters() {
		return socket.getSSLParameters();
	}

	public void setSSLParameters(SSLParameters params) {
		// Parameters set here replace what the constructor copied from the config, such as the
		// suites and protocols.
		socket.setSSLParameters(params);
	}

	public String getApplicationProtocol() {
		return socket.getApplicationProtocol();
	}

	public String getHandshakeApplicationProtocol() {
		return socket.getHandshakeApplicationProtocol();
	}

	public void setHandshakeApplicationProtocolSelector(BiFunction selector) {
		socket.setHandshakeApplicationProtocolSelector(selector);
	}

	public BiFunction getHandshakeApplicationProtocolSelector() {
		return socket.getHandshakeApplicationProtocolSelector();
	}

	public void connect(SocketAddress endpoint) throws IOException {
		socket.connect(endpoint);
	}

	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		socket.connect(endpoint, timeout);
	}

	public void bind(SocketAddress bindpoint) throws IOException {
		socket.bind(bindpoint);
	}

	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	public InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}

	public int getPort() {
		return socket.getPort();
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	public SocketAddress getRemoteSocketAddress() {
		return socket.getRemoteSocketAddress();
	}

	public SocketAddress getLocalSocketAddress() {
		return socket.getLocalSocketAddress();
	}

	public SocketChannel getChannel() {
		return socket.getChannel();
	}

	public InputStream getInputStream() throws IOException {
		// Reads give decrypted application data, and writes are encrypted before they reach the
		// plain connection.
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public void setTcpNoDelay(boolean on) throws SocketException {
		socket.setTcpNoDelay(on);
	}

	public boolean getTcpNoDelay() throws SocketException {
		return socket.getTcpNoDelay();
	}

	public void setSoLinger(boolean on, int linger) throws SocketException {
		socket.setSoLinger(on, linger);
	}

	public int getSoLinger() throws SocketException {
		return socket.getSoLinger();
	}

	public void sendUrgentData(int data) throws IOException {
		socket.sendUrgentData(data);
	}

	public void setOOBInline(boolean on) throws SocketException {
		socket.setOOBInline(on);
	}

	public boolean getOOBInline() throws SocketException {
		return socket.getOOBInline();
	}

	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	public int getSoTimeout() throws SocketException {
		return socket.getSoTimeout();
	}

	public void setSendBufferSize(int size) throws SocketException {
		socket.setSendBufferSize(size);
	}

	public int getSendBufferSize() throws SocketException {
		return socket.getSendBufferSize();
	}

	public void setReceiveBufferSize(int size) throws SocketException {
		socket.setReceiveBufferSize(size);
	}

	public int getReceiveBufferSize() throws SocketException {
		return socket.getReceiveBufferSize();
	}

	public void setKeepAlive(boolean on) throws SocketException {
		socket.setKeepAlive(on);
	}

	public boolean getKeepAlive() throws SocketException {
		return socket.getKeepAlive();
	}

	public void setTrafficClass(int tc) throws SocketException {
		socket.setTrafficClass(tc);
	}

	public int getTrafficClass() throws SocketException {
		return socket.getTrafficClass();
	}

	public void setReuseAddress(boolean on) throws SocketException {
		socket.setReuseAddress(on);
	}

	public boolean getReuseAddress() throws SocketException {
		return socket.getReuseAddress();
	}

	public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		socket.setPerformancePreferences(connectionTime, latency, bandwidth);
	}

	public Socket setOption(SocketOption name, Object value) throws IOException {
		// Returns the wrapper rather than the layered socket, so chained calls keep going through
		// the wrapper.
		socket.setOption(name, value);
		return this;
	}

	public Object getOption(SocketOption name) throws IOException {
		return socket.getOption(name);
	}

	public Set supportedOptions() {
		return socket.supportedOptions();
	}

	public void close() throws IOException {
		// Because autoClose was set at construction, this also closes the plain socket underneath.
		socket.close();
	}

	public void shutdownInput() throws IOException {
		socket.shutdownInput();
	}

	public void shutdownOutput() throws IOException {
		socket.shutdownOutput();
	}

	public boolean isConnected() {
		return socket.isConnected();
	}

	public boolean isBound() {
		return socket.isBound();
	}

	public boolean isClosed() {
		return socket.isClosed();
	}

	public boolean isInputShutdown() {
		return socket.isInputShutdown();
	}

	public boolean isOutputShutdown() {
		return socket.isOutputShutdown();
	}

	public String toString() {
		// Describes the layered socket rather than the wrapper.
		return socket.toString();
	}
}
