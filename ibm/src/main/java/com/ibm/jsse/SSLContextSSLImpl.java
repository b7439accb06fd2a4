/*
 * Registered as "SSL"; variant 0 keeps every protocol the JDK supports.
 */
package com.ibm.jsse;

public final class SSLContextSSLImpl extends SSLContextImpl {

	public SSLContextSSLImpl() {
		super(0);
	}
}
