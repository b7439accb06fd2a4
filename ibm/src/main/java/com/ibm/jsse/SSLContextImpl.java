package com.ibm.jsse;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The SSLContext of one protocol variant: 0 any protocol, 10 TLS, 20 SSL 2.0,
 * 30 SSL 3.0, 31 TLS 1.0. The handshakes are done by the JDK's own TLS.
 */
class SSLContextImpl extends SSLContextSpi {
	private int variant;
	private SSLContext context;

	SSLContextImpl(int variant) {
		this.variant = variant;
		try {
			// asked for by provider name, so that it is never this provider's
			context = SSLContext.getInstance("TLS", "SunJSSE");
		} catch (GeneralSecurityException e) {
			throw new ProviderException(e);
		}
	}

	protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random)
	throws KeyManagementException {
		context.init(km, tm, random);
	}

	protected SSLSocketFactory engineGetSocketFactory() {
		return new SSLSocketFactoryImpl(this);
	}

	protected SSLServerSocketFactory engineGetServerSocketFactory() {
		return new SSLServerSocketFactoryImpl(this);
	}

	protected SSLEngine engineCreateSSLEngine() {
		return context.createSSLEngine();
	}

	protected SSLEngine engineCreateSSLEngine(String host, int port) {
		return context.createSSLEngine(host, port);
	}

	protected SSLSessionContext engineGetServerSessionContext() {
		return context.getServerSessionContext();
	}

	protected SSLSessionContext engineGetClientSessionContext() {
		return context.getClientSessionContext();
	}

	/**
	 * A new configuration: the JDK's cipher suites, and those of its
	 * protocols that the variant names.
	 */
	SSLConfig newConfig() {
		SSLSocketFactory factory = context.getSocketFactory();
		String[] supported = context.getSupportedSSLParameters().getProtocols();
		Vector v = new Vector();
		for (int i = 0; i < supported.length; i++) {
			String p = supported[i];
			if (variant == 0
				|| variant == 10 && p.startsWith("TLS")
				|| variant == 20 && p.startsWith("SSLv2")
				|| variant == 30 && p.equals("SSLv3")
				|| variant == 31 && p.equals("TLSv1"))
				v.addElement(p);
		}
		String[] protocols = new String[v.size()];
		v.copyInto(protocols);
		return new SSLConfig(factory, protocols);
	}
}
