package com.ibm.jsse;

import java.security.Provider;

/**
 * The provider: the SSLContext variants and the key and trust manager factories.
 */
public final class JsseProvider extends Provider {

	public JsseProvider() {
		super("Jsse", "1.0", "SSLContext variants, X509 key and trust manager factories");
		put("SSLContext.SSL", "com.ibm.jsse.SSLContextVariant0Impl");
		put("SSLContext.TLS", "com.ibm.jsse.SSLContextVariant10Impl");
		put("SSLContext.SSLv2", "com.ibm.jsse.SSLContextVariant20Impl");
		put("SSLContext.SSLv3", "com.ibm.jsse.SSLContextVariant30Impl");
		put("SSLContext.TLSv1", "com.ibm.jsse.SSLContextVariant31Impl");
		put("KeyManagerFactory.X509", "com.ibm.jsse.KeyManagerFactoryImpl");
		put("TrustManagerFactory.X509", "com.ibm.jsse.TrustManagerFactoryImpl");
	}
}
