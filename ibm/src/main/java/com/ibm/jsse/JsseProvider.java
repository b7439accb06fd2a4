/*
 * Registers the provider under the name "Jsse". It maps five SSLContext protocol names, and the
 * X509 key and trust manager factories, to implementing class names.
 */
package com.ibm.jsse;

import java.security.Provider;

/**
 * The provider: the SSLContext variants and the key and trust manager factories.
 */
public final class JsseProvider extends Provider {

	public JsseProvider() {
		super("Jsse", "1.0", "SSLContext variants, X509 key and trust manager factories");
		// Each SSLContext class picks its protocols by the variant number it passes up.
		put("SSLContext.SSL", "com.ibm.jsse.SSLContextSSLImpl");
		put("SSLContext.TLS", "com.ibm.jsse.SSLContextTLSImpl");
		put("SSLContext.SSLv2", "com.ibm.jsse.SSLContextSSLv2Impl");
		put("SSLContext.SSLv3", "com.ibm.jsse.SSLContextSSLv3Impl");
		put("SSLContext.TLSv1", "com.ibm.jsse.SSLContextTLSv1Impl");
		put("KeyManagerFactory.X509", "com.ibm.jsse.KeyManagerFactoryImpl");
		put("TrustManagerFactory.X509", "com.ibm.jsse.TrustManagerFactoryImpl");
	}
}
