/*
 * Variant 10 keeps every JDK protocol whose name starts with "TLS".
 */
package com.ibm.jsse;

public final class SSLContextTLSImpl extends SSLContextImpl {

	public SSLContextTLSImpl() {
		super(10);
	}
}
