/*
 * Variant 31 keeps only the protocol named exactly "TLSv1".
 */
package com.ibm.jsse;

public final class SSLContextTLSv1Impl extends SSLContextImpl {

	public SSLContextTLSv1Impl() {
		super(31);
	}
}
