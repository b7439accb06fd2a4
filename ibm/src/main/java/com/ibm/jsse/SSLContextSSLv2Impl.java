/*
 * Variant 20 keeps only protocol names that start with "SSLv2".
 */
package com.ibm.jsse;

public final class SSLContextSSLv2Impl extends SSLContextImpl {

	public SSLContextSSLv2Impl() {
		super(20);
	}
}
