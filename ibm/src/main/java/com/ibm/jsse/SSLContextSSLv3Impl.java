/*
 * Variant 30 keeps only the protocol named exactly "SSLv3".
 */
package com.ibm.jsse;

public final class SSLContextSSLv3Impl extends SSLContextImpl {

	public SSLContextSSLv3Impl() {
		super(30);
	}
}
